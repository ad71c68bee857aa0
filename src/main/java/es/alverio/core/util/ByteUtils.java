package es.alverio.core.util;

import java.math.BigInteger;

/**
 * <p>Clase para la manipulaci&oacute;n de secuencias de bytes.</p>
 */
public final class ByteUtils {

    /** D&iacute;gitos seg&uacute;n radix 16. */
    private static final String[] HEX_DIGITS =
        {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$ //$NON-NLS-15$ //$NON-NLS-16$

    /**
     * Convierte la entrada recibida en una cadena de representaci&oacute;n hexadecimal.
     * @param in bytes entrada.
     * @param breakLines Indicar true a&ntilde;ade un salto de l&iacute;nea cada 16 bytes procesados;
     * cuando es false se concatenan todos los bytes sin separaci&oacute;n
     * @return cadena de caracteres HEX.
     */
    public static String toHex(byte[] in, boolean breakLines) {
        // A null array yields the literal text "null", never an exception.
        String out = null;
        if (in == null) {
            out = "null"; //$NON-NLS-1$
        }
        else {
            final StringBuffer s = new StringBuffer(256);
            int cnt = 0;
            for (final byte b : in) {
                // With breakLines set, bytes are joined by '-', except the first byte of each
                // 16-byte row, which follows the line break directly.
                if (breakLines && cnt > 0) {
                    s.append('-');
                }

                // Para cada byte calculamos su representaci&oacute;n hexadecimal.
                s.append(HEX_DIGITS[b >> 4 & 0xf]);
                s.append(HEX_DIGITS[b & 0xf]);

                cnt++;
                // The counter restarts every 16 bytes so that a row break and no separator come
                // next; with breakLines false the reset has no visible effect.
                if (cnt == 16) {
                    if (breakLines) {
                        s.append('\n');
                    }
                    cnt = 0;
                }
            }
            out = s.toString();
        }
        return out;
    }

    /**
     * Recupera un n&uacute;mero representado por la concatenaci&oacute;n de
     * dos bytes.
     * @param bs Buffer origen
     * @param off Posici&oacute;n a partir de la cual se lee el n&uacute;mero
     * @return N&uacute;mero
     */
    public static short getShort(final byte[] bs, final int off) {
        // Reads the same two big-endian bytes as getUnsignedShort and narrows to a signed value,
        // so 0xFF 0xFE gives -2 instead of 65534.
        return (short)getUnsignedShort(bs, off);
    }

    /**
     * Compara dos secuencias de bytes.
     * @param bs1 Buffer 1
     * @param off1 Posici&oacute;n inicial del buffer 1
     * @param len1 N&uacute;mero de bytes a comparar del buffer 1
     * @param bs2 Buffer 2
     * @param off2 Posici&oacute;n inicial del buffer 2
     * @param len2 N&uacute;mero de bytes a comparar del buffer 2
     * @return Devuelve <code>true</code> si las secuencias comparadas coinciden,
     * <code>false</code> en caso contrario
     */
    public static boolean regionMatches(final byte bs1[], final int off1, final int len1,
    		                            final byte bs2[], final int off2, final int len2) {
    	boolean ret = false;
    	// Different lengths, or a region running past either array's end, return false instead of
    	// throwing; negative offsets are not checked and can still throw.
    	if (len1 == len2 &&
    		bs1.length >= off1 + len1 &&
    		bs2.length >= off2 + len2) {
    		ret = true;
    		for (int i = 0; i < len1; i++) {
    			if (bs1[i + off1] != bs2[i + off2]) {
    				ret = false;
    				break;
    			}
    		}

    	}
    	return ret;
    }

    /**
     * Compara dos secuencias de bytes.
     * @param bs1 Buffer 1
     * @param bs2 Buffer 2
     * @return Devuelve <code>true</code> si las secuencias comparadas coinciden,
     * <code>false</code> en caso contrario
     */
    public static boolean contentEquals(final byte bs1[], final byte bs2[]) {
    	// Both arrays must be non-null, since their lengths are read before any check.
    	return regionMatches(bs1, 0, bs1.length, bs2, 0, bs2.length);
    }

    /**
     * Recupera la secuencia de bytes equivalente a los cuatro bytes menos significativos
     * (32 bits) de una n&uacute;mero entero.
     * @param n N&uacute;mero a convertir
     * @return Secuencia de bytes.
     */
    public static byte[] toBytes(final int n) {
      final byte[] buf = new byte[4];
      for (int i = 0; i < buf.length; i++) {
        // Big-endian order: buf[0] holds the most significant byte, so 0x01020304 becomes {1, 2,
        // 3, 4}.
        buf[i] = (byte)(n >>> ((buf.length - 1 - i) * 8) & 0xFF);
      }
      return buf;
    }

    /**
     * Recupera una parte de una secuencia de bytes.
     * @param entrada Secuencia origen
     * @param posInicial Posici&oacute;n inicial dentro de la secuencia origen
     * @param length Longitud de la secuencia a obtener
     * @return Secuencia de bytes solicitada
     */
    public static byte[] copyRange(final byte[] entrada, final int posInicial, final int length) {
      byte[] resultado = null;
      // A zero length or a range past the end returns null rather than an empty array or an
      // exception.
      if (length != 0 && entrada.length >= posInicial + length) {
          resultado = new byte[length];
          System.arraycopy(entrada, posInicial, resultado, 0, length);
      }
      return resultado;

    }

    /**
     * Recupera un n&uacute;meto entero sin signo con tama&ntilde;o m&aacute;ximo de dos bytes.
     * @param bs Secuencia de bytes
     * @param pos Posici&oacute;n inicial
     * @return N&uacute;mero entero
     */
    public static int getUnsignedShort(final byte[] bs, final int pos) {
        // Needs pos + 1 inside the array; each byte is masked so the sign is not extended, giving
        // 0x01 0x02 = 258 and 0xFF 0xFF = 65535.
        return (bs[pos] & 0xff) << 8 | bs[pos + 1] & 0xff;
    }

    /**
     * Calcula la operación XOR con las secuencias de bytes de entrada.
     * @param in1 Entrada 1.
     * @param in2 Entrada 2.
     * @return Resultado de la operación XOR.
     */
    public static byte[] xor2(final byte[] in1, final byte[]in2) {
      // BigInteger drops leading zero bytes and can add a 0x00 sign byte, so the result's length
      // need not match either input.
      final byte[] result = new BigInteger(1, in1).xor(new BigInteger(1, in2)).toByteArray();
      // The output always has the length of in1; a longer in2 has its extra high-order bytes cut
      // off.
      final byte[] output = new byte[in1.length];
      // Keeps the low-order bytes when the result is longer, as with an added sign byte.
      if (result.length >= output.length) {
          System.arraycopy(result, result.length - output.length, output, 0, output.length);
      }
      else {
          // Left-pads with zeros when leading zero bytes were lost; for example, {0x01, 0x02} XOR
          // {0x01, 0x00} becomes {0x02}, padded back to {0x00, 0x02}.
          System.arraycopy(result, 0, output, output.length - result.length, result.length);
      }
      return output;
    }

}
