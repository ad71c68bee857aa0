/*
 * Uploads the signatures produced by SigningService and reports each outcome by local broadcast.
 * handleRequest takes the SigningResponse from the responseData extra and walks its documents in
 * order. A document with code -1 goes to the download URL, and the reply becomes a DocumentResult.
 * A document with any other code gets an error result without a request. After each document the
 * cumulative list goes out as PROGRESS and the watcher's timeout grows by 60 seconds. A FINISH
 * broadcast closes the run.
 */
package es.calteto.hls.pfi.mobile.android.pfirmae.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import es.calteto.hls.pfi.common.CollectionUtils;
import es.calteto.hls.pfi.common.TextUtils;
import es.calteto.hls.pfi.mobile.android.pfirmae.R;
import es.calteto.hls.pfi.mobile.android.pfirmae.model.DocumentResult;
import es.calteto.hls.pfi.mobile.android.pfirmae.model.SignableDocument;
import es.calteto.hls.pfi.mobile.android.pfirmae.model.SigningResponse;
import es.calteto.hls.pfi.mobile.android.pfirmae.utils.ErrorMessages;
import es.calteto.hls.pfi.mobile.android.pfirmae.utils.RequestParser;
import es.calteto.hls.pfi.mobile.android.pfirmae.utils.SignRequestBuilder;
import es.calteto.hls.pfi.mobile.android.pfirmae.utils.network.SslContexts;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseService extends AbstractTimeoutService {

    public enum ResponseState {
        PROGRESS,
        FINISH
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(ResponseService.class);

    public static final String BROADCAST_ACTION = ResponseService.class.getName() + "BROADCAST";
    /**
     * Shared Intent reused for every broadcast, including the base class's timeout broadcast.
     * Extras from earlier broadcasts remain, so an error extra added once is still present on
     * later ones.
     */
    private static Intent resultIntent = new Intent(BROADCAST_ACTION);

    public ResponseService() {
        // 60-second watcher, extended by 60 s for each processed document once the current wait
        // ends. For example, two documents done within the first 60 s make the next wait 120 s.
        super(ResponseService.class.getSimpleName(), 60000L);
    }

    @Override
    public Intent createResultIntent() {
        return resultIntent;
    }

    @Override
    protected void handleRequest(Intent intent) {
        SigningResponse response = null;
        if (intent.hasExtra("responseData")) {
            response = (SigningResponse) intent.getSerializableExtra("responseData");
        }
        final List<DocumentResult> resultados = new ArrayList<>();
        // Without a responseData extra nothing is broadcast at all.
        if (response != null) {
            final List<SignableDocument> signatures = response.getSignatures();
            // When CollectionUtils reports the list empty, a FINISH with error 1 and no data goes
            // out, followed by the FINISH below carrying an empty list.
            if (CollectionUtils.isEmpty(signatures)) {
                sendProgress(null, true, 1);
            } else {
                for (int i = 0; i < signatures.size(); i++) {
                    // After a timeout the remaining documents are skipped and produce no results.
                    if (!isTimedOut()) {
                        final SignableDocument signature = signatures.get(i);
                        DocumentResult resultado;
                        // -1 marks a document that SigningService signed; only those are uploaded.
                        if (signature.getCode() == -1) {
                            LOGGER.debug("Procesando firma del documento con índice " + i);
                            try {
                                // The request is built from the download URL, the response's
                                // current document name and this signature, and its reply is
                                // parsed into the result code and id.
                                resultado = RequestParser.parseDocumentResult(this,
                                        SignRequestBuilder.buildSaveSignatureRequest(response.getDownloadUrl(), response.getDocumentName(),
                                                signature,
                                                SslContexts.createSslContext(null, null,
                                                        "TLS"),
                                                HttpsURLConnection.getDefaultHostnameVerifier(), null,
                                                300000));
                                // The display name is always the document's own name, whatever the
                                // reply carried.
                                resultado.setDocumentName(signature.getName());
                                // The returned id replaces the document name, so the next request
                                // carries it. For example, if the first upload returns id "7", the
                                // second request is built with name "7".
                                response.setDocumentName(resultado.getDocumentId());
                            } catch (Exception e) {
                                LOGGER.error("Error procesando firma del documento" + " con índice " + i, e);
                                // A failure becomes code 1 with the exception's message, or with
                                // the default text for code 1 if that message is blank; the loop
                                // then goes on to the next document.
                                resultado = new DocumentResult(null, signature.getName(), null, 1,
                                        TextUtils.isBlank(e.getMessage()) ? ErrorMessages.getMessage(this, 1) : e.getMessage());
                            }
                        } else {
                            // Documents whose signing failed get code 112 and the sign-error text,
                            // and no request is sent for them.
                            resultado = new DocumentResult();
                            resultado.setCodeAndMessage(112, getString(R.string.error_msg_sign_error));
                            resultado.setDocumentName(signature.getName());
                            response.setDocumentName(resultado.getDocumentId());
                        }
                        // The document's code takes the result code; e.g. a failed upload turns -1
                        // into 1.
                        signature.setCode(resultado.getCode());
                        resultados.add(resultado);
                        // Each progress broadcast carries all results so far, not only the newest
                        // one.
                        sendProgress(resultados, false, 0);
                        extendTimeout(60000);
                    }
                }
            }
            // Sent even when every document was skipped after a timeout, but sendProgress drops it
            // in that case.
            sendProgress(resultados, true, 0);
        }
    }

    /**
     * Broadcasts nothing after a timeout; the error extra is written only when it is positive.
     */
    protected void sendProgress(List<DocumentResult> result, boolean finish, int error) {
        if (!isTimedOut()) {
            resultIntent.putExtra("TIMEOUT", false);
            resultIntent.putExtra("result", finish ? ResponseState.FINISH : ResponseState.PROGRESS);
            if (error > 0) {
                resultIntent.putExtra("error", error);
            }
            // The list is sent as a Serializable ArrayList extra, and a null list is allowed.
            resultIntent.putExtra("data", (ArrayList<DocumentResult>) result);
            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        }
    }

}
