/*
 * Reads a stream into memory, stopping with an IOException once it would exceed a byte limit.
 */
package pl.brilanex.remote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class StreamUtils {
    /**
     * Reads the whole stream and closes it. More than limit bytes throws IOException.
     */
    public static byte[] readLimited(InputStream input, int limit) throws IOException {
        // try with the parameter closes input whether reading succeeds or throws.
        try (input) {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) {
                // Checked before writing: with limit 10, reads of 8 and 3 bytes give 11 and throw,
                // while exactly 10 bytes pass.
                if (output.size() + read > limit) throw new IOException("limit");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }
}
