/*
 * Runs a real JDK HTTPS server on the loopback interface and posts forms to it through
 * HttpsConnector and FormPoster. Its one handler counts requests and records the Content-Length
 * header and body as "length|body", which the tests compare with what they sent. The counter also
 * shows that refused calls never reach the network. The server starts once before all tests and
 * stops after them.
 */
package es.calteto.hls.pfi.mobile.android.pfirmae.utils.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import es.calteto.hls.pfi.mobile.android.pfirmae.utils.network.AcceptAllHostnameVerifier;
import es.calteto.hls.pfi.mobile.android.pfirmae.utils.network.SslContexts;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpsFormTest {

    private static HttpsServer server;

    private static URL url;

    /**
     * Volatile because the handler writes these on the server's thread while the test reads them
     * on its own.
     */
    private static volatile String received;

    private static volatile int requests;

    @BeforeClass
    public static void startServer() throws Exception {
        final char[] password = "portal-key".toCharArray();
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/portal/server.p12")) {
            keyStore.load(in, password);
        }
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        final SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are set, so the server presents its certificate but asks for none from
        // clients.
        ssl.init(keys.getKeyManagers(), null, null);
        // Port 0 asks for any free port, and the chosen port is read back to build the URL.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            requests++;
            received = exchange.getRequestHeaders().getFirst("Content-Length") + "|"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        url = new URL("https://localhost:" + server.getAddress().getPort() + "/form");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void formArrivesAsRawPairsWithItsLength() throws Exception {
        // A LinkedHashMap keeps a, b and c in insertion order, so the body order is fixed.
        final Map<String, Object> params = new LinkedHashMap<>();
        params.put("a", "1");
        params.put("b", "x+y=\u00f1".getBytes(StandardCharsets.UTF_8));
        params.put("c", "");
        final InputStream answer = FormPoster.sendForm(HttpsConnector.openSecurePostConnection(url,
                SslContexts.createSslContext(null, null, null), new AcceptAllHostnameVerifier(), null),
                params, null, "UTF-8", "application/x-www-form-urlencoded", 5000);
        assertEquals("ok", new String(answer.readAllBytes(), StandardCharsets.UTF_8));
        // Values go out unencoded: the byte value arrives as its UTF-8 text with "+" and "="
        // intact, and the empty string gives "c=". Content-Length counts bytes, so the 14
        // characters make 15 bytes because ñ takes two.
        final String body = "a=1&b=x+y=\u00f1&c=";
        assertEquals(body.getBytes(StandardCharsets.UTF_8).length + "|" + body, received);
    }

    @Test
    public void badParametersAndMissingTargetsAreRefusedBeforeSending() {
        final int before = requests;
        // An Integer value is refused with IllegalArgumentException, and the unchanged counter
        // shows no request was sent.
        assertThrows(IllegalArgumentException.class, () -> HttpsConnector.postForm(url, null, null,
                Map.of("n", 1), null, null, null, 0));
        assertEquals(before, requests);
        // A null URL, or a null connection given to sendForm, is refused the same way.
        assertThrows(IllegalArgumentException.class, () -> HttpsConnector.postForm(null, null, null,
                Map.of(), null, null, null, 0));
        assertThrows(IllegalArgumentException.class, () -> FormPoster.sendForm(null, Map.of(), null, null, null, 0));
    }
}
