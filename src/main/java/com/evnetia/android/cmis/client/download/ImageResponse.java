package com.evnetia.android.cmis.client.download;

import android.graphics.Bitmap;

import com.faba5.android.utils.images.ImageSource;

/** Result of DownloadCache.loadImage: the bitmap and/or the source it came from, or the error. */
public class ImageResponse {
    private final Bitmap bitmap;
    private final ImageSource source;
    private final Throwable error;

    public ImageResponse(Bitmap bitmap, ImageSource source, Throwable error) {
        this.bitmap = bitmap;
        this.source = source;
        this.error = error;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public ImageSource getImageSource() {
        return source;
    }

    public Throwable getError() {
        return error;
    }
}
