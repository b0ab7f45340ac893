/*
 * Two static names, log and logMessage, with identical behaviour.
 */
package app.util;

/**
 * Debug logging; forwards to DateTimeUtils.logMessage.
 */
public class DebugLog {

    public static void log(String msg) {
        DateTimeUtils.logMessage(msg);
    }

    public static void logMessage(String msg) {
        DateTimeUtils.logMessage(msg);
    }
}
