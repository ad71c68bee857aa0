package es.calteto.hls.pfi.common;

import java.text.DecimalFormat;

/**
 * <p>Clase auxiliar con ayudas para la gesti&oacute;n de datos de tipo texto.</p>
 *
 */
public final class TextUtils {

	/**
	 * Formato de salida con 25 d&iacute;gitos.
	 */
	public static final DecimalFormat PAD25 = new DecimalFormat("0000000000000000000000000");

	/**
	 * Formato de salida con 10 d&iacute;gitos.
	 */
	public static final DecimalFormat PAD10 = new DecimalFormat("0000000000");

	/**
	 * Formato de salida con 3 d&iacute;gitos.
	 */
	public static final DecimalFormat PAD3 = new DecimalFormat("000");

	/**
	 * Formato de salida con 2 d&iacute;gitos.
	 */
	public static final DecimalFormat PAD2 = new DecimalFormat("00");

	/**
	 * Comprueba si un texto es nulo, vac&iacute;o o compuesto &uacute;nicamente por
	 * espacios.
	 * @param text Texto que se desea examinar.
	 * @return {@code true} si el texto es vac&iacute;o, no definido o
	 * compuesto &uacute;nicamente por espacios, {@code false} en cualquier otro caso.
	 */
	public static boolean isBlank(final String text) {
		// trim removes every char up to U+0020, so a text made only of control characters also
		// counts as blank.
		return text == null || "".equals(text.trim());
	}

	/**
	 * Comprueba si un texto es igual a alguno de los textos que se proporcionan.
	 * @param textToCheck Texto que se desea comprobar.
	 * @param possibleValues Nombres contra los que se desea comprobar si el texto.
	 * @return {@code true} si el texto es uno de los valores especificados, {@code false}
	 * en caso contrario.
	 */
	public static boolean containsString(final String textToCheck, final String[] possibleValues) {
		int i = 0;
		boolean exists = false;
		if (textToCheck != null) {
			// A null textToCheck returns false without touching the array; possibleValues itself
			// and its entries must be non-null.
			while (i < possibleValues.length && !exists) {
				if (possibleValues[i].equals(textToCheck)) {
					exists = true;
				} else {
					i++;
				}
			}
		}
		return exists;
	}
}
