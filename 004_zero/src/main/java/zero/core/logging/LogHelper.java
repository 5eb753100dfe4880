/*
 * Every overload passes into the seven-argument log, filling in a null parameter array or
 * throwable, or wrapping a single parameter in a one-element array. That method builds the
 * LogRecord itself, so the caller's source class and method are recorded as given. It also copies
 * the logger's name and resource bundle onto the record, so a message that is a bundle key can be
 * looked up when the record is formatted.
 */
package zero.core.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logs a record with an explicit source class and method. The message is a key of the logger's
 * resource bundle or a literal text; {n} placeholders take the parameters.
 */
public class LogHelper {

    public static void log(Logger logger, Level level, String srcClass, String srcMethod, String msg) {
        log(logger, level, srcClass, srcMethod, msg, (Object[]) null, null);
    }

    public static void log(Logger logger, Level level, String srcClass, String srcMethod, String msg, Throwable thrown) {
        log(logger, level, srcClass, srcMethod, msg, (Object[]) null, thrown);
    }

    public static void log(Logger logger, Level level, String srcClass, String srcMethod, String msg, Object param) {
        log(logger, level, srcClass, srcMethod, msg, new Object[]{param}, null);
    }

    public static void log(Logger logger, Level level, String srcClass, String srcMethod, String msg, Object[] params) {
        log(logger, level, srcClass, srcMethod, msg, params, null);
    }

    public static void log(Logger logger, Level level, String srcClass, String srcMethod, String msg, Object param, Throwable thrown) {
        log(logger, level, srcClass, srcMethod, msg, new Object[]{param}, thrown);
    }

    public static void log(Logger logger, Level level, String srcClass, String srcMethod, String msg, Object[] params, Throwable thrown) {
        // Checked before the record is built, so a disabled level costs nothing here. Callers that
        // build a parameter array can check first too, as EventEngine does.
        if (!logger.isLoggable(level)) {
            return;
        }
        LogRecord record = new LogRecord(level, msg);
        record.setLoggerName(logger.getName());
        record.setSourceClassName(srcClass);
        record.setSourceMethodName(srcMethod);
        record.setParameters(params);
        record.setThrown(thrown);
        // Both the bundle and its name are set from the logger; when the logger has no bundle,
        // both are null and msg is used as literal text.
        record.setResourceBundle(logger.getResourceBundle());
        record.setResourceBundleName(logger.getResourceBundleName());
        logger.log(record);
    }
}
