/*
 * Lazily creates one cached thread pool shared by every caller, using double-checked locking so
 * that concurrent first calls still create only one pool.
 */
package com.xiaomi.gamecenter.sdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HyBaseUtils {

    /**
     * The field is volatile so the unlocked first check cannot see a reference to a pool that is
     * only partly built.
     */
    private static volatile ExecutorService mThreadPool;

    /**
     * The one shared pool that runs the image loads, made on the first call.
     */
    public static ExecutorService getThreadPool() {
        if (mThreadPool == null) {
            synchronized (HyBaseUtils.class) {
                if (mThreadPool == null) {
                    mThreadPool = Executors.newCachedThreadPool();
                }
            }
        }
        return mThreadPool;
    }
}
