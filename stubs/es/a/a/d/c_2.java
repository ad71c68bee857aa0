package es.a.a.d;

import es.dnie.callback.PasswordCallback;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

/**
 * Stand-in for the DNIe card library's JCA provider, DNIeJCAProvider (the card and its readers are
 * a device's). The card is a PKCS#12 file named by the system property {@code dnie.card}, its
 * certificates stored unencrypted as a card shows them, its password being the card's PIN; with no
 * such setting there is no card. Key store {@code DNIe} holds the signing certificate under the
 * alias {@code CertFirmaDigital}; its key signs only once the callback has confirmed the key and
 * given the right PIN. Given no callback, the library asks the PIN on its own screen: the PIN the
 * person types there is the system property {@code dnie.pin}, and with none the person cancels.
 */
public final class c_2 extends Provider {

    private static final String ALIAS = "CertFirmaDigital";

    private static final String KEY_ID = "KprivFirmaDigital";

    private static final int PIN_TRIES = 3;

    private static final String CANCELLED = "Operaci\u00f3n cancelada por el usuario";

    private final transient PasswordCallback callback;

    /** The card as read by the last load of the key store, and its own alias. */
    private transient KeyStore card;
    private transient String cardAlias;

    private transient int wrongPins = 0;

    public c_2(final PasswordCallback callback) {
        super("DNIeJCAProvider", "1.0", "DNIe");
        this.callback = callback;
        putService(new Service(this, "KeyStore", "DNIe", CardKeyStore.class.getName(), null, null) {
            @Override
            public Object newInstance(final Object parameter) {
                return new CardKeyStore();
            }
        });
        for (final String algorithm : new String[]{"SHA1withRSA", "SHA256withRSA", "SHA384withRSA", "SHA512withRSA"}) {
            putService(new Service(this, "Signature", algorithm, CardSignature.class.getName(), null, null) {
                @Override
                public Object newInstance(final Object parameter) {
                    return new CardSignature(algorithm);
                }
            });
        }
    }

    /** Reference to the card's signing key: the key itself never leaves the card. */
    private static final class CardKey implements PrivateKey {
        @Override
        public String getAlgorithm() {
            return "RSA";
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }

    private final class CardKeyStore extends KeyStoreSpi {

        @Override
        public void engineLoad(final InputStream stream, final char[] password) throws IOException {
            final String path = System.getProperty("dnie.card");
            if (path == null) {
                throw new IOException("No se ha encontrado ning\u00fan DNIe");
            }
            try (InputStream in = new FileInputStream(path)) {
                final KeyStore read = KeyStore.getInstance("PKCS12");
                read.load(in, null);
                cardAlias = read.aliases().nextElement();
                card = read;
            } catch (final GeneralSecurityException e) {
                throw new IOException("No se pudo leer el DNIe", e);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(Collections.singletonList(ALIAS));
        }

        @Override
        public boolean engineContainsAlias(final String alias) {
            return ALIAS.equals(alias);
        }

        @Override
        public int engineSize() {
            return 1;
        }

        @Override
        public boolean engineIsKeyEntry(final String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(final String alias) {
            return false;
        }

        @Override
        public Key engineGetKey(final String alias, final char[] password) {
            return engineContainsAlias(alias) ? new CardKey() : null;
        }

        @Override
        public Certificate engineGetCertificate(final String alias) {
            try {
                return engineContainsAlias(alias) ? card.getCertificate(cardAlias) : null;
            } catch (final KeyStoreException e) {
                throw new ProviderException(e);
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(final String alias) {
            return engineContainsAlias(alias) ? new Certificate[]{engineGetCertificate(alias)} : null;
        }

        @Override
        public String engineGetCertificateAlias(final Certificate cert) {
            return cert != null && cert.equals(engineGetCertificate(ALIAS)) ? ALIAS : null;
        }

        @Override
        public Date engineGetCreationDate(final String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(final String alias, final Key key, final char[] password, final Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("El DNIe es de s\u00f3lo lectura");
        }

        @Override
        public void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("El DNIe es de s\u00f3lo lectura");
        }

        @Override
        public void engineSetCertificateEntry(final String alias, final Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("El DNIe es de s\u00f3lo lectura");
        }

        @Override
        public void engineDeleteEntry(final String alias) throws KeyStoreException {
            throw new KeyStoreException("El DNIe es de s\u00f3lo lectura");
        }

        @Override
        public void engineStore(final OutputStream stream, final char[] password) throws IOException {
            throw new IOException("El DNIe es de s\u00f3lo lectura");
        }
    }

    private final class CardSignature extends SignatureSpi {

        private final String algorithm;

        private final ByteArrayOutputStream data = new ByteArrayOutputStream();

        CardSignature(final String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        protected void engineInitSign(final PrivateKey key) throws InvalidKeyException {
            if (!(key instanceof CardKey)) {
                throw new InvalidKeyException("La clave no es del DNIe");
            }
            data.reset();
        }

        @Override
        protected void engineInitVerify(final PublicKey key) throws InvalidKeyException {
            throw new InvalidKeyException("El DNIe s\u00f3lo firma");
        }

        @Override
        protected void engineUpdate(final byte b) {
            data.write(b);
        }

        @Override
        protected void engineUpdate(final byte[] b, final int off, final int len) {
            data.write(b, off, len);
        }

        /**
         * Asks the user through the callback to allow the key and for the PIN, with the tries left
         * after a wrong one; with no callback, the PIN is the one typed on the library's own screen.
         * Signs with the card's key once the PIN opens it.
         */
        @Override
        protected byte[] engineSign() throws SignatureException {
            if (callback != null && callback.confirmKey(KEY_ID) != 0) {
                throw new ProviderException(CANCELLED);
            }
            final char[] pin = callback != null ? callback.getPassword(wrongPins == 0 ? -1 : PIN_TRIES - wrongPins)
                    : System.getProperty("dnie.pin", "").toCharArray();
            if (pin == null || pin.length == 0) {
                throw new ProviderException(CANCELLED);
            }
            try {
                final Signature signature = Signature.getInstance(algorithm);
                signature.initSign(openKey(pin));
                signature.update(data.toByteArray());
                return signature.sign();
            } catch (final NoSuchAlgorithmException | InvalidKeyException e) {
                throw new SignatureException(e);
            }
        }

        private PrivateKey openKey(final char[] pin) throws SignatureException {
            try {
                final PrivateKey key = (PrivateKey) card.getKey(cardAlias, pin);
                wrongPins = 0;
                return key;
            } catch (final UnrecoverableKeyException e) {
                wrongPins++;
                throw new SignatureException("Error al validar el pin de usuario", e);
            } catch (final GeneralSecurityException e) {
                throw new SignatureException(e);
            }
        }

        @Override
        protected boolean engineVerify(final byte[] sigBytes) throws SignatureException {
            throw new SignatureException("El DNIe s\u00f3lo firma");
        }

        @Override
        @Deprecated
        protected void engineSetParameter(final String param, final Object value) {
            throw new UnsupportedOperationException(param);
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(final String param) {
            throw new UnsupportedOperationException(param);
        }
    }
}
