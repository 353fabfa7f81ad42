package unnamed;

public abstract class MenuState extends ScaledCanvas {
}
