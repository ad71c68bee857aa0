package es.calteto.hls.pfi.mobile.android.pfirmae.utils;

import es.calteto.hls.pfi.mobile.android.pfirmae.model.SignableDocument;
import es.calteto.hls.pfi.mobile.android.pfirmae.utils.http.FormPoster;
import es.calteto.hls.pfi.mobile.android.pfirmae.utils.http.HttpsConnector;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

/**
 * <p>Peticiones al portal de firma, como formularios POST sobre HTTPS; los datos binarios van en
 * Base64 con el alfabeto seguro para URL.</p>
 */
public final class SignRequestBuilder {

    private SignRequestBuilder() {
        // Utilidad
    }

    /**
     * Pide al portal los documentos a firmar con el certificado indicado.
     * @return Respuesta del portal.
     * @throws IOException si falla la comunicaci&oacute;n.
     * @throws CertificateEncodingException si no se puede codificar el certificado.
     */
    public static InputStream buildDataToSignRequest(final URL url, final String requestId,
            final String signatureFormat, final Certificate certificate, final SSLContext context,
            final HostnameVerifier hostnameVerifier, final Proxy proxy, final int timeout)
            throws IOException, CertificateEncodingException {
        // LinkedHashMap keeps insertion order, so the form fields go out as requestId,
        // signatureFormat, certificate.
        final Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("requestId", requestId);
        // A missing format is still sent, as an empty field, so the portal always receives all
        // three fields.
        params.put("signatureFormat", signatureFormat == null ? "" : signatureFormat);
        // The URL-safe alphabet writes '-' and '_' instead of '+' and '/'. Padding '=' is kept.
        params.put("certificate", Base64.getUrlEncoder().encodeToString(certificate.getEncoded()));
        return post(url, params, context, hostnameVerifier, proxy, timeout);
    }

    /**
     * Env&iacute;a al portal la firma de un documento.
     * @param token Token de la sesi&oacute;n de firma en el portal.
     * @return Respuesta del portal.
     * @throws IOException si falla la comunicaci&oacute;n.
     */
    public static InputStream buildSaveSignatureRequest(final URL url, final String token,
            final SignableDocument document, final SSLContext context, final HostnameVerifier hostnameVerifier,
            final Proxy proxy, final int timeout) throws IOException {
        final Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("token", token);
        params.put("name", document.getName());
        // The signature uses the same URL-safe Base64 as the certificate, with padding kept.
        params.put("signature", Base64.getUrlEncoder().encodeToString(document.getSignature()));
        return post(url, params, context, hostnameVerifier, proxy, timeout);
    }

    private static InputStream post(final URL url, final Map<String, Object> params, final SSLContext context,
            final HostnameVerifier hostnameVerifier, final Proxy proxy, final int timeout) throws IOException {
        // Both requests take this one path, so they always share the UTF-8 charset, the form
        // content type and the given timeout.
        return FormPoster.sendForm(HttpsConnector.openSecurePostConnection(url, context, hostnameVerifier, proxy),
                params, null, "UTF-8", "application/x-www-form-urlencoded", timeout);
    }
}
