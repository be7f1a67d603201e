/*
 * Static logging entry points, one per level plus one that takes a Throwable; callers pass a
 * class-name tag and a message they still build before each call.
 */
package fun.norletro.andanylo;

/**
 * Logging is disabled: every method is a no-op.
 */
public abstract class AppLogger {

    public static void info(String tag, String msg) {

    }

    public static void error(String tag, String msg) {

    }

    public static void exception(String tag, String msg, Throwable tr) {

    }

    public static void debug(String tag, String msg) {

    }

    public static void trace(String tag, String msg) {

    }

    public static void warn(String tag, String msg) {

    }

}
