package unnamed;

public abstract class TextInputField extends InputState {
}
