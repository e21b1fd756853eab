package com.evnetia.android.cmis.client.login;

import com.faba5.android.utils.log.Logger;

/**
 * Logs errors that the login code gets past.
 */
public class ErrorReporter {

    private static final Logger log = Logger.getLogger(ErrorReporter.class);

    public static void report(Throwable error) {
        log.error("ErrorReporter::report", error);
    }

    /**
     * cause is what led to the error, often the error itself.
     */
    public static void reportUnexpected(Throwable error, Throwable cause) {
        log.error("ErrorReporter::reportUnexpected: " + cause, error);
    }
}
