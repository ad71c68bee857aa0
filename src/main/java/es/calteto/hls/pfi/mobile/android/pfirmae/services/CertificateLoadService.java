/*
 * Builds the list of certificates the user can choose from and broadcasts it locally. It adds one
 * PKCS12 entry for each path from KeyStoreUtils, then tries to read the signing certificate from
 * the card over NFC and appends it as a DNIE entry. If the list is still empty, it gets a single
 * EMPTY placeholder whose name is the empty-list message. The base class runs this under a
 * 40-second watcher, and the list is broadcast only if that watcher has not fired first.
 */
package es.calteto.hls.pfi.mobile.android.pfirmae.services;

import android.content.Intent;
import android.nfc.Tag;
import android.support.v4.content.LocalBroadcastManager;

import es.a.a.d.f;
import es.calteto.hls.pfi.mobile.android.pfirmae.R;
import es.calteto.hls.pfi.mobile.android.pfirmae.model.CertificateInfo;
import es.calteto.hls.pfi.mobile.android.pfirmae.utils.CertificateListUtils;
import es.calteto.hls.pfi.mobile.android.pfirmae.utils.KeyStoreUtils;
import es.calteto.hls.pfi.mobile.android.pfirmae.utils.NfcUtils;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateLoadService extends AbstractTimeoutService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateLoadService.class);

    public static final String BROADCAST_ACTION = CertificateLoadService.class.getName() + "BROADCAST";
    /**
     * One Intent instance is reused for every result and timeout broadcast, and its extras are
     * overwritten in place. A certificates extra from an earlier load therefore stays on it when a
     * timeout is sent.
     */
    public static Intent resultIntent = new Intent(BROADCAST_ACTION);

    private Tag tag = null;

    public CertificateLoadService() {
        super(CertificateLoadService.class.getSimpleName(), 40000L);
    }

    private List<CertificateInfo> addCertificatesFromNames(final List<CertificateInfo> certificates, final List<String> names) {
        for (final String n : names) {
            certificates.add(new CertificateInfo(n));
        }
        return certificates;
    }

    private List<CertificateInfo> loadCertificates() {
        final List<CertificateInfo> certificates = addCertificatesFromNames(new ArrayList<CertificateInfo>(), KeyStoreUtils.getCertificatePaths());
        // Any failure while reading the card is logged, and the list built so far is kept.
        try {
            final X509Certificate tarjeta = NfcUtils.readSigningCertificate(NfcUtils.openSession(getApplicationContext(), null, true, true), tag);
            // An instance of f goes through the DNIE-only constructor, which keeps neither
            // certificate nor name. Any other certificate is kept, with its subject as the name.
            if (tarjeta instanceof f)
                certificates.add(new CertificateInfo((f) tarjeta));
            else
                certificates.add(new CertificateInfo(CertificateInfo.CertificateType.DNIE, tarjeta));
        } catch (Exception e) {
            LOGGER.info("No se pudo acceder al certificado de firma del DNIe", e);
        }
        // Receivers always get at least one entry: with no files and no card, they get one EMPTY
        // entry named by msg_empty_cert_list.
        if (certificates.isEmpty()) {
            certificates.add(new CertificateInfo(CertificateInfo.CertificateType.EMPTY, null, null, getString(R.string.msg_empty_cert_list)));
        }
        return certificates;
    }

    @Override
    public Intent createResultIntent() {
        return resultIntent;
    }

    @Override
    protected void handleRequest(Intent intent) {
        sendResult(loadCertificates());
    }

    protected void sendResult(final List<CertificateInfo> cert) {
        // Once the watcher has broadcast a timeout, a list that arrives late is dropped.
        if (!isTimedOut()) {
            resultIntent.putExtra("TIMEOUT", false);
            resultIntent.putExtra("certificates", CertificateListUtils.toIntentExtra(cert));
            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        }
    }

}
