package org.voltcore.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Logs through java.util.logging under the logger's name; a Throwable is logged with its stack trace.
 */
public class VoltLogger {
    private final Logger m_logger;

    public VoltLogger(String name) {
        m_logger = Logger.getLogger(name);
    }

    public void info(Object message) {
        log(Level.INFO, message);
    }

    public void warn(Object message) {
        log(Level.WARNING, message);
    }

    public void error(Object message) {
        log(Level.SEVERE, message);
    }

    /**
     * This is package-private, so only classes in org.voltcore.logging, such as VoltNullLogger,
     * can override it.
     */
    void log(Level level, Object message) {
        // A null message is logged as "null". A Throwable is also passed as the thrown value, so
        // its stack trace is logged.
        m_logger.log(level, String.valueOf(message), message instanceof Throwable ? (Throwable) message : null);
    }
}
