package unnamed;

// STAND-IN: the operator's billing service, outside code that cannot be had.
// The game asks whether the upgrade ("bce_isUpgraded") was bought (MainScreen.isUpgradeNeeded).
// There is no purchase flow in the game, so the stand-in answers "not purchased". Nothing in the
// game, its settings, its JAD/manifest properties or the stand-ins changes that: only a test's own
// call to setPurchased may.
public final class UpgradeStore {
    private static boolean purchased;

    private UpgradeStore() {
    }

    // Whether the named item was purchased.
    public static boolean check(String item) {
        return purchased;
    }

    // TEST-ONLY: a test calls this itself to act as if the upgrade had been bought (or not).
    public static void setPurchased(boolean value) {
        purchased = value;
    }
}
