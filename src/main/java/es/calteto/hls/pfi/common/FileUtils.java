package es.calteto.hls.pfi.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Clase auxiliar con ayudas para la gesti&oacute;n de ficheros.</p>
 *
 */
public final class FileUtils {

	/**
	 * Logger para la trazabilidad de la ejecuci&oacute;n.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(FileUtils.class);

	/**
	 * Caracter utilizado como separador en la ruta de los ficheros.
	 */
	public final static String FILE_SEPARATOR = System.getProperty("file.separator");

	/**
	 * Constructor no utilizado porque la clase es una utilidad.
	 */
	private FileUtils() {
		// NO HACER NADA: Utilidad
	}

	/**
	 * Obtiene la extensi&oacute;n del archivo. Si no se encuentra o no tiene retorna nulo.
	 * @param name nombre del archivo desde el que obtener la extensi&oacute;n.
	 * @return Extensi&oacute;n o <code>null</code> si no se calcula.
	 */
	public static String getExtension(final String name) {
		// Returns null when there is no dot, when the only dot is first (as in ".bashrc"), or when
		// the dot is last; "a.tar.gz" gives "gz".
		return (!TextUtils.isBlank(name) && name.lastIndexOf('.') > 0
				&& name.lastIndexOf('.') < name.length() - 1) ? name.substring(name
						.lastIndexOf('.') + 1) : null;
	}

	/**
	 * Lee todos los bytes de un flujo de entrada y los retorna.
	 * @param is Flujo de entrada.
	 * @return Datos obtenidos desde el flujo de entrada.
	 * @throws IOException Si ocurre alg&uacute;n error en el flujo de salida.
	 */
	public static byte[] readAllBytes(final InputStream is) throws IOException {
		// un buffer para usar en la lectura del flujo de entrada y el flujo para el flujo
		// de salida
		final byte[] buffer = new byte[1024];
		ByteArrayOutputStream os = null;
		byte[] bResult = null;
		try {
			// inicializamos el flujo de salida
			os = new ByteArrayOutputStream();
			// inicializamos la variable que guarda el numero de bytes que se van leyendo
			// del buffer
			int numBytes = is.read(buffer);
			// bucle que lee del flujo de entrada un buffer de bytes (1024) y lo guarda en
			// el flujo de salida
			while (numBytes > 0) {
				os.write(buffer, 0, numBytes);
				numBytes = is.read(buffer);
			}
			os.flush();
			// obtenemos la cadena de bytes deseada
			bResult = os.toByteArray();
		} catch (final IOException ioe) {
			LOG.error("Error de entrada/salida durante la escritura de datos", ioe);
			// An IOException is rethrown as it is; any other exception is wrapped, keeping only
			// its message.
			throw ioe;
		} catch (final Exception e) {
			LOG.error("Error general durante durante la escritura de datos", e);
			// The input stream is always closed in the finally block, including on success, so the
			// caller no longer owns it after this call.
			throw new IOException(e.getMessage());
		} finally {
			// liberamos recursos
			StreamUtils.closeQuietly(os, LOG);
			// liberamos recursos
			StreamUtils.closeQuietly(is, LOG);
		}

		return bResult;
	}
}
