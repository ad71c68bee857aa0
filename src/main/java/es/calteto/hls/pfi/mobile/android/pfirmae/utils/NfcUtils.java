package es.calteto.hls.pfi.mobile.android.pfirmae.utils;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import es.alverio.core.provider.ProviderRegistry;
import es.dnie.callback.PasswordCallback;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;

/**
 * <p>Acceso al DNIe a trav&eacute;s de su proveedor, por NFC o por un lector USB.</p>
 */
public final class NfcUtils {

    /**
     * The name ProviderRegistry's provider goes by; a USB reader's provider must be installed
     * under it to be found.
     */
    private static final String PROVIDER_NAME = "DNIeJCAProvider";

    /**
     * Sesi&oacute;n abierta con la tarjeta: su almac&eacute;n de claves.
     */
    private static KeyStore session = null;

    /**
     * Indica si la aplicaci&oacute;n lee la tarjeta por NFC.
     */
    private static boolean nfcEnabled = false;

    private NfcUtils() {
        // Utilidad
    }

    /**
     * Abre una sesi&oacute;n con el DNIe, o devuelve la que ya est&aacute; abierta. La tarjeta se alcanza
     * por el proveedor que un lector USB dej&oacute; preparado o, con el NFC del tel&eacute;fono presente
     * y activo, registrando uno con el di&aacute;logo indicado.
     * @param context Contexto de la aplicaci&oacute;n.
     * @param callback Di&aacute;logo de PIN del proveedor que se registre.
     * @param enableNfc Si se activa la lectura por NFC.
     * @param useUsb Si vale el proveedor preparado por un lector USB.
     * @return Almac&eacute;n de claves del DNIe.
     * @throws IOException si no se alcanza ninguna tarjeta.
     * @throws GeneralSecurityException si no se puede leer.
     */
    public static KeyStore openSession(final Context context, final PasswordCallback callback,
            final boolean enableNfc, final boolean useUsb) throws IOException, GeneralSecurityException {
        // Once open, the session is returned as is; a later call's callback and flags change
        // nothing until setSession(null).
        if (session == null) {
            if (enableNfc) {
                // Only turns reading by NFC on, never off.
                setNfcEnabled(context, true);
            }
            // A USB reader's provider comes first; NFC is tried only without one.
            Provider provider = useUsb ? Security.getProvider(PROVIDER_NAME) : null;
            if (provider == null && isNfcReady(context)) {
                // Replaces any provider installed under that name.
                provider = ProviderRegistry.register(callback);
            }
            if (provider == null) {
                throw new IOException("No hay lector de DNIe disponible");
            }
            final KeyStore keyStore = KeyStore.getInstance("DNIe", provider);
            // The card's store loads with no stream and no password.
            keyStore.load(null);
            setSession(keyStore);
        }
        return session;
    }

    /**
     * @param keyStore Sesi&oacute;n abierta con la tarjeta.
     * @param tag Etiqueta NFC de la tarjeta, si se tiene.
     * @return Certificado de firma del DNIe.
     * @throws GeneralSecurityException si no se puede leer.
     */
    public static X509Certificate readSigningCertificate(final KeyStore keyStore, final Tag tag)
            throws GeneralSecurityException {
        return (X509Certificate) keyStore.getCertificate("CertFirmaDigital");
    }

    public static void setSession(final KeyStore keyStore) {
        session = keyStore;
    }

    /**
     * Activa o desactiva la lectura de la tarjeta por NFC.
     */
    public static void setNfcEnabled(final Context context, final boolean enabled) {
        // Only the app's flag; the adapter's own state is checked in isNfcReady.
        nfcEnabled = enabled;
    }

    private static boolean isNfcReady(final Context context) {
        final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        // Needs the app's flag and an adapter that is present and on.
        return nfcEnabled && adapter != null && adapter.isEnabled();
    }
}
