/*
 * Sends messages on to the app's shared logging in DateTimeUtils.
 */
package com.selnevik.egoTimer.Helpers;

import app.util.DateTimeUtils;

public class Logger {

    public static void log(String msg) {
        DateTimeUtils.logMessage(msg);
    }
}
