/*
 * Reads one value from a DataInputStream, with the width and signedness picked by a type code, and
 * widens it to int.
 */
package unnamed;

import java.io.DataInputStream;

public final class DataReader {
    private DataReader() {
    }

    public static final int readValue(DataInputStream in, int type) throws Exception {
        switch (type) {
            case 0:
                return in.readUnsignedByte();
            case 1:
                return in.readUnsignedShort();
            case 2:
                return in.readByte();
            case 3:
                return in.readShort();
            case 4:
                return in.readInt();
            // An unknown type code reads no bytes and returns 0.
            default:
                return 0;
        }
    }
}
