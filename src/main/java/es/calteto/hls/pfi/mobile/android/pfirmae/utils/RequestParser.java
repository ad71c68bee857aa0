package es.calteto.hls.pfi.mobile.android.pfirmae.utils;

import android.content.Context;

import es.calteto.hls.pfi.common.Base64Codec;
import es.calteto.hls.pfi.common.FileUtils;
import es.calteto.hls.pfi.mobile.android.pfirmae.model.Command;
import es.calteto.hls.pfi.mobile.android.pfirmae.model.DocumentResult;
import es.calteto.hls.pfi.mobile.android.pfirmae.model.SignableDocument;
import es.calteto.hls.pfi.mobile.android.pfirmae.model.SignatureData;
import es.calteto.hls.pfi.mobile.android.pfirmae.model.SigningRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Lectura de los mensajes JSON del enlace y del portal, cuyas claves son los nombres de los
 * campos del modelo.</p>
 */
public final class RequestParser {

    private RequestParser() {
        // Utilidad
    }

    /**
     * Lee la petici&oacute;n de firma del enlace. Sin orden, la petici&oacute;n es de listado de
     * certificados.
     * @param json Petici&oacute;n en JSON.
     * @return Petici&oacute;n de firma.
     * @throws JSONException si no es JSON o la orden no existe.
     * @throws MalformedURLException si una direcci&oacute;n no es v&aacute;lida.
     */
    public static SigningRequest parse(final String json) throws JSONException, MalformedURLException {
        final JSONObject object = new JSONObject(json);
        // A missing or JSON-null command means a certificate list request.
        final String command = getString(object, "command");
        try {
            // valueOf takes only an exact, case-sensitive enum name; its IllegalArgumentException
            // comes out as JSONException.
            return new SigningRequest(command == null ? Command.CERT_LIST : Command.valueOf(command),
                    getString(object, "requestId"), getString(object, "signatureFormat"),
                    object.optBoolean("isRemote"), getUrl(object, "signUrl"), getUrl(object, "certificateUrl"),
                    getUrl(object, "timestampUrl"));
        } catch (final IllegalArgumentException e) {
            throw new JSONException("Orden desconocida: " + command);
        }
    }

    /**
     * Lee la respuesta del portal con los documentos a firmar, en Base64.
     * @param context Contexto del que tomar los mensajes de error.
     * @param in Respuesta del portal.
     * @return Datos a firmar.
     * @throws IOException si no se puede leer.
     * @throws JSONException si no es la respuesta esperada.
     */
    public static SignatureData parseSignatureData(final Context context, final InputStream in)
            throws IOException, JSONException {
        final JSONObject object = read(in);
        List<SignableDocument> documents = null;
        // Without "signatures" the document list stays null, not empty.
        final JSONArray array = object.optJSONArray("signatures");
        if (array != null) {
            documents = new ArrayList<SignableDocument>();
            for (int i = 0; i < array.length(); i++) {
                final JSONObject document = array.getJSONObject(i);
                // "data" is required and throws when absent; "name" may be null.
                documents.add(SignableDocument.create(getString(document, "name"),
                        Base64Codec.decode(document.getString("data")), null));
            }
        }
        final SignatureData data = new SignatureData(getString(object, "token"), documents,
                getString(object, "callbackUrl"), getString(object, "redirectUrl"));
        // A missing code reads as 0.
        data.setCodeAndMessage(object.optInt("code"), getMessage(context, object));
        return data;
    }

    /**
     * Lee la respuesta del portal al guardar una firma.
     * @param context Contexto del que tomar los mensajes de error.
     * @param in Respuesta del portal.
     * @return Resultado del documento.
     * @throws IOException si no se puede leer.
     * @throws JSONException si no es la respuesta esperada.
     */
    public static DocumentResult parseDocumentResult(final Context context, final InputStream in)
            throws IOException, JSONException {
        final JSONObject object = read(in);
        return new DocumentResult(getString(object, "documentId"), getString(object, "documentName"),
                getString(object, "signedData"), object.optInt("code"), getMessage(context, object));
    }

    private static JSONObject read(final InputStream in) throws IOException, JSONException {
        // The whole body is read and decoded as UTF-8.
        return new JSONObject(new String(FileUtils.readAllBytes(in), StandardCharsets.UTF_8));
    }

    private static String getString(final JSONObject object, final String name) throws JSONException {
        // A missing key and a JSON null both give null.
        return object.isNull(name) ? null : object.getString(name);
    }

    private static URL getUrl(final JSONObject object, final String name) throws JSONException, MalformedURLException {
        final String url = getString(object, name);
        // A text that is not a URL throws MalformedURLException.
        return url == null ? null : new URL(url);
    }

    /**
     * El mensaje del portal o, para un c&oacute;digo de error sin mensaje, el de la aplicaci&oacute;n.
     */
    private static String getMessage(final Context context, final JSONObject object) throws JSONException {
        final String message = getString(object, "message");
        final int code = object.optInt("code");
        // The portal's own message wins; a nonzero code without one gets the app's text, so 112
        // gives error_msg_sign_finalize. Code 0 without a message gives null.
        return message == null && code != 0 ? ErrorMessages.getMessage(context, code) : message;
    }
}
