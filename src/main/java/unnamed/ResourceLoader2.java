package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceLoader2 {
	private static byte[] readAll(InputStream stream) throws Exception {
		Vector chunks = new Vector();
		byte[] buffer = new byte[1024];
		int filled = 0;
		int read = 0;

		// Fill 1024-byte chunks, storing each full one, until the stream ends
		do {
			// The first pass runs with read 0, before anything is read. A full buffer is stored
			// and replaced.
			filled += read;
			if (filled == 1024) {
				chunks.addElement(buffer);
				buffer = new byte[1024];
				filled = 0;
			}
		} while ((read = stream.read(buffer, filled, 1024 - filled)) > 0);

		// For example, 2500 bytes give 2 stored chunks plus 452 left over, which is 2048 + 452.
		byte[] result = new byte[chunks.size() * 1024 + filled];

		int i;
		for (i = 0; i < chunks.size(); i++) {
			byte[] chunk = (byte[]) chunks.elementAt(i);
			System.arraycopy(chunk, 0, result, i * 1024, 1024);
		}

		if (filled > 0) {
			System.arraycopy(buffer, 0, result, i * 1024, filled);
		}

		return result;
	}

	public static byte[] loadBytes(String path) {
		byte[] data = null;

		try {
			InputStream stream = openResource(path);

			try {
				data = readAll(stream);
			} finally {
				stream.close();
			}
		} catch (Exception e) {
			;
		}

		return data;
	}

	public static Image loadImage(String path) {
		Image image;
		try {
			byte[] data = loadBytes(path);
			System.gc();
			image = Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			image = null;
		}

		return image;
	}

	public static final DataInputStream openResource(String name) {
		// The lookup goes through String's class, so names need a leading '/'.
		InputStream stream = name.getClass().getResourceAsStream(name);
		return new DataInputStream(stream);
	}
}
