/*
 * Sends log messages to the Android system log, filtered by a minimum priority fixed at
 * construction. Each priority-specific method asks isLoggable and then calls the matching Log
 * method. The log overload with force set skips the filter. The two-argument shortcuts pass a null
 * Throwable to their three-argument forms.
 */
package com.solderex.fabric;

import android.util.Log;

public class AndroidLogger implements Logger {

    /**
     * Minimum Android priority that always passes the filter; Log.INFO unless another value is
     * given to the constructor.
     */
    private int level;

    public AndroidLogger() {
        this.level = Log.INFO;
    }

    public AndroidLogger(int level) {
        this.level = level;
    }

    @Override
    public boolean isLoggable(String tag, int level) {
        // A message passes if it meets the threshold or if Android's per-tag setting allows it.
        // For example, with the default INFO threshold, a DEBUG message is written only when
        // Log.isLoggable reports DEBUG enabled for that tag.
        return this.level <= level || Log.isLoggable(tag, level);
    }

    @Override
    public void log(int level, String tag, String msg) {
        log(level, tag, msg, false);
    }

    @Override
    public void log(int level, String tag, String msg, boolean force) {
        // Forced messages go out at any priority, bypassing both checks in isLoggable.
        if (force) {
            Log.println(level, tag, msg);
        } else {
            if (isLoggable(tag, level)) {
                Log.println(level, tag, msg);
            }
        }
    }

    @Override
    public void warn(String tag, String msg) {
        warn(tag, msg, null);
    }

    @Override
    public void info(String tag, String msg) {
        info(tag, msg, null);
    }

    @Override
    public void error(String tag, String msg) {
        error(tag, msg, null);
    }

    @Override
    public void verbose(String tag, String msg) {
        verbose(tag, msg, null);
    }

    @Override
    public void debug(String tag, String msg) {
        debug(tag, msg, null);
    }

    @Override
    public void debug(String tag, String msg, Throwable tr) {
        if (isLoggable(tag, Log.DEBUG))
            Log.d(tag, msg, tr);
    }

    @Override
    public void warn(String tag, String msg, Throwable tr) {
        if (isLoggable(tag, Log.WARN))
            Log.w(tag, msg, tr);
    }

    @Override
    public void error(String tag, String msg, Throwable tr) {
        if (isLoggable(tag, Log.ERROR))
            Log.e(tag, msg, tr);
    }

    public void verbose(String tag, String msg, Throwable tr) {
        if (isLoggable(tag, Log.VERBOSE))
            Log.v(tag, msg, tr);
    }

    public void info(String tag, String msg, Throwable tr) {
        if (isLoggable(tag, Log.INFO))
            Log.i(tag, msg, tr);
    }

}
