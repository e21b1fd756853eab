// Stand-in for the faba5 Android utils library's ServiceException: the members this app calls.
package com.faba5.android.utils.service;

public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
