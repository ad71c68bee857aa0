/*
 * Parameters of one signing job, handed to SigningService through the requestData extra. They are
 * the command, the request id and format sent when asking for data to sign, and three endpoints.
 * SigningService asks the sign URL for data to sign. It then carries the certificate URL into the
 * SigningResponse as its download URL and the timestamp URL as its upload URL.
 */
package es.calteto.hls.pfi.mobile.android.pfirmae.model;

import java.net.URL;

public class SigningRequest extends ResultBase {

    private Command command;
    private String requestId;
    private String signatureFormat;
    private boolean isRemote;
    private URL signUrl;
    private URL certificateUrl;
    private URL timestampUrl;


    /**
     * Defaults to CERT_LIST with no id, format or URLs, and not remote.
     */
    public SigningRequest() {
        this(Command.CERT_LIST, null, null, false, null, null, null);
    }

    public SigningRequest(Command command, String requestId, String signatureFormat, boolean isRemote, URL signUrl, URL certificateUrl, URL timestampUrl) {
        super();
        this.command = command;
        this.requestId = requestId;
        this.signatureFormat = signatureFormat;
        this.signUrl = signUrl;
        this.isRemote = isRemote;
        this.certificateUrl = certificateUrl;
        this.timestampUrl = timestampUrl;
    }

    public URL getSignUrl() {
        return signUrl;
    }

    public void setSignatureFormat(String signatureFormat) {
        this.signatureFormat = signatureFormat;
    }

    public String getSignatureFormat() {
        return signatureFormat;
    }

    public URL getCertificateUrl() {
        return certificateUrl;
    }

    public URL getTimestampUrl() {
        return timestampUrl;
    }

    public String getRequestId() {
        return requestId;
    }

    public boolean isRemote() {
        return isRemote;
    }

}
