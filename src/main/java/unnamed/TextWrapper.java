package unnamed;

import java.util.Vector;

/**
 * Text store and word wrapper behind GameUtils. One language (English): the UTF-8 text file holds one
 * string per line, the line number is the global index (id & 0xFFFF, the bank is id >> 16), a literal
 * backslash-n in a line is a newline, and ~0..~9 are placeholders filled by fillTokens.
 */
public final class TextWrapper {
	private static final String[] LANGUAGE_NAMES = { "English" };
	private static final String[] LANGUAGE_CODES = { "en" };

	private static char[][] lines;
	private static String path;
	private static int loadedBanks;
	private static int language = -1;

	private TextWrapper() {
	}

	/** Makes the strings of a bank readable; the whole file is read on the first call. */
	public static void load(int bank, String file) {
		// A different file replaces all strings, whatever banks were loaded from the old one.
		if (lines == null || !file.equals(path)) {
			path = file;
			lines = readLines(file);
		}
		// Banks form a 32-bit mask, so bank 33 shares bit 1 with bank 1.
		loadedBanks |= 1 << (bank & 31);
	}

	/** Frees a bank; the strings are dropped once no bank is left (read loads them again). */
	public static void unload(int bank) {
		loadedBanks &= ~(1 << (bank & 31));
		if (loadedBanks == 0) {
			// path is kept, so read can load the file again when needed.
			lines = null;
		}
	}

	/** Resets the store: no strings, no bank, no language chosen. */
	public static void clear() {
		lines = null;
		path = null;
		loadedBanks = 0;
		language = -1;
	}

	/** The string of id (bank << 16 | index); the same array on every call; empty if there is none. */
	public static char[] read(int id) {
		if (lines == null && path != null) {
			lines = readLines(path);
		}
		// The bank bits are ignored: every bank indexes the same line table.
		int index = id & 0xFFFF;
		if (lines == null || index >= lines.length) {
			// An unknown id or an unreadable file gives a fresh empty array, never null.
			return new char[0];
		}
		// This is the stored array itself, so callers must not write into it.
		return lines[index];
	}

