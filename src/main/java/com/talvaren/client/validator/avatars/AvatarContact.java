package com.talvaren.client.validator.avatars;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talvaren.client.util.ImageUtils;
import com.talvaren.client.util.Utils;
import com.talvaren.client.validator.AbstractValidator;

import java.io.InputStream;
import java.util.Arrays;

/**
 * Avatar snapshot for validation: a contact ID plus a pixel array that is compared between runs.
 */
public class AvatarContact implements AbstractValidator.Validatable {

    private static final long serialVersionUID = 1777457796965058186L;

    private long contactID;
    private int[] pixels;
    
    public String toString() {
        return contactID + " (" + getCommaSeparatedPixels() + ")";
    }
    
    public long getContactID() {
        return contactID;
    }

    public AvatarContact(long contactID, int[] pixels) {
        this.contactID = contactID;
        this.pixels = pixels;
    }
    
    public AvatarContact(long contactID) {
        this.contactID = contactID;
        this.pixels = null;
    }
    
    public void setPixels(int[] pixels) {
        this.pixels = pixels;
    }
    
    public int[] getPixels() {
        return pixels;
    }

    @Override
    public long getUniqueID() {
        return contactID;
    }

    @Override
    public boolean hasBeenModified(AbstractValidator.Validatable b) {
        AvatarContact other = Utils.as(AvatarContact.class, b);
        // IDs are checked before pixels. Comparing two different contacts is a caller error and
        // throws.
        if (b.getUniqueID() == this.getUniqueID()) {
            // Arrays.equals treats two null arrays as equal. A null array against a non-null one
            // counts as a modification.
            return !Arrays.equals(pixels, other.pixels);
        }
        throw new IllegalArgumentException("Must compare pixels of the same contact!");
    }
    
    public Bitmap getThumbnailBitmap(ContentResolver cr) {
        InputStream stream = ImageUtils.openPhoto(contactID, cr);
        // Returns null when the stream cannot be decoded into a bitmap.
        return BitmapFactory.decodeStream(stream, null, null);
    }
    
    /**
     * Null pixels give an empty string. Pixels {1,2,3} give "1,2,3".
     */
    public String getCommaSeparatedPixels() {
        String s = "";
        if (pixels != null) {
            StringBuilder builder = new StringBuilder();
            for (int pixel : pixels) {
                if (builder.length() != 0) builder.append(",");
                builder.append(pixel);
            }
            s = builder.toString();
        }
        
        return s;
    }

}
