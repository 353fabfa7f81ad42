package unnamed;

public abstract class SoundPlayer extends UnitBase {
}
