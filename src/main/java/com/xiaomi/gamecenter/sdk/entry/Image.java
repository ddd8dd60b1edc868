/*
 * Holds one image's path or URL, fixed at construction and only read afterwards.
 */
package com.xiaomi.gamecenter.sdk.entry;

public class Image {

    private String mImagePath;

    public Image(String imagePath) {
        mImagePath = imagePath;
    }

    public String getImagePath() {
        return mImagePath;
    }
}
