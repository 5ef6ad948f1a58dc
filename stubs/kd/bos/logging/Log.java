// Stand-in for the host platform: a logger over java.util.logging, "{}" filled from the arguments.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    public Log(Logger logger) {
        this.logger = logger;
    }

    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.INFO);
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void debug(String message, Object... args) {
        logger.log(Level.FINE, () -> fill(message, args));
    }

    public void info(String message, Object... args) {
        logger.log(Level.INFO, () -> fill(message, args));
    }

    public void warn(String message, Object... args) {
        logger.log(Level.WARNING, () -> fill(message, args));
    }

    public void error(String message, Object... args) {
        logger.log(Level.SEVERE, () -> fill(message, args));
    }

    private static String fill(String message, Object... args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = message.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            text.append(message, from, at).append(arg);
            from = at + 2;
        }
        return text.append(message.substring(from)).toString();
    }
}
