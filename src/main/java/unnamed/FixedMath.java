package unnamed;

// fixed point helpers with 12 fraction bits; angles use 25735 units for a full turn
public abstract class FixedMath extends Widget2 {

    public static int sin(int i) {
        i = (i + 25735000) % 25735;
        byte byte0 = 1;
        if(i > 6433 && i <= 12867)
            i = 12867 - i;
        else
        if(i > 12867 && i <= 19300) {
            i -= 12867;
            byte0 = -1;
        } else
        if(i > 19300) {
            i = 25734 - i;
            byte0 = -1;
        }
        int j = FixedMath.fixedMul(i, i);
        return byte0 * FixedMath.fixedMul(FixedMath.fixedMul(0xFFFFFD58 + FixedMath.fixedMul(31, j), j) + 4096, i);
    }

    public static int cos(int i) {
        i = (i + 25735000) % 25735;
        byte byte0 = 1;
        if(i > 6433 && i <= 12867) {
            i = 12867 - i;
            byte0 = -1;
        } else
        if(i > 6433 && i <= 19300) {
            i -= 12867;
            byte0 = -1;
        } else
        if(i > 19300)
            i = 25734 - i;
        int j = FixedMath.fixedMul(i, i);
        return byte0 * (FixedMath.fixedMul(0xFFFFF80E + FixedMath.fixedMul(145, j), j) + 4096);
    }

    public static int arcTan(int i) {
        int j = FixedMath.fixedMul(i, i);
        return FixedMath.fixedMul(FixedMath.fixedMul(FixedMath.fixedMul(FixedMath.fixedMul(0xFFFFFEA4 + FixedMath.fixedMul(85, j), j) + 737, j) + 0xfffffab8, j) + 4095, i);
    }

    public static final int fixedMul(int i, int j) {
        return (i * j) >> 12;
    }

    public static final int intToFixed(int i) {
        return i << 12;
    }

    public static final int fixedToInt(int i) {
        return i >> 12;
    }

    public static final int fixedDiv(int i, int j) {
        return (int)(((long)i << 12) / (long)j);
    }

    public static final int fixedMulLong(int i, int j) {
        return (int)((long)i * (long)j >> 12);
    }

    public static int angleBetween(int i, int j) {
        j = -j;
        if(i == 0 && j == 0)
            return 0;
        if(Math.abs(i) < Math.abs(j)) {
            int k = arcTan(fixedDiv(i, j));
            if(j > 0)
                return 6433 - k;
            else
                return 19299 - k;
        }
        int l = arcTan(fixedDiv(j, i));
        if(i > 0) {
            if(j >= 0)
                return l;
            else
                return 25735 + l;
        } else {
            return 12867 + l;
        }
    }

    public FixedMath() {
    }
}
