/*
 * Two-level bitmap cache: an LruCache in memory and a directory of PNG files on disk, with keys
 * turned into file names by URL-safe Base64. A journal file in that directory holds "name &
 * millis" lines. Init reads it into mKeyAndTime, and that map alone decides whether a disk copy
 * exists. Each disk read or write appends a fresh time. At init, if the directory holds more than
 * 1 MiB, the oldest half of the listed entries is deleted. Init must run before lookups can find
 * anything, and it reports its outcome to the loader's handler.
 */
package com.xiaomi.gamecenter.sdk.utils.imgLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;

import cn.com.wali.basetool.log.Logger;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

public class ImgCacheManager {

    /**
     * Marker for int results limited to HAS_CACHE or NO_CACHE.
     */
    public @interface CacheStatus {
    }

    static final int HAS_CACHE = 1;
    static final int NO_CACHE = -1;

    private LruCache<String, Bitmap> mMemoryCache;
    private File mDiskCacheDir = null;
    private File mCacheJournal = null;
    /**
     * When false, memory is neither read nor written; the disk cache still works.
     */
    private boolean mCanUseMemoryCache = true;
    private DiskLruCache mDiskCache = null;

    /**
     * Maps a file name to its last-use time in milliseconds, as text; it mirrors the journal and
     * is the only index consulted for disk hits.
     */
    private Map<String, String> mKeyAndTime;

    private static final String mCachePath = "/Image_Cache";
    /**
     * Disk budget in bytes (1 MiB), checked once at init against the total size of the directory,
     * journal included.
     */
    private static final long mMaxDiskLength = 1024L * 1024L;
    private static volatile ImgCacheManager mInstance;

    public static ImgCacheManager getInstance() {
        if (mInstance == null) {
            synchronized (ImgCacheManager.class) {
                if (mInstance == null) {
                    mInstance = new ImgCacheManager();
                }
            }
        }
        return mInstance;
    }


    public void canUseMemoryCache(boolean canUseRam) {
        mCanUseMemoryCache = canUseRam;
    }

    /**
     * Sets up the memory cache first, then the disk cache; the message lets ImageLoader release
     * the runnables it has queued.
     */
    void init(Context context, Handler handler) {

        Logger.debug(ImageLoader.TAG, "Cache start init");

        if (mInstance != null) {
            initMemoryCache();
            initDiskCache(context);
            handler.sendEmptyMessage(ImageLoader.MSG_INITSUCCESS);
            Logger.debug(ImageLoader.TAG, "Cache init success");
        } else {
            Logger.warn(ImageLoader.TAG, "Cache init failed");
            handler.sendEmptyMessage(ImageLoader.MSG_INITFAILED);
        }
    }

    /**
     * A disk hit only means the journal map lists the name; the file itself is not checked.
     */
    @CacheStatus
    int hasImgInCache(String key) {

        if (TextUtils.isEmpty(key)) {
            return NO_CACHE;
        }

        String fileName = encodeImgCacheName(key);

        if (hasImgInMemory(fileName) || hasImgInDisk(fileName)) {
            return HAS_CACHE;
        } else {
            return NO_CACHE;
        }
    }

    /**
     * Memory is tried first. A disk hit is decoded and has its time refreshed, but it is not
     * copied into memory. Returns null on an empty key or a miss.
     */
    Bitmap loadFromCache(String key) {

        if (TextUtils.isEmpty(key)) {
            return null;
        }

        String fileName = encodeImgCacheName(key);

        if (hasImgInMemory(fileName) && mCanUseMemoryCache) {
            return loadFromMemory(fileName);
        }

        if (hasImgInDisk(fileName)) {
            return loadFromDisk(fileName);
        }

        return null;
    }

    /**
     * The memory copy follows mCanUseMemoryCache; the disk copy is written only when
     * isUseDiskCache is set.
     */
    void updateCache(String key, Bitmap bitmap, boolean isUseDiskCache) {

        if (TextUtils.isEmpty(key) || bitmap == null) {
            return;
        }

        String fileName = encodeImgCacheName(key);

        if (mCanUseMemoryCache) {
            saveToMemory(fileName, bitmap);
        }

        if (isUseDiskCache) {
            saveToDisk(fileName, bitmap);
        }

    }

    public void clearMemoryCache() {
        if (mMemoryCache == null) {
            return;
        }
        mMemoryCache.evictAll();
    }

