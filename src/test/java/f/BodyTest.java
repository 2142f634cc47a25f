/*
 * Plain JUnit tests of a0 and c0 objects built through their static factories, with content types
 * from u.d. written() passes a fresh g.c_2 to a0.g and takes the bytes back from that same object,
 * so each test can compare bytes, lengths from a() or h() and types from b() with what the JDK's
 * own charsets give.
 */
package f;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

public class BodyTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] written(a0 body) {
        g.c_2 sink = new g.c_2();
        body.g(sink);
        return sink.source().readByteArray();
    }

    @Test
    public void textBodiesAreEncodedInTheirTypesCharset() {
        // héllo is five characters but six UTF-8 bytes, since é takes two. So a() is expected to
        // be 6, and the type is expected to come back with charset=utf-8 added.
        a0 body = a0.d(u.d("text/plain"), "héllo");
        assertEquals("text/plain; charset=utf-8", body.b().toString());
        assertEquals(6, body.a());
        assertArrayEquals("héllo".getBytes(StandardCharsets.UTF_8), written(body));

        // Under iso-8859-1 é is a single byte, so five bytes are expected.
        assertArrayEquals("héllo".getBytes(StandardCharsets.ISO_8859_1), written(a0.d(u.d("text/plain; charset=iso-8859-1"), "héllo")));
        // With no type, b() stays null while the length is still 6, the UTF-8 count.
        a0 untyped = a0.d(null, "héllo");
        assertNull(untyped.b());
        assertEquals(6, untyped.a());
    }

    @Test
    public void byteBodiesWriteTheirSliceAndCheckItOnceAtCreation() {
        byte[] content = {1, 2, 3, 4, 5};
        // Offset 1 and count 3 over {1, 2, 3, 4, 5} select {2, 3, 4}.
        a0 body = a0.f(null, content, 1, 3);
        assertEquals(3, body.a());
        assertArrayEquals(new byte[] {2, 3, 4}, written(body));
        assertArrayEquals(content, written(a0.e(null, content)));
        // Offset 3 with count 3 would reach index 5, past the five-element array. The failure is
        // expected from the factory itself, before anything is written.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> a0.f(null, content, 3, 3));
        // A null array fails at once, even with a zero count.
        assertThrows(NullPointerException.class, () -> a0.f(null, null, 0, 0));
    }

    @Test
    public void fileBodiesStreamTheFileAndReadItsLengthEachTime() throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        a0 body = a0.c(u.d("text/plain"), file);
        // The length is expected to follow the file, 3 and then 6 after the rewrite, so it is not
        // fixed at creation.
        assertEquals(3, body.a());
        Files.write(file.toPath(), "abcdef".getBytes(StandardCharsets.UTF_8));
        assertEquals(6, body.a());
        assertArrayEquals("abcdef".getBytes(StandardCharsets.UTF_8), written(body));
        // A missing file is expected to fail only when written, as UncheckedIOException, not at
        // creation.
        assertThrows(UncheckedIOException.class, () -> written(a0.c(null, new File(folder.getRoot(), "missing"))));
    }

    @Test
    public void responseBodiesReadAsTextInTheirCharsetHonouringAByteOrderMark() {
        // With no type the bytes are expected to be read as UTF-8.
        assertEquals("héllo", c0.n(null, "héllo".getBytes(StandardCharsets.UTF_8)).q());
        assertEquals("héllo", c0.n(u.d("text/plain; charset=iso-8859-1"), "héllo".getBytes(StandardCharsets.ISO_8859_1)).q());
        byte[] utf8WithMark = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'h', 'i'};
        // EF BB BF is the UTF-8 byte order mark; it is expected to win over the declared
        // iso-8859-1 and to be left out of the text.
        assertEquals("hi", c0.n(u.d("text/plain; charset=iso-8859-1"), utf8WithMark).q());
        // FE FF is the big-endian UTF-16 mark, expected to override the UTF-8 default.
        byte[] utf16WithMark = {(byte) 0xFE, (byte) 0xFF, 0, 'h', 0, 'i'};
        assertEquals("hi", c0.n(null, utf16WithMark).q());
    }

    @Test
    public void readingOrClosingClosesTheSource() {
        AtomicBoolean closed = new AtomicBoolean();
        g.c_2 source = new g.c_2() {
            @Override
            public void close() {
                closed.set(true);
            }
        };
        source.l0("text".getBytes(StandardCharsets.UTF_8));
        // The 4 given here is what h() is expected to report.
        c0 body = c0.j(null, 4, source);
        assertEquals(4, body.h());
        // Reading all the text must close the source. The flag is then reset to show that close()
        // closes it again too.
        assertEquals("text", body.q());
        assertTrue(closed.get());
        closed.set(false);
        body.close();
        assertTrue(closed.get());
    }
}
