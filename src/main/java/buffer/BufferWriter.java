package buffer;

import java.io.ByteArrayOutputStream;

/** A byte buffer that grows as it is written. */
public final class BufferWriter extends ByteArrayOutputStream {
}
