/*
 * Turns a playback time into a bitmap of a sound item's animated GIF or WebP image and caches the
 * decoded frames. Each title gets a CacheEntry holding the raw bytes, either a GifDrawable or a
 * WebP frame index, and an LRU of up to 700 bitmaps keyed by frame position; the map of entries
 * keeps at most 16 titles. getFrameAt picks a path by file extension. Each path finds or builds
 * the entry under lock, drops times that move against the playback direction, maps the time to a
 * frame key, and decodes outside the lock only on a cache miss.
 */
package fun.norletro.andanylo;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;

public class FrameCache {

    private final static String TAG = FrameCache.class.getSimpleName();

    static {
        // Loaded once when the class is initialized; if the library cannot be found, that
        // initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("webp_reverse");
    }

    /**
     * Each entry fills only the decoder field that matches its format; the other stays null.
     */
    private static class CacheEntry {
        enum Format {WEBP, GIF}

        final Format format;
        final byte[] data;
        final WebpDecoder.WebpFrameIndex webpIndex;
        final GifDrawable gifDecoder;
        final LruCache<Integer, Bitmap> frames;

        // Позиция последнего вызова getFrameAt, используется для отсечения джитер-повторов
        long lastPosition;

        CacheEntry(byte[] data, WebpDecoder.WebpFrameIndex index) {
            this.format     = Format.WEBP;
            this.data       = data;
            this.webpIndex  = index;
            this.gifDecoder = null;
            this.lastPosition = -1;
            // Every bitmap weighs 1, so the 700 limit counts frames, not bytes.
            frames = new LruCache<Integer, Bitmap>(700) {
                @Override protected int sizeOf(Integer key, Bitmap bitmap) {
                    return weigh(key, bitmap);
                }
                protected int weigh(Integer key, Bitmap bitmap) {
                    return 1;
                }
            };
        }

        CacheEntry(byte[] data, GifDrawable gifDecoder) {
            this.format     = Format.GIF;
            this.data       = data;
            this.webpIndex  = null;
            this.gifDecoder = gifDecoder;
            this.lastPosition = -1;
            frames = new LruCache<Integer, Bitmap>(700) {
                @Override protected int sizeOf(Integer key, Bitmap bitmap) {
                    return weigh(key, bitmap);
                }
                protected int weigh(Integer key, Bitmap bitmap) {
                    return 1;
                }
            };
        }
    }

    /**
     * Access order is off, so eviction follows insertion: putting a 17th title drops the first one
     * inserted, however recently it was read.
     */
    private final LinkedHashMap<String, CacheEntry> frameCache =
            new LinkedHashMap<String, CacheEntry>(16, 1f, false) {
                @Override
                protected boolean removeEldestEntry(Map.Entry eldest) {
                    return size() > 16;
                }
            };

    /**
     * Guards frameCache and each entry's frames; lastPosition updates and decoding run outside it.
     */
    private final Object       lock    = new Object();
    private volatile boolean reverse = false;

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public void clearCache() {
        synchronized (lock) {
            frameCache.clear();
        }
    }

    /**
     * In forward playback a time earlier than the last one counts as jitter, and in reverse
     * playback a later one does; equal times pass. playTime is stored even when rejected, so the
     * forward sequence 100, 80, 90 rejects only 80. Because lastPosition starts at -1, the first
     * nonnegative time in reverse mode counts as jitter.
     */
    private boolean isJitter(CacheEntry entry, long playTime){
        boolean jitter = reverse ? entry.lastPosition < playTime : entry.lastPosition > playTime;
        if (jitter){
            AppLogger.warn(TAG,"Skip jitter position " + entry.lastPosition +" > " + playTime);
        }
        entry.lastPosition = playTime;
        return jitter;
    }

