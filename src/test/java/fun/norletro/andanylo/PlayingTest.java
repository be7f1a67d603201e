/*
 * Drives the soundboard screen under Robolectric as a user would, by tapping grid cells, picking
 * popup-menu entries and feeding accelerometer events, then checks the sound player, the grid
 * adapter, toasts, the database and the saved counters. Each sound is found by title in the
 * sectioned adapter, and the grid is scrolled to it and laid out before its cell is clicked or
 * read. The player is read by reflection from a static field of SoundboardActivity, so its state
 * carries from one step of a test to the next. Clips end only when main-looper time is advanced on
 * purpose, so the tests control when a sound finishes.
 */
package fun.norletro.andanylo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/** Play, stop and play modes; random sound and shake; search; sort. */
public class PlayingTest extends AppTest {

    @Test
    public void tapPlaysAndCountsAndTheStopButtonAndCleanLabelStop() throws Exception {
        SoundboardActivity activity = start();
        tap(activity, "Bruh");
        // The label reads "1" right after the first tap, before any database write is checked.
        assertEquals("1", text(cell(activity, "Bruh"), R.id.countView));
        assertTrue(player().getPlayerByName("Bruh").isPlaying());
        // The database is opened on its own, read-only, so the test checks the stored count and
        // not just the label on screen.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("norletro.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // The test polls because the stored count may lag behind the label; the query counts the
        // matching rows whose countmy is set, as read by StartTest.count.
        waitFor(() -> StartTest.count(db, "SELECT countmy FROM maintable WHERE name = 'Bruh'") == 1);
        db.close();

        View stop = cell(activity, "Bruh").findViewById(R.id.stopButton);
        assertEquals(View.VISIBLE, stop.getVisibility());
        stop.performClick();
        // Stopping the one playing sound leaves the player with nothing playing.
        assertFalse(player().hasPlaying());
        assertEquals(View.INVISIBLE, cell(activity, "Bruh").findViewById(R.id.stopButton).getVisibility());

        tap(activity, "Bruh");
        tap(activity, "Wow");
        // In the default mode, two different sounds can play at the same time.
        assertEquals(2, player().getPlayingCount());
        // The clean button stops every player at once and hides the stop buttons of all cells.
        activity.findViewById(R.id.clean).performClick();
        assertFalse(player().hasPlaying());
        assertEquals(View.INVISIBLE, cell(activity, "Wow").findViewById(R.id.stopButton).getVisibility());

        // the tap counters are saved when the screen leaves the foreground
        controller.pause();
        // The expected values follow the taps in this test: "Bruh" was tapped at the start and
        // again after the stop, which gives 2, and "Wow" was tapped once.
        JSONObject counters = new JSONObject(CounterStore.getInstance(activity, null).readFromPrefs())
                .getJSONObject("data");
        assertEquals(2, counters.getInt("Bruh"));
        assertEquals(1, counters.getInt("Wow"));
        controller.resume();
    }

