package com.evnetia.android.cmis.client.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.evnetia.android.cmis.client.CmisApplication;
import com.evnetia.android.cmis.client.config.ClientConfig;
import com.faba5.android.utils.cmis.CmisErrors;
import com.faba5.android.utils.cmis.model.ContentInfo;
import com.faba5.android.utils.cmis.model.Favorite;
import com.faba5.android.utils.images.ImageSource;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/** Loads images (content icons) and keeps the decoded bitmaps in memory, per URL. */
public class DownloadCache {
    private static final int TIMEOUT_MS = 10000;

    private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(64);

    /**
     * Loads the icon URL stored for info's type, once per URL; source, size and the flags are not used. A read
     * failure gives a LoadException; undecodable bytes give neither bitmap nor error, so the caller can use the URL.
     */
    public ImageResponse loadImage(int kind, Favorite fav, ContentInfo info, boolean useCache, int size, boolean icon,
            ImageSource source, BitmapFactory.Options options, long contentSize) {
        String type = info != null ? info.getTypeName() : null;
        String url = type != null ? CmisApplication.getInstance().getPreferences().getIconUrl(type) : null;
        if (url == null || url.isEmpty()) {
            return new ImageResponse(null, null, new CmisErrors.LoadException("no icon for type " + type));
        }
        try {
            source = new ImageSource(new URL(url));
        } catch (MalformedURLException e) {
            return new ImageResponse(null, null, new CmisErrors.LoadException("bad icon URL " + url, e));
        }
        Bitmap bitmap = bitmaps.get(url);
        if (bitmap == null) {
            byte[] data;
            try {
                data = read(source.getUrl());
            } catch (IOException e) {
                return new ImageResponse(null, source, new CmisErrors.LoadException("cannot read " + url, e));
            }
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (bitmap == null) return new ImageResponse(null, source, null);
            bitmaps.put(url, bitmap);
        }
        return new ImageResponse(bitmap, source, null);
    }

    private static byte[] read(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return ClientConfig.read(connection.getInputStream());
    }
}