	private static char[][] readLines(String file) {
		byte[] data = ResourceLoader2.loadBytes(file);
		if (data == null) {
			return null;
		}
		Vector out = new Vector();
		StringBuffer line = new StringBuffer();
		int i = 0;
		if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
			i = 3; // byte order mark
		}
		// The loop runs one step past the end with c = -1, so a last line without a line break is
		// still added.
		while (i <= data.length) {
			int c;
			if (i == data.length) {
				c = -1;
				++i;
			} else {
				int b = data[i++] & 0xFF;
				if (b < 0x80) {
					c = b;
				} else if ((b & 0xE0) == 0xC0 && i < data.length) {
					// For a two-byte sequence, C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
					c = (b & 0x1F) << 6 | (data[i++] & 0x3F);
				} else if ((b & 0xF0) == 0xE0 && i + 1 < data.length) {
					// Four-byte leads, stray continuation bytes and truncated tails each become
					// '?'.
					c = (b & 0x0F) << 12 | (data[i] & 0x3F) << 6 | (data[i + 1] & 0x3F);
					i += 2;
				} else {
					c = '?';
				}
			}
			// CR is dropped, so CRLF files split the same way as LF files.
			if (c == '\r') {
				continue;
			}
			if (c == '\n' || c == -1) {
				// A trailing newline adds no empty last line. An empty line mid-file still takes
				// its index.
				if (c == -1 && line.length() == 0) {
					break; // no text after the last line break
				}
				out.addElement(unescape(line));
				line.setLength(0);
			} else {
				line.append((char) c);
			}
		}
		char[][] result = new char[out.size()][];
		out.copyInto(result);
		return result;
	}

	/** Turns each backslash-n into a newline. */
	private static char[] unescape(StringBuffer s) {
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			// Only a backslash followed by n is turned into a newline. A lone backslash is kept.
			if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
				out.append('\n');
				++i;
			} else {
				out.append(c);
			}
		}
		char[] result = new char[out.length()];
		out.getChars(0, result.length, result, 0);
		return result;
	}

	// ---- languages (one) ---------------------------------------------------

	public static int count() {
		return LANGUAGE_NAMES.length;
	}

	/** Display name of language i. */
	public static char[] languageName(int i) {
		return i >= 0 && i < LANGUAGE_NAMES.length ? LANGUAGE_NAMES[i].toCharArray() : null;
	}

	/** Code of language i. */
	public static char[] languageCode(int i) {
		return i >= 0 && i < LANGUAGE_CODES.length ? LANGUAGE_CODES[i].toCharArray() : null;
	}

	/** Chooses language i; -1 = none. */
	public static void select(int i) {
		language = i >= 0 && i < LANGUAGE_NAMES.length ? i : -1;
	}

	public static int getLanguage() {
		return language;
	}

	// ---- placeholders and wrapping -----------------------------------------

	/** Replaces ~0..~9 by params[n]; a placeholder without a value stays as written. Values are copied literally. */
	public static char[] fillTokens(char[] text, char[][] params) {
		if (text == null) {
			return null;
		}
		StringBuffer out = new StringBuffer(text.length + 16);
		for (int i = 0; i < text.length; ++i) {
			char c = text[i];
			// Only ~ followed by a digit is a placeholder; any other ~ is copied.
			if (c == '~' && i + 1 < text.length && text[i + 1] >= '0' && text[i + 1] <= '9') {
				int n = text[i + 1] - '0';
				if (params != null && n < params.length && params[n] != null) {
					out.append(params[n]);
					// This skips the digit. Without a value, both chars fall through and are
					// copied.
					++i;
					continue;
				}
			}
			out.append(c);
		}
		char[] result = new char[out.length()];
		out.getChars(0, result.length, result, 0);
		return result;
	}

	/** fillTokens, then one paragraph per newline. */
	public static char[][] split(char[] text, char[][] params) {
		char[] s = fillTokens(text, params);
		if (s == null) {
			return null;
		}
		Vector parts = new Vector();
		int start = 0;
		// i == s.length closes the last part, so "a" plus a newline gives two parts, the second
		// empty.
		for (int i = 0; i <= s.length; ++i) {
			if (i == s.length || s[i] == '\n') {
				char[] part = new char[i - start];
				System.arraycopy(s, start, part, 0, part.length);
				parts.addElement(part);
				start = i + 1;
			}
		}
		char[][] result = new char[parts.size()][];
		parts.copyInto(result);
		return result;
	}

	/** Word-wraps every paragraph to width pixels of font f; an empty paragraph stays an empty line. */
	public static char[][] paginate(Font f, char[][] paras, int width) {
		if (paras == null) {
			return null;
		}
		Vector out = new Vector();
		for (int p = 0; p < paras.length; ++p) {
			char[] s = paras[p];
			if (s == null) {
				continue;
			}
			// A paragraph that fits, or any paragraph when there is no font, is added as the same
			// array, not a copy.
			if (f == null || s.length == 0 || f.charsWidth(s) <= width) {
				out.addElement(s);
				continue;
			}
			int start = 0;
			while (start < s.length) {
				// longest run from start that fits
				int end = start + 1;
				while (end < s.length && f.charsWidth(s, start, end + 1 - start) <= width) {
					++end;
				}
				int next = end;
				// This applies only when the run ends mid-word. With no space in the run, the word
				// is cut.
				if (end < s.length && s[end] != ' ') {
					// break after the last space of the run, if there is one
					int k = end - 1;
					while (k > start && s[k] != ' ') {
						--k;
					}
					// A space at start itself does not count, so no empty line is made.
					if (k > start) {
						end = k;
						next = k + 1;
					}
				}
				int stop = end;
				// Trailing spaces are trimmed from the line, and leading spaces are skipped for
				// the next line.
				while (stop > start && s[stop - 1] == ' ') {
					--stop;
				}
				char[] line = new char[stop - start];
				System.arraycopy(s, start, line, 0, line.length);
				out.addElement(line);
				while (next < s.length && s[next] == ' ') {
					++next;
				}
				start = next;
			}
		}
		char[][] result = new char[out.size()][];
		out.copyInto(result);
		return result;
	}

	public static char[][] wrap(Font f, char[] text, int width) {
		return paginate(f, split(text, null), width);
	}
}
