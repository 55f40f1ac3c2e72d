/*
 * Static helpers for avatars. One downloads a bitmap over HTTP with the app's timeout, and the
 * other cuts a bitmap into a circle of a given size. They share no state and can be used
 * separately.
 */
package com.dormedor.ev1886.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Round avatar helpers.
 */
public class RoundedImageView {

	/**
	 * 将图片居中裁剪为 width x height 的圆形图片
	 */
	public static Bitmap getCircleBitmap(Bitmap src, int width, int height) {
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Starts fully transparent, so pixels outside the circle stay clear.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
		// SRC_IN keeps the source bitmap only where the circle was drawn, which gives the round
		// mask.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		// Centre crop: the largest source area with the target's aspect ratio.
		int sw = src.getWidth();
		int sh = src.getHeight();
		int cw = sw;
		// First tries the full source width; for a 400x300 source into 100x100, ch is 400, which
		// is too tall, so ch becomes 300 and cw 300, and the rect is (50,0,350,300). The long cast
		// keeps the product from overflowing int.
		int ch = (int) ((long) sw * height / width);
		if (ch > sh) {
			ch = sh;
			cw = (int) ((long) sh * width / height);
		}
		Rect srcRect = new Rect((sw - cw) / 2, (sh - ch) / 2, (sw + cw) / 2, (sh + ch) / 2);
		canvas.drawBitmap(src, srcRect, new Rect(0, 0, width, height), paint);
		return output;
	}

	/**
	 * GET 下载图片，失败返回 null
	 */
	public static Bitmap getHttpBitmap(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(AppHelper.LongTime);
			conn.setReadTimeout(AppHelper.LongTime);
			conn.setDoInput(true);
			conn.connect();
			// Any status other than 200 returns null without reading the body; an undecodable body
			// also ends as null from decodeStream.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
