/*
 * Describes one attachment of a multimedia message: a thumbnail bitmap, an intent that views or
 * plays it, and a type code that selects the icon drawable.
 */
package com.talvaren.client.entity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.talvaren.client.R;

public class MMSThumbnailEntry {

	public static final int PART_TYPE_TEXT = 0;
	public static final int PART_TYPE_IMAGE = 1;
	public static final int PART_TYPE_OTHER = -1;
	public static final int PART_TYPE_AUDIO = 2;
	public static final int PART_TYPE_VIDEO = 3;
	
	private Intent intent;   // To View/Play it
	private Bitmap thumbnail;
	private int mimeType = PART_TYPE_OTHER;
	
	public MMSThumbnailEntry(Bitmap picture, Intent i, int mimeType){
		this.intent = i;
		this.thumbnail = picture;
		this.mimeType = mimeType;
	}
	
	public Bitmap getThumbnail() {
		return thumbnail;
	}
	
	public Intent getIntent() {
		return intent;
	}
	
	/**
	 * Recycling frees the bitmap's pixels but the entry keeps the reference, so getThumbnail must
	 * not be drawn after this.
	 */
	public void clear(){
		if(thumbnail != null){
			thumbnail.recycle();
		}
	}
	
	public void startIntent(Context context){
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			// When no installed activity can handle the intent, a short toast is shown instead of
			// letting the exception escape.
			Toast.makeText(context, R.string.no_supported_application, Toast.LENGTH_SHORT).show();
		}		
	}

	public int getMimeTypeDrawableID() {	
		// Text and other types have no icon of their own and fall through to the unknown icon.
		return mimeType == PART_TYPE_IMAGE ? R.drawable.ic_mimetype_photo :  
			   mimeType == PART_TYPE_AUDIO ? R.drawable.ic_mimetype_music :
			   mimeType == PART_TYPE_VIDEO ? R.drawable.ic_mimetype_video : R.drawable.ic_mimetype_unknow;	
	}
}
