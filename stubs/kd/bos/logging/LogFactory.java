// Stand-in for the host platform: loggers, handed on to java.util.logging.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(java.util.logging.Logger.getLogger(type.getName()));
    }
}
