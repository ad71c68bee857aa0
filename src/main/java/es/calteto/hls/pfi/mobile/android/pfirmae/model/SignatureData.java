/*
 * Reply to the data-to-sign request: a token, the documents to sign and two URLs. When no
 * documents come back, the inherited code and message carry the server status, which
 * SigningService turns into an error text.
 */
package es.calteto.hls.pfi.mobile.android.pfirmae.model;

import java.util.List;

public class SignatureData extends ResultBase {
    private String token;
    private List<SignableDocument> signatures;
    private String callbackUrl;
    private String redirectUrl;

    public SignatureData() {
        this(null, null, null, null);
    }

    public SignatureData(String token, List<SignableDocument> signatures, String callbackUrl, String redirectUrl) {
        super();
        this.token = token;
        this.signatures = signatures;
        this.callbackUrl = callbackUrl;
        this.redirectUrl = redirectUrl;
    }

    public String getToken() {
        return token;
    }

    public List<SignableDocument> getSignatures() {
        return signatures;
    }

    /**
     * A null list counts as zero documents, which SigningService treats as nothing to sign.
     */
    public int getSignatureCount() {
        return signatures == null ? 0 : signatures.size();
    }

    /**
     * SigningService passes this value to Pkcs1Signer.sign as its format argument.
     */
    public String getRedirectUrl() {
        return redirectUrl;
    }

}
