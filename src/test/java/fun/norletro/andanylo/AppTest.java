package fun.norletro.andanylo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Base of the tests and of the start launcher: the host's part only. Robolectric keeps one class loader
 * for every test of the same configuration (and the native library can be loaded by one only), so all
 * share this configuration, and the app's static state is put back to its first-start values before
 * each test, as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public abstract class AppTest {
    protected ActivityController<SoundboardActivity> controller;

    @Before
    public void freshProcess() throws Exception {
        setStatic(SoundDatabase.class, "instance", null);
        setStatic(SoundDatabase.class, "sounds", new ArrayList<>());
        setStatic(CounterStore.class, "instance", null);
        setStatic(MemeApi.class, "instance", null);
        setStatic(DownloadManager.class, "instance", null);
        setStatic(DownloadManager.class, "downloading", false);
        setStatic(DownloadManager.class, "listener", null);
        DownloadManager.getPending().clear();
        setStatic(SoundPlayer.class, "assetStream", null);
        setStatic(SoundboardActivity.class, "searchQuery", "");
        setStatic(SoundboardActivity.class, "searchActive", false);
        setStatic(SoundboardActivity.class, "optionsPanelShown", true);
        setStatic(SoundboardActivity.class, "pitchLinked", false);
        setStatic(SoundboardActivity.class, "reverseEnabled", false);
        setStatic(SoundboardActivity.class, "controlValue", 10);
        setStatic(SoundboardActivity.class, "lastSubscriptionCheck", 0L);
        setStatic(SoundboardActivity.class, "subscriptionDetails", null);
        ((ArrayList<?>) getStatic(SoundboardActivity.class, "controls")).clear();
        Field current = SoundboardActivity.class.getDeclaredField("currentControl");
        current.setAccessible(true);
        current.set(null, current.getType().getEnumConstants()[0]);
        setStatic(EventBus.class, "defaultInstance", null);
        // what a device's decoder would read from each sound's data: a one-second clip
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void closeActivity() {
        if (controller != null) {
            controller.pause().stop().destroy();
            idle();
        }
    }

    /** Launches the main screen as the launcher icon does and waits for its grid. */
    protected SoundboardActivity start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(SoundboardActivity.class, launch).setup().visible();
        SoundboardActivity activity = controller.get();
        RecyclerView grid = activity.findViewById(R.id.soundsRecyclerView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 7);
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and lets the app's worker threads run) until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 30 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Taps the popup menu's entry with this title, as the user would. */
    protected static void choose(PopupMenu popup, String title) {
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /** Lays the window out at the screen size, as a device's frame would. */
    protected static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 360, 640);
        idle();
    }

    static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object getStatic(Class<?> type, String name) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
