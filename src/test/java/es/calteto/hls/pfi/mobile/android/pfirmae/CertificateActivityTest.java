/*
 * Drives CertificateActivity through links built by AppTest. It checks how the request token is
 * decoded and where it is taken from, how the reason field depends on the format and on isRemote,
 * and how the certificate list shows files or a disabled placeholder. Tests that call Host.open
 * directly skip Host.prepareStorage, so their list holds only the placeholder until it runs. names
 * collects the rows' display names and is reused by DnieTest.
 */
package es.calteto.hls.pfi.mobile.android.pfirmae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import es.calteto.hls.pfi.mobile.android.pfirmae.model.CertificateInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CertificateActivityTest extends AppTest {

    /**
     * Display names in adapter order, placeholder row included.
     */
    static List<String> names(final CertificateActivity activity) {
        final List<String> names = new ArrayList<>();
        for (final CertificateInfo certificate : activity.certificateAdapter.getCertificates()) {
            names.add(certificate.getName());
        }
        return names;
    }

    @Test
    public void linkOpensTheRequestAndShowsItsReasonEditableOnlyWhenRemote() throws Exception {
        // A remote request with a format shows the reason row filled with that format and
        // editable.
        final CertificateActivity remote = openRequest("sample", "Conforme", true);
        assertEquals("sample", remote.requestData.getRequestId());
        assertEquals(View.VISIBLE, remote.reasonLayout.getVisibility());
        assertEquals("Conforme", remote.reasonEdit.getText().toString());
        assertTrue(remote.reasonEdit.isEnabled());
        // The two .p12 files in storage are listed.
        assertEquals(List.of("caducado.p12", "firma.p12"), names(remote));

        // Without isRemote the reason is shown but cannot be edited.
        final CertificateActivity local = Host.open(CertificateActivity.class,
                link("{\"requestId\":\"a\",\"signatureFormat\":\"Conforme\"}"));
        assertFalse(local.reasonEdit.isEnabled());
        // With no signatureFormat the reason row is removed from the layout.
        final CertificateActivity none = Host.open(CertificateActivity.class, link("{\"requestId\":\"a\"}"));
        assertEquals(View.GONE, none.reasonLayout.getVisibility());
    }

    @Test
    public void signingHostTakesTheTokenFromTheParamsExtraBeforeTheQuery() {
        // The host of a link URI is the bare Base64 token, so it can be reused as a params value.
        final String extra = link("{\"requestId\":\"extra\"}").getData().getHost();
        final String query = link("{\"requestId\":\"query\"}").getData().getHost();
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("signing://signing.example/?params=" + query));
        // With the token both in the params extra and in the query, the extra wins; without the
        // extra, the query is used.
        assertEquals("extra", Host.open(CertificateActivity.class, new Intent(intent).putExtra("params", extra))
                .requestData.getRequestId());
        assertEquals("query", Host.open(CertificateActivity.class, intent).requestData.getRequestId());
    }

    @Test
    public void badTokenShowsBadInputAndFinishes() {
        // A token that is not JSON makes the activity finish with the bad-input toast.
        final CertificateActivity activity = Host.open(CertificateActivity.class, link("no es JSON"));
        assertTrue(activity.isFinishing());
        assertEquals(string(R.string.error_msg_bad_input), toast());
    }

    @Test
    public void noCertificateGivesThePlaceholderUntilRefreshFindsTheFiles() throws Exception {
        final CertificateActivity activity = Host.open(CertificateActivity.class, link("{\"requestId\":\"a\"}"));
        Host.settle();
        // Empty storage gives one placeholder row of type EMPTY, drawn in the disabled colour.
        assertEquals(List.of(string(R.string.msg_empty_cert_list)), names(activity));
        assertEquals(CertificateInfo.CertificateType.EMPTY, activity.certificateAdapter.getCertificateAt(0).getType());
        // The row and dropdown views are kept so they can be passed back as recycled views for a
        // real certificate below.
        final TextView row = (TextView) activity.certificateAdapter.getView(0, null, activity.certificateList);
        final TextView dropdown = (TextView) activity.certificateAdapter.getDropDownView(0, null,
                activity.certificateList);
        assertEquals(activity.getColor(R.color.disable), row.getCurrentTextColor());

        Host.prepareStorage();
        // The refresh button reloads the list; settling lets the load finish.
        activity.findViewById(R.id.refresh_button).performClick();
        Host.settle();
        assertEquals(List.of("caducado.p12", "firma.p12"), names(activity));
        activity.certificateAdapter.getView(1, row, activity.certificateList);
        activity.certificateAdapter.getDropDownView(1, dropdown, activity.certificateList);
        // Recycled views must lose the disabled colour once they show a file.
        assertNotEquals(activity.getColor(R.color.disable), row.getCurrentTextColor());
        assertNotEquals(activity.getColor(R.color.disable), dropdown.getCurrentTextColor());
        // Each file entry keeps its full path under external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "firma.p12").getPath(),
                activity.certificateAdapter.getCertificateAt(1).getPath());
    }
}
