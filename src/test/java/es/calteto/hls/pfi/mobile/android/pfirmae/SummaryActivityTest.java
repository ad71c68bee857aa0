/*
 * Exercises SummaryActivity and the services behind it under Robolectric. The activity takes a
 * SigningResponse from its intent and starts ResponseService with it. It then redraws its two-row
 * list from local broadcasts that carry a ResponseState and a list of DocumentResults. The tests
 * send those broadcasts themselves and idle the main looper before each check. Other tests run
 * AbstractTimeoutService and ResponseService directly, collecting their broadcasts through a
 * receiver registered beforehand.
 */
package es.calteto.hls.pfi.mobile.android.pfirmae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import es.calteto.hls.pfi.mobile.android.pfirmae.model.DocumentResult;
import es.calteto.hls.pfi.mobile.android.pfirmae.model.SignableDocument;
import es.calteto.hls.pfi.mobile.android.pfirmae.model.SigningResponse;
import es.calteto.hls.pfi.mobile.android.pfirmae.services.AbstractTimeoutService;
import es.calteto.hls.pfi.mobile.android.pfirmae.services.ResponseService;
import es.calteto.hls.pfi.mobile.android.pfirmae.services.ResponseService.ResponseState;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;

public class SummaryActivityTest extends AppTest {

    /**
     * The back-button check expects the root of this sign URL, so changing its host or port
     * changes that expected address.
     */
    private static SigningResponse response(final SignableDocument... documents) throws Exception {
        return new SigningResponse("token", new URL("https://localhost:1/save"), new URL("https://localhost:8443/sign"),
                new ArrayList<>(Arrays.asList(documents)));
    }

    private static void broadcast(final ResponseState state, final DocumentResult... results) {
        // LocalBroadcastManager.sendBroadcast only queues delivery on the main looper, so idling
        // it lets the activity's receiver run before the caller asserts.
        LocalBroadcastManager.getInstance(Host.context()).sendBroadcast(new Intent(ResponseService.BROADCAST_ACTION)
                .putExtra("result", state).putExtra("data", new ArrayList<>(Arrays.asList(results))));
        ShadowLooper.shadowMainLooper().idle();
    }

