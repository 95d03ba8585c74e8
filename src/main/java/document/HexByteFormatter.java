/*
 * Maps each byte to two lowercase hex digits; both mode branches use the same format.
 */
package document;

import functions.Mapper;

public final class HexByteFormatter implements Mapper {
    public final int mode;

    public HexByteFormatter(int mode) {
        this.mode = mode;
    }

    @Override // functions.Mapper
    public final Object formatHex(Object item) {
        switch (this.mode) {
            case 0: {
                // The formatter adds 256 to a negative Byte, so -1 becomes ff and 10 becomes 0a.
                return String.format("%02x", (Byte) item);
            }
            default: {
                return String.format("%02x", (Byte) item);
            }
        }
    }
}
