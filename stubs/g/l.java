package g;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;

import okio.Okio;

/** Stand-in for the I/O library's factory, under the short name the code spells; okio does the work. */
public final class l {
    /** A source reading the file. */
    public static s f(File file) {
        try {
            okio.Source source = Okio.source(file);
            return () -> source;
        } catch (FileNotFoundException e) {
            // A missing file fails unchecked here, unlike okio's FileNotFoundException.
            throw new UncheckedIOException(e);
        }
    }
}
