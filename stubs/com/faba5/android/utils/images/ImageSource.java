// Stand-in for the faba5 Android utils library's ImageSource: the members this app calls.
package com.faba5.android.utils.images;

import java.net.URL;

public class ImageSource {
    private final URL url;

    public ImageSource(URL url) {
        this.url = url;
    }

    public URL getUrl() {
        return url;
    }
}
