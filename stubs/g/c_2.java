package g;

import okio.Buffer;

/** Stand-in for the I/O library's buffer, both source and sink, under the short name the code spells. */
public class c_2 implements e_2, d_2 {
    private final Buffer buffer = new Buffer();

    @Override
    public Buffer source() {
        return buffer;
    }

    @Override
    public Buffer sink() {
        return buffer;
    }

    /** Writes the bytes. */
    public c_2 l0(byte[] bytes) {
        buffer.write(bytes);
        return this;
    }
}
