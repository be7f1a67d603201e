package fun.norletro.andanylo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import pl.droidsonroids.gif.GifDrawable;

/** The cells of playing sounds follow the play position with their animation's frames; thumbnails. */
public class AnimationTest extends AppTest {

    @Test
    public void playingSoundsShowTheFrameForThePlayPositionInTheirCells() throws Exception {
        SoundboardActivity activity = start();
        cell(activity, "Game over").performClick();
        cell(activity, "Level up").performClick();
        advance(350);
        // the WebP's 10 frames spread over the 1 s sound (350 ms is the 4th); the GIF's own frame at
        // the position, in the cells' 50 ms steps. Taps and layouts move the test clock a little too,
        // so the frames are those of the positions the players report.
        byte[] webp = asset("gameover.webp");
        GifDrawable gif = new GifDrawable(asset("levelup.gif"));
        SoundPlayer player = PlayingTest.player();
        waitFor(() -> image(activity, "Game over").sameAs(webpFrame(webp, (int) player.getPositionByName("Game over") / 100 + 1))
                && image(activity, "Level up").sameAs(gif.seekToPositionAndGet((int) player.getPositionByName("Level up") / 50 * 50)));
    }

    @Test
    public void inReverseModeTheFramesRunBackwardsFromTheEnd() throws Exception {
        SoundboardActivity activity = start();
        activity.findViewById(R.id.button_reverse).performClick();
        cell(activity, "Game over").performClick();
        SoundPlayer player = (SoundPlayer) getStatic(SoundboardActivity.class, "soundPlayer");
        waitFor(() -> player.getPositionByName("Game over") == 0); // ffmpeg has reversed it and it plays
        advance(250);
        Bitmap at750 = webpFrame(asset("gameover.webp"), 8);
        waitFor(() -> image(activity, "Game over").sameAs(at750));
        advance(300);
        Bitmap at450 = webpFrame(asset("gameover.webp"), 5);
        waitFor(() -> image(activity, "Game over").sameAs(at450));
    }

    @Test
    public void recordingsAndCommunitySoundsWithAGifShowItsFirstFrameSavedAsThumbnail() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File cache = context.getExternalCacheDir();
        byte[] gif = asset("levelup.gif");
        Files.write(new File(cache, "Clip.gif").toPath(), gif);
        Files.write(new File(cache, "Clip.aac").toPath(), new byte[64]);
        SoundboardActivity activity = start();

        // a community sound's gif is a slice of the shared download cache file
        byte[] slice = asset("wow.gif");
        byte[] file = new byte[100 + slice.length];
        System.arraycopy(slice, 0, file, 100, slice.length);
        Files.write(new File(cache, context.getString(R.string.cache_file_name)).toPath(), file);
        SoundItem meme = new SoundItem("Meme", "Community", 0, 0, 0);
        meme.setAssetPath(new File(cache, "meme.gif").getPath());
        meme.setAssetDetails(100, slice.length);
        SoundGridAdapter adapter = adapter(activity);
        ArrayList<SoundItem> sounds = new ArrayList<>(SoundDatabase.getInstance(activity).getSounds());
        sounds.add(meme);
        adapter.setSounds(sounds, true);
        adapter.refreshAll();

