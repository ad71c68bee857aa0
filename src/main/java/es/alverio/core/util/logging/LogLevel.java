package es.alverio.core.util.logging;

import java.util.logging.Level;

/**
 * <p>Niveles de registro definidos fuera del est&aacute;ndar.</p>
 */
public class LogLevel extends Level {

    /** Nivel para errores graves de la aplicaci&oacute;n. */
    public static final LogLevel FATAL = new LogLevel("FATAL", 1000); //$NON-NLS-1$

    /** Nivel para errores de la aplicaci&oacute;n capaces de mantener cierta funcionalidad. */
    public static final LogLevel ERROR = new LogLevel("ERROR", 1000); //$NON-NLS-1$

    /** Nivel de informaci&oacute;n utilizada &uacute;nicamente para
     * el desarrollo y depuraci&oacute;n de errores internos. */
    public static final LogLevel DEBUG = new LogLevel("DEBUG", 700);  //$NON-NLS-1$

    /** Nivel de informaci&oacute;n con los pasos dados en la ejecuci&oacute;n, pero sin llegar al nivel
     * de detalle con el que s&iacute; se proporciona en el nivel debug de desarrollador
     * ni las informaciones externas de ejecuci&oacute;n que se proporcionan con el modo INFO */
    public static final LogLevel TRACE = new LogLevel("TRACE", 400);  //$NON-NLS-1$

    /** Nivel de informaci&oacute;n de initerno detallado que puede ser &uacute;til
     * para el desarrollador. */
    public static final LogLevel VERBOSE = new LogLevel("VERBOSE", 300);  //$NON-NLS-1$

    /**
     * Crea un nuevo nivel de registro.
     * @param name Nombre del nivel
     * @param value Valor num&eacute;rico asociado al nivel
     */
    private LogLevel(final String name, final int value) {
        // FATAL and ERROR share the value 1000, the same as Level.SEVERE, so filtering by level
        // cannot tell these three apart. DEBUG (700) matches Level.CONFIG, and
        // VERBOSE (300) matches Level.FINEST.
        super(name, value);
    }
}
