/*
 * Native WebP helpers from the webp_reverse library count frames, build a frame index holding
 * frame count and dimensions, and decode one frame into a caller-supplied Bitmap, all from
 * in-memory file bytes.
 */
package fun.norletro.andanylo;

import android.graphics.Bitmap;

public class WebpDecoder {
    static {
        System.loadLibrary("webp_reverse");
    }

    public static native int getFramesCount(byte[] fileBytes);
    public static class WebpFrameIndex {
        final int frameCount;
        final int width;
        final int height;

        public WebpFrameIndex(int frameCount, int width, int height) {
            this.frameCount = frameCount;
            this.width = width;
            this.height = height;
        }
    }

    public static native WebpFrameIndex buildFrameIndex(byte[] fileBytes);
    public static native int decodeFrameAt(byte[] fileBytes, int frameIndex, Bitmap bitmap);
}
