package org.voltcore.logging;

import java.util.logging.Level;

/*
 * A logger that drops everything.
 */
public class VoltNullLogger extends VoltLogger {
    public VoltNullLogger() {
        super("NULL");
    }

    /**
     * info, warn and error all route here, so all three do nothing.
     */
    @Override
    void log(Level level, Object message) {}
}
