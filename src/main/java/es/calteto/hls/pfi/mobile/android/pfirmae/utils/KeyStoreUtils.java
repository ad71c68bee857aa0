package es.calteto.hls.pfi.mobile.android.pfirmae.utils;

import android.os.Environment;

import es.calteto.hls.pfi.common.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>Acceso a los certificados PKCS#12 guardados en el almacenamiento del dispositivo.</p>
 */
public final class KeyStoreUtils {

    private KeyStoreUtils() {
        // Utilidad
    }

    /**
     * @return Las rutas de los ficheros .p12 y .pfx del almacenamiento externo y sus carpetas, por orden.
     */
    public static List<String> getCertificatePaths() {
        final List<String> paths = new ArrayList<String>();
        // Walks the whole external storage tree, depth first.
        addCertificatePaths(Environment.getExternalStorageDirectory(), paths);
        return paths;
    }

    private static void addCertificatePaths(final File folder, final List<String> paths) {
        final File[] files = folder.listFiles();
        // listFiles gives null for a folder that cannot be read; it is skipped.
        if (files != null) {
            // Sorted by path so the list comes in the same order each run; a subfolder is walked
            // where its name falls among the files.
            Arrays.sort(files);
            for (final File file : files) {
                // The extension is compared ignoring case, so ".P12" and ".PFX" count too.
                final String extension = FileUtils.getExtension(file.getName());
                if (file.isDirectory()) {
                    addCertificatePaths(file, paths);
                } else if ("p12".equalsIgnoreCase(extension) || "pfx".equalsIgnoreCase(extension)) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Abre un fichero PKCS#12.
     * @param path Ruta del fichero.
     * @param password Contrase&ntilde;a del fichero.
     * @param provider Proveedor del almac&eacute;n.
     * @return El almac&eacute;n cargado.
     * @throws IOException si no se puede leer o la contrase&ntilde;a no es correcta.
     * @throws KeyStoreException si el proveedor no tiene almacenes PKCS#12.
     * @throws NoSuchAlgorithmException si falta el algoritmo de integridad del fichero.
     * @throws CertificateException si no se puede leer un certificado del fichero.
     */
    public static KeyStore loadKeyStore(final String path, final char[] password, final Provider provider)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12", provider);
        try (InputStream in = new FileInputStream(path)) {
            // A wrong password fails here, as IOException.
            keyStore.load(in, password);
        }
        return keyStore;
    }

    /**
     * @return BouncyCastle, que conserva las entradas al volver a cargar el almac&eacute;n sin datos y
     * firma con sus claves.
     */
    public static Provider getDefaultProvider() {
        // Null when BC is not installed, and KeyStore.getInstance then rejects the null provider.
        return Security.getProvider("BC");
    }
}
