/*
 * Builds a message thumbnail entirely in its constructor. It uses a bordered frame holding the
 * given bitmap, or a placeholder image when the bitmap is null. A white_layer overlay sized to the
 * configured thumbnail dimensions is stacked over a real bitmap. A centred MIME-type icon is added
 * last, so it draws on top of everything else.
 */
package com.talvaren.client.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talvaren.client.HolaConfig;
import com.talvaren.client.R;

public class MessageThumbnail extends FrameLayout {

	public MessageThumbnail(Context context, Bitmap bitmap, int mimetypeResource) {
		super(context);

		LayoutParams fl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		this.setBackgroundResource(R.drawable.border_mms);
		this.setLayoutParams(fl);

		LayoutParams lp = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		ImageView tn = new ImageView(context);
		tn.setLayoutParams(lp);
		tn.setClickable(false);

		// A null bitmap gets the generic placeholder and no overlay.
		if (bitmap == null) {
			tn.setImageResource(R.drawable.bg_mmsthumbnail_other);
			addView(tn);
		} else {
			tn.setImageBitmap(bitmap);
			addView(tn);

			// The overlay is added after the bitmap, so it tints the image beneath it.
			ImageView diafania = new ImageView(context);
			LayoutParams lp2 = new LayoutParams(
					HolaConfig.getThumbnailWidth(),
					HolaConfig.getThumbnailHeight());

			diafania.setBackgroundColor(context.getResources().getColor(R.color.white_layer));
			diafania.setLayoutParams(lp2);

			addView(diafania);
		}

		// The icon is added last and centred by gravity, so it sits above the other children.
		ImageView mimetypeImage = new ImageView(context);
		LayoutParams lp3 = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp3.gravity = Gravity.CENTER;
		mimetypeImage.setLayoutParams(lp3);
		mimetypeImage.setClickable(false);

		mimetypeImage.setImageResource(mimetypeResource);
		addView(mimetypeImage);
	}
}
