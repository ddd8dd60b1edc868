/*
 * Singleton that creates numbered load tasks and routes their results back to image views. The
 * first from() call creates the shared state and posts cache setup to the handler. Until the cache
 * reports it has finished, callLoad queues runnables, and handling the init message submits them
 * to the shared thread pool. Load results reach the same handler, which reads the task number from
 * arg1, sets the bitmap or the default image on that task's view, and then drops the task.
 * callSetImgView keeps each ImageView tied only to its newest task.
 */
package com.xiaomi.gamecenter.sdk.utils.imgLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IdRes;
import android.widget.ImageView;

import cn.com.wali.basetool.log.Logger;

import com.xiaomi.gamecenter.sdk.entry.Image;
import com.xiaomi.gamecenter.sdk.utils.HyBaseUtils;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageLoader implements ICallMethodListener {

    static final String TAG = "MiGameImgLoader";

    /**
     * Message codes on mHandler: ImgCacheManager.init sends the init pair, and the handler treats
     * the load pair as results whose arg1 is the task number.
     */
    static final int MSG_INITFAILED = -1;
    static final int MSG_INITSUCCESS = 0;
    static final int MSG_LOADSUCCESS = 1;
    static final int MSG_LOADFAILED = 2;

    private Handler mHandler;
    private String mUrl;
    /**
     * Runnables that arrived before the cache finished initialising; they are submitted when the
     * init message is handled.
     */
    private LinkedList<ImgLoaderRunnable> mRunnableQueue;
    /**
     * Live tasks by task number; an entry is removed once its load result has been handled.
     */
    private ConcurrentHashMap<Integer, ImgLoadTask> mTaskMap;
    /**
     * Which task currently owns each ImageView, so that reusing a view for a new task detaches the
     * older task.
     */
    private ConcurrentHashMap<ImageView, Integer> mTaskImgViewMap;
    private AtomicInteger mCountNum;
    private ExecutorService mThreadPool;

    private volatile boolean isInit = false;
    /**
     * Set by the handler: "finished" decides whether callLoad queues or submits, and "success"
     * decides whether runnables may use the cache or only the network.
     */
    private volatile boolean isCacheInitFinished = false;
    private boolean isCacheInitSuccess = false;

    private int mDefaultImgResId = -1;
    private static volatile ImageLoader mInstance;

    private ImageLoader() {

    }

    /**
     * Double-checked locking; the volatile field makes the fully built instance visible to other
     * threads.
     */
    public static ImageLoader getInstance() {
        if (mInstance == null) {
            synchronized (ImageLoader.class) {
                if (mInstance == null) {
                    mInstance = new ImageLoader();
                }
            }
        }

        return mInstance;
    }

    /**
     * Runs once, from the first from() call; new Handler() binds to that thread's Looper, so that
     * thread needs one, and all result handling then happens on it.
     */
    private void init(final Context context) {
        isInit = true;

        if (mTaskMap == null) {
            mCountNum = new AtomicInteger();
            mTaskMap = new ConcurrentHashMap<>();
            mCountNum.getAndSet(0);
        }

        mThreadPool = HyBaseUtils.getThreadPool();

        mTaskImgViewMap = new ConcurrentHashMap<>();


        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                int taskNum = msg.arg1;

                if (mTaskMap.containsKey(taskNum)) {
                    switch (msg.what) {
                        // MSG_INITSUCCESS falls through on purpose: both init outcomes mark the
                        // cache finished and flush the queue.
                        case MSG_INITSUCCESS:
                            isCacheInitSuccess = true;
                        case MSG_INITFAILED:
                            isCacheInitFinished = true;
                            if (mRunnableQueue != null) {

                                if (mThreadPool == null) {
                                    mThreadPool = HyBaseUtils.getThreadPool();
                                }

                                for (ImgLoaderRunnable r : mRunnableQueue) {

                                    // Without a working cache, each queued runnable is told to
                                    // fetch from the network only.
                                    if (!isCacheInitSuccess) {
                                        r.onlyUseNetLoad();
                                    }
                                    mThreadPool.submit(r);
                                }
                            }
                            return;
                        case MSG_LOADSUCCESS:
                            // A success message that carries no Bitmap falls through to the
                            // default image.
                            if (msg.obj instanceof Bitmap) {
                                mTaskMap.get(taskNum).loadImg((Bitmap) msg.obj);
                                break;
                            }
                        default:
                            mTaskMap.get(taskNum).loadDefaultImg();
                            break;
                    }


                    // Cleanup after either result: release the view's ownership entry, then the
                    // task, so later messages for this number are ignored.
                    if (mTaskMap.get(taskNum).getImgView() != null) {
                        mTaskImgViewMap.remove(mTaskMap.get(taskNum).getImgView());
                    }
                    mTaskMap.remove(taskNum);

                }
            }
        };

        // Cache setup is posted rather than called inline, so it runs on the handler's thread
        // after from() returns; load() calls made in the meantime are queued.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ImgCacheManager.getInstance().init(context.getApplicationContext(), mHandler);
            }
        });
    }


    public ImageLoader setDefaultImg(@IdRes int defaultImgResId) {
        mDefaultImgResId = defaultImgResId;
        return this;
    }

    /**
     * Task numbers come from mCountNum: the first call yields 0, the next 1, and so on. The
     * loader's current default image is copied into each new task.
     */
    public ImgLoadTask from(Context context, String url) {
        if (!isInit) {
            init(context);
        }

        this.mUrl = url;

        ImgLoadTask task = new ImgLoadTask(mCountNum.get(), mUrl, this)
                .setDefaultImg(mDefaultImgResId);

        mTaskMap.put(task.getTaskNum(), task);

        mCountNum.getAndIncrement();

        return task;
    }

    public ImgLoadTask from(Context context, Image img) {
        return from(context, img.getImagePath());
    }

    /**
     * Called from ImgLoadTask.setImgView. Example: view V is owned by task 3, then task 5 sets V;
     * task 3 loses its view, so its late result cannot overwrite V, and V now maps to 5.
     */
    @Override
    public void callSetImgView(int taskNum) {

        if (mTaskImgViewMap == null) {
            Logger.error(TAG, "ImgList is null!");
            return;
        }

        if (mTaskImgViewMap.containsKey(mTaskMap.get(taskNum).getImgView())) {
            mTaskMap.get(mTaskImgViewMap.get(mTaskMap.get(taskNum).getImgView())).removeImgView();
            mTaskImgViewMap.put(mTaskMap.get(taskNum).getImgView(), taskNum);
        } else {
            mTaskImgViewMap.put(mTaskMap.get(taskNum).getImgView(), taskNum);
        }
    }

    /**
     * Gives the runnable this loader's handler for reporting, then either submits it at once or
     * queues it until the cache init message arrives.
     */
    @Override
    public void callLoad(ImgLoaderRunnable runnable) {

        if (runnable == null) {
            return;
        }

        runnable.setHandler(mHandler);

        if (isCacheInitFinished) {

            if (mThreadPool == null) {
                mThreadPool = HyBaseUtils.getThreadPool();
            }

            if (!isCacheInitSuccess) {
                runnable.onlyUseNetLoad();
            }

            mThreadPool.submit(runnable);

        } else {

            if (mRunnableQueue == null) {
                mRunnableQueue = new LinkedList<>();
            }
            mRunnableQueue.add(runnable);
        }
    }

}
