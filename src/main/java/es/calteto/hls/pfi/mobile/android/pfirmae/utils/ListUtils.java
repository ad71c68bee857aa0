package es.calteto.hls.pfi.mobile.android.pfirmae.utils;

import es.calteto.hls.pfi.common.CollectionUtils;

import java.util.List;

/**
 * <p>Ayudas para las listas de los adaptadores.</p>
 */
public final class ListUtils {

    private ListUtils() {
        // Utilidad
    }

    /**
     * @return {@code true} si la lista es nula o vac&iacute;a.
     */
    public static boolean isEmpty(final List<?> list) {
        return CollectionUtils.isEmpty(list);
    }

    /**
     * @return {@code true} si la lista tiene al menos el n&uacute;mero de elementos indicado.
     */
    public static boolean hasAtLeast(final List<?> list, final int size) {
        // A null list has no elements; a size of 0 or less holds for any list that is not null.
        return list != null && list.size() >= size;
    }
}
