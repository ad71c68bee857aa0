package es.calteto.hls.pfi.mobile.android.pfirmae.utils.http;

import es.calteto.hls.pfi.common.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clase para posteo de formularios.
 * 
 */
public final class FormPoster {

	/**
	 * Logger de la clase.
	 */
	private static final Logger logger = LoggerFactory.getLogger(FormPoster.class);

	/**
	 * Constructor por defecto.
	 */
	private FormPoster() {

	}

	/**
	 * Send a form to the connection indicated.
	 * 
	 * @param connection the connection to use.
	 * @param params the request parameters with its name as key. Here we can indicate the parameter values as Strings or
	 * byte[].
	 * @param requestProperties the request header properties. It can be null.
	 * @param charEncoding the charset to default form encoding. It may be null.
	 * @param contentType the request content type header. It may be null.
	 * @param timeout the timeout to use per connection for read and connect operations. It is only applied if it is
	 * greater than 0.
	 * @return an InputStream containing the response of the resource.
	 * @throws IOException if an I/O error occurs.
	 * @throws IllegalArgumentException if the connection is null.
	 */
	public static InputStream sendForm(final HttpURLConnection connection, final Map<String, ?> params,
			final Properties requestProperties, final String charEncoding, final String contentType, final int timeout)
			throws IOException {

		// Headers, timeouts and Content-Length must all be set before getOutputStream, because
		// once the request is sent the connection no longer accepts changes to them.
		FormPoster.checkConnection(connection);

		logger.debug("Enviando formulario v\u00eda POST a la URL " + connection.getURL().toString());

		// Codificamos el formulario.

		byte[] encodedForm;

		OutputStream outStream = null;

		// The form is encoded before anything is written, so a bad parameter type throws
		// IllegalArgumentException before any request goes out.
		encodedForm = FormPoster.encodeForm(params, charEncoding);

		try {

			// Cabeceras adicionales de la petición.

			if (requestProperties != null) {
				for (final Enumeration<Object> enumeration = requestProperties.keys(); enumeration.hasMoreElements();) {
					final String key = (String) enumeration.nextElement();
					// The cast assumes every key is a String; a non-String key added with put
					// makes it throw ClassCastException.
					connection.setRequestProperty(key, requestProperties.getProperty(key));

				}

			}

			if (contentType != null) {

				// If requestProperties also holds a content type, this setting replaces it, since
				// both write the same header.
				connection.setRequestProperty("content-type", contentType);
			}

			if (charEncoding != null) {

				// Accept-Charset is the charset asked for in the response; the request body is
				// encoded with the same charset in encodeForm.
				connection.setRequestProperty("Accept-Charset", charEncoding);
			}

			// Se indica el tiempo máximo a usar por conexión.
			if (timeout > 0) {

				connection.setConnectTimeout(timeout);
				connection.setReadTimeout(timeout);
			}

			// Content-Length is the byte count after encoding, for example "a=ñ" in UTF-8 is 4
			// bytes, not 3 characters.
			connection.setRequestProperty("Content-Length", Integer.toString(encodedForm.length));

			// Abrimos stream de escritura.

			outStream = connection.getOutputStream();

			// Escribimos y enviamos el formulario.

			outStream.write(encodedForm);

		} finally {
			// The output stream is closed even when the write fails; closeQuietly logs close
			// errors instead of throwing them.
			StreamUtils.closeQuietly(outStream, logger);
		}

		// The response is read only after the body has been sent and closed, and an HTTP error
		// status makes this call throw IOException.
		return connection.getInputStream();
	}

	/**
	 * Send a form to the url indicated using the proxy indicated
	 * 
	 * @param url the request url
	 * @param proxy the Proxy to use in this request. It may be null.
	 * @param params the request parameters with its name as key. Here we can indicate the parameter values as Strings
	 * or byte[].
	 * @param requestProperties the request header properties. It can be null.
	 * @param charEncoding the charset to default form encoding. It may be null.
	 * @param contentType the request content type header. It may be null.
	 * @param timeout the timeout to use per connection. It is only applied if it is greater than 0; otherwise the
	 * connection's default timeout is kept.
	 * @return an InputStream containing the response of the resource.
	 * @throws IOException if an I/O error occurs.
	 */
	public static InputStream postForm(final URL url, final Proxy proxy, final Map<String, ?> params,
			final Properties requestProperties, final String charEncoding, final String contentType, final int timeout)
			throws IOException {

		// The same null check runs again inside openPostConnection.
		FormPoster.checkUrl(url);

		return FormPoster.sendForm(openPostConnection(url, proxy), params, requestProperties, charEncoding,
				contentType, timeout);

	}

