/*
 * Shows the main screen and, when the saved state bundle carries a message, writes it into the
 * main message view in the color of its level. An error message wins over a warning, and a warning
 * wins over an info message. With no bundle, or none of the three keys, the layout's own text
 * stays.
 */
package es.calteto.hls.pfi.mobile.android.pfirmae;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends Activity {

	private static final Logger logger = LoggerFactory
			.getLogger(MainActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		logger.debug("Creando " + this.getClass().getSimpleName());
		super.onCreate(savedInstanceState);
		// The layout must be set before the message view is looked up below, since findViewById
		// returns null until then.
		setContentView(R.layout.activity_main);

		/**
		 * Mostramos el mensaje guardado en el bundle, según su nivel.
		 */
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("error.message")) {
			((TextView) findViewById(R.id.main_message))
					.setText(savedInstanceState.getString("error.message",
							getString(R.string.msg_help)));
			((TextView) findViewById(R.id.main_message))
					.setTextColor(getResources().getColor(R.color.error));
		} else if (savedInstanceState != null
				&& savedInstanceState.containsKey("warn.message")) {
			((TextView) findViewById(R.id.main_message))
					.setText(savedInstanceState.getString("warn.message",
							getString(R.string.msg_help)));
			((TextView) findViewById(R.id.main_message))
					.setTextColor(getResources().getColor(R.color.warn));
		} else if (savedInstanceState != null
				&& savedInstanceState.containsKey("INFO.message")) {
			((TextView) findViewById(R.id.main_message))
					.setText(savedInstanceState.getString("INFO.message",
							getString(R.string.msg_help)));
			((TextView) findViewById(R.id.main_message))
					.setTextColor(getResources().getColor(R.color.info));
		}
	}

}
