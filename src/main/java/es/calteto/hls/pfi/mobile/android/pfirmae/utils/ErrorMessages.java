package es.calteto.hls.pfi.mobile.android.pfirmae.utils;

import android.content.Context;

import es.calteto.hls.pfi.mobile.android.pfirmae.R;

/**
 * <p>Mensajes de la aplicaci&oacute;n para los c&oacute;digos de estado del portal.</p>
 */
public final class ErrorMessages {

    private ErrorMessages() {
        // Utilidad
    }

    /**
     * @param context Contexto del que tomar los textos.
     * @param code C&oacute;digo de estado del portal.
     * @return Mensaje del c&oacute;digo; el de error de firma para cualquier otro.
     */
    public static String getMessage(final Context context, final int code) {
        // Any other code, 0 included, falls to the signing error; a code of 105 shows
        // error_msg_sign_error.
        switch (code) {
            case 100:
                return context.getString(R.string.error_msg_token_unknown);
            case 101:
                return context.getString(R.string.error_msg_token_cypher);
            case 102:
                return context.getString(R.string.error_msg_data_to_sign_create);
            case 111:
                return context.getString(R.string.error_msg_validation);
            case 112:
                return context.getString(R.string.error_msg_sign_finalize);
            case 113:
                return context.getString(R.string.error_msg_general);
            default:
                return context.getString(R.string.error_msg_sign_error);
        }
    }
}
