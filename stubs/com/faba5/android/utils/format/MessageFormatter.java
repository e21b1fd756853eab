// Stand-in for the faba5 Android utils library's MessageFormatter: the members this app calls.
package com.faba5.android.utils.format;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

public final class MessageFormatter {
    private MessageFormatter() {
    }

    /** MessageFormat with the given arguments; null pattern gives null. */
    public static String format(String pattern, Object[] args) {
        return pattern == null ? null : MessageFormat.format(pattern, args);
    }

    /**
     * Puts the host of url into {0} of template. A url that does not parse is taken, trimmed, as
     * a bare host. Null url gives null.
     */
    public static String formatHost(String url, String template) {
        if (url == null) {
            return null;
        }
        String host;
        try {
            host = new URL(url).getHost();
        } catch (MalformedURLException e) {
            host = url.trim();
        }
        return format(template, new Object[]{host});
    }
}
