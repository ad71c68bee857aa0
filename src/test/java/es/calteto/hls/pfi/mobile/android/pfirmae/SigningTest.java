/*
 * Drives the whole signing flow through the AppTest helpers: open a request, choose a certificate
 * file and password, then read the outcome from the portal's kept signatures, the summary screen
 * or the last toast. The last test calls SigningService's private getErrorMessage by reflection to
 * pin how status codes and details turn into message strings.
 */
package es.calteto.hls.pfi.mobile.android.pfirmae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import es.calteto.hls.pfi.mobile.android.pfirmae.services.SigningService;

import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class SigningTest extends AppTest {

    @Test
    public void fileSignsBothDocumentsThePortalKeepsThemAndTheSummaryShowsThem() throws Exception {
        // With no reason and the valid certificate and password, both documents of the sample
        // request are kept. Their keys join the request name and the document name with a slash.
        sign(openRequest("sample", null, false), "firma.p12", "firma1234");

        assertEquals(Set.of("sample/anexo.txt", "sample/contrato.txt"), portal.getKeptSignatures().keySet());
        final SummaryActivity summary = (SummaryActivity) Host.current();
        final ListView list = summary.findViewById(R.id.sign_summary);
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // A null convertView makes the adapter inflate a fresh row, so each status is read as
            // the adapter builds it now.
            final TextView status = list.getAdapter().getView(i, null, list).findViewById(R.id.document_status);
            assertEquals("Firma verificada", status.getText().toString());
            assertEquals(summary.getColor(R.color.success), status.getCurrentTextColor());
        }
        assertEquals(View.VISIBLE, summary.findViewById(R.id.back_button).getVisibility());
    }

    @Test
    public void missingReasonAndWrongPasswordEndInTheirOwnMessages() throws Exception {
        final CertificateActivity activity = openRequest("sample", "Conforme", true);
        // A reason of one space is refused like an empty one. The password passed is null, so the
        // reason check has to come before the password is used.
        activity.reasonEdit.setText(" ");
        sign(activity, "firma.p12", null);
        assertEquals(string(R.string.msg_empty_reason), toast());

        activity.reasonEdit.setText("Conforme");
        sign(activity, "firma.p12", "otra");
        // A failure toasts the general signing error and the specific cause, joined by one space.
        assertEquals(string(R.string.error_msg_sign_error) + " " + string(R.string.error_msg_wrong_password), toast());
    }

    @Test
    public void portalRefusalsBecomeTheirMessages() throws Exception {
        sign(openRequest("sample", null, false), "caducado.p12", "caducado1234");
        assertEquals(string(R.string.error_msg_sign_error) + " " + string(R.string.error_msg_certificate_expired),
                toast());

        // An unknown request is refused as an unknown token, and across both refusals the portal
        // keeps nothing.
        sign(openRequest("desconocida", null, false), "firma.p12", "firma1234");
        assertEquals(string(R.string.error_msg_sign_error) + " " + string(R.string.error_msg_token_unknown), toast());
        assertTrue(portal.getKeptSignatures().isEmpty());
    }

    @Test
    public void statusCodesPickTheirMessages() {
        final SigningService service = Robolectric.buildIntentService(SigningService.class, new Intent()).create().get();
        // Codes and details pair by index. Code 1 gives the expired-certificate message when its
        // detail names certificadoCaducado, and the general signing error with the detail "otro".
        // Code 7 gives the no-data message.
        final int[] codes = {100, 101, 102, 111, 112, 113, 1, 1, 7};
        final String[] details = {null, null, null, null, null, null, "certificadoCaducado: 2020", "otro", null};
        final int[] messages = {R.string.error_msg_token_unknown, R.string.error_msg_token_cypher,
            R.string.error_msg_data_to_sign_create, R.string.error_msg_validation, R.string.error_msg_sign_finalize,
            R.string.error_msg_general, R.string.error_msg_certificate_expired, R.string.error_msg_sign_error,
            R.string.error_msg_no_data};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(string(messages[i]), ReflectionHelpers.callInstanceMethod(service, "getErrorMessage",
                    ClassParameter.from(int.class, codes[i]), ClassParameter.from(String.class, details[i])));
        }
    }
}
