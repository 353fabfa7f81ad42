package unnamed;

import java.util.Random;

public final class RandomUtil {

    private static Random random;

    private RandomUtil() {
    }

    public static final int interpolate(int start, int end, int min, int val, int max) {
        if(max == min) {
            return start;
        } else {
            return start + (end - start) * (val - min) / (max - min);
        }
    }

    public static int interpolateColor(int start, int end, int min, int val, int max) {
        int startR = start >> 8 & 0xff00ff;
        int startG = start & 0xff00ff;
        int endR = end >> 8 & 0xff00ff;
        int endG = end & 0xff00ff;
        int a = 256 * (val - min) / (max - min);
        return ((startR + (((endR - startR) * a) >> 8)) & 0xff00ff) << 8 | ((startG + (((endG - startG) * a) >> 8)) & 0xff00ff);
    }

    public static final int randomUpTo(int max) {
        return RandomUtil.randomRange(0, max);
    }

    public static int randomRange(int a, int b) {
        if(RandomUtil.random == null) {
            RandomUtil.random = new Random(0L);
        }
        if((b + 1) - a == 0) {
            return a;
        }
        int c = (RandomUtil.random.nextInt() & 0xffffff) % ((b + 1) - a);
        return c + a;
    }
}
