package unnamed;

public abstract class SlotStore {

	public int[] ints;
	// other names of the same array (set together by Actor2 and Spawner)
	public int[] vars, regs, attrs, props, stats;
	public Object[] objects;


	public SlotStore() {
	}

	public SlotStore(int i) {
		this.objects = new Object[i]; 
	}

	public final Object getSlot(int index) {
		return objects[index];
	}

	public final void setSlot(int index, Object target) {
		objects[index] = target;
	}

	public final void clearSlots() {
		ints = null;
		vars = regs = attrs = props = stats = null;
		if (objects != null) {
			for (int i = 0; i < objects.length; i++) {
				objects[i] = null;
			}
		}
		objects = null;
	}
}
