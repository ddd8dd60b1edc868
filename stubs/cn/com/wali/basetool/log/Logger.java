package cn.com.wali.basetool.log;

import android.util.Log;

/**
 * Stand-in for the outside logging library, which can't be had here: the calls the image loader
 * makes, each written to android.util.Log.
 */
public class Logger {

    private static final String TAG = "Logger";

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
