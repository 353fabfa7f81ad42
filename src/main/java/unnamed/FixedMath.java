/*
 * Provides 12-bit fixed point arithmetic, where 4096 stands for 1.0, and polynomial sine, cosine
 * and arctangent for angles of 25735 units per turn. The trig functions fold the angle into the
 * first quarter turn and evaluate a short polynomial in the squared angle with fixedMul.
 * angleBetween turns a direction vector into such an angle through fixedDiv and arcTan.
 */
package unnamed;

// fixed point helpers with 12 fraction bits; angles use 25735 units for a full turn
public abstract class FixedMath extends Widget2 {

    public static int sin(int angle) {
        // Adding 1000 full turns keeps inputs down to -25735000 non-negative before the modulo, so
        // -100 becomes 25635. The branches then mirror the angle into 0..6433 and keep the sign
        // apart, so 15000 becomes 2133 with sign -1.
        angle = (angle + 25735000) % 25735;
        byte sign = 1;
        if(angle > 6433 && angle <= 12867)
            angle = 12867 - angle;
        else
        if(angle > 12867 && angle <= 19300) {
            angle -= 12867;
            sign = -1;
        } else
        if(angle > 19300) {
            angle = 25734 - angle;
            sign = -1;
        }
        int square = FixedMath.fixedMul(angle, angle);
        return sign * FixedMath.fixedMul(FixedMath.fixedMul(0xFFFFFD58 + FixedMath.fixedMul(31, square), square) + 4096, angle);
    }

    public static int cos(int angle) {
        angle = (angle + 25735000) % 25735;
        byte sign = 1;
        if(angle > 6433 && angle <= 12867) {
            angle = 12867 - angle;
            sign = -1;
        } else
        if(angle > 6433 && angle <= 19300) {
            angle -= 12867;
            sign = -1;
        } else
        if(angle > 19300)
            angle = 25734 - angle;
        int square = FixedMath.fixedMul(angle, angle);
        return sign * (FixedMath.fixedMul(0xFFFFF80E + FixedMath.fixedMul(145, square), square) + 4096);
    }

    public static int arcTan(int x) {
        int square = FixedMath.fixedMul(x, x);
        return FixedMath.fixedMul(FixedMath.fixedMul(FixedMath.fixedMul(FixedMath.fixedMul(0xFFFFFEA4 + FixedMath.fixedMul(85, square), square) + 737, square) + 0xfffffab8, square) + 4095, x);
    }

    public static final int fixedMul(int a, int b) {
        // The product is formed in 32 bits and wraps when a*b leaves int range, while fixedMulLong
        // widens it first. The shift floors, so fixedMul(-1, 1) gives -1.
        return (a * b) >> 12;
    }

    public static final int intToFixed(int value) {
        return value << 12;
    }

    public static final int fixedToInt(int value) {
        return value >> 12;
    }

    public static final int fixedDiv(int a, int b) {
        return (int)(((long)a << 12) / (long)b);
    }

    public static final int fixedMulLong(int a, int b) {
        return (int)((long)a * (long)b >> 12);
    }

    public static int angleBetween(int dx, int dy) {
        // Screen y grows downward, so dy is negated. arcTan only ever sees a ratio of magnitude at
        // most one, taken from the nearer axis: (0, -5) gives 6433, a quarter turn, and (-10, 0)
        // gives 12867.
        dy = -dy;
        if(dx == 0 && dy == 0)
            return 0;
        if(Math.abs(dx) < Math.abs(dy)) {
            int angle = arcTan(fixedDiv(dx, dy));
            if(dy > 0)
                return 6433 - angle;
            else
                return 19299 - angle;
        }
        int angle = arcTan(fixedDiv(dy, dx));
        if(dx > 0) {
            if(dy >= 0)
                return angle;
            else
                return 25735 + angle;
        } else {
            return 12867 + angle;
        }
    }

    public FixedMath() {
    }
}
