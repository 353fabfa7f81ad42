package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class RecordLoader {
	public int version, count;
	public String[] names;
	public int[] values, ids;
	public String[] texts;

	// returns the number of records read, or -1 on a read error
	public final int load(DataInputStream s) {
		int n = 0;
		try {
			s.readUTF();
			s.readInt();
			this.version = s.readInt();
			s.readInt();
			if ((n = s.readInt()) > this.count) {
				ids = new int[n];
				names = new String[n];
				values = new int[n];
				texts = new String[n];
			}

			count = n;
			for (int k = 0; k < count; k++) {
				ids[k] = s.readInt();
				names[k] = s.readUTF();
				values[k] = s.readInt();
				texts[k] = null;
				texts[k] = s.readUTF();
			}
		} catch (IOException ex) {
			return -1;
		} finally {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
			return n;
	}
}
