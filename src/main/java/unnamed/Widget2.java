/*
 * Adds nothing to Widget beyond a public no-argument constructor.
 */
package unnamed;

public abstract class Widget2 extends Widget {
	public Widget2() {
		super();
	}
}
