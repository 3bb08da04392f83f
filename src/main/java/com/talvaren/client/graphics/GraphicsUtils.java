package com.talvaren.client.graphics;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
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
        // ThumbnailUtils exists only from API level 8 (Froyo), so older devices get null.
        if (!DeviceUtils.hasFroyo()) {
                return ret;
        }
        // decodeStream returns null for data it cannot decode.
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

        // Returns null when the video cannot be read.
        ret = ThumbnailUtils.createVideoThumbnail(uri.toString(), Thumbnails.MICRO_KIND);
        return ret;
    }
}