    /**
     * Deletes every file, including the journal. mKeyAndTime is left as it is, and with no journal
     * refreshCacheJournal only updates the map.
     */
    public void clearDiskCache() {
        if (mDiskCacheDir == null || !mDiskCacheDir.exists()) {
            return;
        }
        File[] files = mDiskCacheDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

    private ImgCacheManager() {

    }

    private void initMemoryCache() {
        // Sizes are in KB, and the cap is a tenth of the heap limit. Example: 256 MiB max memory
        // gives 262144 KB and a 26214 KB cap.
        int maxSize = (int) (Runtime.getRuntime().maxMemory() / 1024L);
        Logger.debug(ImageLoader.TAG);
        mMemoryCache = new LruCache<String, Bitmap>(maxSize / 10) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Uses the same KB unit as the cap; a 100x100 ARGB_8888 bitmap has 400 row bytes,
                // so 400*100/1024 = 39.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    private void initDiskCache(Context context) {

        String cacheFilePath = getFileCachePath(context);

        if (TextUtils.isEmpty(cacheFilePath)) {
            Logger.error(ImageLoader.TAG, "Cache file path null!!!");
            return;
        }

        mDiskCacheDir = new File(cacheFilePath, mCachePath);
        Logger.debug(ImageLoader.TAG, "Cache dir path:" + mDiskCacheDir.getPath());
        boolean isSuccess = mDiskCacheDir.exists();

        if (mKeyAndTime == null) {
            mKeyAndTime = new HashMap<>();
        }
        // A newly created directory is empty, so its journal is only created, not read.
        if (!isSuccess) {
            isSuccess = mDiskCacheDir.mkdirs();
        }
        if (isSuccess) {
            initCacheJournal();
        }


        // On failure the directory becomes null, so loadFromDisk returns null and clearDiskCache
        // does nothing; nothing is read into mKeyAndTime, so there are no disk hits.
        if (!isSuccess) {
            mDiskCacheDir = null;
            Logger.error(ImageLoader.TAG, "Cache file creation failed !!!");
        }
    }

    private void initCacheJournal() {

        mCacheJournal = new File(mDiskCacheDir, "journal");

        if (!mCacheJournal.exists()) {
            try {
                mCacheJournal.createNewFile();
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // Names of the files actually present, used to drop journal lines whose file is gone.
        ArrayList<String> fileNameList = new ArrayList<>();

        for (String fileName : mDiskCacheDir.list()) {
            fileNameList.add(fileName);
        }

        if (mCacheJournal.exists()) {

            BufferedReader br = null;
            FileOutputStream fos = null;

            try {
                br = new BufferedReader(new FileReader(mCacheJournal));
                String text = null;
                // A name that appears again later overwrites its earlier time, so the newest use
                // wins.
                while ((text = br.readLine()) != null) {
                    String[] imgMsg = text.split(" & ");
                    if (fileNameList.contains(imgMsg[0])) {
                        mKeyAndTime.put(imgMsg[0], imgMsg[1]);
                    }
                }

                fileNameList.clear();

                // Truncates the journal and rewrites it with one line per surviving name,
                // compacting the appended history.
                fos = new FileOutputStream(mCacheJournal);

                StringBuffer sb = new StringBuffer();

                for (Map.Entry<String, String> e : mKeyAndTime.entrySet()) {
                    sb.append(e.getKey() + " & " + e.getValue() + "\n");
                }
                fos.write(sb.toString().getBytes());

            } catch (IOException e) {
                e.printStackTrace();
            } finally {

                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Total bytes of every file here, the journal included; above 1048576 the oldest half is
        // pruned.
        long saveLength = 0;

        for (File f : mDiskCacheDir.listFiles()) {
            saveLength += f.length();
        }

        Logger.debug(ImageLoader.TAG, "DiskCache size :" + saveLength);

        if (saveLength > mMaxDiskLength) {
            deleteDiskCache();
        }

    }

    /**
     * LruCache.get counts as a use, so this presence check also moves the entry to most recently
     * used.
     */
    private boolean hasImgInMemory(String fileName) {
        if (mCanUseMemoryCache) {
            return mMemoryCache == null ? false : mMemoryCache.get(fileName) != null;
        }
        return false;
    }

    private Bitmap loadFromMemory(String fileName) {

        if (mMemoryCache == null) {
            return null;
        }

        Logger.debug(ImageLoader.TAG, "Load from memory");
        return mMemoryCache.get(fileName);
    }

    private boolean hasImgInDisk(String fileName) {
        return mKeyAndTime == null ? false : mKeyAndTime.containsKey(fileName);
    }

    /**
     * Decodes the PNG stored under this name and stamps a new use time; BitmapFactory returns null
     * if the file is missing or cannot be decoded.
     */
    public Bitmap loadFromDisk(String fileName) {
            if (mDiskCacheDir == null) {
                return null;
            }
            File file = new File(mDiskCacheDir, fileName);
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            Logger.debug(ImageLoader.TAG, "Load from disk");
            refreshCacheJournal(fileName);
            return bitmap;
    }

    private void saveToMemory(String fileName, Bitmap bitmap) {

        if (mMemoryCache == null || bitmap == null) {
            return;
        }
        mMemoryCache.put(fileName, bitmap);
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect; the journal is stamped only if no
     * IOException was thrown while opening or flushing.
     */
    private void saveToDisk(String fileName, Bitmap bitmap) {
        File file = new File(mDiskCacheDir, fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            refreshCacheJournal(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Uses the app's external files directory when storage is mounted or not removable, otherwise
     * the internal files directory.
     */
    private String getFileCachePath(Context context) {

        String cacheFilePath = null;

        // 检查是否有外部储存空间
        // 检查能否用于储存
        // 检查外部储存空间是否已准备好
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            File cacheFile = context.getExternalFilesDir(null);
            if (cacheFile != null) {
                cacheFilePath = cacheFile.getPath();
            }
        } else {    // 如果储存内存卡不可用则用内部存储
            File cacheFile = context.getFilesDir();
            if (cacheFile != null) {
                cacheFilePath = cacheFile.getPath();
            }
        }

        // 防止由于存在nul字段无法正常创建路径
        if (TextUtils.isEmpty(cacheFilePath)) {
            cacheFilePath = "data/data/" + context.getPackageName() + "/cache/image_manager_disk_cache";
        }

        return cacheFilePath;
    }

    /**
     * URL-safe Base64 keeps '/' and '+' out of file names; Android's encoder wraps lines unless
     * NO_WRAP is given, so newlines are stripped. getBytes uses the platform charset.
     */
    private String encodeImgCacheName(String key) {
        return new String(Base64.encode(key.getBytes(), Base64.URL_SAFE)).replace("\n", "");
    }

    /**
     * Updates the time in the map first, then appends a line; if the journal file is absent, only
     * the map changes. Appended lines pile up until the next init compacts them.
     */
    private void refreshCacheJournal(String fileName) {
        String time = String.valueOf(System.currentTimeMillis());

        mKeyAndTime.put(fileName, time);

        FileOutputStream fos = null;
        try {

            if (mCacheJournal == null) {
                mCacheJournal = new File(mDiskCacheDir, "journal");
            }

            if (!mCacheJournal.exists()) {
                return;
            }

            fos = new FileOutputStream(mCacheJournal, true);
            String write = fileName + " & " + time + "\n";
            fos.write(write.getBytes());

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * First removes files the journal does not list (never the journal itself), then deletes the
     * oldest half of the listed entries from disk and from the map.
     */
    private void deleteDiskCache() {
        TreeMap<Long, String> timeList = new TreeMap<>();

        for (String s : mDiskCacheDir.list()) {
            if (!"journal".equals(s) && !mKeyAndTime.containsKey(s)) {
                File f = new File(mDiskCacheDir, s);
                f.delete();
            }
        }

        // key = save time, value = file name; sorted oldest first
        for (Map.Entry<String, String> entry : mKeyAndTime.entrySet()) {
            timeList.put(Long.parseLong(entry.getValue()), entry.getKey());
        }

        LinkedList<String> deleteList = new LinkedList<>();

        // Half, rounded down: with 5 entries the 2 oldest go; with 1 entry nothing is deleted.
        int i = timeList.size() / 2;
        for (long time : timeList.keySet()) {

            if (i > 0) {
                deleteList.add(timeList.get(time));
                --i;
            } else {
                break;
            }
        }

        timeList.clear();

        for (String s : deleteList) {
            File f = new File(mDiskCacheDir, s);
            Logger.debug(ImageLoader.TAG, "Delete cache:" + s);
            f.delete();
            // The journal file is not rewritten here; the next init drops these names because
            // their files no longer exist.
            mKeyAndTime.remove(s);
        }

        deleteList.clear();

    }


}
