/*
 * Pushes video frames for playing sounds onto their grid cells at a steady tick. start schedules
 * dispatchFrames every 50 ms on one background thread. Each run gets the player's unique sounds,
 * fetches a bitmap for each on-screen item from FrameCache at its playback position, and posts the
 * image update to the main thread. A pending-frame counter lets the last finished step call
 * checkDispatchComplete. That method times the dispatch, toggles a skip mode that drops alternate
 * ticks when dispatches are slow, and releases the dispatching flag for the next tick.
 */
package fun.norletro.andanylo;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.codewaves.stickyheadergrid.StickyHeaderGridAdapter;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

class VideoDispatcher {

    private final Context context;
    private final RecyclerView recyclerView;
    private final SoundPlayer playback;
    private final StickyHeaderGridAdapter adapter;
    private final Handler handler;

    /**
     * Handle for the repeating dispatch; cancelled and cleared by stop.
     */
    private ScheduledFuture scheduledTask = null;
    private ScheduledExecutorService scheduler;

    /**
     * minDurationMs starts at 1000, so only dispatches shorter than that lower it.
     */
    private long minDurationMs = 1000;
    private long maxDurationMs = 0;

    long lastStatsTime = System.currentTimeMillis();

    /**
     * Takes each completed dispatch's duration when at least one frame was sent; its median is
     * logged every two seconds.
     */
    private final RunningMedian durationStats = new RunningMedian();

    /**
     * Held from the start of dispatchFrames until checkDispatchComplete, so ticks arriving while
     * frames are still queued on the main thread are dropped.
     */
    private final AtomicBoolean dispatching = new AtomicBoolean(false);
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Zero means normal mode; a positive value means skip mode and is advanced each tick to
     * alternate skipped and run ticks.
     */
    private final AtomicInteger slowModeCount = new AtomicInteger(0);
    /**
     * Frames posted but not yet applied, plus one count held by the dispatch loop.
     */
    private final AtomicInteger pendingFrames = new AtomicInteger(0);
    private final AtomicLong dispatchStartMs = new AtomicLong(0);
    private final AtomicInteger frameCount = new AtomicInteger(0);
    private final AtomicInteger skippedCount = new AtomicInteger(0);
    /**
     * Guards checkDispatchComplete so its work runs at most once per dispatch; reset when a
     * dispatch begins.
     */
    private final AtomicBoolean completing = new AtomicBoolean(false);

    private final FrameCache extractor;

    /**
     * Shared across all sounds and only used for a trace when a read position is lower than the
     * previous one.
     */
    private volatile long lastPosition = 0;

    private volatile boolean active = true;

    private DebugOverlay overlay;

