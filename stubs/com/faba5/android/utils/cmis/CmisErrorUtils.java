// Stand-in for the faba5 Android utils library's CmisErrorUtils: the members this app calls.
package com.faba5.android.utils.cmis;

import com.faba5.android.utils.service.ServiceException;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class CmisErrorUtils {

    /** True when t or one of its causes is a LoadException, an IOException or a ServiceException. */
    public static boolean isError(Throwable t) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable c = t; c != null && seen.add(c); c = c.getCause()) {
            if (c instanceof CmisErrors.LoadException || c instanceof IOException || c instanceof ServiceException) {
                return true;
            }
        }
        return false;
    }
}
