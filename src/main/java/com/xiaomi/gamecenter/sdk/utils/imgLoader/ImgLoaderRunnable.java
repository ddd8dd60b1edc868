/*
 * Loads one image on a worker thread and reports the result to a Handler as a Message tagged with
 * the task number. run() keys the URL by its MD5 hex digest and tries ImgCacheManager unless
 * network-only mode is set. On a miss it falls back to an HTTP GET, writes that result back to the
 * cache, and can then pass the bitmap through an ImgTransformation. When a target size is given,
 * network bytes are decoded with a power-of-two sample size so the bitmap stays near that size; a
 * zero width or height makes the bitmap's own size the target. setHandler must be called before
 * run(), since run() does nothing without a handler.
 */
package com.xiaomi.gamecenter.sdk.utils.imgLoader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.com.wali.basetool.log.Logger;

import com.xiaomi.gamecenter.sdk.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class ImgLoaderRunnable implements Runnable {
    /**
     * Echoed in arg1 of every result message so the receiver can match it to its request.
     */
    private final int mTaskNum;
    private Handler mHandler;
    private String mImgUrl = "";
    /**
     * Target size in pixels, where zero in either field means the decoded bitmap's size is used;
     * run() and loadFromNet overwrite both fields with that size, so a second run on the same
     * object sees the sizes from the first.
     */
    private int mImgViewWidth;
    private int mImgViewHeight;
    private ImgTransformation mTransform;
    private int mResId = -1;
    /**
     * Set by onlyUseNetLoad(); when true, run() skips both the cache read and the cache write.
     */
    private boolean onlyUseNetLoad = false;
    /**
     * Passed through to ImgCacheManager.updateCache with each network result.
     */
    private boolean mIsUseDiskCache = true;

    /**
     * Chains to the fuller constructors with no transformation and disk caching enabled.
     */
    ImgLoaderRunnable(String url, int width, int height, int taskNum) {
        this(url, width, height, taskNum, null);
    }

    ImgLoaderRunnable(String url, int width, int height,
                             int taskNum, ImgTransformation transformation) {
        this(url, width, height, taskNum, transformation, true);
    }

    ImgLoaderRunnable(String url, int width, int height,
                             int taskNum, ImgTransformation transformation, boolean isUseDiskCache) {
        mImgUrl = url;
        mImgViewWidth = width;
        mImgViewHeight = height;
        mTaskNum = taskNum;
        mTransform = transformation;
        mIsUseDiskCache = isUseDiskCache;
    }

    /**
     * Must be set before run(); a null handler makes run() return at once without loading or
     * sending any message.
     */
    void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    void onlyUseNetLoad() {
        onlyUseNetLoad = true;
    }

    @Override
    public void run() {
        if (mHandler == null) {
            return;
        }
        // Start time, used only for the debug log of the total load duration.
        long loadTime = System.currentTimeMillis();
        // Null when the URL is empty.
        String urlHashKey = getUrlHashKey(mImgUrl);
        Bitmap bitmap = null;
        if (onlyUseNetLoad) {
            bitmap = loadFromNet(mImgUrl);
        } else {
            // A cache miss or a failed cache read both fall through to the network.
            if (ImgCacheManager.getInstance().hasImgInCache(urlHashKey) == ImgCacheManager.HAS_CACHE) {
                bitmap = ImgCacheManager.getInstance().loadFromCache(urlHashKey);
            }
            // A cache hit with no target size takes the bitmap's own size, as loadFromNet does.
            if (bitmap != null && (mImgViewWidth == 0 || mImgViewHeight == 0)) {
                mImgViewHeight = bitmap.getHeight();
                mImgViewWidth = bitmap.getWidth();
            }
            if (bitmap == null) {
                bitmap = loadFromNet(mImgUrl);
                // Only network results are written back; a bitmap that came from the cache is not
                // stored again.
                ImgCacheManager.getInstance().updateCache(urlHashKey, bitmap, mIsUseDiskCache);
            }
        }
        // The transformation returns null for a null input, so a failed load still ends in
        // sendFailMsg.
        if (mTransform != null) {
            bitmap = mTransform.transformation(bitmap, mImgViewWidth, mImgViewHeight);
        }
        if (bitmap != null) {
            sendSuccessMsg(bitmap);
            loadTime = System.currentTimeMillis() - loadTime;
            Logger.debug(ImageLoader.TAG, "Load time:" + loadTime);
        } else {
            sendFailMsg();
            Logger.error(ImageLoader.TAG, "Load Failed");
        }
    }

    /**
     * Returns null on an empty URL, a null stream or any thrown error; the stream is closed in
     * finally on every path.
     */
    private Bitmap loadFromNet(String urlStr) {
        if (TextUtils.isEmpty(urlStr)) {
            Logger.error(ImageLoader.TAG, "Request url is null!!!");
            return null;
        }
        InputStream is = null;
        try {
            Logger.debug(ImageLoader.TAG, "ImgUrl:" + urlStr);
            Bitmap realBitmap;
            URL url = new URL(urlStr);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Turns off the connection's own HTTP cache, so each load goes to the server while
            // caching is left to ImgCacheManager.
            connection.setUseCaches(false);
            is = connection.getInputStream();
            if (is != null) {
                if (onlyUseNetLoad) {
                    Logger.debug(ImageLoader.TAG, "Load from network only");
                } else {
                    Logger.debug(ImageLoader.TAG, "Load from network");
                }
                // With no target size the image decodes at full size and that size becomes the
                // target for the transformation; otherwise the whole body is buffered so
                // compressImg can read it twice.
                if (mImgViewWidth == 0 || mImgViewHeight == 0) {
                    realBitmap = BitmapFactory.decodeStream(is);
                    mImgViewHeight = realBitmap.getHeight();
                    mImgViewWidth = realBitmap.getWidth();
                } else {
                    realBitmap = compressImg(IOUtils.inputStream2ByteArray(is), mImgViewWidth,
                            mImgViewHeight);
                }
                return realBitmap;
            }
            return null;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Hex-encodes the MD5 digest into 32 lowercase characters, padding each byte to two digits
     * (0x0a becomes "0a", not "a"); if MD5 is unavailable it falls back to the decimal
     * String.hashCode of the URL.
     */
    private String getUrlHashKey(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String hashString;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(url.getBytes());
            StringBuffer sb = new StringBuffer();
            for (byte b : messageDigest.digest()) {
                String h = Integer.toHexString(0xFF & b);
                if (h.length() == 1) {
                    sb.append('0');
                }
                sb.append(h);
            }
            hashString = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            hashString = String.valueOf(url.hashCode());
        }
        return hashString;
    }

    /**
     * 压缩图片
     *
     * @param imgBuffer 原始图像数据
     */
    private Bitmap compressImg(byte[] imgBuffer, int imgViewWidth, int imgViewHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight without allocating pixels; the second
        // pass below decodes the pixels with the computed sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imgBuffer, 0, imgBuffer.length, options);
        // A zero target uses the image's own size, which always yields a sample size of 1.
        if (imgViewWidth == 0 || imgViewHeight == 0) {
            options.inSampleSize = calculateCompressImgSize(options, options.outWidth,
                    options.outHeight);
        } else {
            options.inSampleSize = calculateCompressImgSize(options, imgViewWidth, imgViewHeight);
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(imgBuffer, 0, imgBuffer.length, options);
    }

    /**
     * 计算获取对原始图像进行缩放的比例
     *
     * @param options 原始图像信息参数
     * @return 缩放比例
     */
    private int calculateCompressImgSize(BitmapFactory.Options options, int imgViewWidth,
                                                int imgViewHeight) {
        int iHeight = options.outHeight;
        int iWidth = options.outWidth;
        int inSampleSize = 1;
        // Doubles the sample size while half the image still reaches the target after the next
        // step, so the decode never drops below the target. For a 1000x800 image and a 200x200
        // target, hSize=400 and wSize=500: at 1, 400 and 500 are both at least 200, giving 2; at
        // 2, 200 and 250 still pass, giving 4; at 4, 100 fails, so 4 is returned and the image
        // decodes to 250x200.
        if (iHeight > imgViewHeight || iWidth > imgViewWidth) {
            int hSize = iHeight / 2;
            int wSize = iWidth / 2;
            while ((hSize / inSampleSize) >= imgViewHeight &&
                    (wSize / inSampleSize) >= imgViewWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * 加载成功，发送成功消息
     *
     * @param image 加载到的图片
     */
    private void sendSuccessMsg(Bitmap image) {
        Message msg = new Message();
        // The bitmap goes in obj, and arg1 carries the task number.
        msg.what = ImageLoader.MSG_LOADSUCCESS;
        msg.arg1 = mTaskNum;
        msg.obj = image;

        // Delivered on the handler's looper thread, so the receiver can update views.
        mHandler.sendMessage(msg);
    }

    /**
     * 加载失败，发送失败消息
     */
    private void sendFailMsg() {
        Message msg = new Message();
        // A failure carries only the task number; obj stays null.
        msg.what = ImageLoader.MSG_LOADFAILED;
        msg.arg1 = mTaskNum;

        mHandler.sendMessage(msg);
    }
}
