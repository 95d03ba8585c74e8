/*
 * Thin helpers over java.io and java.nio.file. None of them closes the streams it is given.
 * closeFinally exists for closing after a failure without hiding that failure.
 */
package io;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

public final class FileUtils {
    private FileUtils() {
    }

    /** Copies the rest of the input to the output; answers the number of bytes copied. */
    public static long copyTo(final InputStream in, final OutputStream out) throws IOException {
        // transferTo reads until end of stream and neither flushes nor closes either side.
        return in.transferTo(out);
    }

    /** Closes after a failure: an error in closing is added to the failure as suppressed. */
    public static void closeFinally(final Closeable closeable, final Throwable cause) {
        // Because the catch takes any Throwable, a close failure never replaces the original
        // failure. cause must be non-null whenever close can fail.
        try {
            closeable.close();
        } catch (final Throwable err) {
            cause.addSuppressed(err);
        }
    }

    public static byte[] readBytes(final File file) throws IOException {
        // Loads the whole file into memory at once.
        return Files.readAllBytes(file.toPath());
    }

    public static byte[] readStreamBytes(final InputStream in) throws IOException {
        return in.readAllBytes();
    }

    public static void writeText(final OutputStream out, final String text, final Charset charset) throws IOException {
        // Encodes the whole text before writing and does not flush.
        out.write(text.getBytes(charset));
    }
}