    /**
     * Возвращает первый кадр файла как Bitmap, без использования кэша.
     * Возвращает null при ошибке.
     */
    public static Bitmap decodeFirstFrame(SoundItem sound, Context context) {
        // Only IOException is caught here; any other exception reaches the caller.
        try {
            // Загружаем байты GIF/WebP файла
            byte[] data = MemeFileUtils.loadGifBytes(context, sound);
            // Null data, or data shorter than 43 bytes, yields null.
            if (data == null || data.length < 43) {
                return null;
            }
            // WebP декодируется своим декодером: его кадры нумеруются с 1
            String image = sound.getAssetImage();
            if (image != null && image.endsWith(".webp")) {
                WebpDecoder.WebpFrameIndex index = WebpDecoder.buildFrameIndex(data);
                // The bitmap is sized from the index and then filled in place by decodeFrameAt.
                Bitmap bmp = Bitmap.createBitmap(index.width, index.height, Bitmap.Config.ARGB_8888);
                WebpDecoder.decodeFrameAt(data, 1, bmp);
                return bmp;
            }
            // Создаём декодер напрямую, без кэша
            GifDrawable decoder = new GifDrawable(data);
            // Декодируем первый кадр (индекс 0)
            return decoder.seekToPositionAndGet(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }



    /**
     * Возвращает Bitmap кадра для позиции воспроизведения playTime или null.
     */
    public Bitmap getFrameAt(SoundItem sound, long playTime, long playDuration, Context context) {
        // When isDefaultImage is false, getAssetImage must be non-null, since endsWith is called
        // on it directly.
        if (sound.isDefaultImage()){
            return null;
        } else if (sound.getAssetImage().endsWith(".webp")){
            return getWebpFrame(sound, playTime, playDuration, context);
        } else {
            return getGifFrame(sound, playTime, playDuration, context);
        }
    }

    public Bitmap getGifFrame(SoundItem sound, long playTime, long playDuration, Context context) {
        try {
            CacheEntry e;
            synchronized (lock) {
                // Entries are keyed by title, so items that share a title share their decoded
                // frames.
                String key = sound.getTitle();
                e = frameCache.get(key);
                if (e == null) {
                    // Если записи нет, сначала загружаем данные байтов и создаём CacheEntry
                    byte[] data = MemeFileUtils.loadGifBytes(context, sound);
                    if (data == null || data.length < 43) {
                        // Nothing is cached on this path, so the next call tries loading again.
                        sound.setPrepared(false);
                        return null;
                    }
                    GifDrawable decoder = new GifDrawable(data);
                    e = new CacheEntry(data, decoder);
                    frameCache.put(key, e);
                }
            }
            // Проверяем джитер для кэшированной записи
            if (e != null && isJitter(e, playTime)) {
                return null;
            }

            // GIF frames are keyed by time: 1234 ms with a duration of 2000 becomes 1200, which
            // seekToPositionAndGet receives as the position.
            int position = quantizeFrame((int)playTime, (int)playDuration);
            Bitmap cached;
            synchronized (lock) {
                cached = e.frames.get(position);
            }
            // Two threads that miss the same position can both decode it; the later put replaces
            // the earlier bitmap.
            if (cached == null) {
                AppLogger.trace("MediaFrameExtractor", "GIF" + " getFrameAt " + position + " / " + playTime);
                Bitmap bitmap = e.gifDecoder.seekToPositionAndGet(position); // Декодируем кадр
                // A null result is returned without caching, so that position is decoded again on
                // the next call.
                if (bitmap != null) {
                    synchronized (lock) {
                        e.frames.put(position, bitmap);
                    }
                }
                return bitmap;
            } else {
                AppLogger.trace("MediaFrameExtractor", "GIF" + " getFrameAt " + position + " CACHE");
                return cached;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;

        }

    }

    /**
     * Same flow as getGifFrame, but frames are keyed by a 1-based frame number, and every
     * exception, not just IOException, yields null.
     */
    public Bitmap getWebpFrame(SoundItem sound, long playTime, long playDuration, Context context) {

        Bitmap bitmap;

        try {

            CacheEntry e;
            synchronized (lock) {
                String key = sound.getTitle();
                e = frameCache.get(key);
                if (e == null) {
                    byte[] data = MemeFileUtils.loadGifBytes(context, sound);
                    if (data == null || data.length < 43) {
                        sound.setPrepared(false);
                        return null;
                    }
                    WebpDecoder.WebpFrameIndex index = WebpDecoder.buildFrameIndex(data);
                    e = new CacheEntry(data, index);
                    frameCache.put(key, e);
                }
            }

            if (e != null && isJitter(e, playTime)) {
                return null;
            }

            int position = scaleFrameIndex((int) playTime, (int) playDuration, e.webpIndex.frameCount);
            synchronized (lock) {
                bitmap = e.frames.get(position);
            }
            if (bitmap == null) {
                AppLogger.trace("MediaFrameExtractor", "WEBP" + " getFrameAt " + position + " / " + playTime);
                // Each miss allocates a full-size ARGB_8888 bitmap, which the cache then keeps.
                bitmap = Bitmap.createBitmap(e.webpIndex.width, e.webpIndex.height, Bitmap.Config.ARGB_8888);
                WebpDecoder.decodeFrameAt(e.data, position, bitmap);
                if (bitmap != null) {
                    synchronized (lock) {
                        e.frames.put(position, bitmap);
                    }
                }
            } else {
                AppLogger.trace("MediaFrameExtractor", "WEBP" + " getFrameAt " + position + " CACHE");
            }
            return bitmap;

        } catch (Exception e) {
            AppLogger.error("MediaFrameExtractor", "getWebPFrameAt error" + e.getMessage());
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Integer division floors to a multiple of 50 ms, then the result is clamped to playDuration.
     * For example, 1234 gives 1200, and 1290 with a duration of 1220 gives 1250, clamped to 1220.
     */
    public static int quantizeFrame(int playTime, int playDuration) {
        int position = playTime / 50 * 50;
        return position > playDuration ? playDuration : position;
    }

    /**
     * Maps a time to a 1-based frame number by dividing by the milliseconds per frame and adding
     * 1. For example, a duration of 1000 with 10 frames gives 100 ms per frame, so 250 ms gives
     * 2.5, truncated to 2, plus 1 is frame 3. Times at or past the duration give the last frame,
     * and a nonpositive duration or frame count gives 1.
     */
    public static int scaleFrameIndex(int playTime, int duration, int frameCount){
        if (duration <= 0 || frameCount <= 0) {
            return 1;
        }
        if (playTime >= duration){
            return frameCount;
        }
        float msPerFrame = (float)duration / frameCount;
        float framePosition = (float)playTime / msPerFrame;
        return Math.min((int) framePosition + 1, frameCount);
    }

}
