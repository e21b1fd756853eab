// Stand-in for the faba5 Android utils library's CmisErrorUtils: the members this app calls.
package com.faba5.android.utils.cmis;

import com.faba5.android.utils.service.ServiceException;

import java.io.IOException;

public class CmisErrorUtils {

    /** True when t or one of its causes is a LoadException, an IOException or a ServiceException. */
    public static boolean isError(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof CmisErrors.LoadException || c instanceof IOException || c instanceof ServiceException) {
                return true;
            }
        }
        return false;
    }
}
