/*
 * Three separate bitmap helpers: rounding corners onto a new bitmap, shrinking to fit a box, and
 * encoding as JPEG in Base64 text.
 */
package com.telvolio.yysfc.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * 图片处理
 */
public class BitmapUtil {

    /**
     * 圆角图片
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
        // A rounded rectangle is drawn on a transparent ARGB canvas, and SRC_IN then keeps source
        // pixels only where that shape is opaque, so the corners outside the radius stay
        // transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * 按比例缩小到 maxW x maxH 以内, 不放大
     */
    public static Bitmap comp(Bitmap image, float maxW, float maxH) {
        int w = image.getWidth();
        int h = image.getHeight();
        // The tighter ratio wins. Example: 800x600 into 400x400 gives min(0.5, 0.667) = 0.5, so
        // 400x300. A 300x200 image gives 1.33 and the same bitmap is returned.
        float scale = Math.min(maxW / w, maxH / h);
        if (scale >= 1f) {
            return image;
        }
        // Rounding can reach 0 for very thin images, so each side is kept at 1 pixel or more.
        int newW = Math.max(1, Math.round(w * scale));
        int newH = Math.max(1, Math.round(h * scale));
        return Bitmap.createScaledBitmap(image, newW, newH, true);
    }

    /**
     * JPEG 压缩后转 Base64
     */
    public static String convertBitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Uses quality 80 of 100; Base64.DEFAULT adds line breaks to long output.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}
