/*
 * Downloads a batch of URLs in parallel and appends each response body to one shared cache file,
 * recording where it landed on the matching SoundItem. enqueue merges a url-to-item map into the
 * static pending map. startDownloads then submits one DownloadTask per pending URL to a ten-thread
 * pool. Each task writes its body under cacheLock at the channel's end, removes its entry and
 * calls onDownloadComplete; once pending is empty, finishDownloads shuts the pool and reports
 * totals. All state is static, so every instance shares one cache, queue and listener.
 */
package fun.norletro.andanylo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadManager {

    private static final OkHttpClient httpClient = new OkHttpClient();
    private static File cacheFile = null;
    private static FileChannel cacheChannel;
    /**
     * Set to the file size whenever the cache is opened; writes go by the channel position
     * instead.
     */
    private static AtomicLong cacheOffset;


    /**
     * totalCount is the pending size after the last addUrls, and failedCount counts tasks that
     * used up both attempts.
     */
    private static int totalCount = 0;
    private static int failedCount = 0;
    /**
     * Set from startDownloads until cancelDownloads; while set, addUrls drops new URLs and tasks
     * keep retrying.
     */
    private static boolean downloading = false;
    private static ExecutorService executor;

    private static final Map<String, SoundItem> pending = Collections.synchronizedMap(new HashMap<>());
    private static final Lock cacheLock = new ReentrantLock();

    private static DownloadListener listener;
    private static DownloadManager instance = null;

    /**
     * Each construction replaces the shared cacheFile and cacheOffset and reopens the channel on
     * the new file.
     */
    public DownloadManager(File cacheDir, String cacheFileName) {

        cacheOffset = new AtomicLong(0);
        cacheFile = new File(cacheDir, cacheFileName);
        synchronized (cacheOffset) {
            openCache(cacheFile);
        }
    }

    public static synchronized DownloadManager getInstance(File path, String name) {
        if (instance == null) {
            instance = new DownloadManager(path, name);
        }
        return instance;
    }

    /**
     * shutdown lets submitted tasks still run, but clearing downloading makes their loops exit at
     * the next check.
     */
    public static void cancelDownloads() {
        if (executor != null) {
            executor.shutdown();
            AppLogger.info("DownloadManager", "Downloads cancelled. " + totalCount + " " + failedCount);
        }
        reset();
        downloading = false;
    }

    private static void reset() {
    }

    public static void startDownloads() {
        AppLogger.info("DownloadManager", "startDownloads() total: " + pending.size() + ", isDownloading:" + downloading);
        if (downloading) {
            return;
        }

        downloading = true;


        // With nothing pending the batch finishes at once, so the listener still gets
        // onDownloadsFinished with the current counts.
        if (pending.isEmpty()) {
            finishDownloads();
            AppLogger.info("DownloadManager", "No URLs to download");
            return;
        }

        executor = Executors.newFixedThreadPool(10);

        // Iterating a synchronized map needs its lock; tasks finishing early wait on the same lock
        // before removing their entry.
        synchronized (pending) {
            for (String url : pending.keySet()) {
                executor.submit(new DownloadTask(url));
            }
        }
    }

    private static class DownloadTask implements Runnable {
        private final String url;
        private int retries = 0;
        /**
         * Bytes written by the last saveToCache, which becomes the item's stored length.
         */
        private int stored = 0;

        public DownloadTask(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            // If downloading is cleared, the loop ends with retries below 2 and the task returns
            // without reporting.
            while (retries < 2 && downloading) {
                Request request = new Request.Builder()
                        .url(url)
                        .header("Authorization", Credentials.basic("<username>", "<password>"))
                        .build();

                Call call = httpClient.newCall(request);

                try {
                    Response response = call.execute();
                    // A non-success code uses up an attempt; the response is closed before
                    // retrying.
                    if (!response.isSuccessful()) {
                        retries++;
                        AppLogger.warn("DownloadManager", "Fail [" +
                                url.substring(url.lastIndexOf('/') + 1, url.length()) + "]:  responce code: " + response.code());
                        response.close();
                        continue;
                    }

                    long offset = saveToCache(response);

                    SoundItem vo;
                    // get and remove share one lock hold, so the item is taken out exactly once.
                    synchronized (DownloadManager.getPending()) {
                        vo = DownloadManager.getPending().get(url);
                        DownloadManager.getPending().remove(url);
                    }
                    // .mid bodies fill the local slot; .gif bodies fill the asset slot and mark
                    // the item prepared. Other extensions change nothing but still report success.
                    // An empty file is created at the item's path if missing.
                    if (vo != null) {
                        if (url.endsWith(".mid")) {
                            vo.setLocalDetails(offset, stored);
                            vo.setLocalAvailable(true);
                            File f = new File(vo.getLocalPath());
                            if (!f.exists()) {
                                f.createNewFile();
                            }
                        } else if (url.endsWith(".gif")) {
                            vo.setAssetDetails(offset, stored);
                            vo.setAssetAvailable(true);
                            vo.setPrepared(true);
                            File f = new File(vo.getAssetPath());
                            if (!f.exists()) {
                                f.createNewFile();
                            }
                        }
                    }

                    // vo is null when the URL was no longer pending.
                    onDownloadComplete(vo, true);

                    return;
                } catch (Exception e) {
                    retries++;
                    AppLogger.warn("DownloadManager", "Fail [" +
                            url.substring(url.lastIndexOf('/') + 1, url.length()) + "]:  exception:" + e.getMessage());
                }
            }

            // give up after 2 failed attempts and report the item as failed
            if (retries == 2) {
                AppLogger.warn("DownloadManager", "Failed to download after 2 retries: " + url);
                SoundItem vo;
                synchronized (DownloadManager.getPending()) {
                    // Example: three URLs where one fails twice end with onDownloadsFinished(3,
                    // 1).
                    failedCount++;
                    vo = DownloadManager.getPending().get(url);
                    DownloadManager.getPending().remove(url);
                }
                onDownloadComplete(vo, false);
            }
        }


        /**
         * Streams the body in 64 KB chunks onto the end of the shared channel and returns its
         * start offset. The whole read holds cacheLock, so bodies never interleave in the file.
         */
        private long saveToCache(Response response) throws IOException {
            long offset = 0;
            byte[] buffer = new byte[64 * 1024];//64kb buffer
            InputStream inputStream = null;
            try {
                inputStream = response.body().byteStream();
                cacheLock.lock();

                long length;
                // Recreates and reopens the cache if the file was deleted.
                if (!cacheFile.exists()) {
                    openCache(cacheFile);
                }
                try {
                    // OkHttp gives -1 when the length is unknown, so this is only logged; the real
                    // size comes from the channel position.
                    length = response.body().contentLength();
                    offset = cacheChannel.position();
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, bytesRead);
                        cacheChannel.write(byteBuffer);
                    }
                    // Example: position 1000 before and 5096 after gives stored 4096.
                    stored = (int) (cacheChannel.position() - offset);
                    String shortUrl = url.substring(url.lastIndexOf('/') + 1, url.length());
                    AppLogger.info("DownloadManager", "Downloaded [" + shortUrl + "]:  off: " + offset + ", len: " + length);
                } catch (ClosedChannelException e) {
                    String shortUrl = url.substring(url.lastIndexOf('/') + 1, url.length());
                    AppLogger.warn("DownloadManager", "saveToCache() Fail [" + shortUrl +
                            "]:  ClosedChannelException:" + e.getMessage());
                    throw e;
                } catch (IOException e) {
                    String shortUrl = url.substring(url.lastIndexOf('/') + 1, url.length());
                    AppLogger.warn("DownloadManager", "saveToCache() Fail [" + shortUrl +
                            "]:  IOException:" + e.getMessage());
                    throw e;
                } catch (Exception e) {
                    String shortUrl = url.substring(url.lastIndexOf('/') + 1, url.length());
                    AppLogger.warn("DownloadManager", "saveToCache() Fail [" + shortUrl +
                            "]:  exception:" + e.getMessage());
                    throw e;
                } finally {
                    // Unlocked in finally so a failed write never leaves other tasks blocked.
                    cacheLock.unlock();
                }

            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            return offset;
        }


    }

    /**
     * Reached from a worker thread when the last task completes, so the listener may run off the
     * main thread.
     */
    public static void finishDownloads() {
        cancelDownloads();

        if (listener != null) {
            listener.onDownloadsFinished(totalCount, failedCount);
        }
    }

    private static synchronized void openCache(File cacheFile) {
        try {
            if (!cacheFile.exists()) {
                cacheFile.createNewFile();

                // a new cache file starts with a short marker line
                try (FileOutputStream outputStream = new FileOutputStream(cacheFile, true)) {
                    outputStream.write(":)\n".getBytes());
                } catch (Exception e) {
                }
            }

            try {
                // On the first open the channel is still null; that exception is swallowed like
                // any close failure.
                cacheChannel.close();
            } catch (Exception e) {
            }

            cacheChannel = FileChannel.open(cacheFile.toPath(), StandardOpenOption.WRITE, StandardOpenOption.READ);
            // Positioning at the current size makes each later write append after existing data.
            cacheOffset.set(cacheChannel.size());
            cacheChannel.position(cacheOffset.get());

        } catch (Exception e) {
            AppLogger.error("DownloadManager", "Error open cache file: " + e.getMessage());
        }
    }

    /**
     * Adds only URLs not already pending, so a duplicate keeps its first item, then resets the
     * counts for the batch.
     */
    public static synchronized void addUrls(HashMap<String, SoundItem> urls) {
        AppLogger.info("DownloadManager", "addUrls(" + urls.size() + ") total: " + pending.size() + ", isDownloading:" + downloading);
        if (downloading) return;

        try {
            for (String s : urls.keySet()) {
                if (!pending.containsKey(s)) {
                    pending.put(s, urls.get(s));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        totalCount = pending.size();
        failedCount = 0;
    }


    /**
     * Each task calls this after removing its entry, so the task that empties pending triggers the
     * finish; failed items skip onDownloaded.
     */
    public static void onDownloadComplete(SoundItem vo, boolean success) {
        if (listener != null && success) {
            listener.onDownloaded(vo);
        }

        if (pending.isEmpty()) {
            // all finished, refresh
            finishDownloads();
        }
    }


    public void enqueue(HashMap<String, SoundItem> urls, DownloadListener listener) {
        // Replaces the shared static listener for all instances.
        this.listener = listener;
        addUrls(urls);
    }

    static Map<String, SoundItem> getPending() {
        return pending;
    }
}
