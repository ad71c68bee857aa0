/*
 * Exercises the card path of CertificateActivity and PasswordDialog. A card certificate is listed
 * only after an attached USB reader gets through a refresh, or once NFC is on. Signing with it
 * asks for confirmation and then a PIN, and asks again after a wrong PIN. The dialog tells the
 * tries left and can show the PIN, and when built with true it remembers both the PIN and a
 * confirmed key. Calls that block on a dialog run through inBackground so the test thread can
 * answer.
 */
package es.calteto.hls.pfi.mobile.android.pfirmae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.method.HideReturnsTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;

import es.calteto.hls.pfi.mobile.android.pfirmae.services.CertificateLoadService;
import es.calteto.hls.pfi.mobile.android.pfirmae.ui.PasswordDialog;

import java.security.Security;
import java.util.Set;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DnieTest extends AppTest {

    /**
     * Subject name of the card's certificate, which is also its row name in the list.
     */
    private static final String CARD = "CN=PRUEBA PRUEBA JUAN (FIRMA), C=ES";

    @Before
    public void insertCard() {
        // JUnit runs AppTest.resetHost first, which clears this property, so each test sets it
        // afresh.
        System.setProperty("dnie.card", "stubs/dnie/card.p12");
    }

    /**
     * Message of the most recent alert dialog.
     */
    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void readerAttachedReloadsAndOnceAllowedListsTheCard() throws Exception {
        final CertificateActivity activity = openRequest("sample", null, false);
        Host.attachReader();
        Host.settle();
        // Attaching a reader alone does not list the card.
        assertFalse(CertificateActivityTest.names(activity).contains(CARD));

        activity.doRefresh(null);
        // A refresh while the reader waits for permission is marked pending, and no load service
        // starts yet.
        assertTrue(activity.refreshPending);
        assertNull(shadowOf(activity).peekNextStartedService());
        Host.settle();
        assertTrue(Security.getProvider("DNIeJCAProvider") != null);
        // Once settled, the DNIeJCAProvider security provider is installed and the card follows
        // the two files at index 2.
        assertEquals(CARD, CertificateActivityTest.names(activity).get(2));
    }

    @Test
    public void refreshWhileThePermissionIsPendingLoadsWithoutTheReader() throws Exception {
        final CertificateActivity activity = openRequest("sample", null, false);
        Host.attachReader();
        activity.doRefresh(null);
        activity.loadingCertificates = false;
        // With the loading flag cleared, a second refresh stops waiting, clears the pending mark
        // and starts CertificateLoadService without the reader.
        activity.doRefresh(null);
        assertFalse(activity.refreshPending);
        assertEquals(CertificateLoadService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void nfcListsTheCardOnlyWhenPresentAndOn() throws Exception {
        final CertificateActivity activity = openRequest("sample", null, false);
        assertFalse(CertificateActivityTest.names(activity).contains(CARD));
        Host.enableNfc();
        activity.doRefresh(null);
        Host.settle();
        // With NFC on, a refresh lists the card after the two files.
        assertEquals(CARD, CertificateActivityTest.names(activity).get(2));
    }

    @Test
    public void cardSignsAfterConfirmationAndPinAskingAgainAfterAWrongPin() throws Exception {
        final CertificateActivity activity = openRequest("sample", null, false);
        Host.attachReader();
        Host.settle();
        activity.doRefresh(null);
        Host.settle();

        // No password is passed, because the card brings up its own confirmation and PIN dialogs.
        sign(activity, CARD, null);
        assertEquals(string(R.string.dni_confirm_sign_msg), message());
        answer(null, DialogInterface.BUTTON_POSITIVE);
        Host.settle();
        assertEquals(string(R.string.dni_password_msg), message());
        answer("00000000", DialogInterface.BUTTON_POSITIVE);
        Host.settle();
        // The wrong PIN gives the sign-error text and the wrong-password text joined by a space.
        assertEquals(string(R.string.error_msg_sign_error) + " " + string(R.string.error_msg_wrong_password), toast());

        sign(activity, CARD, null);
        // The next attempt says 2 tries are left.
        assertEquals(string(R.string.dni_password_msg_n_tries, 2), message());
        answer("12345678", DialogInterface.BUTTON_POSITIVE);
        Host.settle();
        // The right PIN signs both documents of request "sample", kept under the keys
        // requestId/name, and the app moves on to SummaryActivity.
        assertEquals(Set.of("sample/anexo.txt", "sample/contrato.txt"), portal.getKeptSignatures().keySet());
        assertTrue(Host.current() instanceof SummaryActivity);
    }

    @Test
    public void pinDialogTellsTheTriesLeftAndShowsOrHidesThePin() throws Exception {
        // false means nothing is remembered. For the tries -1, 1 and 3, the dialog shows the plain
        // message, the one-try message and the n-tries message formatted with 3.
        final PasswordDialog dialog = new PasswordDialog(Host.open(MainActivity.class, null), false);
        final int[] tries = {-1, 1, 3};
        final String[] messages = {string(R.string.dni_password_msg), string(R.string.dni_password_msg_1_try),
            string(R.string.dni_password_msg_n_tries, 3)};
        for (int i = 0; i < tries.length; i++) {
            final int attempts = tries[i];
            // getPassword blocks until the dialog is answered, so inBackground returns as soon as
            // the dialog appears.
            final FutureTask<char[]> pin = inBackground(() -> dialog.getPassword(attempts));
            assertEquals(messages[i], message());
            final AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            final CheckBox show = shown.findViewById(R.id.password_show);
            show.setChecked(true);
            // Checking the box shows the PIN in plain text.
            assertTrue(((EditText) shown.findViewById(R.id.password_text)).getTransformationMethod()
                    instanceof HideReturnsTransformationMethod);
            assertEquals(string(R.string.show_password), show.getText().toString());
            answer("1111", DialogInterface.BUTTON_POSITIVE);
            assertArrayEquals("1111".toCharArray(), pin.get());
        }
    }

    @Test
    public void rememberedPinAndConfirmedKeyAreNotAskedAgain() throws Exception {
        // With true, a confirmed key and a typed PIN are remembered. Confirming with the positive
        // button returns 0.
        final PasswordDialog dialog = new PasswordDialog(Host.open(MainActivity.class, null), true);
        final FutureTask<Integer> confirmed = inBackground(() -> dialog.confirmKey("KprivFirmaDigital"));
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, (int) confirmed.get());
        final FutureTask<char[]> typed = inBackground(() -> dialog.getPassword(-1));
        answer("1111", DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals("1111".toCharArray(), typed.get());

        final FutureTask<Integer> again = inBackground(() -> dialog.confirmKey("KprivFirmaDigital"));
        final FutureTask<char[]> remembered = inBackground(() -> dialog.getPassword(-1));
        // Both calls finish without showing a dialog, so inBackground returns tasks that are
        // already done.
        assertTrue(again.isDone() && remembered.isDone());
        assertEquals(0, (int) again.get());
        assertArrayEquals("1111".toCharArray(), remembered.get());

        final FutureTask<Integer> other = inBackground(() -> dialog.confirmKey("KprivAutenticacion"));
        // A different key alias is asked again with the authentication message; the negative
        // button returns 1.
        assertEquals(string(R.string.dni_confirm_auth_msg), message());
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, (int) other.get());
    }
}
