/*
 * Outcome of uploading one signed document, as ResponseService reports it to its receivers. It
 * holds the id parsed from the upload reply, a display name, the signed data, and the inherited
 * code and message. The constructors without a code use 0, whereas SignableDocument's shorter
 * constructor uses -1.
 */
package es.calteto.hls.pfi.mobile.android.pfirmae.model;

public class DocumentResult extends ResultBase {

    private String documentId;
    private String documentName;
    private String signedData;

    public DocumentResult() {
        this(null, null, null);
    }

    public DocumentResult(String documentName) {
        this(null, documentName, null);
    }

    public DocumentResult(String documentId, String documentName, String signedData) {
        this(documentId, documentName, signedData, 0, null);
    }

    public DocumentResult(String documentId, String documentName, String signedData, int code, String message) {
        super(code, message);
        this.documentId = documentId;
        this.documentName = documentName;
        this.signedData = signedData;
    }


    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public String getSignedData() {
        return signedData;
    }

    public String getDocumentId() {
        return documentId;
    }

}
