/*
 * Reads one record file from a data stream: it skips a header string and two ints, keeps a
 * version, then reads id, name, value and text for each record. The stream is closed whether or
 * not reading succeeds.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class RecordLoader {
	public int version, count;
	public String[] names;
	public int[] values, ids;
	public String[] texts;

	// returns the number of records read, or -1 on a read error
	public final int load(DataInputStream in) {
		int recordCount = 0;
		try {
			in.readUTF();
			in.readInt();
			this.version = in.readInt();
			in.readInt();
			// The arrays are reallocated only when the new count exceeds the previous one;
			// otherwise they are reused and may hold stale entries past count.
			if ((recordCount = in.readInt()) > this.count) {
				ids = new int[recordCount];
				names = new String[recordCount];
				values = new int[recordCount];
				texts = new String[recordCount];
			}

			count = recordCount;
			for (int k = 0; k < count; k++) {
				ids[k] = in.readInt();
				names[k] = in.readUTF();
				values[k] = in.readInt();
				texts[k] = null;
				texts[k] = in.readUTF();
			}
		} catch (IOException ex) {
			// After an IOException the finally block still closes the stream before -1 is
			// returned.
			return -1;
		} finally {
			try {
				in.close();
			} catch (IOException ignored) {
			}
		}
			return recordCount;
	}
}
