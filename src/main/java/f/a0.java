package f;

import java.io.File;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

public abstract class a0 {
    /** Body that streams the contents of {@code file}. */
    public static a0 c(@Nullable u type, File file) {
        if (file == null) {
            throw new NullPointerException("file == null");
        }
        return new a0() {
            @Override
            @Nullable
            public u b() {
                return type;
            }

            @Override
            public long a() {
                // The length is read from the file on each call, so it reflects changes made after
                // the body was created.
                return file.length();
            }

            @Override
            public void g(g.d_2 sink) {
                g.s source = null;
                // The source is closed in finally even if writing fails, and it is still null
                // there if opening the file failed.
                try {
                    source = g.l.f(file);
                    sink.k(source);
                } finally {
                    f.f0.c_2.g(source);
                }
            }
        };
    }

    /** Body holding {@code content}; a type without a charset gets UTF-8 appended. */
    public static a0 d(@Nullable u type, String content) {
        Charset charset = f.f0.c_2.i;
        // With no type, the body has no media type and the default charset is used.
        if (type != null) {
            charset = type.a();
            if (charset == null) {
                charset = f.f0.c_2.i;
                type = u.d(type + "; charset=utf-8");
            }
        }
        // If content is null, getBytes throws a NullPointerException here.
        return e(type, content.getBytes(charset));
    }

    public static a0 e(@Nullable u type, byte[] content) {
        // If content is null, content.length throws before the explicit check in f is reached.
        return f(type, content, 0, content.length);
    }

    /** Body holding {@code byteCount} bytes of {@code content} starting at {@code offset}. */
    public static a0 f(@Nullable u type, byte[] content, int offset, int byteCount) {
        if (content == null) {
            throw new NullPointerException("content == null");
        }
        // The offset and byte count are checked against the array length once, when the body is
        // created.
        f.f0.c_2.f(content.length, offset, byteCount);
        // The array is captured, not copied, so later changes to content change what is written.
        return new a0() {
            @Override
            @Nullable
            public u b() {
                return type;
            }

            @Override
            public long a() {
                return byteCount;
            }

            @Override
            public void g(g.d_2 sink) {
                sink.a(content, offset, byteCount);
            }
        };
    }

    /** Number of bytes this body writes. */
    public abstract long a();

    /** Media type of this body, or null. */
    @Nullable
    public abstract u b();

    /** Writes this body to {@code sink}. */
    public abstract void g(g.d_2 sink);
}
