// Stand-in for the faba5 Android utils library's CmisErrors: the members this app calls.
package com.faba5.android.utils.cmis;

public class CmisErrors {

    /** Loading content or an image from the server failed. */
    public static class LoadException extends Exception {

        public LoadException(String message) {
            super(message);
        }

        public LoadException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
