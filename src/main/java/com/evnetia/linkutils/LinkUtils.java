/*
 * Static helpers that turn a CMIS favorite and its content info into shareable links, and that
 * measure or delete locally stored items. renderLinkText produces the plain link from a
 * LinkTemplate, and buildHtmlLink wraps it in a small HTML page, optionally with a 16-pixel icon
 * from the session's download cache. copyLinkToClipboard and publishLink each build both forms and
 * pass them to the clipboard or to the session. The size and delete helpers act on a StorageItem's
 * file or, in compressed mode, on its parent folder, and the current-item variants read that item
 * from the application singleton.
 */
package com.evnetia.linkutils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.faba5.android.utils.cmis.CmisErrorUtils;
import com.faba5.android.utils.cmis.CmisErrors;
import com.faba5.android.utils.cmis.LinkTemplate;
import com.faba5.android.utils.cmis.model.BaseObject;
import com.faba5.android.utils.cmis.model.ContentInfo;
import com.faba5.android.utils.cmis.model.Favorite;
import com.faba5.android.utils.common.Base64Utils;
import com.faba5.android.utils.common.FileUtils;
import com.faba5.android.utils.common.StringUtils;
import com.faba5.android.utils.images.ImageSource;
import com.faba5.android.utils.config.mobile.model.OrderSettings;
import com.faba5.android.utils.storage.StorageItem;
import com.evnetia.android.cmis.client.CmisApplication;
import com.evnetia.android.cmis.client.config.ClientConfig;
import com.evnetia.android.cmis.client.download.DownloadCache;
import com.evnetia.android.cmis.client.download.ImageResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;

/**
 * Encapsulates linking utilities and functionality.
 */
public abstract class LinkUtils {

    /**
     * Returns -1 for a null item, which formatSizeSuffix later turns into an empty string.
     * Otherwise FileUtils measures the file, or its parent folder when compression is on and the
     * item sits in a folder.
     */
    public static long getItemSize(StorageItem item, boolean compressed) {
        // pre
        long result = -1;

        // try
        if (item != null) {
            // in compressed mode the size is taken from the parent folder
            File node = item.getFile();
            if (compressed && item.isInFolder()) {
                node = node.getParentFile();
            }
            result = FileUtils.getSize(node, compressed);
        }

        // return
        return result;
    }

    /**
     * Uses the target's own order item when it has one, and otherwise the application's default
     * order item, which is also the result for a null target.
     */
    public static OrderSettings.OrderItem resolveTargetItem(BaseObject target) {
        // pre
        OrderSettings.OrderItem result = getApplication().getSettings().getDefaultOrderItem();
        OrderSettings.OrderItem targetItem = target != null ? target.getOrderItem() : null;

        // try
        if (targetItem != null) {
            result = targetItem;
        }

        // done
        return result;
    }

    private static CmisApplication getApplication() {
        return CmisApplication.getInstance();
    }

