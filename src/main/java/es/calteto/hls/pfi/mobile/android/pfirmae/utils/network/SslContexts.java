package es.calteto.hls.pfi.mobile.android.pfirmae.utils.network;

import es.calteto.hls.pfi.common.TextUtils;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Clase de configuración del contexto SSL.
 * 
 */
public final class SslContexts {

	/**
	 * Logger de la clase.
	 */
	private static final Logger logger = LoggerFactory.getLogger(SslContexts.class);

	/**
	 * Constructor.
	 */
	private SslContexts() {

	}

	/**
	 * Crea un SSLContext con los datos facilitados.
	 * 
	 * @param keyManagers las llaves de seguridad a utilizar. Si se facilita <code>null</code>, no se utilizan llaves de
	 * usuario.
	 * @param trustKeyManagers las llaves de confianza a utilizar en la conexión. Si se facilita <code>null</code> se
	 * utilizan las configuradas por defecto en la plataforma.
	 * @param protocol el protocolo a utilizar. Si no se indica se toma el estándar "TLS".
	 * @return el objeto SSLContext generado.
	 * @throws NoSuchAlgorithmException si el algoritmo facilitado no es compatible con la plataforma.
	 * @throws KeyManagementException si ocurre algún error al inicializar el contexto SSL con los valores suministrados.
	 */
	public static SSLContext createSslContext(final KeyManager[] keyManagers, final TrustManager[] trustKeyManagers,
			String protocol) throws KeyManagementException, NoSuchAlgorithmException {

		logger.debug("Configurando contexto SSL.");

		// Protocolo por defecto: TLS
		final SSLContext sslContext = SSLContext.getInstance(TextUtils.isBlank(protocol) ? "TLS" : protocol);

		// A null key manager array means no client key is presented, and a null trust manager
		// array uses the platform's default trust store. A null SecureRandom lets the provider
		// choose its own random source.
		sslContext.init(keyManagers, trustKeyManagers, null);

		return sslContext;
	}

}
