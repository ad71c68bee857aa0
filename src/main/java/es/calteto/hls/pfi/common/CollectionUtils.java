package es.calteto.hls.pfi.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * <p>Clase auxiliar con ayudas para la gesti&oacute;n de colecciones.</p>
 */
public final class CollectionUtils {

	private CollectionUtils() {
		// Utilidad
	}

	/**
	 * Crea una lista modificable con los elementos indicados.
	 * @param items Elementos de la lista.
	 * @return Lista nueva con los elementos.
	 */
	@SafeVarargs
	public static <T> List<T> asList(final T... items) {
		// Arrays.asList is fixed in size and writes through to the array; the copy can grow and
		// stands apart from it.
		return new ArrayList<T>(Arrays.asList(items));
	}

	/**
	 * Comprueba si una colecci&oacute;n es nula o no tiene elementos.
	 * @param collection Colecci&oacute;n a comprobar.
	 * @return {@code true} si es nula o vac&iacute;a.
	 */
	public static boolean isEmpty(final Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
