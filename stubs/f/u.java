package f;

import java.nio.charset.Charset;

import okhttp3.MediaType;

/** Stand-in for the HTTP library's media type, under the short name the code spells; okhttp parses it. */
public final class u {
    private final MediaType type;

    private u(MediaType type) {
        this.type = type;
    }

    /** The media type that the text names, or null when it names none. */
    public static u d(String text) {
        MediaType type = MediaType.parse(text);
        return type != null ? new u(type) : null;
    }

    /** Its charset, or null. */
    public Charset a() {
        return type.charset();
    }

    /** Its charset, or the fallback. */
    public Charset b(Charset fallback) {
        return type.charset(fallback);
    }

    @Override
    public String toString() {
        return type.toString();
    }
}
