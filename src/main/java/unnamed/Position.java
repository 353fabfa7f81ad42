package unnamed;

/**
 * Abstract; adds only the two soft-key captions to StepStack.
 */
public abstract class Position extends StepStack {
	/** Soft-key captions drawn at the bottom corners: left key, right key. */
	public char[] leftCaption, rightCaption;
}
