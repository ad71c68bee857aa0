package es.calteto.hls.pfi.mobile.android.pfirmae.utils.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Clase para posteo de formularios a un endpoint SSL.
 * 
 */
public final class HttpsConnector {

	/**
	 * Logger de la clase.
	 */
	private static final Logger logger = LoggerFactory.getLogger(HttpsConnector.class);

	/**
	 * Constructor.
	 */
	private HttpsConnector() {

	}

	/**
	 * Sends a POST request to the url indicated using the SSLContext indicated
	 * 
	 * @param url the request url
	 * @param context the SSLContext to use. It may be null.
	 * @param proxy the Proxy to use in this request. It may be null.
	 * @param params the the form parameters with its name as key. Their values must be Strings or byte[].
	 * @param requestProperties the request properties to add to the POST request. It may be null.
	 * @param charEncoding The charset to form encoding. It may be null.
	 * @param contentType The request content type header. It may be null.
	 * @param timeout the timeout to use per connection. It is only applied if it is greater than 0; otherwise the
	 * connection's default timeout is kept.
	 * @return an InputStream containing the response of the resource.
	 * @throws IOException if an I/O error occurs.
	 */
	public static InputStream postForm(final URL url, final SSLContext context, final Proxy proxy,
			final Map<String, ?> params, final Properties requestProperties, final String charEncoding,
			final String contentType, final int timeout) throws IOException {

		// The null check runs here as well as in openSecurePostConnection, so a null URL fails
		// before any connection is attempted.
		FormPoster.checkUrl(url);

		// The 300000 ms timeouts set when the connection is opened are replaced by sendForm only
		// when timeout is greater than 0.
		return FormPoster.sendForm(openPostConnection(url, context, proxy), params, requestProperties, charEncoding,
				contentType, timeout);

	}

	/**
	 * Abre una conexión con la URL indicada.
	 * 
	 * @param url la URL de destino con la que contactar.
	 * @param context el contexto SSL a usar para ello.
	 * @param proxy el proxy a usar
	 * @return la conexión POST abierta.
	 * @throws IOException si ocurre algún error al abrir la conexión.
	 */
	public static HttpsURLConnection openPostConnection(final URL url, final SSLContext context, final Proxy proxy)
			throws IOException {

		// A null verifier leaves the connection's default hostname verifier in place.
		return openSecurePostConnection(url, context, null, proxy);

	}

	/**
	 * Abre una conexión segura con la URL HTTPS indicada.
	 * 
	 * @param url la URL de destino con la que contactar.
	 * @param context el contexto SSL a usar para ello.
	 * @param hostnameVerifier el verificador del nombre del host del certificado.
	 * @param proxy el proxy a usar
	 * @return la conexión POST abierta.
	 * @throws IOException si ocurre algún error al abrir la conexión.
	 */
	public static HttpsURLConnection openSecurePostConnection(final URL url, final SSLContext context,
			final HostnameVerifier hostnameVerifier, final Proxy proxy) throws IOException {

		FormPoster.checkUrl(url);

		logger.debug("Inicializando conexi\u00f3n POST segura con URL " + url.toString());

		HttpsURLConnection httpsConnection;
		// A null proxy means a direct connection through Proxy.NO_PROXY, not the system-wide proxy
		// settings.
		if (proxy == null) {

			// The cast throws ClassCastException if the URL is not https, because only https URLs
			// yield an HttpsURLConnection.
			httpsConnection = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);

		} else {

			httpsConnection = (HttpsURLConnection) url.openConnection(proxy);

		}

		// Se indica el verificador de nombre de host.
		if (hostnameVerifier != null) {
			httpsConnection.setHostnameVerifier(hostnameVerifier);
		}

		// Se indica el socket a utilizar.
		if (context != null) {
			// A null context keeps the connection's default socket factory, and so its default
			// trust and key material.
			httpsConnection.setSSLSocketFactory(context.getSocketFactory());
		}

		httpsConnection.setRequestMethod("POST");
		httpsConnection.setDoInput(true);
		httpsConnection.setDoOutput(true);
		// Both timeouts are 300000 ms, five minutes, against 20000 ms in
		// FormPoster.openPostConnection.
		httpsConnection.setConnectTimeout(300000);
		httpsConnection.setReadTimeout(300000);

		return httpsConnection;

	}

	/**
	 * Indica si la URL facilitada es segura o no.
	 * 
	 * @param url la URL a tratar
	 * @return <code>true</code> si la URL es segura, <code>false</code> si no.
	 */
	public static boolean isHttps(final URL url) {

		// The scheme from URL.getProtocol() is lower case, so "HTTPS" in the URL still matches;
		// any scheme beginning with "https" also counts.
		return url.getProtocol().startsWith("https");

	}

}
