package com.talvaren.client.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap scaled to the bounds and cut to the largest circle inside them. Its intrinsic
 * size is the bitmap's.
 */
public class CircleDrawable extends Drawable {

	private final Bitmap mBitmap;
	private final Paint mPaint;
	private final Matrix mMatrix = new Matrix();

	public CircleDrawable(Bitmap bitmap) {
		mBitmap = bitmap;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		mMatrix.setScale((float) bounds.width() / mBitmap.getWidth(), (float) bounds.height() / mBitmap.getHeight());
		mMatrix.postTranslate(bounds.left, bounds.top);
		mPaint.getShader().setLocalMatrix(mMatrix);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(),
				Math.min(bounds.width(), bounds.height()) / 2f, mPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
