/*
 * Loads the webp_reverse native library and exposes its path-to-bytes reverse call.
 */
package fun.norletro.andanylo;

public class WebPReverser {
    static {
        System.loadLibrary("webp_reverse");
    }

    public native byte[] reverseWebP(String webpPath);

    static private final int threadCount = Math.max(2, Runtime.getRuntime().availableProcessors());
}