    public VideoDispatcher(Context context, SoundPlayer soundPlayer, RecyclerView recyclerView,
                           StickyHeaderGridAdapter adapter, boolean active) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.playback = soundPlayer;
        this.adapter = adapter;
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        // Main-looper handler, so bitmap updates touch views on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.extractor = new FrameCache();
        this.active = active;

    }

    private int resolveIndex(int section, int sectionOffset) {
        return adapter.getSectionItemPosition(section, sectionOffset);
    }

    private void checkDispatchComplete() {
        if (!completing.compareAndSet(false, true)) {
            return;
        }

        try {
            long duration = System.currentTimeMillis() - dispatchStartMs.get();
            maxDurationMs = Math.max(maxDurationMs, duration);
            minDurationMs = Math.min(minDurationMs, duration);

            if (frameCount.get() > 0) {
                durationStats.addNumber(duration);
                AppLogger.info("VideoDispatcher",
                        "Dispatch complete - Duration: " + duration + "ms, Frames: " + frameCount.get() + ", Skipped: " + skippedCount.get());
            }

            // Above 50 ms turns skip mode on, 25 ms or less turns it off, and 26 to 50 ms keeps
            // the current mode. Example: 60 ms enables it, a following 30 ms keeps it, a later 20
            // ms disables it.
            if (duration > 50) {
                if (slowModeCount.get() == 0) {
                    slowModeCount.incrementAndGet();
                    AppLogger.info("VideoDispatcher", "Dispatch too slow, enabling skip mode.");
                }
            } else if (duration <= 25 && slowModeCount.get() != 0) {
                slowModeCount.set(0);
                AppLogger.info("VideoDispatcher", "Dispatch fast enough, disabling skip mode.");
            }

            if (System.currentTimeMillis() - lastStatsTime >= 2000) {
                lastStatsTime = System.currentTimeMillis();
                if (durationStats.hasData()) {
                    AppLogger.info("VideoDispatcher", "dispatch duration median: " + durationStats.median());
                } else {
                    AppLogger.info("VideoDispatcher", "dispatch duration median: N/A");
                }
            }

            if (overlay != null) {
                try {
                    overlay.update(duration, frameCount.get(), skippedCount.get(),
                            slowModeCount.get() > 0);
                } catch (Exception e) {
                    AppLogger.exception("VideoDispatcher", "Debug overlay update failed", e);
                }
            }
        } catch (Exception e) {
            AppLogger.exception("VideoDispatcher", "Error in checkDispatchComplete", e);
        } finally {
            // Released in finally so an error here never blocks later dispatches.
            dispatching.set(false);
        }
    }

    private void dispatchFrames() {
        if (!dispatching.compareAndSet(false, true)) {
            AppLogger.trace("VideoDispatcher", "!Dispatch skipped: Previous dispatch still running.");
            return;
        }

        // in skip mode every other tick is dropped
        if (slowModeCount.get() > 0 && (slowModeCount.getAndIncrement() % 2 == 1)) {
            // Example: just after skip mode is enabled the counter reads 1, so this tick is
            // skipped and it becomes 2; the next reads 2 and runs, and the next reads 3 and is
            // skipped.
            AppLogger.trace("VideoDispatcher", "Dispatch skipped due to throttling.");
            // Cleared here because no frame or completion check follows this return.
            dispatching.set(false);
            return;
        }

        if (!active) {
            return;
        }

        dispatchStartMs.set(System.currentTimeMillis());
        // The loop holds one count of its own until it has posted every frame (see finally), so
        // a frame run early cannot take the count to zero while frames are still being queued.
        pendingFrames.set(1);
        frameCount.set(0);
        skippedCount.set(0);
        completing.set(false);

        try {
            // Returning inside try still runs the finally, which drops the count from 1 to 0 and
            // completes the dispatch.
            if (!playback.hasPlaying()) {
                AppLogger.trace("VideoDispatcher", "No sounds playing, releasing dispatcher lock.");
                return;
            }

            ArrayList<SoundItem> sounds = playback.getUniqueSounds();
            if (sounds.isEmpty()) {
                AppLogger.trace("VideoDispatcher", "!no sounds to play, skip");
                return;
            }

            extractor.setReverse(playback.isReverseMode());
            for (SoundItem vo : sounds) {
                // Only items reporting isOnScreen() get frames; the rest count as skipped.
                if (!vo.isOnScreen()) {
                    skippedCount.incrementAndGet();
                    continue;
                }

                long currPosition = playback.getPositionByName(vo.getTitle());
                // A negative position drops the item without counting it as skipped.
                if (currPosition < 0) continue;
                if (lastPosition > currPosition) {
                    AppLogger.trace("currentPosition", "currentPosition " + currPosition + "; prevPosition "+lastPosition);
                }
                lastPosition = currPosition;

                // In reverse mode the frame is taken from the end: with playDuration 4000 and
                // position 1000, the frame at 3000 is requested.
                if (playback.isReverseMode()) {
                    currPosition = vo.getPlayDuration() - currPosition;
                }

                Bitmap bitmap;
                try {
                    bitmap = extractor.getFrameAt(vo, currPosition, vo.getPlayDuration(), context);
                    // A null bitmap also drops the item without counting it.
                    if (bitmap == null) continue;
                } catch (Exception e) {
                    AppLogger.exception("VideoDispatcher", "Frame extraction failed for " + vo.getTitle(), e);
                    skippedCount.incrementAndGet();
                    continue;
                }

                frameCount.incrementAndGet();
                // Raised before the post, so the frame is counted before it can run.
                pendingFrames.incrementAndGet();

                // The cell is looked up on the main thread because the list may have scrolled or
                // changed since the frame was fetched.
                handler.post(() -> {
                    try {
                        int position = resolveIndex(vo.section, vo.sectionOffset);
                        // An unresolved or out-of-range position means the item is no longer in
                        // the adapter.
                        if (position == RecyclerView.NO_POSITION || position < 0 || position >= adapter.getItemCount()) {
                            AppLogger.trace("VideoDispatcher", "!dispatch >> GONE >> " + vo.getTitle());
                            return;
                        }
                        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                        // Null when the cell for that position isn't laid out.
                        if (holder == null) {
                            AppLogger.trace("VideoDispatcher", "!dispatch >> viewHolder null >> " + vo.getTitle());
                            return;
                        }

                        ImageView imageView = holder.itemView.findViewById(R.id.gifView);
                        // A stopped item keeps its current image.
                        if (imageView != null && !vo.isStopped()) {
                            imageView.setImageBitmap(bitmap);
                        }
                    } catch (Exception e) {
                        AppLogger.exception("VideoDispatcher", "Error during UI update", e);
                    } finally {
                        // Every post drops its count whether or not it updated the view, so the
                        // dispatch always completes.
                        if (pendingFrames.decrementAndGet() == 0) {
                            checkDispatchComplete();
                        }
                    }
                });
            }
        } catch (Exception e) {
            AppLogger.exception("VideoDispatcher", "Error during dispatch execution", e);
        } finally {
            // The loop's own count is dropped; when no frame was posted, or all have already run,
            // nothing else will finish this dispatch.
            if (pendingFrames.decrementAndGet() == 0) {
                checkDispatchComplete();
            }
        }
    }

    /**
     * After each completed dispatch the overlay gets the duration, frame and skip counts, and
     * skip-mode state; update errors are only logged.
     */
    public void setOverlay(DebugOverlay overlay) {
        this.overlay = overlay;
    }

    public void start() {
        try {
            // A second start while running is ignored.
            if (!running.compareAndSet(false, true)) {
                AppLogger.info("VideoDispatcher", "Start called again: already running.");
                return;
            }
            // stop shuts the scheduler down, so a restart needs a new one.
            if (scheduler == null || scheduler.isShutdown() || scheduler.isTerminated()) {
                AppLogger.warn("VideoDispatcher", "Restarting new scheduler after shutdown.");
                scheduler = Executors.newSingleThreadScheduledExecutor();
            }
            // With a fixed delay, each tick starts 50 ms after the previous dispatchFrames
            // returns. The main-thread posts finish independently, so the dispatching flag is what
            // keeps dispatches from overlapping.
            scheduledTask = scheduler.scheduleWithFixedDelay(() -> dispatchFrames(), 50, 50, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            AppLogger.exception("VideoDispatcher", "Error starting dispatcher", e);
            running.set(false);
        }
    }

    public void stop() {
        try {
            running.set(false);

            if (scheduledTask != null && !scheduledTask.isCancelled()) {
                // cancel(true) interrupts a dispatch in progress.
                scheduledTask.cancel(true);
            }
            scheduledTask = null;
            // start() builds a new scheduler, so this one's thread is ended here.
            scheduler.shutdown();

            extractor.clearCache();
        } catch (Exception e) {
            AppLogger.exception("VideoDispatcher", "Error stopping dispatcher", e);
        } finally {
            // Cleared so a later start isn't blocked by a dispatch cut off mid-way.
            dispatching.set(false);
        }
    }
}
