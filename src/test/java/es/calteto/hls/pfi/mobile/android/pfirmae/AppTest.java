package es.calteto.hls.pfi.mobile.android.pfirmae;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

/** The app under its host, with the portal stand-in and the sample files when a test asks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected PortalServer portal;

    @Before
    public void resetHost() {
        // Host state and the card property are cleared before each test, so a card inserted by one
        // test does not leak into the next.
        Host.reset();
        System.clearProperty("dnie.card");
    }

    @After
    public void stopPortal() {
        // The portal exists only after openRequest, so other tests have nothing to stop.
        if (portal != null) {
            portal.stop();
        }
    }

    protected static String string(final int id, final Object... args) {
        return Host.context().getString(id, args);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static Intent link(final String json) {
        // The request JSON becomes the link's host: UTF-8 bytes in URL-safe Base64 without
        // padding. For example, "{}" gives "e30".
        return new Intent(Intent.ACTION_VIEW, Uri.parse("signing://" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(json.getBytes(StandardCharsets.UTF_8))));
    }

    /** Opens the link of a request to the portal stand-in, with the sample files in storage. */
    protected CertificateActivity openRequest(final String requestId, final String format, final boolean remote)
            throws Exception {
        portal = new PortalServer(0);
        Host.prepareStorage();
        final String base = "https://localhost:" + portal.getPort() + "/";
        final JSONObject request = new JSONObject().put("command", "SIGN").put("requestId", requestId)
                .put("signatureFormat", format).put("isRemote", remote).put("signUrl", base + "sign")
                .put("certificateUrl", base + "save").put("timestampUrl", base);
        final CertificateActivity activity = Host.open(CertificateActivity.class,
                link(request.toString()).putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.browser"));
        // Lets the background loading of certificates finish before the activity is inspected.
        Host.settle();
        return activity;
    }

    /** Picks the certificate of that name, taps sign and, for a file, types its password. */
    protected static void sign(final CertificateActivity activity, final String name, final String password)
            throws Exception {
        activity.certificateList.setSelection(activity.certificateAdapter.getPosition(name));
        activity.doSign(null);
        // Only file certificates ask for a password here. Card tests pass null and answer their
        // own dialogs.
        if (password != null) {
            answer(password, DialogInterface.BUTTON_POSITIVE);
        }
        Host.settle();
    }

    /** The user types into the dialog shown, if it asks, and presses a button. */
    protected static void answer(final String text, final int button) {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.password_text)).setText(text);
        }
        dialog.getButton(button).performClick();
        // Idling the main looper runs the click's handlers before the test goes on.
        ShadowLooper.shadowMainLooper().idle();
    }

    /** Runs a call that waits for the user on another thread until it ends or shows a dialog. */
    protected static <T> FutureTask<T> inBackground(final Callable<T> call) throws InterruptedException {
        // The dialog already shown is remembered so that an old dialog is not mistaken for a new
        // one.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        final FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // Idling lets a dialog posted from the worker thread appear. There is no time limit, so a
        // call that neither ends nor shows a dialog loops for ever.
        while (!task.isDone() && ShadowAlertDialog.getLatestAlertDialog() == before) {
            ShadowLooper.shadowMainLooper().idle();
            Thread.sleep(5);
        }
        return task;
    }
}
