/*
 * Integer helpers for linear interpolation of values and of packed colours with four 8-bit
 * channels, plus bounded random numbers from one shared generator.
 */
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
        int startAG = start >> 8 & 0xff00ff;
        int startRB = start & 0xff00ff;
        int endAG = end >> 8 & 0xff00ff;
        int endRB = end & 0xff00ff;
        // Two channels are blended at once in each 0xff00ff lane, with weight 0..256 while val
        // stays within min..max.
        int weight = 256 * (val - min) / (max - min);
        return ((startAG + (((endAG - startAG) * weight) >> 8)) & 0xff00ff) << 8 | ((startRB + (((endRB - startRB) * weight) >> 8)) & 0xff00ff);
    }

    public static final int randomUpTo(int max) {
        return RandomUtil.randomRange(0, max);
    }

    public static int randomRange(int min, int max) {
        if(RandomUtil.random == null) {
            // The fixed seed 0 repeats the same sequence on every run.
            RandomUtil.random = new Random(0L);
        }
        if((max + 1) - min == 0) {
            return min;
        }
        // Both ends are included: randomRange(-321, 321) spans 643 values from a non-negative
        // 24-bit draw.
        int offset = (RandomUtil.random.nextInt() & 0xffffff) % ((max + 1) - min);
        return offset + min;
    }
}
