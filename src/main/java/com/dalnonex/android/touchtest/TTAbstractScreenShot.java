package com.dalnonex.android.touchtest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Drawing views into bitmaps, and the PNG/Base64 form that screenshots are answered in.
 */
public abstract class TTAbstractScreenShot {

	/**
	 * Filled by a runnable on the UI thread and read by the thread that waited for it.
	 */
	public static class TTResultHolder {
		public volatile float floatValue;
		public volatile String string;
		public volatile PointF point;
		public volatile Exception exception;
	}

	/**
	 * The view as it is shown (its scrolled position included), at its own size; a view not laid
	 * out yet gives a 1x1 bitmap.
	 */
	public static Bitmap getBitmapFromView(View view) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.translate(-view.getScrollX(), -view.getScrollY());
		view.draw(canvas);
		return bitmap;
	}

	protected static String toBase64Png(Bitmap bitmap) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
	}
}
