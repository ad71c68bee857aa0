package es.a.a.d;

import java.security.cert.X509Certificate;

/**
 * Stand-in for the DNIe library's own card certificate type. The card stand-in
 * ({@link c_2}) hands out the card's certificates as plain X.509 certificates.
 */
public abstract class f extends X509Certificate {
}
