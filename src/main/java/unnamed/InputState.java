/*
 * Keeps two layers of key data for 23 key ids. `updateMasks` rebuilds pressedMask and
 * triggeredMask from isPressed and wasActive for the mask queries. A separate byte array of
 * per-key states is set and cleared through bit masks, and `lock` and `unlock` defer `setHeld`
 * until unlock. `resetStates` must run before any state method, because the array starts out null.
 */
package unnamed;

public abstract class InputState extends Menu {
    public int pressedMask;
    public int triggeredMask;
    private byte[] states;
    private long pendingMask = 0L;
    private boolean locked = false;

    public final void updateMasks() {
        this.pressedMask = 0;
        this.triggeredMask = 0;
        // Bit k of each mask stands for key id k, so all 23 ids fit in an int.
        for (int idx = 0; idx < 23; idx++) {
            if (this.isPressed(idx))
                this.pressedMask |= 1 << idx;
            if (this.wasActive(idx))
                this.triggeredMask |= 1 << idx;
        }
    }
    public final boolean isAnyPressed(int mask) {
        if ((this.pressedMask & mask) != 0)
            return true;
        else
            return false;
    }

    public final boolean isTriggered(int mask) {
        if ((this.triggeredMask & mask) != 0)
            return true;
        else
            return false;
    }
    public final boolean anyTriggered() {
        for (int idx = 0; idx < 23; idx++) {
            if (this.wasActive(idx))
                return true;
        }
        return false;
    }

    public final void resetStates() {
        this.states = new byte[23];
        this.locked = false;
        this.pendingMask = 0L;
    }

    public final void setKey(int keyId) {
        // Ids outside 0..22 are ignored here, while clearKey and isKeySet index the array without
        // a range check.
        if ((keyId >= 0) && (keyId < 23))
            this.states[keyId] = 1;
    }

    public final void clearStates() {
        for (int idx = 0; idx < 23; idx++)
            this.states[idx] = 0;
    }

    public final void clearKey(int keyId) {
        this.states[keyId] = 0;
    }
    /**
     * Clears every key, then sets key k for each 1 bit k; for example, 0b101 sets keys 0 and 2.
     * Bits above 22 are dropped by setKey, so -1L sets all 23 keys.
     */
    public final void setMask(long mask) {
        this.clearStates();
        int idx = 0;
        while (mask != 0L) {
            if ((mask & 1L) == 1L)
                this.setKey(idx);
            mask >>>= 1;
            idx++;
        }
    }

    public final void clearMask(long mask) {
        int idx = 0;
        while (mask != 0L) {
            if ((mask & 1L) == 1L) {
                this.clearKey(idx);
            }
            mask >>>= 1;
            idx++;
        }
    }

    public final boolean isKeySet(int keyId) {
        if (this.states[keyId] == 1)
            return true;
        else
            return false;
    }

    /**
     * Rebuilds a held-key mask from the state array and tests it against the given mask.
     */
    public final boolean intersects(long mask) {
        long bits = 0L;
        long held = 0L;
        int idx = this.states.length - 1;
        while (idx >= 0) {
            if (this.isKeySet(idx))
                held |= (long) (1 << idx);
            idx--;
        }
        bits = held;
        return (bits & mask) != 0L;
    }

    /**
     * When unlocked, every key ends up set except those in value; for example, value 1 leaves key
     * 0 clear and keys 1 to 22 set. When locked, the complement is stored so that unlock gives the
     * same result later.
     */
    public final void setHeld(long value) {
        if (this.locked)
            this.pendingMask = ~value;
        else {
            this.setMask(-1L);
            this.clearMask(value);
        }
    }

    public final void lock() {
        this.setMask(-1L);
        this.locked = true;
    }

    public final void unlock() {
        this.locked = false;
        this.clearStates();
        // If setHeld was not called while locked, pendingMask is 0 and every key stays cleared.
        this.setMask(this.pendingMask);
        this.pendingMask = 0L;
    }
}
