/*
 * Starts MainActivity under Robolectric and checks the text and colour of its main message view.
 * With no Bundle it shows the help string. A bundled message is shown in the colour of its level.
 */
package es.calteto.hls.pfi.mobile.android.pfirmae;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * create(bundle) hands the bundle to onCreate as saved state, and null means a fresh start, so
     * one helper covers both cases.
     */
    private static TextView open(final Bundle bundle) {
        return Robolectric.buildActivity(MainActivity.class).create(bundle).get().findViewById(R.id.main_message);
    }

    @Test
    public void showsHelpOrTheBundledMessageInTheColourOfItsLevel() {
        final TextView help = open(null);
        assertEquals(help.getContext().getString(R.string.msg_help), help.getText().toString());

        // The prefix before ".message" chooses the colour, and the uppercase INFO key must still
        // map to the info colour.
        final String[] keys = {"error.message", "warn.message", "INFO.message"};
        final int[] colours = {R.color.error, R.color.warn, R.color.info};
        for (int i = 0; i < keys.length; i++) {
            final Bundle bundle = new Bundle();
            bundle.putString(keys[i], "Aviso " + i);
            final TextView message = open(bundle);
            assertEquals("Aviso " + i, message.getText().toString());
            assertEquals(message.getContext().getColor(colours[i]), message.getCurrentTextColor());
        }
    }
}
