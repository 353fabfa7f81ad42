/*
 * Holds an int array and an object array for subclasses. The no-argument constructor leaves
 * objects null, so setSlot fails until objects is set, and clearSlots drops both arrays.
 */
package unnamed;

public abstract class SlotStore {

	public int[] vars;
	public Object[] objects;


	public SlotStore() {
	}

	public SlotStore(int size) {
		this.objects = new Object[size]; 
	}

	public final Object getSlot(int index) {
		return objects[index];
	}

	public final void setSlot(int index, Object target) {
		objects[index] = target;
	}

	public final void clearSlots() {
		vars = null;
		if (objects != null) {
			for (int i = 0; i < objects.length; i++) {
				objects[i] = null;
			}
		}
		objects = null;
	}
}
