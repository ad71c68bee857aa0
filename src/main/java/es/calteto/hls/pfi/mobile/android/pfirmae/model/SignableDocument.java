/*
 * One document to sign, holding its name, the bytes to sign and the signature, with the inherited
 * code tracking its state. SigningService sets the code to -1 when a signature is made and to 1 on
 * failure, and ResponseService uploads only entries coded -1. Byte arrays are cloned on the way in
 * and on the way out, so a caller never shares an array with the instance.
 */
package es.calteto.hls.pfi.mobile.android.pfirmae.model;

public class SignableDocument extends ResultBase {

    private String name;
    private byte[] data;
    private byte[] signature;

    public SignableDocument() {
        this(null, null, null);
    }

    /**
     * Without an explicit code a document starts at -1.
     */
    public SignableDocument(String name, byte[] data, byte[] signature) {
        this(name, data, signature, -1, null);
    }

    public SignableDocument(String name, byte[] data, byte[] signature, int code, String codeMessage) {
        super(code, codeMessage);
        this.name = name;
        this.data = data == null ? null : data.clone();
        this.signature = signature == null ? null : signature.clone();
    }

    public static SignableDocument create(final String name, final byte[] data, final byte[] signature) {
        return new SignableDocument(name, data, signature);
    }

    public String getName() {
        return name;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature == null ? null : signature.clone();
    }

    public byte[] getSignature() {
        return signature == null ? null : signature.clone();
    }

    public byte[] getData() {
        return data == null ? null : data.clone();
    }

}
