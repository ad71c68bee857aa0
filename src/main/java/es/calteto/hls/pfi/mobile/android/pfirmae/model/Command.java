/*
 * The operations a signing request can carry; SigningRequest defaults to CERT_LIST.
 */
package es.calteto.hls.pfi.mobile.android.pfirmae.model;

public enum Command {
    CERT_LIST,
    SIGN,
    CANCEL
}