    /** Collects the local broadcasts of that action from now on. */
    private static List<Intent> received(final String action) {
        // Intents are added only as the main looper delivers them, so callers idle it before
        // reading the list.
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(Host.context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    private static View row(final SummaryActivity summary, final int position) {
        final ListView list = summary.findViewById(R.id.sign_summary);
        assertEquals(2, list.getAdapter().getCount());
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void noResponseShowsTheErrorAndFinishes() {
        // With no extra_response the activity is expected to toast the multisign error and finish
        // at once.
        assertTrue(Host.open(SummaryActivity.class, new Intent()).isFinishing());
        assertEquals(string(R.string.error_msg_multisign_error), toast());
    }

    @Test
    public void showsALoadingRowUntilFinishEvenAfterAPauseThenGoesBackToThePortal() throws Exception {
        final SigningResponse response = response(SignableDocument.create("a", null, null),
                SignableDocument.create("b", null, null));
        final ActivityController<SummaryActivity> controller = Robolectric.buildActivity(SummaryActivity.class,
                new Intent().putExtra("extra_response", response)).setup();
        final SummaryActivity summary = controller.get();
        final Intent service = shadowOf(summary).getNextStartedService();
        assertEquals(ResponseService.class.getName(), service.getComponent().getClassName());
        // assertSame holds because the intent is never parceled here, so the service sees the
        // activity's own response instance.
        assertSame(response, service.getSerializableExtra("responseData"));

        // A pause and resume before any broadcast checks that the activity still hears
        // ResponseService afterwards.
        controller.pause().resume();
        // Progress for document a alone leaves row 1, document b, still validating with its
        // spinner. The back button stays hidden until FINISH.
        broadcast(ResponseState.PROGRESS, new DocumentResult(null, "a", "a", 0, "bien"));
        assertEquals(string(R.string.msg_validating),
                ((TextView) row(summary, 1).findViewById(R.id.document_title)).getText().toString());
        assertEquals(View.VISIBLE, row(summary, 1).findViewById(R.id.document_spinner).getVisibility());
        assertEquals(View.GONE, summary.findViewById(R.id.back_button).getVisibility());

        // On FINISH, b's code 111 with message "mal" must show that message in the error colour,
        // and the back button appears.
        broadcast(ResponseState.FINISH, new DocumentResult(null, "a", "a", 0, "bien"),
                new DocumentResult(null, "b", "b", 111, "mal"));
        final TextView refused = row(summary, 1).findViewById(R.id.document_status);
        assertEquals("mal", refused.getText().toString());
        assertEquals(summary.getColor(R.color.error), refused.getCurrentTextColor());
        assertEquals(View.VISIBLE, summary.findViewById(R.id.back_button).getVisibility());

        summary.findViewById(R.id.back_button).performClick();
        final Intent browser = shadowOf(summary).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://localhost:8443/", browser.getDataString());
        assertTrue(summary.isFinishing());
    }

    /** A service whose every request outlasts its timeout. */
    public static class SlowService extends AbstractTimeoutService {
        /**
         * The 20 given here must run out before handleRequest's 300 ms sleep ends, or the test
         * would see no timeout broadcast.
         */
        public SlowService() {
            super("SlowService", 20);
        }

        @Override
        protected void handleRequest(final Intent intent) {
            try {
                Thread.sleep(300);
            } catch (final InterruptedException e) {
                // Wrapping keeps handleRequest free of a throws clause, and an interrupt fails the
                // request instead of being swallowed.
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected Intent createResultIntent() {
            // The timeout broadcast is expected to use this intent, which is why the test listens
            // for action "slow".
            return new Intent("slow");
        }
    }

    @Test
    public void everyRequestQueuedOnTheSameServiceTimesOut() {
        final List<Intent> timeouts = received("slow");
        final IntentServiceController<SlowService> service = Robolectric.buildIntentService(SlowService.class,
                new Intent()).create();
        for (int i = 1; i <= 2; i++) {
            // Two requests run on one instance, and each must add exactly one more "slow"
            // broadcast. So the timeout must fire for every queued request, not just the first.
            service.handleIntent();
            ShadowLooper.shadowMainLooper().idle();
            assertEquals(i, timeouts.size());
        }
    }

    @Test
    public void responseServiceUploadsOnlySignedDocumentsAndReportsEachResult() throws Exception {
        final List<Intent> received = received(ResponseService.BROADCAST_ACTION);
        // Document a is built with code 1, message "sin firma" and no bytes. b is built by create
        // with one byte of data and one byte of signature.
        final SigningResponse response = response(new SignableDocument("a", null, null, 1, "sin firma"),
                SignableDocument.create("b", new byte[]{1}, new byte[]{2}));
        Robolectric.buildIntentService(ResponseService.class, new Intent().putExtra("responseData", response))
                .create().handleIntent();
        ShadowLooper.shadowMainLooper().idle();

        // Earlier broadcasts may be progress reports, and only the last is expected to be FINISH
        // with every result.
        final Intent last = received.get(received.size() - 1);
        assertEquals(ResponseState.FINISH, last.getSerializableExtra("result"));
        @SuppressWarnings("unchecked")
        final List<DocumentResult> results = (List<DocumentResult>) last.getSerializableExtra("data");
        // The unsigned document is reported as code 112 with the general signing error, in place
        // of its own code 1 and message.
        assertEquals(112, results.get(0).getCode());
        assertEquals(string(R.string.error_msg_sign_error), results.get(0).getMessage());
        assertEquals("b", results.get(1).getDocumentName());
        assertEquals(1, results.get(1).getCode());
        // b's result code is also written back into the response's own document, so the service
        // updates the response it was given.
        assertEquals(1, response.getSignatures().get(1).getCode());
    }
}
