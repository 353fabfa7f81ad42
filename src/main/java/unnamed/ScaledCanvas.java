/*
 * Scaling helpers built on FixedMath, plus the world reference that subclasses share. scaleX
 * scales by screenHeight over 320 and scaleY by screenWidth over 240, while scale120 halves its
 * input.
 */
package unnamed;

public abstract class ScaledCanvas extends FixedMath {

	public final int scaleX(int size) { 
	    return ((size * this.screenHeight) + 0) / 320;  
	}
	public final int scaleY(int size) {
	    return ((size * this.screenWidth) + 0) / 240; 
	}
	public final int scaleXOr(int x, int baseSize) {
		// Only the exact value baseSize is replaced, by a sixteenth of it scaled.
		return (x != baseSize ? x : scaleX(baseSize / 16));
	}
	public final int scaleYOr(int y, int baseSize) {
		return (y != baseSize ? y : scaleY(baseSize / 16));
	}
    
	public static int scale120(int size) {
	    return (size * 120) / 240;  
	}
    public static int scaleFixed(int size) {
		// Multiplies by 2048 in long arithmetic so the product cannot overflow before the cast.
		return (int) (size * 4096L * 120L / 240L);
    }
    public final int scaleHalf(int size) {
        return scale120(size);
    }
    public final int scaleHalfAlt(int size) {
        return scale120(size);
    }
	public GameScreen2 world;
    
    
	public static final int identity(int size) {
		return size;
	}
	public static final int identityAlt(int size) {
		return size;
	}
	public static final int one() {
		return 1;
	}
	public static final void collectGarbage() {
		System.gc();
	}


	// returns the '?'-delimited part of s that follows tag, or tag itself
	public static String extractDelimited(String tag, String s) {
		if (s == null) {
			return tag;
		}
		int tagStart = s.indexOf(tag);
		if (tagStart < 0) {
			return tag;
		}
		// The result keeps both '?' marks: tag "ab" in "xab?12?z" gives "?12?". Only the first
		// match of tag is checked.
		int valueStart = tag.length() + tagStart;
		if (valueStart >= s.length() || s.charAt(valueStart) != '?') {
			return tag;
		}
		int valueEnd = s.indexOf("?", valueStart + 1);
		if (valueEnd < 0) {
			return tag;
		}
		return s.substring(valueStart, valueEnd + 1);
	}
    
    
}
