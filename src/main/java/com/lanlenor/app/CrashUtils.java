/*
 * Installs a process-wide uncaught exception handler that logs each crash with the package and
 * thread name, then passes it to the handler that was installed before.
 */
package com.lanlenor.app;

import android.content.Context;
import android.util.Log;

/**
 * 未捕获异常处理：记录日志后交给原来的处理器
 */
public class CrashUtils {
    private static final String TAG = "CrashUtils";

    public static void init(Context context) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        String packageName = context.getPackageName();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            Log.e(TAG, packageName + " crashed in thread " + thread.getName(), throwable);
            // With no earlier handler, logging is all that happens.
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }
}