    /**
     * String.valueOf turns a null into the text null before HTML encoding, so this method never
     * receives null from the encoder's point of view.
     */
    private static String escapeHtml(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Compresses the whole bitmap to JPEG at quality 100 in memory and returns the Base64 text of
     * those bytes, which buildHtmlLink embeds as a data URI.
     */
    public static CharSequence encodeBitmapBase64(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();

        // done
        return Base64Utils.encode(b);
    }

    /**
     * Only positive sizes produce a suffix: a space, then the value formatted by FileUtils with
     * argument 2, in parentheses. Zero and the -1 error value both give an empty string.
     */
    private static String formatSizeSuffix(long size) {
        // pre
        String result = "";

        // try
        if (size > 0) {
            result = " (" + FileUtils.formatSize(size, 2) + ")";
        }

        // done
        return result;
    }

    /**
     * Returns null when any argument is null. Otherwise it formats the template with 0 as the
     * first argument and an empty extra-argument array.
     */
    public static String renderLinkText(LinkTemplate renderContext, Favorite fav, ContentInfo contentData) {
        // pre
        String result = null;

        // try
        if (renderContext != null && fav != null && contentData != null) {
            result = renderContext.format(0, fav, contentData, new Object[0]).toString();
        }

        // done
        return result;
    }

    /**
     * Returns null if any object argument is null or the rendered link is empty. The size is only
     * passed through to the image loader.
     */
    public static String buildHtmlLink(ClientConfig session, LinkTemplate context, Favorite fav, ContentInfo contentInfo, boolean isFavorite,
                                       long size) {
        // pre
        String result = null;

        // check
        if (session != null && context != null && fav != null && contentInfo != null) {
            // init
            String linkUrl = renderLinkText(context, fav, contentInfo);

            // eval
            if (!StringUtils.isEmpty(linkUrl)) {
                String image = "";
                // An icon is only attempted for favorites. The clipboard and publish paths pass
                // false, so the HTML they produce never carries an image.
                if (isFavorite) {
                    DownloadCache downloadCache = session.getDownloadCache();
                    if (downloadCache != null) {
                        // any failure while fetching the icon leaves the link without an image.
                        try {
                            ImageResponse imageResponse = downloadCache.loadImage(4, fav, contentInfo,
                                    true, 32, true, null, null, size);
                            Throwable error = imageResponse.getError();
                            // A load exception, or any error that CmisErrorUtils flags, drops the
                            // icon but still produces the link.
                            boolean errorOccured = error instanceof CmisErrors.LoadException || CmisErrorUtils.isError(error);
                            if (!errorOccured) {
                                Bitmap imageBmp = imageResponse.getBitmap();
                                ImageSource imageUrl = imageResponse.getImageSource();
                                String inlineImage = null;
                                URL link = null;
                                if (imageBmp != null) {
                                    inlineImage = "data:image/jpg;base64," + LinkUtils.encodeBitmapBase64(imageBmp).toString(); // use actually retrieved img in base64.
                                }
                                if (imageUrl != null) {
                                    link = imageUrl.getUrl();
                                }
                                // The inline Base64 bitmap is preferred over the image source URL,
                                // so a retrieved image is embedded rather than referenced.
                                String preloadedImage = inlineImage != null ? inlineImage : link.toString(); // default to icon image url.
                                if (preloadedImage != null) {
                                    image = "<img border=0 width=16 height=16 src='" + escapeHtml(preloadedImage) + "' alt='" + escapeHtml(contentInfo.getTypeName()) + "'></img>&nbsp;";
                                }
                            }
                        } catch (Throwable t) {
                        }
                    }
                }
                // The link URL and the display name are both HTML-encoded, so quotes or angle
                // brackets in them cannot break the single-quoted href attribute or the markup.
                result = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD W3 HTML//EN\">" +
                        "<HTML>" +
                        "<BODY>" +
                        image +
                        "<a href='" + escapeHtml(linkUrl) + "'>" + escapeHtml(contentInfo.getDisplayName()) + "</a><br/>" +
                        "</BODY></HTML>";
            }
        }

        // done
        return result;
    }

    /**
     * Builds the link from the template stored in the service property service.cmis.linkurl. The
     * result is null when the folio id is empty, the property is missing or empty, or there is no
     * current session or favorite.
     */
    public static String buildLinkUrl(URL folioService, String folioId) {
        // pre
        String result = null;

        // check
        if (!StringUtils.isEmpty(folioId)) {

            // prepare
            String linkFormat = getApplication().getServiceProperties().getProperty("service.cmis.linkurl", null);
            if (linkFormat != null && linkFormat.length() > 0) {

                ClientConfig session = getCurrentSession();
                if (session != null) {
                    Favorite fav = session.getFavorite();
                    if (fav != null) {
                        LinkTemplate context = new LinkTemplate(Integer.MAX_VALUE,
                                fav.getFormatOptions(),
                                linkFormat,
                                false);
                        // The content info is filled with only the service URL and folio id passed
                        // in, and the favorite's format options drive the template.
                        ContentInfo contentInfo = new ContentInfo(null);
                        contentInfo.setServiceUrl(folioService);
                        contentInfo.setObjectId(folioId);
                        // render
                        result = context.format(0, fav, contentInfo, new Object[0]).toString();
                    }
                }
            }
        }

        // done
        return result;
    }

    /**
     * Returns false for a null target, and otherwise whatever FileUtils.delete returns. With
     * compression on and a non-empty folio, the parent folder is deleted instead of the file,
     * which removes any sibling files along with it.
     */
    public static boolean deleteItem(StorageItem target, String folio, boolean compressed) {
        // pre
        boolean result = false;

        // try
        if (target != null) {
            // in compressed mode with a folio the parent folder is removed
            File node = target.getFile();
            if (compressed && !StringUtils.isEmpty(folio)) {
                node = node.getParentFile();
            }
            result = FileUtils.delete(node, compressed);
        }

        // done
        return result;
    }

    /**
     * Returns true once the clip is set, even if the rendered link text is null. redirSize reaches
     * only the image loader, and that call is skipped here because the HTML is built without an
     * icon.
     */
    public static boolean copyLinkToClipboard(ClientConfig session, LinkTemplate context, Favorite fav,
                                              ContentInfo contentInfo, long redirSize) {
        // pre
        boolean result = false;

        // try
        if (session != null && context != null && fav != null && contentInfo != null) {
            // init
            ClipboardManager clipboard = (ClipboardManager) getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip;

            // try
            String linkUrl = renderLinkText(context, fav, contentInfo);

            // HTML clips need API level 16 (Jelly Bean), so older devices get only the plain link
            // text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                clip = ClipData.newHtmlText("HTML Text", linkUrl, buildHtmlLink(session, context, fav, contentInfo, false, redirSize));
            } else {
                clip = ClipData.newPlainText("PLAIN Text", linkUrl);
            }
            clipboard.setPrimaryClip(clip);

            // done
            result = true;
        }

        // done
        return result;
    }

