/*
 * Checks the shared text, file and stream helpers: blank tests and membership tests on strings,
 * extension extraction, reading a whole stream, and quiet closing that logs a failed close as a
 * warning and never throws.
 */
package es.calteto.hls.pfi.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.slf4j.Logger;

public class CommonUtilsTest {

    @Test
    public void blankAndContainedTexts() {
        assertTrue(TextUtils.isBlank(null));
        // Whitespace alone, tabs and newlines included, counts as blank, as does null; text with
        // spaces around it does not.
        assertTrue(TextUtils.isBlank(" \t\n"));
        assertFalse(TextUtils.isBlank(" a "));
        assertTrue(TextUtils.containsString("b", new String[]{"a", "b"}));
        // Searching for null finds nothing and raises no error.
        assertFalse(TextUtils.containsString(null, new String[]{"a"}));
        assertFalse(TextUtils.containsString("c", new String[]{"a", "b"}));
    }

    @Test
    public void extensionsOfFileNames() {
        // Only the part after the last dot is returned.
        assertEquals("gz", FileUtils.getExtension("a.tar.gz"));
        assertEquals("p12", FileUtils.getExtension("firma.p12"));
        // A name that is only a leading dot plus text, a trailing dot, no dot, or null all give
        // null, never an empty string.
        assertNull(FileUtils.getExtension(".bashrc"));
        assertNull(FileUtils.getExtension("a."));
        assertNull(FileUtils.getExtension("sin"));
        assertNull(FileUtils.getExtension(null));
    }

    @Test
    public void readsAllBytesAndClosesTheStream() throws IOException {
        // 3000 bytes ending in a 7, so a read that stops short or drops the tail fails the
        // comparison.
        final byte[] data = new byte[3000];
        data[2999] = 7;
        final boolean[] closed = {false};
        // The overridden close records the call, which shows readAllBytes closes the stream it is
        // given.
        final InputStream in = new ByteArrayInputStream(data) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        assertArrayEquals(data, FileUtils.readAllBytes(in));
        assertTrue(closed[0]);
    }

    @Test
    public void closeFailuresAreLoggedNeverThrown() {
        final List<String> warnings = new ArrayList<>();
        // Every call on this proxy logger, whatever the method, adds "method: first argument" to
        // the list, so the test sees both the log level used and the message.
        final Logger log = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[]{Logger.class},
            (proxy, method, args) -> warnings.add(method.getName() + ": " + args[0]));
        StreamUtils.closeQuietly(new InputStream() {
            @Override
            public int read() {
                return -1;
            }

            @Override
            public void close() throws IOException {
                throw new IOException("roto");
            }
        }, log);
        // A failing output stream with a null logger must not throw either.
        StreamUtils.closeQuietly(new OutputStream() {
            @Override
            public void write(final int b) {
            }

            @Override
            public void close() throws IOException {
                throw new IOException("roto");
            }
        }, null);
        // A null stream is skipped without logging.
        StreamUtils.closeQuietly((InputStream) null, log);
        // Only the input stream with a logger produces a warning, so there is exactly one.
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0).startsWith("warn: No se pudo cerrar correctamente el flujo de entrada"));
        // The warning ends with the exception's own message.
        assertTrue(warnings.get(0).endsWith(": roto"));
    }
}
