/*
 * Crops the image to a circle. It paints a filled circle centred in the output canvas with a
 * diameter equal to the shorter side, then draws the scaled bitmap in SRC_IN mode so only pixels
 * inside the circle remain.
 */
package com.xiaomi.gamecenter.sdk.utils.imgLoader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class ImgTransCircle extends ImgTransformation {

    @Override
    protected void transformation(Canvas canvas, Bitmap compressBitmap) {
        // 清空背景
        canvas.drawARGB(0, 0, 0, 0);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);

        // When set, the base class's shader fills the circle with the image itself.
        if (getShader() != null) {
            paint.setShader(getShader());
        }
        float cx = mOutWidth / 2f;
        float cy = mOutHeight / 2f;
        final float radius = cx > cy ? cy : cx;
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        final Rect rect = new Rect(0, 0, compressBitmap.getWidth(), compressBitmap.getHeight());
        canvas.drawBitmap(compressBitmap, rect, rect, paint);
    }

}
