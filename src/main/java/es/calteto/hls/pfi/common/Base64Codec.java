package es.calteto.hls.pfi.common;

import java.util.Base64;

/**
 * <p>Codificaci&oacute;n Base64 con el alfabeto seguro para URL, el que llevan los enlaces y el portal.</p>
 */
public final class Base64Codec {

	private Base64Codec() {
		// Utilidad
	}

	/**
	 * Decodifica un texto Base64, con o sin relleno.
	 * @param data Texto en Base64.
	 * @return Datos decodificados.
	 * @throws IllegalArgumentException si el texto no es Base64 v&aacute;lido.
	 */
	public static byte[] decode(final String data) {
		// Accepts "-" and "_" and missing padding; rejects "+" and "/" of the standard alphabet.
		return Base64.getUrlDecoder().decode(data);
	}
}
