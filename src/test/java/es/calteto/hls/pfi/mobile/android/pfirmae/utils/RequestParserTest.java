/*
 * Checks RequestParser's three readers. parse turns a JSON string into a SigningRequest.
 * parseSignatureData and parseDocumentResult read JSON from a stream and use the application
 * context to fill in message strings. The tests cover present and missing fields, refused input,
 * and the app message used when the portal sends none.
 */
package es.calteto.hls.pfi.mobile.android.pfirmae.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import es.calteto.hls.pfi.mobile.android.pfirmae.R;
import es.calteto.hls.pfi.mobile.android.pfirmae.model.DocumentResult;
import es.calteto.hls.pfi.mobile.android.pfirmae.model.SignatureData;
import es.calteto.hls.pfi.mobile.android.pfirmae.model.SigningRequest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestParserTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static InputStream json(final String json) {
        // The stream readers take bytes, so test JSON is first encoded as UTF-8.
        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void requestTakesTheModelsFieldNamesWhichMayBeMissing() throws Exception {
        final SigningRequest request = RequestParser.parse("{\"command\":\"SIGN\",\"requestId\":\"r\","
                + "\"signatureFormat\":\"f\",\"isRemote\":true,\"signUrl\":\"https://h/s\","
                + "\"certificateUrl\":\"https://h/c\",\"timestampUrl\":\"https://h/\"}");
        assertEquals("r", request.getRequestId());
        assertEquals("f", request.getSignatureFormat());
        assertTrue(request.isRemote());
        assertEquals("https://h/s", request.getSignUrl().toString());
        assertEquals("https://h/c", request.getCertificateUrl().toString());
        assertEquals("https://h/", request.getTimestampUrl().toString());

        // A missing field and an explicit JSON null both come back as Java null, not the text
        // "null". A missing isRemote reads as false.
        final SigningRequest empty = RequestParser.parse("{\"signatureFormat\":null}");
        assertNull(empty.getSignatureFormat());
        assertNull(empty.getSignUrl());
        assertFalse(empty.isRemote());
    }

    @Test
    public void badRequestsAreRefused() {
        assertThrows(JSONException.class, () -> RequestParser.parse("no"));
        // Well-formed JSON with an unknown command is refused with a JSONException as well.
        assertThrows(JSONException.class, () -> RequestParser.parse("{\"command\":\"BORRAR\"}"));
        // URL fields become URL objects during parsing, so text without a scheme fails there with
        // MalformedURLException.
        assertThrows(MalformedURLException.class, () -> RequestParser.parse("{\"signUrl\":\"sin esquema\"}"));
    }

    @Test
    public void signatureDataDecodesTheDocumentsOrKeepsTheRefusal() throws Exception {
        final SignatureData data = RequestParser.parseSignatureData(context, json("{\"token\":\"t\",\"code\":0,"
                + "\"redirectUrl\":\"SHA256withRSA\",\"signatures\":[{\"name\":\"a\",\"data\":\"-_8\"}]}"));
        assertEquals("t", data.getToken());
        assertEquals("SHA256withRSA", data.getRedirectUrl());
        assertEquals("a", data.getSignatures().get(0).getName());
        assertArrayEquals(new byte[]{(byte) 0xfb, (byte) 0xff}, data.getSignatures().get(0).getData());

        final SignatureData refused = RequestParser.parseSignatureData(context,
                json("{\"code\":1,\"message\":\"certificadoCaducado\"}"));
        assertEquals(0, refused.getSignatureCount());
        assertEquals(1, refused.getCode());
        assertEquals("certificadoCaducado", refused.getMessage());
        // A non-JSON answer, such as an HTML page, fails as JSONException.
        assertThrows(JSONException.class, () -> RequestParser.parseSignatureData(context, json("<html>")));
    }

    @Test
    public void documentResultGetsTheAppsMessageForAnErrorWithoutOne() throws Exception {
        final DocumentResult ok = RequestParser.parseDocumentResult(context, json("{\"documentId\":\"n\","
                + "\"documentName\":\"a\",\"signedData\":\"t\",\"code\":0}"));
        assertEquals("n", ok.getDocumentId());
        assertEquals("a", ok.getDocumentName());
        assertEquals("t", ok.getSignedData());
        assertNull(ok.getMessage());
        // With code 111 and no message the parser supplies the app's validation message, the same
        // one getErrorMessage gives for 111.
        assertEquals(context.getString(R.string.error_msg_validation),
                RequestParser.parseDocumentResult(context, json("{\"code\":111}")).getMessage());
    }
}
