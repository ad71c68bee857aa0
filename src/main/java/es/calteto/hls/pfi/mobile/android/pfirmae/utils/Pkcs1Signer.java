package es.calteto.hls.pfi.mobile.android.pfirmae.utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;

/**
 * <p>Firma PKCS#1 de datos.</p>
 */
public final class Pkcs1Signer {

    private Pkcs1Signer() {
        // Utilidad
    }

    /**
     * Firma los datos con la clave y el algoritmo indicados.
     * @param key Clave privada.
     * @param data Datos a firmar.
     * @param provider Proveedor de la clave; si es nulo, el de la plataforma.
     * @param algorithm Algoritmo de firma, por ejemplo SHA256withRSA.
     * @return Firma PKCS#1.
     * @throws InvalidKeyException si la clave no vale para firmar.
     * @throws NoSuchAlgorithmException si el proveedor no tiene el algoritmo.
     * @throws SignatureException si falla la firma.
     */
    public static byte[] sign(final PrivateKey key, final byte[] data, final Provider provider, final String algorithm)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        // With no provider, the first installed one with the algorithm signs.
        final Signature signature = provider == null ? Signature.getInstance(algorithm)
                : Signature.getInstance(algorithm, provider);
        // initSign must come before update; the whole data goes in one update.
        signature.initSign(key);
        signature.update(data);
        // An RSA signature is as long as the key's modulus: 256 bytes for a 2048-bit key.
        return signature.sign();
    }
}
