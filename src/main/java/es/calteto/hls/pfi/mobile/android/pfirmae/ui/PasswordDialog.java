/*
 * Asks the user for the DNIe password and for confirmation before a key is used, and blocks the
 * calling thread until the user answers. Each prompt posts an AlertDialog to the activity's UI
 * thread while holding this object's monitor, then waits on it. The button listeners lock the same
 * object, write the answer into a shared holder and call notifyAll. With rememberPassword set,
 * getPassword keeps a copy of the last non-empty password. confirmKey skips its question while the
 * requested key matches the last confirmed one and a password is stored.
 */
package es.calteto.hls.pfi.mobile.android.pfirmae.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AndroidRuntimeException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import es.dnie.callback.PasswordCallback;
import es.calteto.hls.pfi.common.TextUtils;
import es.calteto.hls.pfi.mobile.android.pfirmae.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Provide a modal dialog to request the DNIe password
 * </p>
 * 
 */
public class PasswordDialog implements PasswordCallback {

	/**
	 * Cast from the constructor's context, so that context must be an Activity; it supplies the UI
	 * thread, inflater and strings.
	 */
	private final Activity activity;

	/**
	 * When false, no password is kept and confirmKey asks every time.
	 */
	private final boolean rememberPassword;

	private static final Logger logger = LoggerFactory
			.getLogger(PasswordDialog.class);

	public PasswordDialog(Context context, boolean rememberPassword) {
		this.activity = (Activity) context;
		this.rememberPassword = rememberPassword;
	}

	/**
	 * Blocks until OK or Cancel is pressed and returns the typed text, or an empty array on Cancel
	 * or when the dialog could not be shown; the caller must not be the UI thread, which has to
	 * run the dialog meanwhile.
	 */
	@SuppressLint("InflateParams")
	private char[] promptPassword(int attemptsLeft) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final LayoutInflater inflater = activity.getLayoutInflater();
		final String msg = buildPasswordMessage(attemptsLeft);
		
		//Se usa el StringBuilder para poder rellenarlo desde el hilo de la interfaz.
		final StringBuilder input = new StringBuilder();

