package es.calteto.hls.pfi.common;

import org.slf4j.Logger;

/**
 * <p>Utilidades para el registro de eventos.</p>
 *
 */
public final class LogUtils {

	/**
	 * Registra un mensaje en el logger de nivel warn. Para evitar posibles
	 * problemas, si se va a registrar el mensaje, antes se comprueba
	 * que el log no es nulo.
	 * @param log Logger donde se debe registrar el mensaje.
	 * @param message Mensaje a registrar.
	 */
	public static void warn(final Logger log, final String message) {
		// A null logger makes this a no-op, so callers can pass an optional logger.
		if (log != null) {
			log.warn(message);
		}
	}
}