    @Test
    public void playModesRestartRepeatOverlapAndToggle() {
        SoundboardActivity activity = start();
        // normal: a second tap restarts the same player, and the sound ends with its clip
        tap(activity, "Bruh");
        // The player instance is kept so the second tap can be checked to reuse it rather than
        // build a new one.
        MediaPlayer first = player().getPlayerByName("Bruh");
        advance(400);
        tap(activity, "Bruh");
        assertSame(first, player().getPlayerByName("Bruh"));
        // After 400 ms of play, a position under 400 shows the player was rewound and not left
        // running on.
        assertTrue(first.getCurrentPosition() < 400);
        // A further 1000 ms is enough here for the clip to complete, and completion hides the stop
        // button.
        advance(1000);
        assertFalse(player().hasPlaying());
        assertEquals(View.INVISIBLE, cell(activity, "Bruh").findViewById(R.id.stopButton).getVisibility());

        // repeat: the finished sound starts again on the main thread, without counting a tap
        playMode(activity, "Repeat");
        tap(activity, "Bruh");
        MediaPlayer once = player().getPlayerByName("Bruh");
        // A thread-safe list records the thread of each refresh, because the check below is
        // exactly about which thread the observer runs on.
        List<Thread> refreshedOn = new CopyOnWriteArrayList<>();
        grid(activity).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                refreshedOn.add(Thread.currentThread());
            }
        });
        // Letting the clip end triggers the repeat, which plays through a new MediaPlayer, as the
        // assertNotSame below shows.
        advance(1000);
        waitFor(() -> player().getPlayerByName("Bruh") != null && player().getPlayerByName("Bruh").isPlaying());
        assertNotSame(once, player().getPlayerByName("Bruh"));
        assertEquals(List.of(Looper.getMainLooper().getThread()), refreshedOn);
        // "3" counts only the user's taps on "Bruh" in this test, two in normal mode and one in
        // repeat mode, so the automatic restart added nothing.
        assertEquals("3", text(cell(activity, "Bruh"), R.id.countView));
        cell(activity, "Bruh").findViewById(R.id.stopButton).performClick();
        // Time is advanced after the stop to show that repeat does not bring back a sound the user
        // stopped.
        advance(1000);
        assertFalse(player().hasPlaying());

        // multi: taps overlap
        playMode(activity, "Multi");
        tap(activity, "Wow");
        tap(activity, "Wow");
        // Two taps in multi mode leave two players of "Wow" running at once.
        assertEquals(2, player().countPlaying("Wow"));
        activity.findViewById(R.id.clean).performClick();

        // simple: no stop button, the second tap stops
        playMode(activity, "Simple");
        // The play-mode label shows the mode chosen from its popup.
        assertEquals("Simple", ((TextView) activity.findViewById(R.id.playmode)).getText().toString());
        tap(activity, "Nice");
        assertTrue(player().isPlayingNamed("Nice"));
        assertEquals(View.INVISIBLE, cell(activity, "Nice").findViewById(R.id.stopButton).getVisibility());
        tap(activity, "Nice");
        assertFalse(player().hasPlaying());
    }

    @Test
    public void randomEntryAndShakePlayASoundOfTheChosenSection() {
        Context app = RuntimeEnvironment.getApplication();
        // A fake accelerometer is registered before the screen starts, so the screen finds a
        // sensor when shake is turned on.
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The preferences are committed synchronously before start(), so the screen reads the
        // "Games" category and shake turned on from its first frame.
        prefs.edit().putString(app.getString(R.string.categories), "Games")
                .putBoolean(app.getString(R.string.shake_enabled), true).commit();
        SoundboardActivity activity = start();

        tap(activity, "Random sound");
        // The toast names the sound it picked; after the prefix is stripped, the name must be one
        // of the two sounds of "Games".
        String chosen = ShadowToast.getTextOfLatestToast().replace("Random sound: ", "");
        assertTrue(chosen, chosen.equals("Level up") || chosen.equals("Game over"));
        assertTrue(player().isPlayingNamed(chosen));
        activity.findViewById(R.id.clean).performClick();

        // a device at rest (1 g) is no shake; a hard shake is
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.81f}).build());
        assertFalse(player().hasPlaying());
        // A vector of (30, 20, 30) has a magnitude of √2200 ≈ 46.9 m/s², about 4.8 g, which counts
        // as a shake.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {30, 20, 30}).build());
        chosen = ShadowToast.getTextOfLatestToast().replace("Shake sound: ", "");
        assertTrue(chosen, chosen.equals("Level up") || chosen.equals("Game over"));
        assertTrue(player().isPlayingNamed(chosen));

        // In this data "Community" holds no sounds, so the random entry reports the empty section
        // instead of playing.
        prefs.edit().putString(app.getString(R.string.categories), "Community").commit();
        tap(activity, "Random sound");
        assertEquals("Random sound: no sounds in Community.\nCheck app preferences.", ShadowToast.getTextOfLatestToast());
        prefs.edit().putBoolean(app.getString(R.string.shake_enabled), false).commit();
        // Turning shake off in the preferences unregisters the sensor listener while the screen is
        // still running, without a restart.
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void searchFiltersByLabelAndTagAndClosingRestoresTheGrid() {
        SoundboardActivity activity = start();
        // The full list is taken before searching, so the test can check that closing the search
        // restores exactly this list.
        List<String> all = titles(activity, -1);
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_search_enable));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_panel).getVisibility());
        SearchView search = activity.findViewById(R.id.search_bar);

        // The upper-case query still finds "Oh no", so matching ignores case.
        search.setQuery("OH N", false);
        waitFor(() -> titles(activity, -1).equals(List.of("Oh no")));
        // This query is matched against tags as well as labels; every sound except "Beep " carries
        // a tag that matches it.
        search.setQuery(".censored!", false);
        waitFor(() -> titles(activity, -1).size() == all.size() - 1 && !titles(activity, -1).contains("Beep "));

        activity.findViewById(R.id.search_button).performClick();
        waitFor(() -> titles(activity, -1).equals(all));
        assertEquals(View.GONE, activity.findViewById(R.id.search_panel).getVisibility());
        // Closing the search also restores all seven sections, not just the titles.
        assertEquals(7, ((SoundGridAdapter) grid(activity).getAdapter()).getSectionCount());
    }

    @Test
    public void aCellThatShowedASoundToDownloadShowsTheLabelOfTheOffSoundItIsThenBoundTo() {
        SoundboardActivity activity = start();
        // The cell first shows "Fine", a sound still to download, whose artist line is hidden.
        SearchView search = searchWithASoundToDownload(activity);
        search.setQuery("fine", false);
        waitFor(() -> titles(activity, -1).equals(List.of("Fine")));
        View toDownload = cell(activity, "Fine");
        assertEquals(View.INVISIBLE, toDownload.findViewById(R.id.artistView).getVisibility());

        search.setQuery("beep", false);
        waitFor(() -> titles(activity, -1).equals(List.of("Beep ")));
        View off = cell(activity, "Beep ");
        // The same view object proves the RecyclerView reused the cell, so the test checks that
        // the badge and the label are set again on rebinding rather than left as "Fine" had them.
        assertSame(toDownload, off);
        assertEquals(View.VISIBLE, off.findViewById(R.id.readyBadge).getVisibility());
        assertEquals(View.VISIBLE, off.findViewById(R.id.artistView).getVisibility());
        assertEquals("Beep ", text(off, R.id.artistView));
    }

    @Test
    public void aCellRecycledForASoundToDownloadOrAnOffSoundOpensNoMenuOfTheSoundItShowedBefore() {
        SoundboardActivity activity = start();
        SearchView search = searchWithASoundToDownload(activity);
        // In each round the cell is first bound to "Bruh", so it holds a playable sound's state,
        // and is then rebound to the other kind of sound.
        for (String query : new String[] {"fine", "beep"}) {
            search.setQuery("bruh", false);
            waitFor(() -> titles(activity, -1).equals(List.of("Bruh")));
            View bruh = cell(activity, "Bruh");
            search.setQuery(query, false);
            waitFor(() -> titles(activity, -1).size() == 1 && !titles(activity, -1).contains("Bruh"));
            View other = cell(activity, titles(activity, -1).get(0));
            // The test only has meaning if the cell that showed "Bruh" is the one reused.
            assertSame(bruh, other);
            other.performLongClick();
            idle();
            // No popup appears, so the long press on the reused cell does not open the menu "Bruh"
            // would have.
            assertNull(ShadowPopupMenu.getLatestPopupMenu());
        }
    }

    @Test
    public void sortMenuOrdersEachSectionAndPopularWithoutBackendKeepsTheGrid() throws Exception {
        SoundboardActivity activity = start();
        // This is the default order of section 3, the same order that sorting by "Date" brings
        // back at the end.
        assertEquals(List.of("Beep ", "Wow", "Oh no", "Bruh", "Random sound"), titles(activity, 3));
        sort(activity, "A-Z");
        assertEquals(List.of("Beep ", "Bruh", "Oh no", "Random sound", "Wow"), titles(activity, 3));
        sort(activity, "Z-A");
        assertEquals(List.of("Wow", "Random sound", "Oh no", "Bruh", "Beep "), titles(activity, 3));
        tap(activity, "Oh no");
        tap(activity, "Oh no");
        tap(activity, "Bruh");
        sort(activity, "Played");
        // "Oh no" has 2 taps and "Bruh" has 1; the untapped sounds keep the order they had under
        // Z-A: Wow, Random sound, Beep.
        assertEquals(List.of("Oh no", "Bruh", "Wow", "Random sound", "Beep "), titles(activity, 3));

        // popular asks the backend for the counters; when it cannot be reached the grid stays
        Field client = MemeApi.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        Dispatcher backend = ((OkHttpClient) client.get(MemeApi.getInstance())).dispatcher();
        // Without this wait, the idle callback could fire for the call made when the screen
        // started rather than for the request made by "Popular".
        waitFor(() -> MemeApi.getInstance().getState() == 1 && backend.runningCallsCount() == 0); // start's sync
        CountDownLatch asked = new CountDownLatch(1);
        // The dispatcher calls this once it has no calls left, that is, after the "Popular"
        // request has finished or failed.
        backend.setIdleCallback(asked::countDown);
        List<String> before = titles(activity, -1);
        sort(activity, "Popular");
        waitFor(() -> asked.getCount() == 0);
        assertEquals(before, titles(activity, -1));

        sort(activity, "Date");
        assertEquals(List.of("Beep ", "Wow", "Oh no", "Bruh", "Random sound"), titles(activity, 3));
    }

    static SoundPlayer player() {
        try {
            // A reflection failure becomes an AssertionError, so callers, including lambdas passed
            // to waitFor, need not declare checked exceptions.
            return (SoundPlayer) getStatic(SoundboardActivity.class, "soundPlayer");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void advance(long millis) {
        // This runs the main-looper tasks that fall due within the given simulated time, which is
        // how clips reach their end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static RecyclerView grid(SoundboardActivity activity) {
        return activity.findViewById(R.id.soundsRecyclerView);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The cell of a sound, scrolled into view. */
    static View cell(SoundboardActivity activity, String title) {
        // The first sound whose title matches wins; if no title matches, the method throws an
        // AssertionError.
        SoundGridAdapter adapter = (SoundGridAdapter) grid(activity).getAdapter();
        for (int s = 0; s < adapter.getSectionCount(); s++) {
            for (int o = 0; o < adapter.getSectionItemCount(s); o++) {
                if (adapter.getSound(s, o).getTitle().equals(title)) {
                    int position = adapter.getSectionItemPosition(s, o);
                    grid(activity).scrollToPosition(position);
                    // The forced layout makes the RecyclerView bind the position it scrolled to;
                    // without it, findViewHolderForAdapterPosition would return null.
                    layout(activity.getWindow().getDecorView());
                    return grid(activity).findViewHolderForAdapterPosition(position).itemView;
                }
            }
        }
        throw new AssertionError("no cell " + title);
    }

    /** Lists the community sound "Fine", still to download, and opens the search panel. */
    private static SearchView searchWithASoundToDownload(SoundboardActivity activity) {
        // This feeds the screen a community list that holds the one sound "Fine"; idle() lets the
        // grid rebuild before the search panel is opened.
        activity.applyCommunityJson("{\"timestamp\":7,\"androidversion\":\"\",\"data\":{\"Fine\":[0,5]}}");
        idle();
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_search_enable));
        return activity.findViewById(R.id.search_bar);
    }

    static void tap(SoundboardActivity activity, String title) {
        cell(activity, title).performClick();
        // Work posted by the click, such as starting playback or refreshing a cell, runs before
        // the caller asserts.
        idle();
    }

    private static void choose(View label, String title) {
        // The click opens the label's popup, which the overloaded choose then picks the entry
        // from.
        label.performClick();
        choose(ShadowPopupMenu.getLatestPopupMenu(), title);
    }

    private static void playMode(SoundboardActivity activity, String mode) {
        choose(activity.findViewById(R.id.playmode), mode);
    }

    private static void sort(SoundboardActivity activity, String order) {
        choose(activity.findViewById(R.id.sort), order);
    }

    /** The titles of one section in grid order, or of all sections for -1. */
    private static List<String> titles(SoundboardActivity activity, int section) {
        SoundGridAdapter adapter = (SoundGridAdapter) grid(activity).getAdapter();
        List<String> titles = new ArrayList<>();
        // For -1 the loop runs over sections 0 to the section count; for 3 it runs only over
        // section 3, since s starts at 3 and stops before 4.
        for (int s = Math.max(section, 0); s < (section < 0 ? adapter.getSectionCount() : section + 1); s++) {
            for (int o = 0; o < adapter.getSectionItemCount(s); o++) {
                titles.add(adapter.getSound(s, o).getTitle());
            }
        }
        return titles;
    }
}
