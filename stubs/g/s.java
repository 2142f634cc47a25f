package g;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;

/** Stand-in for the I/O library's byte source, under the short name the code spells; okio does the work. */
public interface s extends Closeable {
    okio.Source source();

    @Override
    default void close() {
        try {
            source().close();
        } catch (IOException e) {
            // Close failures are rethrown unchecked, unlike okio's IOException.
            throw new UncheckedIOException(e);
        }
    }
}
