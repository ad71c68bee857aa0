package es.alverio.core.util.logging;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * A java.util.logging Logger that caches one instance per task name and registers it with the
 * global LogManager.
 */
public class AppLogger extends Logger {

    /**
     * Contenedor de loggers ya creados.
     */
    private static Hashtable<String, AppLogger> loggers = new Hashtable<String, AppLogger>();


    /**
     * Crea un logger con el nombre y el archivo de recursos indicados.
     * @param name Nombre del logger
     * @param resourceBundleName Nombre de archivo de recursos
     */
    private AppLogger(String name, String resourceBundleName) {
        super(name, resourceBundleName);
    }

    /**
     * Obtenci&oacute;n del un logger para el cometido que se va a llevar a cabo
     * a partir del nombre de clase desde la que se invoca.
     * @return Log
     */
    public static AppLogger obtain() {
        // Frame 1 of a fresh stack trace is the method that called obtain(), so the logger is
        // named after the calling class.
        return obtain(new Exception().getStackTrace()[1].getClassName(), null);
    }

    /**
     * Obtenci&oacute;n del un logger para el cometido que se va a llevar a cabo.
     * @param taskName Nombre del cometido que se va a desempe&ntilde;ar
     * @return Log
     */
    public static AppLogger obtain(String taskName) {
        return obtain(taskName, null);
    }

    /**
     * Obtenci&oacute;n del un logger para el cometido que se va a llevar a cabo.
     * @param taskName Nombre del cometido que se va a desempe&ntilde;ar
     * @param resourceBundleName Nombre de archivo de recursos que se emplea para el logging
     * @return Log
     */
    public static AppLogger obtain(String taskName, String resourceBundleName) {
        AppLogger log = null;
        // Checking here is not atomic with creating; the synchronized obtain below checks again, so
        // two threads asking for the same new name get the same logger.
        if (loggers.containsKey(taskName)) {
            log = loggers.get(taskName);
        }
        else {
            Level l;
            try {
                // A missing ".level" property makes parse fail on null, and this falls back to
                // ALL, so nothing is filtered.
                l = Level.parse(LogManager.getLogManager().getProperty(".level")); //$NON-NLS-1$
            }
            catch (Throwable e) {
                l = Level.ALL;
            }
            log = obtain(taskName, resourceBundleName, l);
        }
        return log;
    }

    /**
     * Obtenci&oacute;n del un logger para el cometido que se va a llevar a cabo.
     * @param taskName Nombre del cometido que se va a desempe&ntilde;ar
     * @param resourceBundleName Nombre de archivo de recursos que se emplea para el logging
     * @param defaultLevel Nivel de registro por defecto con el que registrar&oacute;n los mensajes
     * @return Log
     */
    public static synchronized AppLogger obtain(String taskName, String resourceBundleName, Level defaultLevel) {
        AppLogger log = null;
        if (loggers.containsKey(taskName)) {
            log = loggers.get(taskName);
        }
        else {
            log = new AppLogger(taskName, resourceBundleName);
            // addLogger must come before setLevel; the explicit level then overrides anything the
            // LogManager configuration applied when the logger was registered.
            LogManager.getLogManager().addLogger(log);
            loggers.put(taskName, log);
            log.setLevel(defaultLevel);
        }
        return log;
    }

    /**
     * Obtenci&oacute;n del un logger para el cometido que se va a llevar a cabo
     * a partir del nombre de clase desde la que se invoca.
     * @param defaultLevel Nivel de registro por defecto con el que registrar&oacute;n los mensajes
     * @return Log
     */
    public static AppLogger obtain(Level defaultLevel) {
        // Frame 1 is taken here, inside this method, so the name is that of the class that called
        // obtain(Level).
        return obtain(new Exception().getStackTrace()[1].getClassName(), null, defaultLevel);
    }

    /**
     * Centralizamos el proceso de registro para poder asignarle la actual fuente (pila de llamada, etc)
     */
    private void logWithCaller(Level level, String message) {
        // Frame 2 goes past logWithCaller and the public log method to reach the code that asked
        // to log. Calling this from any other depth reports the wrong source.
        super.logp(level,
                new Exception().getStackTrace()[2].getClassName(),
                new Exception().getStackTrace()[2].getMethodName(),
                message);
    }

    /**
     * Registra una excepci&oacute;n lanzada desde el m&eacute;todo invocante.
     * @param t Excepci&oacute;n a registrar
     */
    public void logThrown(Throwable t) {
        // Logger.throwing records at FINER, so without this check the stack walk would be done for
        // nothing.
        if (isLoggable(Level.FINER)) {
            super.throwing(new Exception().getStackTrace()[1].getClassName(),
                    new Exception().getStackTrace()[1].getMethodName(),
                    t);
        }
    }

    /**
     * Registra un mensaje con nivel ERROR.
     * @param message Mensaje a registrar
     */
    public void logError(String message) {
        if (isLoggable(LogLevel.ERROR)) {
            super.log(LogLevel.ERROR, message);
        }
    }

    /**
     * Registra un mensaje con nivel DEBUG indicando el origen de la llamada.
     * @param message Mensaje a registrar
     */
    public void logDebug(String message) {
        if (isLoggable(LogLevel.DEBUG)) {
            logWithCaller(LogLevel.DEBUG, message);
        }
    }

    /**
     * Registra un mensaje con nivel VERBOSE.
     * @param message Mensaje a registrar
     */
    public void logVerbose(String message) {
        if (isLoggable(LogLevel.VERBOSE)) {
            super.log(LogLevel.VERBOSE, message);
        }
    }
}
