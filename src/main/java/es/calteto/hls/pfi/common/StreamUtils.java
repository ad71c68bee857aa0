package es.calteto.hls.pfi.common;

import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;

/**
 * <p>Clase auxiliar con ayudas para la gesti&oacute;n de flujos.</p>
 *
 */
public final class StreamUtils {

	/**
	 * Cierra un flujo de entrada ignorando los fallos.
	 * @param is Flujo que se desea cerrar. Si es <code>null</code> el m&eacute;todo finaliza
	 * sin comprobaciones adicionales.
	 * @param log Logger opcional. Si se proporciona y el objeto es distinto
	 * de <code>null </code> se registra cualquier posible fallo al proceder al cierre.
	 */
	public static void closeQuietly(final InputStream is, final Logger log) {
		// Null is ignored, and any close failure is only logged as a warning, never rethrown.
		if (is != null) {
			try {
				is.close();
			} catch (final Exception e) {
				LogUtils.warn(log, "No se pudo cerrar correctamente el flujo de entrada: "
						+ is.toString() + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Cierra un flujo de salida ignorando los fallos.
	 * @param os Flujo que se desea cerrar. Si es <code>null</code> el m&eacute;todo finaliza
	 * sin comprobaciones adicionales.
	 * @param log Logger opcional. Si se proporciona y el objeto es distinto
	 * de <code>null </code> se registra cualquier posible fallo al proceder al cierre.
	 */
	public static void closeQuietly(final OutputStream os, final Logger log) {
		// Null is ignored, and any close failure is only logged as a warning, never rethrown.
		if (os != null) {
			try {
				os.close();
			} catch (final Exception e) {
				LogUtils.warn(log, "No se pudo cerrar correctamente el flujo de salida: "
						+ os.toString() + ": " + e.getMessage());
			}
		}
	}

}
