package com.talvaren.client.validator.avatars;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.talvaren.client.connect.entity.ISerializable;
import com.talvaren.client.util.ImageUtils;

import org.ksoap2.serialization.SoapObject;

/**
 * One queued avatar upload for a contact, sent to the server as a SOAP "avatar" object.
 */
public class AvatarTransaction implements ISerializable {

    private static final long serialVersionUID = 5272061202734559904L;

    private static final String KEY_IMAGE = "image";
    private static final String KEY_AVATAR = "avatar";
    private static final String KEY_CONTACT_ID = "device_contact_id";
    
    private long contactID;
    private int state;
    private String toBase64;
    private int[] pixels;
    
    public AvatarTransaction(long contactID, int state) {
        this.contactID = contactID;
        this.state = state;
    }
    
    public long getContactID() {
        return contactID;
    }
    
    public int getState() {
        return state;
    }
    
    /**
     * Both values must be taken from the bitmap here, because populateImages recycles it right
     * after this call.
     */
    public void setAvatarReference(Bitmap image) {
        pixels = ImageUtils.getMostValuablePixels(image);
        toBase64 = ImageUtils.toBase64(image);
    }
    
    public String getCommaSeparatedPixels() {
        return ImageUtils.getCommaSeparatedPixels(pixels);
    }

    @Override
    public SoapObject toSoapObject() {
        SoapObject soap = new SoapObject("", KEY_AVATAR);
        soap.addProperty(KEY_CONTACT_ID, contactID);
        // Transactions that never got an image send only the contact ID. This covers removals and
        // contacts without a photo.
        if (!TextUtils.isEmpty(toBase64)) {
            soap.addProperty(KEY_IMAGE, toBase64);
        }
        return soap;
    }
    
    /**
     * Null pixels give an empty string.
     */
    public String getMostValuablePixels() {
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
