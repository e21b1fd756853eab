// Stand-in for the faba5 Android utils library's Favorite: the members this app calls.
package com.faba5.android.utils.cmis.model;

import java.net.URL;

/** A saved CMIS service; formatOptions are LinkTemplate options. */
public class Favorite {
    private final String name;
    private final URL serviceUrl;
    private final int formatOptions;

    public Favorite(String name, URL serviceUrl, int formatOptions) {
        this.name = name;
        this.serviceUrl = serviceUrl;
        this.formatOptions = formatOptions;
    }

    public String getName() {
        return name;
    }

    public URL getServiceUrl() {
        return serviceUrl;
    }

    public int getFormatOptions() {
        return formatOptions;
    }
}
