package unnamed;

public abstract class Position extends StepStack {
}
