package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the web signing portal, which can't be had here: an HTTPS server on localhost with
 * the portal's two calls, serving the documents of {@code stubs/portal/requests}, one folder per
 * request id. {@code /sign} takes the request id and the signer's certificate, checks the
 * certificate's dates and opens a signing session; {@code /save} takes a session token, a document
 * name and its signature, checks the signature against that session's certificate and document,
 * keeps it when it verifies, and hands out the token for the next upload. Its TLS key is
 * {@code stubs/portal/server.p12}; the app trusts it through {@code javax.net.ssl.trustStore}.
 */
public final class PortalServer {

    private static final String ALGORITHM = "SHA256withRSA";

    private static final File REQUESTS = new File("stubs/portal/requests");

    private static final File KEY_STORE = new File("stubs/portal/server.p12");

    private static final char[] KEY_PASSWORD = "portal-key".toCharArray();

    private final HttpsServer server;

    /** Open signing sessions by token. */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    /** Signatures accepted, by request id and document name. */
    private final Map<String, byte[]> kept = new ConcurrentHashMap<>();

    private static final class Session {
        private final String requestId;
        private final X509Certificate certificate;

        Session(final String requestId, final X509Certificate certificate) {
            this.requestId = requestId;
            this.certificate = certificate;
        }
    }

    /**
     * Starts the portal on localhost.
     * @param port Port to listen on; 0 takes a free one.
     */
    public PortalServer(final int port) throws IOException, GeneralSecurityException {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_PASSWORD);
        }
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEY_PASSWORD);
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/sign", exchange -> answer(exchange, true));
        server.createContext("/save", exchange -> answer(exchange, false));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Signatures the portal verified and kept, by "request id/document name". */
    public Map<String, byte[]> getKeptSignatures() {
        return kept;
    }

    private void answer(final HttpExchange exchange, final boolean dataToSign) throws IOException {
        JSONObject json;
        try (InputStream in = exchange.getRequestBody()) {
            final Map<String, String> form = new HashMap<>();
            for (final String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                final String[] parts = pair.split("=", 2);
                form.put(parts[0], parts.length > 1 ? parts[1] : "");
            }
            json = dataToSign ? dataToSign(form) : saveSignature(form);
        } catch (final Exception e) {
            json = status(113, e.toString());
        }
        final byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject dataToSign(final Map<String, String> form) throws IOException, JSONException,
            CertificateException {
        final String requestId = form.getOrDefault("requestId", "");
        final File[] documents = new File(REQUESTS, requestId).listFiles();
        if (requestId.isEmpty() || documents == null) {
            return status(100, "Petici\u00f3n desconocida: " + requestId);
        }
        final X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(decode(form.get("certificate"))));
        try {
            certificate.checkValidity();
        } catch (final CertificateExpiredException | CertificateNotYetValidException e) {
            return status(1, "certificadoCaducado: " + e.getMessage());
        }
        Arrays.sort(documents);
        final JSONArray signatures = new JSONArray();
        for (final File document : documents) {
            signatures.put(new JSONObject().put("name", document.getName())
                    .put("data", Base64.getUrlEncoder().encodeToString(Files.readAllBytes(document.toPath()))));
        }
        return status(0, null).put("token", openSession(new Session(requestId, certificate)))
                .put("signatures", signatures).put("redirectUrl", ALGORITHM);
    }

    private JSONObject saveSignature(final Map<String, String> form) throws IOException, JSONException,
            GeneralSecurityException {
        final Session session = sessions.remove(form.getOrDefault("token", ""));
        if (session == null) {
            return status(100, "Sesi\u00f3n de firma desconocida");
        }
        final String name = form.get("name");
        final byte[] signature = decode(form.get("signature"));
        final Signature verifier = Signature.getInstance(ALGORITHM);
        verifier.initVerify(session.certificate);
        verifier.update(Files.readAllBytes(new File(new File(REQUESTS, session.requestId), name).toPath()));
        final JSONObject result;
        if (verifier.verify(signature)) {
            kept.put(session.requestId + "/" + name, signature);
            result = status(0, "Firma verificada");
        } else {
            result = status(111, null);
        }
        return result.put("documentId", openSession(session)).put("documentName", name).put("signedData", name);
    }

    private String openSession(final Session session) {
        final String token = UUID.randomUUID().toString();
        sessions.put(token, session);
        return token;
    }

    private static byte[] decode(final String value) {
        return Base64.getUrlDecoder().decode(value);
    }

    private static JSONObject status(final int code, final String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (final JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
