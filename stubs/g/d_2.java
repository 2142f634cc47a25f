package g;

import java.io.IOException;
import java.io.UncheckedIOException;

/** Stand-in for the I/O library's buffered sink, under the short name the code spells; okio does the work. */
public interface d_2 {
    okio.BufferedSink sink();

    /** Writes count bytes of the array from offset. */
    default void a(byte[] bytes, int offset, int count) {
        try {
            sink().write(bytes, offset, count);
        } catch (IOException e) {
            // Write failures are rethrown unchecked, where okio's sink declares IOException.
            throw new UncheckedIOException(e);
        }
    }

    /** Writes all of the source. */
    default void k(s source) {
        try {
            sink().writeAll(source.source());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
