// Stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable, whose native decoder cannot load on a JVM
// host): decodes the GIF frames in plain Java.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GifDrawable extends Drawable implements Animatable {

    /** A composed canvas is kept every this many frames, so a backward seek does not start from frame 0. */
    private static final int CHECKPOINT_INTERVAL = 16;

    /** One image of the stream: its rectangle, palette, control data and still-compressed pixels. */
    private static class Frame {
        int left, top, width, height;
        boolean interlaced;
        int[] palette;
        int transparentIndex = -1;
        int disposal;
        int durationMs;
        int lzwMinCodeSize;
        byte[] data;
    }

    private final List<Frame> frames = new ArrayList<>();
    private final int width;
    private final int height;
    private final int[] frameStarts;

    // Decoding state: nextFrame is the frame to be drawn next on canvas (earlier disposals already applied).
    private final Map<Integer, int[]> checkpoints = new HashMap<>();
    private int[] canvas;
    private int nextFrame;
    private int[] shownPixels;
    private int shownFrame = -1;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap currentBitmap;
    private int currentFrame;
    /**
     * False until start() is called, so nothing animates before then, whereas the library's
     * drawable plays from creation without a start() call.
     */
    private boolean running;
    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            // The Netscape loop-count extension is skipped like any other extension, so playback
            // wraps to frame 0 without end, unlike the library, which stops after the stream's
            // loop count.
            currentFrame = (currentFrame + 1) % frames.size();
            currentBitmap = seekToFrame(currentFrame);
            invalidateSelf();
            scheduleSelf(this, SystemClock.uptimeMillis() + frames.get(currentFrame).durationMs);
        }
    };

    public GifDrawable(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length < 13 || bytes[0] != 'G' || bytes[1] != 'I' || bytes[2] != 'F'
                || bytes[3] != '8' || (bytes[4] != '7' && bytes[4] != '9') || bytes[5] != 'a') {
            throw new IOException("Not a GIF");
        }
        int screenWidth = u16(bytes, 6);
        int screenHeight = u16(bytes, 8);
        int packed = bytes[10] & 0xff;
        int pos = 13;
        int[] globalPalette = null;
        if ((packed & 0x80) != 0) {
            int size = 2 << (packed & 7);
            globalPalette = readPalette(bytes, pos, size);
            pos += 3 * size;
        }
        Frame control = new Frame();
        try {
            while (pos < bytes.length) {
                int block = bytes[pos++] & 0xff;
                if (block == 0x3B) {
                    break;
                } else if (block == 0x21) {
                    int label = bytes[pos++] & 0xff;
                    if (label == 0xF9 && (bytes[pos] & 0xff) >= 4) {
                        int flags = bytes[pos + 1] & 0xff;
                        control.disposal = (flags >> 2) & 7;
                        control.durationMs = u16(bytes, pos + 2) * 10;
                        control.transparentIndex = (flags & 1) != 0 ? bytes[pos + 4] & 0xff : -1;
                    }
                    pos = skipSubBlocks(bytes, pos);
                } else if (block == 0x2C) {
                    Frame frame = control;
                    control = new Frame();
                    frame.left = u16(bytes, pos);
                    frame.top = u16(bytes, pos + 2);
                    frame.width = u16(bytes, pos + 4);
                    frame.height = u16(bytes, pos + 6);
                    int flags = bytes[pos + 8] & 0xff;
                    pos += 9;
                    frame.interlaced = (flags & 0x40) != 0;
                    frame.palette = globalPalette;
                    if ((flags & 0x80) != 0) {
                        int size = 2 << (flags & 7);
                        frame.palette = readPalette(bytes, pos, size);
                        pos += 3 * size;
                    }
                    frame.lzwMinCodeSize = bytes[pos++] & 0xff;
                    int end = skipSubBlocks(bytes, pos);
                    frame.data = joinSubBlocks(bytes, pos, end);
                    pos = end;
                    // Browsers show frames of 0 or 10 ms for 100 ms; so does this decoder.
                    if (frame.durationMs <= 10) {
                        frame.durationMs = 100;
                    }
                    frames.add(frame);
                } else {
                    break;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // A truncated stream keeps the frames read completely before the cut.
        }
        if (frames.isEmpty()) {
            throw new IOException("GIF has no frames");
        }
        if (screenWidth == 0 || screenHeight == 0) {
            // No logical screen size given: the screen is the union of the frames.
            for (Frame frame : frames) {
                screenWidth = Math.max(screenWidth, frame.left + frame.width);
                screenHeight = Math.max(screenHeight, frame.top + frame.height);
            }
        }
        if (screenWidth == 0 || screenHeight == 0) {
            throw new IOException("GIF has an empty screen");
        }
        width = screenWidth;
        height = screenHeight;
        frameStarts = new int[frames.size()];
        int time = 0;
        for (int i = 0; i < frames.size(); i++) {
            frameStarts[i] = time;
            time += frames.get(i).durationMs;
        }
    }

    /** The frame shown at the given play position in milliseconds; past the end, the last frame. */
    public Bitmap seekToPositionAndGet(int position) {
        // Unlike the library's method, this leaves the drawable's shown frame and animation where
        // they were: only the returned bitmap holds the frame at that position.
        int index = 0;
        while (index + 1 < frameStarts.length && frameStarts[index + 1] <= position) {
            index++;
        }
        return seekToFrame(index);
    }

    @Override
    public void start() {
        if (!running && frames.size() > 1) {
            running = true;
            scheduleSelf(advance, SystemClock.uptimeMillis() + frames.get(currentFrame).durationMs);
        }
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(advance);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void draw(Canvas target) {
        if (currentBitmap == null) {
            currentBitmap = seekToFrame(currentFrame);
        }
        target.drawBitmap(currentBitmap, null, getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    /** Composes frames up to the given one, starting from the nearest state at or before it. */
    private synchronized Bitmap seekToFrame(int index) {
        if (index == shownFrame) {
            return Bitmap.createBitmap(shownPixels, width, height, Bitmap.Config.ARGB_8888);
        }
        if (canvas == null || nextFrame > index) {
            int start = index - index % CHECKPOINT_INTERVAL;
            while (start > 0 && !checkpoints.containsKey(start)) {
                start -= CHECKPOINT_INTERVAL;
            }
            canvas = start > 0 ? checkpoints.get(start).clone() : new int[width * height];
            nextFrame = start;
        }
        Bitmap result = null;
        while (result == null) {
            int i = nextFrame;
            if (i % CHECKPOINT_INTERVAL == 0 && i > 0 && !checkpoints.containsKey(i)) {
                checkpoints.put(i, canvas.clone());
            }
            Frame frame = frames.get(i);
            int[] before = frame.disposal == 3 ? canvas.clone() : null;
            drawFrame(frame);
            if (i == index) {
                shownPixels = canvas.clone();
                shownFrame = i;
                result = Bitmap.createBitmap(shownPixels, width, height, Bitmap.Config.ARGB_8888);
            }
            if (frame.disposal == 2) {
                for (int y = Math.max(0, frame.top); y < Math.min(height, frame.top + frame.height); y++) {
                    for (int x = Math.max(0, frame.left); x < Math.min(width, frame.left + frame.width); x++) {
                        canvas[y * width + x] = 0;
                    }
                }
            } else if (before != null) {
                canvas = before;
            }
            nextFrame = (i + 1) % frames.size();
            if (nextFrame == 0) {
                canvas = new int[width * height];
            }
        }
        return result;
    }

    /** Decodes the frame's pixels (LZW, interlace) and draws the opaque ones on the canvas. */
    private void drawFrame(Frame frame) {
        int pixelCount = frame.width * frame.height;
        byte[] indices = new byte[pixelCount];
        int decoded = decodeLzw(frame.data, frame.lzwMinCodeSize, indices);
        int[] palette = frame.palette;
        for (int p = 0; p < decoded; p++) {
            int index = indices[p] & 0xff;
            if (index == frame.transparentIndex || palette == null || index >= palette.length) {
                continue;
            }
            int row = p / frame.width;
            int y = frame.top + (frame.interlaced ? interlacedRow(row, frame.height) : row);
            int x = frame.left + p % frame.width;
            if (x < width && y < height) {
                canvas[y * width + x] = palette[index];
            }
        }
    }

    /** The image row of the n-th row in an interlaced stream (passes start 0, 4, 2, 1 with steps 8, 8, 4, 2). */
    private static int interlacedRow(int n, int rows) {
        int pass1 = (rows + 7) / 8;
        if (n < pass1) {
            return n * 8;
        }
        n -= pass1;
        int pass2 = (rows + 3) / 8;
        if (n < pass2) {
            return 4 + n * 8;
        }
        n -= pass2;
        int pass3 = (rows + 1) / 4;
        if (n < pass3) {
            return 2 + n * 4;
        }
        return 1 + (n - pass3) * 2;
    }

    /** GIF LZW: variable code width from minCodeSize + 1 up to 12 bits, least significant bit first. Returns pixels written. */
    private static int decodeLzw(byte[] data, int minCodeSize, byte[] out) {
        if (minCodeSize < 1 || minCodeSize > 11) {
            return 0;
        }
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        int[] prefix = new int[4096];
        byte[] suffix = new byte[4096];
        byte[] first = new byte[4096];
        byte[] stack = new byte[4097];
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
            first[i] = (byte) i;
        }
        int codeSize = minCodeSize + 1;
        int nextCode = clear + 2;
        int old = -1;
        int written = 0;
        int bits = 0;
        int bitCount = 0;
        int pos = 0;
        while (written < out.length) {
            while (bitCount < codeSize && pos < data.length) {
                bits |= (data[pos++] & 0xff) << bitCount;
                bitCount += 8;
            }
            if (bitCount < codeSize) {
                break;
            }
            int code = bits & ((1 << codeSize) - 1);
            bits >>>= codeSize;
            bitCount -= codeSize;
            if (code == clear) {
                codeSize = minCodeSize + 1;
                nextCode = clear + 2;
                old = -1;
                continue;
            }
            if (code == end || code > nextCode || (old == -1 && code >= clear)) {
                break;
            }
            int inCode = code;
            int sp = 0;
            if (code == nextCode) {
                if (old == -1) {
                    break;
                }
                stack[sp++] = first[old];
                code = old;
            }
            while (code >= clear) {
                stack[sp++] = suffix[code];
                code = prefix[code];
            }
            stack[sp++] = suffix[code];
            while (sp > 0 && written < out.length) {
                out[written++] = stack[--sp];
            }
            if (old != -1 && nextCode < 4096) {
                prefix[nextCode] = old;
                suffix[nextCode] = suffix[code];
                first[nextCode] = first[old];
                nextCode++;
                if (nextCode == (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            }
            old = inCode;
        }
        return written;
    }

    private static int u16(byte[] bytes, int pos) {
        return (bytes[pos] & 0xff) | (bytes[pos + 1] & 0xff) << 8;
    }

    private static int[] readPalette(byte[] bytes, int pos, int size) {
        int[] palette = new int[size];
        for (int i = 0; i < size; i++) {
            int p = pos + 3 * i;
            palette[i] = 0xff000000 | (bytes[p] & 0xff) << 16 | (bytes[p + 1] & 0xff) << 8 | (bytes[p + 2] & 0xff);
        }
        return palette;
    }

    /** Returns the position after the sub-block chain starting at pos (after its zero-length terminator). */
    private static int skipSubBlocks(byte[] bytes, int pos) {
        int length;
        while ((length = bytes[pos] & 0xff) != 0) {
            pos += length + 1;
        }
        return pos + 1;
    }

    private static byte[] joinSubBlocks(byte[] bytes, int pos, int end) {
        byte[] data = new byte[end - pos];
        int n = 0;
        int length;
        while ((length = bytes[pos] & 0xff) != 0) {
            System.arraycopy(bytes, pos + 1, data, n, length);
            n += length;
            pos += length + 1;
        }
        return Arrays.copyOf(data, n);
    }
}