		builder.setTitle(R.string.dni_password_title);
		builder.setMessage(msg);
		// The monitor is taken before posting: the listeners need it too, so they cannot call
		// notifyAll until this thread releases it in wait(), and no answer is missed.
		synchronized (this) {
			final PasswordDialog dialog = this;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				try {
					View view = inflater.inflate(R.layout.password_dialog, null);
					final EditText passwordText = (EditText) view.findViewById(R.id.password_text);
					final CheckBox showPassword = (CheckBox) view.findViewById(R.id.password_show);
					TextView info = (TextView) view.findViewById(R.id.password_info);
					
					info.setVisibility(View.VISIBLE);
					info.setText(activity.getString(R.string.dni_password_info));
					
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialogInterface, final int id) {
							synchronized (dialog) {
								// Replaces any earlier content, so only the last typed text is
								// returned.
								input.delete(0, input.length());
								input.append(passwordText.getText().toString());
								// Despertamos la espera de la respuesta.
								dialog.notifyAll();
							}
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialogInterface, final int id) {
							synchronized (dialog) {
								// Cancel also forgets the confirmed key, so the next confirmKey
								// asks again; the emptied buffer gives the caller an empty array.
								keyId = null;
								input.delete(0, input.length());
								// Despertamos la espera de la respuesta.
								dialog.notifyAll();
							}
						}
					});
					//Cambia entre mostrar el texto y ocultarlo con asteriscos
					showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							if (isChecked)
							{
								passwordText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
								showPassword.setText(activity.getString(R.string.show_password));
							}
							else
							{
								passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
								showPassword.setText(activity.getString(R.string.hide_password));
							}
						}
					});
					// Not cancelable, so the back key cannot close it without waking the waiting
					// thread.
					builder.setCancelable(false);
					builder.setView(view);
					builder.show();
				} catch (Exception | Error e) {
					logger.error("Error en diálogo de contraseña", e);
					// With no dialog shown, the waiting thread is woken with an empty password, as on
					// cancel.
					synchronized (dialog) {
						dialog.notifyAll();
					}
				}

				}
			});

			try {
				// Esperamos a la respuesta del usuario.
				dialog.wait();
			} catch (InterruptedException e) {
				// An interrupt while waiting is rethrown unchecked, and the caller gets no
				// password.
				throw new RuntimeException(e);
			}
		}
		
		// An empty buffer gives an empty array, which getPassword does not store.
		return input.toString().toCharArray();
	}

	private String buildPasswordMessage(int attemptsLeft) {
		// A negative attemptsLeft gives the plain message, 1 the single-try text, and any other
		// value, 0 included, the count form; for example, 3 formats the n-tries string with 3.
		return attemptsLeft < 0 ? activity.getString(R.string.dni_password_msg)
				: attemptsLeft == 1 ? activity
						.getString(R.string.dni_password_msg_1_try) : activity
						.getString(R.string.dni_password_msg_n_tries,
								attemptsLeft);
	}

	/**
	 * Key last confirmed with OK in askKeyConfirmation; set to null when either dialog is
	 * cancelled.
	 */
	private String keyId = null;

	/**
	 * Copy of the last non-empty password, kept only with rememberPassword; getPassword hands out
	 * clones, so callers can wipe theirs without touching it.
	 */
	private char[] password = null;

	@Override
	public int confirmKey(String keyId) {
		// Returns 0 without a dialog only when the same non-blank key was confirmed before,
		// remembering is on and a non-empty password is stored; failing any of these shows
		// askKeyConfirmation.
		return (TextUtils.isBlank(this.keyId) || !this.keyId.equals(keyId))
				|| !rememberPassword || password == null || password.length <= 0 ? askKeyConfirmation(keyId)
				: 0;
	}

	@Override
	public char[] getPassword(int attemptsLeft) {

		// Reuse needs a negative attemptsLeft: with remembering on, a call with -1 after a stored
		// password returns it with no dialog, while a call with 2 prompts again and the new entry
		// replaces the stored one.
		final char[] result;
		// Si el usuario pidió recordar la contraseña y ya la tenemos, la
		// reutilizamos.
		if (attemptsLeft < 0 && rememberPassword
				&& password != null && password.length > 0)
			result = password.clone();
		else
			result = promptPassword(attemptsLeft);

		// Almacenamos la clave introducida si el usuario así lo ha indicado.
		if (rememberPassword && result != null && result.length > 0)
			password = result.clone();

		return result;
	}

	public int askKeyConfirmation(String keyId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// One-element array so the UI-thread listeners can set the answer; it starts at -1 and
		// becomes 0 on OK or 1 on Cancel.
		final int result[] = new int[1];
		result[0] = -1;

		builder.setTitle(R.string.dni_password_title);
		// Any other key id leaves the dialog with only its title.
		if ("KprivAutenticacion".equals(keyId))
			builder.setMessage(R.string.dni_confirm_auth_msg);
		else if ("KprivFirmaDigital".equals(keyId))
			builder.setMessage(R.string.dni_confirm_sign_msg);

		// Same handshake as in promptPassword: the listeners cannot notify until this thread is in
		// wait().
		synchronized (this) {
			final PasswordDialog dialog = this;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					builder.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialogInterface, int id) {
									synchronized (dialog) {
										// Storing the confirmed key lets confirmKey skip this
										// dialog for the same key while a password is remembered.
										PasswordDialog.this.keyId = keyId;
										// Despertamos la espera de la respuesta.
										result[0] = 0;
										dialog.notifyAll();
									}
								}
							});
					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialogInterface, int id) {
									synchronized (dialog) {
										PasswordDialog.this.keyId = null;
										// Despertamos la espera de la respuesta.
										result[0] = 1;
										dialog.notifyAll();
									}
								}
							});
					builder.setCancelable(false);
					builder.show();
				}
			});

			try {
				// Esperamos a la respuesta del usuario.
				dialog.wait();
			} catch (InterruptedException e) {
				// An interrupt is rethrown unchecked, so no answer is returned.
				throw new AndroidRuntimeException(e);
			}
		}

		return result[0];
	}

}
