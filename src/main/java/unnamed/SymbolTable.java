/*
 * Returns a one-character array holding the glyph at the given index of a fixed eight-character
 * string.
 */
package unnamed;

public final class SymbolTable {
	private SymbolTable() {
	}
	public static char[] glyphAt(int index) {
		String s = "\u2564\u2565\u2190\u2563\u2566\u2567\u2191\u2193";
		return new char[] {s.charAt(index)};
	}
}