    /**
     * Takes the item from the client config and the folio from the settings, so whether the parent
     * folder is deleted depends on a current folio being set.
     */
    public static boolean deleteCurrentItem(boolean compressed) {
        return LinkUtils.deleteItem(getApplication().getClientConfig().getCurrentItem(), getApplication().getSettings().getCurrentFolio(), compressed);
    }

    public static long getCurrentItemSize(boolean compressed) {
        return LinkUtils.getItemSize(getApplication().getClientConfig().getCurrentItem(), compressed);
    }

    /**
     * Yields null when there is no application instance, which buildLinkUrl treats the same as
     * having no session.
     */
    private static ClientConfig getCurrentSession() {
        return getApplication() != null ? getApplication().getClientConfig() : null;
    }

    /**
     * A null target yields -1 and therefore an empty string.
     */
    public static String getFormattedItemSize(StorageItem target, boolean compressed) {
        return formatSizeSuffix(getItemSize(target, compressed));
    }

    /**
     * Returns false if any argument is null. Otherwise it hands the display name, plain text and
     * HTML to the session and returns true without checking the share outcome.
     */
    public static boolean publishLink(ClientConfig session, LinkTemplate context, Favorite fav,
                                      ContentInfo contentInfo, boolean isFavorite, long size) {
        // pre
        boolean result = false;

        // check
        if (session != null && context != null && fav != null && contentInfo != null) {
            String text = LinkUtils.renderLinkText(context, fav, contentInfo);
            // isFavorite is passed to shareLink rather than to the HTML builder, so the shared
            // HTML never includes the icon.
            String html = LinkUtils.buildHtmlLink(session, context, fav, contentInfo, false, size);
            session.shareLink(contentInfo,
                    null,
                    null,
                    null,
                    contentInfo.getDisplayName(),
                    text,
                    html,
                    isFavorite,size);
            result = true;
        }

        // done
        return result;
    }

    /**
     * Same as getFormattedItemSize, but for the application's current item.
     */
    public static String getCurrentFormattedSize(boolean compressed) {
        return formatSizeSuffix(getCurrentItemSize(compressed));
    }
}
