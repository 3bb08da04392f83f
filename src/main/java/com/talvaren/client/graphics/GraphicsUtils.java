/*
 * Builds thumbnail bitmaps for images and videos, returning null on devices where
 * DeviceUtils.hasFroyo() is false, because ThumbnailUtils is only called after that check. Image
 * thumbnails are decoded from a stream and sized to HolaConfig's dimensions, while video
 * thumbnails first resolve a file path from the URI.
 */
package com.talvaren.client.graphics;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.Thumbnails;

import com.talvaren.client.HolaConfig;
import com.talvaren.client.util.DeviceUtils;

import java.io.InputStream;

public class GraphicsUtils
{
    public static final int FPS = 24;
    
    @SuppressLint("NewApi")
    public static Bitmap getImageThumbnail(ContentResolver cr, InputStream is)
    {
        Bitmap ret = null;
        if (!DeviceUtils.hasFroyo()) {
                return ret;
        }
        // The whole stream is decoded at full size before extractThumbnail scales and center-crops
        // it to the configured width and height.
        Bitmap mBitmap = BitmapFactory.decodeStream(is);

        ret = ThumbnailUtils.extractThumbnail(mBitmap, HolaConfig.getThumbnailWidth(), HolaConfig.getThumbnailHeight());
        return ret;
    }
    
    @SuppressLint("NewApi")
    public static Bitmap getVideoThumbnail(ContentResolver cr, Uri uri)
    {
        Bitmap ret = null;
        if (!DeviceUtils.hasFroyo()) {
                return ret;
        }

        String path = getVideoPath(cr, uri);
        if (path != null) {
                ret = ThumbnailUtils.createVideoThumbnail(path, Thumbnails.MICRO_KIND);
        }
        return ret;
    }

    /**
     * For content URIs, queries the media DATA column and returns the first row's value, or null
     * when there is no cursor or no row; other URIs, such as file ones, yield their path directly.
     * The finally block closes the cursor even if reading throws.
     */
    private static String getVideoPath(ContentResolver cr, Uri uri)
    {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                Cursor c = cr.query(uri, new String[] { MediaStore.Video.Media.DATA }, null, null, null);
                if (c == null) {
                        return null;
                }
                try {
                        return c.moveToFirst() ? c.getString(0) : null;
                } finally {
                        c.close();
                }
        }
        return uri.getPath();
    }
}
