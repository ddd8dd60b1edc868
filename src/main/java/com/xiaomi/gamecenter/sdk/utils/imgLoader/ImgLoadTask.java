/*
 * Describes one image request, built step by step from ImageLoader.from(): a target view, a
 * default image, a transformation and a disk-cache choice. setImgView registers the view with the
 * loader. load() packs the url, view size and options into an ImgLoaderRunnable that the loader
 * runs. The loader later calls loadImg or loadDefaultImg on its handler thread, and may detach the
 * view when another task claims it. The loader is held weakly, so once it is gone, setImgView and
 * load change only local state.
 */
package com.xiaomi.gamecenter.sdk.utils.imgLoader;

import android.graphics.Bitmap;
import android.support.annotation.IdRes;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class ImgLoadTask {

    private final int mTaskNum;
    private boolean isUseDiskCache = true;


    private ImageView mImgView;
    private String mUrl;
    private ImgTransformation mTransform;


    private int mDefaultImgResId = -1;
    private WeakReference<ICallMethodListener> mListener;

    public ImgLoadTask(int taskNum, String url, ICallMethodListener listener) {
        mUrl = url;
        mListener = new WeakReference<>(listener);
        mTaskNum = taskNum;
    }


    /**
     * Returns null for a null view, which breaks a call chain; load() reads the view's size, so a
     * view must be set first.
     */
    public ImgLoadTask setImgView(ImageView imgView) {

        if (imgView == null) {
            return null;
        }

        this.mImgView = imgView;
        if (mListener == null || mListener.get() == null) {
            return this;
        }
        mListener.get().callSetImgView(getTaskNum());
        return this;
    }

    public ImgLoadTask setDefaultImg(@IdRes int resourceId) {
        this.mDefaultImgResId = resourceId;
        return this;
    }

    public ImgLoadTask setTransformation(ImgTransformation transform) {
        this.mTransform = transform;
        return this;
    }

    public ImgLoadTask disableDiskCache() {
        isUseDiskCache = false;
        return this;
    }


    public void load() {
        if (mListener == null || mListener.get() == null) {
            return;
        }
        // Before layout getWidth returns 0, so the measured size is used instead; both can still
        // be 0.
        int imgWidth = mImgView.getWidth();
        int imgHeight = mImgView.getHeight();

        if (imgWidth <= 0) {
            imgWidth = mImgView.getMeasuredWidth();
        }

        if (imgHeight <= 0) {
            imgHeight = mImgView.getMeasuredHeight();
        }

        mListener.get().callLoad(new ImgLoaderRunnable(mUrl, imgWidth, imgHeight, getTaskNum(), mTransform, isUseDiskCache));
    }

    int getTaskNum() {
        return mTaskNum;
    }

    void removeImgView() {
        mImgView = null;
    }

    /**
     * postInvalidate may be called from any thread.
     */
    void loadImg(Bitmap bitmap) {
        if (mImgView == null) {
            return;
        }
        mImgView.setImageBitmap(bitmap);
        mImgView.postInvalidate();
    }

    void loadDefaultImg() {
        // -1 means no default was set; the resource is applied as the background, not as the
        // image.
        if (mImgView == null || mDefaultImgResId == -1) {
            return;
        }
        mImgView.setBackgroundResource(mDefaultImgResId);
        mImgView.invalidate();
    }

    ImageView getImgView() {
        return mImgView;
    }
}
