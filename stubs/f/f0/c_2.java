package f.f0;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import okhttp3.internal.Util;

/** Stand-in for the HTTP library's utilities, under the short name the code spells; okhttp does the work. */
public final class c_2 {
    public static final Charset i = StandardCharsets.UTF_8;

    /** The charset that a byte-order mark at the start of the source names, consuming it, else the fallback. */
    public static Charset c(g.e_2 source, Charset fallback) {
        try {
            return Util.bomAwareCharset(source.source(), fallback);
        } catch (IOException e) {
            // A failed read is rethrown unchecked, where okhttp's helper declares IOException.
            throw new UncheckedIOException(e);
        }
    }

    /** Throws ArrayIndexOutOfBoundsException unless offset and count lie within size. */
    public static void f(long size, long offset, long count) {
        Util.checkOffsetAndCount(size, offset, count);
    }

    /** Closes it, if there is one, ignoring failures. */
    public static void g(Closeable closeable) {
        if (closeable != null) {
            Util.closeQuietly(closeable);
        }
    }
}
