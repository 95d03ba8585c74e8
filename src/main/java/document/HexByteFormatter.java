package document;

import functions.Mapper;

import java.util.Arrays;

public final class HexByteFormatter implements Mapper {
    public final int mode;

    public HexByteFormatter(int mode) {
        this.mode = mode;
    }

    @Override // functions.Mapper
    public final Object formatHex(Object obj) {
        switch (this.mode) {
            case 0: {
                byte value = ((Byte) obj).byteValue();
                // Two lowercase hex digits of the unsigned byte: 10 gives "0a", -1 gives "ff".
                String hex = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
                return hex;
            }
            default: {
                byte value = ((Byte) obj).byteValue();
                String hex = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
                return hex;
            }
        }
    }
}
