package es.calteto.hls.pfi.mobile.android.pfirmae.utils;

import es.calteto.hls.pfi.mobile.android.pfirmae.model.CertificateInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Ayudas para pasar la lista de certificados entre componentes.</p>
 */
public final class CertificateListUtils {

    private CertificateListUtils() {
        // Utilidad
    }

    /**
     * @return La lista como extra serializable de un Intent.
     */
    public static ArrayList<CertificateInfo> toIntentExtra(final List<CertificateInfo> certificates) {
        // Copied so the extra is an ArrayList, which is Serializable whatever the list passed in;
        // changes to the copy do not reach the source.
        return new ArrayList<CertificateInfo>(certificates);
    }
}
