/*
 * Callbacks from a load task to its loader, keyed by task number.
 */
package com.xiaomi.gamecenter.sdk.utils.imgLoader;

interface ICallMethodListener {

    void callSetImgView(int taskNum);

    void callLoad(ImgLoaderRunnable runnable);
}