        File thumbs = new File(cache, context.getString(R.string.memes_thumbnail_path));
        // the cell shows the first frame, decoded or (once rebound) from its saved JPEG thumbnail
        assertTrue(alike(image(activity, "Clip"), new GifDrawable(gif).seekToPositionAndGet(0)));
        assertTrue(new File(thumbs, "Clip.jpg").length() > 0);
        assertTrue(alike(image(activity, "Meme"), new GifDrawable(slice).seekToPositionAndGet(0)));
        assertTrue(new File(thumbs, "Meme.jpg").length() > 0);
    }

    @Test
    public void inSkipModeEveryOtherTickIsDroppedUntilADispatchIsFastAgain() throws Exception {
        // animations off: the activity's own dispatcher draws nothing, the cell keeps its thumbnail
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.video_set_ringtone), false).commit();
        SoundboardActivity activity = start();
        Bitmap thumbnail = image(activity, "Game over");
        cell(activity, "Game over").performClick();
        advance(350);
        Thread.sleep(200);
        idle();
        assertTrue(image(activity, "Game over").sameAs(thumbnail));

        VideoDispatcher dispatcher = new VideoDispatcher(activity,
                (SoundPlayer) getStatic(SoundboardActivity.class, "soundPlayer"),
                activity.findViewById(R.id.soundsRecyclerView), adapter(activity), true);
        Method tick = VideoDispatcher.class.getDeclaredMethod("dispatchFrames");
        tick.setAccessible(true);
        // a frame that takes over 50 ms to reach the screen turns skip mode on
        assertTrue(drawn(activity, dispatcher, tick, 60));
        assertFalse(drawn(activity, dispatcher, tick, 60));
        assertTrue(drawn(activity, dispatcher, tick, 60));
        assertFalse(drawn(activity, dispatcher, tick, 60));
        // fast dispatches (25 ms or less) turn it off: two ticks in a row draw
        boolean previous = false;
        for (int i = 0; i < 40; i++) {
            boolean now = drawn(activity, dispatcher, tick, 0);
            if (previous && now) {
                return;
            }
            previous = now;
        }
        throw new AssertionError("skip mode stayed on");
    }

    @Test
    public void loadingARecordingsAnimationLeavesNoFileOpen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SoundItem take = new SoundItem("Mine", "My Records", -1, -1, 0);
        File gif = new File(context.getExternalCacheDir(), "Mine.gif");
        Files.write(gif.toPath(), asset("levelup.gif"));
        take.setAssetPath(gif.getPath());
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            assertEquals(gif.length(), MemeFileUtils.loadGifBytes(context, take).length);
        }
        assertEquals(open, new File("/proc/self/fd").list().length);
    }

    /** One dispatcher tick whose frame reaches the main thread after the delay: whether the cell got a frame. */
    private static boolean drawn(SoundboardActivity activity, VideoDispatcher dispatcher, Method tick, long delay)
            throws Exception {
        cellImage(activity, "Game over").setImageDrawable(null);
        tick.invoke(dispatcher);
        Thread.sleep(delay);
        idle();
        return cellImage(activity, "Game over").getDrawable() != null;
    }

    /** Same size and, pixel by pixel, within JPEG's error of each other. */
    private static boolean alike(Bitmap a, Bitmap b) {
        if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) {
            return false;
        }
        long diff = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                for (int shift = 0; shift < 24; shift += 8) {
                    diff += Math.abs(((p >> shift) & 0xff) - ((q >> shift) & 0xff));
                }
            }
        }
        return diff / (3.0 * a.getWidth() * a.getHeight()) < 8;
    }

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static SoundGridAdapter adapter(SoundboardActivity activity) {
        return (SoundGridAdapter) ((RecyclerView) activity.findViewById(R.id.soundsRecyclerView)).getAdapter();
    }

    /** The cell of the sound with this title, scrolled into view and laid out. */
    static android.view.View cell(SoundboardActivity activity, String title) {
        RecyclerView grid = activity.findViewById(R.id.soundsRecyclerView);
        SoundGridAdapter adapter = adapter(activity);
        for (int s = 0; s < adapter.getSectionCount(); s++) {
            for (int i = 0; i < adapter.getSectionItemCount(s); i++) {
                if (adapter.getSound(s, i).getTitle().equals(title)) {
                    int position = adapter.getSectionItemPosition(s, i);
                    if (grid.findViewHolderForAdapterPosition(position) == null) {
                        grid.scrollToPosition(position);
                    }
                    layout(activity.getWindow().getDecorView());
                    return grid.findViewHolderForAdapterPosition(position).itemView;
                }
            }
        }
        throw new AssertionError("no cell " + title);
    }

    static ImageView cellImage(SoundboardActivity activity, String title) {
        return cell(activity, title).findViewById(R.id.gifView);
    }

    static Bitmap image(SoundboardActivity activity, String title) {
        return ((BitmapDrawable) cellImage(activity, title).getDrawable()).getBitmap();
    }

    static byte[] asset(String name) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    /** The 1-based frame of a WebP, decoded by the app's native decoder. */
    static Bitmap webpFrame(byte[] data, int frame) {
        WebpDecoder.WebpFrameIndex index = WebpDecoder.buildFrameIndex(data);
        Bitmap bitmap = Bitmap.createBitmap(index.width, index.height, Bitmap.Config.ARGB_8888);
        assertEquals(0, WebpDecoder.decodeFrameAt(data, frame, bitmap));
        return bitmap;
    }
}
