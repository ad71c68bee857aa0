/*
 * Describes one certificate the user can pick, and its type decides how SigningService opens a key
 * store. A PKCS12 entry carries a file path. A DNIE entry comes from reading the card over NFC. An
 * EMPTY entry is a placeholder whose name is the text to show. Instances are Serializable and
 * travel between components as Intent extras, and toNames turns a list into display names.
 */
package es.calteto.hls.pfi.mobile.android.pfirmae.model;

import java.io.File;
import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import es.a.a.d.f;

public class CertificateInfo implements Serializable {

    public enum CertificateType {
        PKCS12,
        DNIE,
        EMPTY
    }

    private CertificateType type;
    private X509Certificate certificate;
    private String path,
            name;

    public CertificateInfo() {
        this.type = CertificateType.EMPTY;
        this.certificate = null;
        this.path = null;
        this.name = null;
    }

    /**
     * The given certificate passes through the four-argument constructor and is then cleared, so
     * only the DNIE type is kept and the name and path stay null.
     */
    public CertificateInfo(f dnieCertificate) {
        this(CertificateType.DNIE, dnieCertificate, null, null);
        this.certificate = null;
    }

    /**
     * The name is the subject in RFC 1779 form, falling back to the subject DN's name if that
     * throws; a null certificate leaves the name null.
     */
    public CertificateInfo(CertificateType type, X509Certificate certificate) {
        this(type, certificate, null, null);
        if (certificate != null) {
            try {
                this.name = certificate.getSubjectX500Principal().getName("RFC1779");
            } catch (Exception e) {
                this.name = certificate.getSubjectDN().getName();
            }
        }
    }

    public CertificateInfo(CertificateType type, X509Certificate certificate, String path, String name) {
        this.type = type;
        this.certificate = certificate;
        this.path = path;
        this.name = name;
    }

    /**
     * The alias is read as a file path: the whole value becomes the path and its last segment the
     * name, e.g. "/sdcard/certs/mine.p12" gives name "mine.p12".
     */
    public CertificateInfo(final String alias) {
        this(CertificateType.PKCS12, null, alias, new File(alias).getName());
    }

    public CertificateType getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    /**
     * Keeps the order and size of the list, adding null names as null.
     */
    public static List<String> toNames(final List<CertificateInfo> certs) {
        final List<String> names = new ArrayList<>();
        for (final CertificateInfo c : certs) {
            names.add(c.getName());
        }
        return names;
    }


}
