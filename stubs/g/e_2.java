package g;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

/** Stand-in for the I/O library's buffered source, under the short name the code spells; okio does the work. */
public interface e_2 extends s {
    @Override
    okio.BufferedSource source();

    /** Reads the rest as text. */
    default String Y(Charset charset) {
        try {
            return source().readString(charset);
        } catch (IOException e) {
            // Read failures are rethrown unchecked, unlike okio's IOException.
            throw new UncheckedIOException(e);
        }
    }
}
