package f;

import java.io.Closeable;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

public abstract class c0 implements Closeable {
    /** Charset of the media type, falling back to the default one. */
    private Charset b() {
        u type = i();
        // With no media type, the default charset is used.
        return type != null ? type.b(f.f0.c_2.i) : f.f0.c_2.i;
    }

    /** Body that reads {@code length} bytes from {@code source}. */
    public static c0 j(@Nullable u type, long length, g.e_2 source) {
        if (source == null) {
            throw new NullPointerException("source == null");
        }
        return new c0() {
            @Override
            @Nullable
            public u i() {
                return type;
            }

            @Override
            public long h() {
                return length;
            }

            @Override
            public g.e_2 p() {
                return source;
            }
        };
    }

    public static c0 n(@Nullable u type, byte[] content) {
        g.c_2 buffer = new g.c_2();
        buffer.l0(content);
        // The length is fixed at creation from the array size.
        return j(type, content.length, buffer);
    }

    @Override
    public void close() {
        f.f0.c_2.g(p());
    }

    /** Number of bytes in this body. */
    public abstract long h();

    /** Media type of this body, or null. */
    @Nullable
    public abstract u i();

    /** Source the body is read from. */
    public abstract g.e_2 p();

    /** Reads the whole body as text and closes the source. */
    public final String q() {
        g.e_2 source = p();
        // The source is closed in finally, whether or not the read succeeds.
        try {
            return source.Y(f.f0.c_2.c(source, b()));
        } finally {
            f.f0.c_2.g(source);
        }
    }
}
