/*
 * Signs the documents of one request with the certificate the user picked and broadcasts the
 * outcome locally. handleRequest reads the certificate, request and password extras, opens a key
 * store for the certificate type and finds the alias holding a private key. It then asks the sign
 * URL for the data to sign with that certificate and signs each document with Pkcs1Signer, and the
 * signed list becomes a SigningResponse for ResponseService. Progress goes out as UPDATE
 * broadcasts, and the end as SUCCESS or as SIGNATURE_FAILED with errorMessage. NFC is switched off
 * after each run. The zero timeout given to the base class means no watcher runs, so isTimedOut
 * stays false here.
 */
package es.calteto.hls.pfi.mobile.android.pfirmae.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import es.a.a.d.c_2;
import es.calteto.hls.pfi.common.TextUtils;
import es.calteto.hls.pfi.mobile.android.pfirmae.R;
import es.calteto.hls.pfi.mobile.android.pfirmae.model.CertificateInfo;
import es.calteto.hls.pfi.mobile.android.pfirmae.model.SignableDocument;
import es.calteto.hls.pfi.mobile.android.pfirmae.model.SignatureData;
import es.calteto.hls.pfi.mobile.android.pfirmae.model.SigningRequest;
import es.calteto.hls.pfi.mobile.android.pfirmae.model.SigningResponse;
import es.calteto.hls.pfi.common.CollectionUtils;
import es.calteto.hls.pfi.mobile.android.pfirmae.utils.KeyStoreUtils;
import es.calteto.hls.pfi.mobile.android.pfirmae.utils.NfcUtils;
import es.calteto.hls.pfi.mobile.android.pfirmae.utils.Pkcs1Signer;
import es.calteto.hls.pfi.mobile.android.pfirmae.utils.RequestParser;
import es.calteto.hls.pfi.mobile.android.pfirmae.utils.SignRequestBuilder;
import es.calteto.hls.pfi.mobile.android.pfirmae.utils.network.SslContexts;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SigningService extends AbstractTimeoutService {

    public enum SigningState {
        UPDATE,
        SIGNATURE_FAILED,
        SUCCESS
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(SigningService.class);

    public static final String BROADCAST_ACTION = SigningService.class.getName() + "BROADCAST";
    private static Intent resultIntent = new Intent(BROADCAST_ACTION);

    /**
     * This field and request keep their values across requests: an Intent without the matching
     * extra reuses the previous value.
     */
    protected transient CertificateInfo certificateInfo;
    protected transient SigningRequest request;
    /**
     * Written on the failure paths of handleRequest and read by sendResult for SIGNATURE_FAILED
     * broadcasts.
     */
    private String errorMessage = null;

    public SigningService() {
        super(SigningService.class.getSimpleName(), 0);
    }

    /**
     * Maps a server status code to a user message. Code 1 is split by the details text: details
     * "Error CertificadoCaducado", once lower-cased, contains certificadocaducado and give the
     * expired-certificate message. Codes not listed, such as 0, give the no-data message.
     */
    private String getErrorMessage(int error, String details) {
        switch (error) {
            case 111:
                return getString(R.string.error_msg_validation);
            case 102:
                return getString(R.string.error_msg_data_to_sign_create);
            case 112:
                return getString(R.string.error_msg_sign_finalize);
            case 1:
                if (!TextUtils.isBlank(details) && details.toLowerCase(Locale.getDefault()).contains("certificadocaducado")) {
                    return getString(R.string.error_msg_certificate_expired);
                } else {
                    return getString(R.string.error_msg_sign_error);
                }
            case 101:
                return getString(R.string.error_msg_token_cypher);
            case 113:
                return getString(R.string.error_msg_general);
            case 100:
                return getString(R.string.error_msg_token_unknown);
            default:
                return getString(R.string.error_msg_no_data);
        }
    }

    @Override
    public Intent createResultIntent() {
        return resultIntent;
    }

    /**
     * Phrases that isWrongPassword matches against exception messages, ignoring case.
     */
    private static final String[] WRONG_PASSWORD_MESSAGES = new String[]{
            "wrong password",
            "Error al validar el pin de usuario"
    };

    /**
     * For a store whose provider is a c_2, a fixed alias is returned without checking it.
     * Otherwise the loop's update step tests each alias after taking it and stops at the first
     * non-null key. With aliases a then b and a key only under b, it returns b. If no alias has a
     * key the last alias is returned, and a store with no aliases gives null.
     */
    private String findAlias(final KeyStore keystore, final char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        String alias = null;
        if (keystore.getProvider() instanceof c_2) {
            alias = "CertFirmaDigital";
        } else if (keystore != null) {
            final Enumeration<String> enumeration = keystore.aliases();
            for (boolean getKey = false; enumeration.hasMoreElements() && !getKey; getKey = keystore.getKey(alias, password) != null) {
                alias = enumeration.nextElement();
            }
        }
        return alias;
    }

    /**
     * DNIE opens the store of the provider registered as DNIeJCAProvider, and PKCS12 loads the
     * file at the entry's path with the password through KeyStoreUtils. Any other type, such as
     * EMPTY, returns null.
     */
    private KeyStore loadKeyStore(final CertificateInfo certificateInfo, final char[] password)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keystore = null;
        LOGGER.debug("Cargando el keystore del certificado seleccionado");
        if (certificateInfo.getType() == CertificateInfo.CertificateType.DNIE) {
            keystore = KeyStore.getInstance("DNIe", Security.getProvider("DNIeJCAProvider"));
            keystore.load(null);
        } else if (certificateInfo.getType() == CertificateInfo.CertificateType.PKCS12) {
            keystore = KeyStoreUtils.loadKeyStore(certificateInfo.getPath(), password, KeyStoreUtils.getDefaultProvider());
            keystore.load(null);
        }
        return keystore;
    }

    /**
     * Signs each document in place and returns the same objects in a new list. Before each
     * document an UPDATE broadcast gives its position, e.g. arguments 2 and 3 for index 1 of
     * three. A signature sets code -1 and a null signature code 1. A security error matching a
     * wrong password aborts the batch by rethrowing; any other error marks that document with code
     * 1 and its message, and signing goes on.
     */
    private List<SignableDocument> signDocuments(final PrivateKey key, final Provider provider, final SignatureData data)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {

        final List<SignableDocument> initialSignatures = data.getSignatures();
        // This value is the data's redirect URL, and it is what reaches Pkcs1Signer.sign as the
        // format argument.
        final String signatureFormat = data.getRedirectUrl();
        final List<SignableDocument> finalSignatures = new ArrayList<>();
        byte[] signature;

        if (!CollectionUtils.isEmpty(initialSignatures)) {
            for (int i = 0; i < initialSignatures.size(); i++) {
                if (!isTimedOut()) {
                    final SignableDocument signableDocument = initialSignatures.get(i);
                    sendResult(null, getString(R.string.msg_wait_multisign, i + 1, initialSignatures.size()));
                    try {
                        // getData returns a copy, so the signer never sees the stored array.
                        signature = Pkcs1Signer.sign(key, signableDocument.getData(), provider, signatureFormat);
                        signableDocument.setSignature(signature);
                        signableDocument.setCode(signature == null ? 1 : -1);
                    } catch (final GeneralSecurityException e) {
                        LOGGER.error("Se produjo un error en la realizaci\u00f3n de la firma PKCS1", e);
                        if (isWrongPassword(e)) {
                            throw e;
                        }
                        signableDocument.setCodeAndMessage(1, e.getMessage());
                    }
                    // Failed documents stay in the list, and ResponseService turns them into code
                    // 112 results.
                    finalSignatures.add(signableDocument);
                    extendTimeout(0);
                }
            }
        }

        return finalSignatures;
    }

    /**
     * True when the message of e contains any listed phrase, ignoring case. A null exception or
     * null message gives false, and only e's own message is checked, not its causes.
     */
    private boolean isWrongPassword(final Throwable e) {
        boolean isPassword = false;
        for (final String wrongPasswordMessage : WRONG_PASSWORD_MESSAGES) {
            try {
                isPassword |= (
                        e != null && e.getMessage() != null && e.getMessage().toLowerCase(Locale.getDefault())
                                .indexOf(wrongPasswordMessage.toLowerCase(Locale.getDefault())) >= 0
                );
            } catch (Exception e2) {
                isPassword |= false;
            }
        }
        return isPassword;
    }

    @Override
    protected void handleRequest(Intent intent) {
        if (intent.hasExtra("certificateData")) {
            certificateInfo = (CertificateInfo) intent.getSerializableExtra("certificateData");
        }
        if (intent.hasExtra("requestData")) {
            request = (SigningRequest) intent.getSerializableExtra("requestData");
        }
        char[] password;
        // A missing password is null, which is passed on unchanged to loadKeyStore, findAlias and
        // getKey.
        if (intent.hasExtra("password")) {
            password = intent.getCharArrayExtra("password");
        } else {
            password = null;
        }
        SigningResponse response = null;
        try {
            // For an EMPTY certificate loadKeyStore returns null; findAlias then throws, and the
            // catch below reports the certificate-not-loaded message.
            KeyStore keystore = loadKeyStore(certificateInfo, password);
            String alias = findAlias(keystore, password);
            PrivateKey privateKey = (PrivateKey) keystore.getKey(alias, password);
            Certificate certificate = keystore.getCertificate(alias);

            // Without a private key nothing is signed and response stays null, so the final
            // broadcast is SIGNATURE_FAILED.
            if (privateKey != null) {
                LOGGER.info("Se obtuvo la clave privada, se comenzar\u00e1n las firmas");
                // The request is built from the sign URL, request id, format and chosen
                // certificate, and its reply is parsed into the documents to sign.
                final SignatureData signatureData = RequestParser.parseSignatureData(this,
                        SignRequestBuilder.buildDataToSignRequest(request.getSignUrl(), request.getRequestId(),
                                request.getSignatureFormat(), certificate,
                                SslContexts.createSslContext(null, null, "TLS"),
                                HttpsURLConnection.getDefaultHostnameVerifier(),
                                null,
                                300000));
                // The first UPDATE reports zero of the total before any document is signed.
                sendResult(null, getString(R.string.msg_wait_multisign, 0, signatureData.getSignatureCount()));
                if (signatureData.getSignatureCount() > 0) {
                    // By the constructor's order, the token fills the document-name slot, the
                    // certificate URL becomes the download URL and the timestamp URL the upload
                    // URL. ResponseService therefore sends the token with the first upload.
                    response = new SigningResponse(signatureData.getToken(), request.getCertificateUrl(), request.getTimestampUrl(), null);
                    response.setSignatures(signDocuments(privateKey, keystore.getProvider(), signatureData));
                } else {
                    LOGGER.warn("NO existen datos para firmar");
                    // With no documents, the server's code and message choose the error text; e.g.
                    // code 100 gives the unknown-token message. Response stays null, so the final
                    // broadcast is SIGNATURE_FAILED.
                    final int code = signatureData.getCode();
                    final String msg = signatureData.getMessage();
                    LOGGER.warn("Status: " + code + ", " + (msg == null ? "<sin descripci\u00f3n>" : msg));
                    errorMessage = getErrorMessage(code, msg);
                }
            } else {
                LOGGER.warn("NO se obtuvo la clave privada, NO se realizar\u00e1n las firmas");
            }

        } catch (Exception | Error e) {
            LOGGER.error("Error realizando la firma", e);
            // Reached by errors from loading, parsing or signing, including the wrong-password
            // rethrow in signDocuments; Errors are caught as well.
            if (isWrongPassword(e)) {
                errorMessage = getString(R.string.error_msg_wrong_password);
            } else {
                errorMessage = getString(R.string.error_msg_certificate_not_loaded);
            }
            // A response half built when signing failed is not a success.
            response = null;
            // Sends a failure broadcast here, and the final sendResult sends another, because
            // response is null.
            sendResult(null, null);
        } finally {
            // Runs on every path, so the NFC session is cleared and NFC switched off even after a
            // failure.
            NfcUtils.setSession(null);
            NfcUtils.setNfcEnabled(this, false);
        }
        // SUCCESS only when signing produced a response; otherwise SIGNATURE_FAILED with
        // errorMessage.
        sendResult(response, null);
    }

    /**
     * A null response with no progress text is a failure, and non-blank progress is an UPDATE even
     * when a response is given; anything else is SUCCESS. Extras from earlier states stay on the
     * shared Intent, so an error from an earlier failure is still present on later broadcasts.
     */
    protected void sendResult(final SigningResponse response, String progress) {
        if (!isTimedOut()) {
            resultIntent.putExtra("TIMEOUT", false);
            if (response == null && TextUtils.isBlank(progress)) {
                resultIntent.putExtra("result", SigningState.SIGNATURE_FAILED);
                resultIntent.putExtra("error", errorMessage);
            } else if (!TextUtils.isBlank(progress)) {
                resultIntent.putExtra("result", SigningState.UPDATE);
                resultIntent.putExtra("progress", progress);
            } else {
                resultIntent.putExtra("result", SigningState.SUCCESS);
                resultIntent.putExtra("responseData", response);
            }
            // A copy goes out: the receiver runs later, when the shared Intent may hold the next state.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(resultIntent));
        }
    }

}
