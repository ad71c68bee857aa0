/*
 * Checks that AppLogger keeps one instance per name and logs everything when no level is
 * configured. It also checks that handlers get its own LogLevel values with the caller's class and
 * method, and that setLevel filters.
 */
package es.alverio.core.util.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

import org.junit.Test;

public class AppLoggerTest {

    @Test
    public void oneCachedLoggerPerNameLoggingAllWhenNoLevelIsSet() throws Exception {
        // An empty configuration removes any configured level, so the default can be seen; the
        // finally block reloads the standard configuration for later tests.
        LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(new byte[0]));
        try {
            final AppLogger logger = AppLogger.obtain("sin.nivel");
            // The second call returns the cached instance, and its level stays ALL, so a level
            // passed for an existing name is not applied.
            assertSame(logger, AppLogger.obtain("sin.nivel", null, Level.OFF));
            assertEquals(Level.ALL, logger.getLevel());
        } finally {
            LogManager.getLogManager().readConfiguration();
        }
    }

    @Test
    public void messagesReachTheHandlersAtTheirLevelsUnlessFilteredOut() {
        final List<LogRecord> records = new ArrayList<>();
        // Without a name the logger takes the calling class's name, as the check below confirms.
        final AppLogger logger = AppLogger.obtain(Level.ALL);
        // Parent handlers are off, so the list sees only what this logger publishes.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(final LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        assertEquals(AppLoggerTest.class.getName(), logger.getName());
        logger.logError("e");
        logger.logDebug("d");
        logger.logVerbose("v");
        assertEquals(LogLevel.ERROR, records.get(0).getLevel());
        assertEquals(LogLevel.DEBUG, records.get(1).getLevel());
        // The source class and method are the test's own, so the records name AppLogger's caller,
        // not AppLogger.
        assertEquals(AppLoggerTest.class.getName(), records.get(1).getSourceClassName());
        assertEquals("messagesReachTheHandlersAtTheirLevelsUnlessFilteredOut", records.get(1).getSourceMethodName());
        assertEquals(LogLevel.VERBOSE, records.get(2).getLevel());

        logger.setLevel(LogLevel.DEBUG);
        logger.logVerbose("filtrado");
        logger.logDebug("d2");
        // At DEBUG the verbose message is dropped and the debug one passes: 3 earlier records plus
        // 1 makes 4.
        assertEquals(4, records.size());
    }
}
