/*
 * Declares level-checked logging: isLoggable answers for a tag and level, log takes the level as
 * an argument, and each named method stands for one fixed level, some with a Throwable.
 */
package com.solderex.fabric;

/**
 * Log sink with a level filter; force skips the filter.
 */
public interface Logger {

    boolean isLoggable(String tag, int level);

    void log(int level, String tag, String msg);

    void log(int level, String tag, String msg, boolean force);

    void debug(String tag, String msg);

    void debug(String tag, String msg, Throwable tr);

    void verbose(String tag, String msg);

    void info(String tag, String msg);

    void warn(String tag, String msg);

    void warn(String tag, String msg, Throwable tr);

    void error(String tag, String msg);

    void error(String tag, String msg, Throwable tr);
}
