/*
 * Base for bitmap transformations. transformation(Bitmap,int,int) clamps the requested size to the
 * bitmap's size, then scales both the bitmap and a clamped BitmapShader to that size. It hands a
 * fresh ARGB_8888 canvas of that size to the subclass's drawing method and returns the canvas
 * bitmap.
 */
package com.xiaomi.gamecenter.sdk.utils.imgLoader;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Shader;

/**
 * MiGameImgLoader 自定义图像转换基类
 * 继承此类，即可实现对原始图像的任意转换
 */
public abstract class ImgTransformation {

    protected int mOutWidth = 0;

    protected int mOutHeight = 0;

    protected Bitmap mOriginalBitmap = null;

    protected BitmapShader mShader = null;

    Bitmap transformation(Bitmap compressBitmap, int width, int height) {
        if (compressBitmap == null) {
            return null;
        }
        mOriginalBitmap = compressBitmap;
        // Never upscales: a 300x300 bitmap with a 600x200 request gives a 300x200 output, with
        // sx=1.0 and sy≈0.667.
        mOutWidth = width > compressBitmap.getWidth() ? compressBitmap.getWidth() :
                width;
        mOutHeight = height > compressBitmap.getHeight() ? compressBitmap.getHeight() :
                height;
        float sx = mOutWidth * 1f / compressBitmap.getWidth();
        float sy = mOutHeight * 1f / compressBitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.setScale(sx, sy);
        // The shader keeps the unscaled bitmap and carries the scale in its local matrix, so
        // painting with it lines up with the scaled bitmap's coordinates.
        mShader = new BitmapShader(compressBitmap, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);
        mShader.setLocalMatrix(matrix);
        Bitmap scaledBitmap = Bitmap.createBitmap(compressBitmap, 0, 0, compressBitmap.getWidth(),
                compressBitmap.getHeight(), matrix, true);
        Bitmap target = Bitmap.createBitmap(mOutWidth, mOutHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        transformation(canvas, scaledBitmap);
        // The original is readable through getOriginalBitmap only while the subclass draws, and is
        // cleared afterwards.
        mOriginalBitmap = null;
        return target;
    }

    /**
     * 对图像进行任意转换，得到的位图应为用户需要的最终图片
     * 每次调用传进来的compressBitmap已经是按输出大小缩放过的位图
     *
     * @param canvas         目标位图画布，可以直接对位图进行绘制，
     *                       最终将此canvas上绘制好的位图显示在UI上
     * @param compressBitmap 缩放后的位图对象
     */
    protected abstract void transformation(Canvas canvas, Bitmap compressBitmap);

    public BitmapShader getShader() {
        return mShader;
    }

    protected Bitmap getOriginalBitmap() {
        return mOriginalBitmap;
    }
}
