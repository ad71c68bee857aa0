/*
 * Result of the signing step, passed to ResponseService: the signed documents, a document name
 * sent with each save request, and two URLs. ResponseService builds each save request from the
 * download URL. After each upload it replaces the document name with the returned id, so later
 * uploads carry the previous document's id.
 */
package es.calteto.hls.pfi.mobile.android.pfirmae.model;

import java.net.URL;
import java.util.List;

public class SigningResponse extends ResultBase {

    private URL downloadUrl;
    private URL uploadUrl;
    private String documentName;
    private List<SignableDocument> signatures;

    public SigningResponse() {
        this(null, null, null, null);
    }

    /**
     * Relies on the implicit super(), so the code is ResultBase's default of 0.
     */
    public SigningResponse(String documentName, URL downloadUrl, URL uploadUrl, List<SignableDocument> signatures) {
        this.documentName = documentName;
        this.downloadUrl = downloadUrl;
        this.uploadUrl = uploadUrl;
        this.signatures = signatures;
    }

    public URL getDownloadUrl() {
        return downloadUrl;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public void setSignatures(List<SignableDocument> signatures) {
        this.signatures = signatures;
    }

    public URL getUploadUrl() {
        return uploadUrl;
    }

    public List<SignableDocument> getSignatures() {
        return signatures;
    }

    public String getDocumentName() {
        return documentName;
    }

}
