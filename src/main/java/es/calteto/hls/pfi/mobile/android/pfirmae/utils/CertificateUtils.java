package es.calteto.hls.pfi.mobile.android.pfirmae.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import es.calteto.hls.pfi.mobile.android.pfirmae.R;

import java.net.URL;

/**
 * <p>Ayudas de interfaz de las actividades de firma.</p>
 */
public final class CertificateUtils {

    private CertificateUtils() {
        // Utilidad
    }

    /**
     * Cierra el di&aacute;logo si est&aacute; abierto.
     */
    public static void dismissDialog(final Dialog dialog) {
        // May be called before the dialog exists or after it closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Oculta el teclado abierto para la vista indicada.
     */
    public static void hideKeyboard(final Activity activity, final View view) {
        // Without a view there is no window token and no keyboard to hide.
        if (view != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Deja de recibir las notificaciones locales en el receptor; no hace nada si no estaba registrado.
     */
    public static void unregisterReceiver(final Context context, final BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Muestra el di&aacute;logo de contrase&ntilde;a.
     * @param activity Actividad sobre la que se muestra.
     * @param okListener Escuchador del bot&oacute;n aceptar.
     * @param cancelListener Escuchador del bot&oacute;n cancelar.
     * @param message Mensaje del di&aacute;logo.
     * @return Campo de la contrase&ntilde;a.
     */
    public static EditText showPasswordDialog(final Activity activity, final DialogInterface.OnClickListener okListener,
            final DialogInterface.OnClickListener cancelListener, final String message) {
        // No parent: the dialog supplies the container.
        final View view = activity.getLayoutInflater().inflate(R.layout.password_dialog, null);
        // The show-password toggle is hidden in this dialog.
        view.findViewById(R.id.password_show).setVisibility(View.GONE);
        new AlertDialog.Builder(activity).setMessage(message).setView(view)
                .setPositiveButton(R.string.ok, okListener)
                .setNegativeButton(R.string.cancel, cancelListener).show();
        // Only the field is returned; the listeners read its text when a button is pressed.
        return (EditText) view.findViewById(R.id.password_text);
    }

    /**
     * @param url Direcci&oacute;n de un servicio del portal.
     * @return Direcci&oacute;n ra&iacute;z del portal.
     */
    public static String buildPortalUrl(final URL url) {
        return url.getProtocol() + "://" + url.getAuthority() + "/";
    }
}