	/**
	 * Abre una conexión con la URL indicada.
	 * 
	 * @param url la URL de destino con la que contactar.
	 * @param proxy el proxy a usar con ella.
	 * @return la conexión POST abierta.
	 * @throws IOException si ocurre algún error al abrir la conexión.
	 */
	public static HttpURLConnection openPostConnection(final URL url, final Proxy proxy) throws IOException {

		FormPoster.checkUrl(url);

		HttpURLConnection connection;

		logger.debug("Inicializando conexi\u00f3n POST con URL " + url.toString());

		if (proxy == null) {
			// A null proxy means a direct connection, not the system-wide proxy settings.
			connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
		} else {
			connection = (HttpURLConnection) url.openConnection(proxy);
		}

		connection.setRequestMethod("POST");
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(20000);

		return connection;

	}

	/**
	 * Validates the connection specified
	 * 
	 * @param connection the connection to check
	 * @throws IllegalArgumentException if the connection is null.
	 */
	public static void checkConnection(final HttpURLConnection connection) {

		if (connection == null) {

			logger.error("La conexi\u00f3n indicada es nula");
			throw new IllegalArgumentException("La conexi\u00f3n indicada es nula");

		}
	}

	/**
	 * Checks the URL specified
	 * 
	 * @param url the URL to check
	 * @throws IllegalArgumentException if the URL is null.
	 */
	public static void checkUrl(final URL url) {
		if (url == null) {

			logger.error("La URL indicada es nula");
			throw new IllegalArgumentException("La URL indicada es nula");
		}
	}

	/**
	 * Encode a coupled Map&lt;String name,Object param&gt; into a byte[] form body of name=value pairs joined by '&amp;'.
	 * 
	 * Values are written as they are, without URL encoding.
	 * 
	 * @param params the parameters map.
	 * @param charEncoding the charset to default form encoding. It may be null.
	 * @return the encoded form.
	 * @throws IllegalArgumentException if a parameter value is neither a String nor a byte[].
	 * @throws IOException if the charset is not supported.
	 */
	public static byte[] encodeForm(final Map<String, ?> params, final String charEncoding) throws IOException {

		ByteArrayOutputStream out = null;

		try {

			// Creamos el formulario

			out = new ByteArrayOutputStream();
			// The order of the pairs follows the map's iteration order; an empty map gives an
			// empty body with Content-Length 0.
			final Iterator<String> iterator = params.keySet().iterator();

			// para cada uno de los elementos
			for (String key = null; iterator.hasNext();) {

				key = iterator.next();
				final Object value = params.get(key);
				if (value instanceof String) {

					String param = key + "=" + value;

					// A null charEncoding uses the platform default charset, so the bytes can
					// differ between devices.
					out.write(charEncoding == null ? param.getBytes() : param.getBytes(charEncoding));

				} else if (value instanceof byte[]) {

					String keyElement = key + "=";

					out.write(charEncoding == null ? keyElement.getBytes() : keyElement.getBytes(charEncoding));
					// Byte array values are appended raw, without any charset conversion.
					out.write((byte[]) value);

				} else {
					// A null value also lands here, because instanceof is false for null.
					throw new IllegalArgumentException("El tipo de par\u00e1metro de " + key + " no es v\u00e1lido");
				}

				// "&" is written only between pairs, so {a=1, b=2} becomes "a=1&b=2", with no
				// trailing separator.
				if (iterator.hasNext()) {

					out.write(charEncoding == null ? "&".getBytes() : "&".getBytes(charEncoding));
				}

			}

			out.flush();

			return out.toByteArray();

		} finally {
			StreamUtils.closeQuietly(out, logger);

		}

	}

}
