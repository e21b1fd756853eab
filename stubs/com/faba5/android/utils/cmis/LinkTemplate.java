// Stand-in for the faba5 Android utils library's LinkTemplate: the members this app calls.
package com.faba5.android.utils.cmis;

import android.text.TextUtils;

import com.faba5.android.utils.cmis.model.ContentInfo;
import com.faba5.android.utils.cmis.model.Favorite;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Link formats, one per line. Placeholders: {0} service URL, {1} object id, {2} display name,
 * {3} favourite name, {4}.. the extra args. They are replaced as plain text in one pass, so a
 * value that contains a placeholder is not expanded again; unknown placeholders stay.
 */
public class LinkTemplate {
    public static final int URL_ENCODE = 1;

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d{1,9})\\}");

    private final int maxLength;
    private final int options;
    private final String format;
    private final boolean html;

    public LinkTemplate(int maxLength, int options, String format, boolean html) {
        this.maxLength = maxLength;
        this.options = options;
        this.format = format;
        this.html = html;
    }

    /** Renders template number index ("" when out of range), cut to maxLength chars. */
    public CharSequence format(int index, Favorite fav, ContentInfo info, Object[] args) {
        String[] templates = format != null ? format.split("\n", -1) : new String[0];
        if (index < 0 || index >= templates.length) return "";
        URL serviceUrl = info != null ? info.getServiceUrl() : null;
        if (serviceUrl == null && fav != null) serviceUrl = fav.getServiceUrl();
        Object[] extra = args != null ? args : new Object[0];
        Object[] values = new Object[4 + extra.length];
        values[0] = serviceUrl;
        values[1] = info != null ? info.getObjectId() : null;
        values[2] = info != null ? info.getDisplayName() : null;
        values[3] = fav != null ? fav.getName() : null;
        System.arraycopy(extra, 0, values, 4, extra.length);

        Matcher m = PLACEHOLDER.matcher(templates[index]);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int i = Integer.parseInt(m.group(1));
            String value = i < values.length ? encode(values[i], i != 0) : m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.length() > maxLength ? sb.substring(0, Math.max(0, maxLength)) : sb.toString();
    }

    /** URL_ENCODE encodes the values put into a link, not the service URL. */
    private String encode(Object value, boolean urlValue) {
        String s = value != null ? value.toString() : "";
        if (urlValue && (options & URL_ENCODE) != 0) {
            try {
                s = URLEncoder.encode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        if (html) s = TextUtils.htmlEncode(s);
        return s;
    }
}
