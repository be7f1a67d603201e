/*
 * Tests the Community section end to end against CommunityServer, which serves a per-test copy of
 * the resource folder: listing and downloading into the shared cache file, playback from it, tap
 * counters and the popular sort, suggestions and the update dialog. Each step goes through the
 * Community sync button and waits for MemeApi's state to settle; state 1 is treated as settled
 * with nothing left to fetch, state 3 as listed but not all downloaded. In startThenServe the
 * server starts only after the launch's sync has ended in state 1. Tests change the served files
 * between syncs to cause failures and new sounds.
 */
package fun.norletro.andanylo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import backend.CommunityServer;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Community sync and downloads, popular counters, suggestions and the update notice, against the
 * backend stand-in serving a copy of src/test/resources/community. Each test launches with nothing
 * listening (the launch's own sync fails), then brings the backend up and uses the sync button.
 */
public class CommunityTest extends AppTest {
    /**
     * Index of the Community section in the grid adapter and of its entry in the toolbar's section
     * menu.
     */
    private static final int COMMUNITY = 1;
    /**
     * A new folder for each test, removed afterwards, so deleting or adding served files never
     * touches the resources.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File folder;
    private CommunityServer server;

    @Before
    public void backend() throws Exception {
        folder = tmp.newFolder();
        for (File f : new File("src/test/resources/community").listFiles()) {
            Files.copy(f.toPath(), new File(folder, f.getName()).toPath());
        }
        // Created but not listening; tests start it when they need it.
        server = new CommunityServer(folder);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    @Test
    public void syncListsTheCommunitySoundsThenDownloadsThemIntoTheCacheFileAndTheyPlayFromThere() throws Exception {
        SoundboardActivity activity = startThenServe();
        SoundGridAdapter adapter = adapter(activity);
        // State 3: listed and merged, nothing downloaded yet.
        tapSync(activity, 3);
        // listed and merged, not yet downloaded: the sync button offers the download
        assertEquals(R.drawable.ic_cloud_download, shadowOf(showCommunity(activity).getIcon()).getCreatedFromResId());
        SoundItem ding = adapter.getSound(COMMUNITY, 0), job = adapter.getSound(COMMUNITY, 1);
        assertEquals(Arrays.asList("Ding dong", "Good job"), Arrays.asList(ding.getTitle(), job.getTitle()));
        // An undownloaded sound's cell shows the progress icon.
        assertEquals(View.VISIBLE, cell(activity, position(adapter, "Ding dong")).findViewById(R.id.progressIcon).getVisibility());

        // The second tap downloads; the state becomes 1 once every file is in.
        tapSync(activity, 1);
        // each file is appended to the shared cache file after its 3-byte marker, at the recorded offset and length
        byte[] cache = Files.readAllBytes(new File(activity.getExternalCacheDir(), activity.getString(R.string.cache_file_name)).toPath());
        // The marker plus the three served files; 2097 is Ding dong.mid, the same number the
        // auto-download test sees added by a copy of it.
        assertEquals(3 + 2097 + 2025 + 972, cache.length);
        assertArrayEquals(served("Ding dong.mid"), slice(cache, ding.getLocalOffset(), ding.getLocalLength()));
        assertArrayEquals(served("Good job.mid"), slice(cache, job.getLocalOffset(), job.getLocalLength()));
        assertArrayEquals(served("Good job.gif"), slice(cache, job.getAssetOffset(), job.getAssetLength()));
        // the cell plays the sound, read from its slice of the cache file
        cell(activity, position(adapter, "Ding dong")).performClick();
        assertEquals(View.VISIBLE, cell(activity, position(adapter, "Ding dong")).findViewById(R.id.stopButton).getVisibility());
        // loadSoundBytes returns exactly the served bytes, so playback reads the slice of the
        // cache file.
        assertArrayEquals(served("Ding dong.mid"), ((SoundPlayer) getStatic(SoundboardActivity.class, "soundPlayer")).loadSoundBytes(ding));
    }

    @Test
    public void aSyncOfManyNewSoundsDownloadsEveryOneAndLeavesNothingPending() throws Exception {
        // Twenty extra sounds, each with audio and a gif, put forty more files into the download
        // queue of a single sync.
        for (int i = 1; i <= 20; i++) {
            Files.copy(new File(folder, "Ding dong.mid").toPath(), new File(folder, "Sound " + i + ".mid").toPath());
            Files.copy(new File(folder, "Good job.gif").toPath(), new File(folder, "Sound " + i + ".gif").toPath());
        }
        SoundboardActivity activity = startThenServe();
        tapSync(activity, 3);
        tapSync(activity, 1);
        for (int i = 1; i <= 20; i++) {
            SoundItem sound = SoundDatabase.getInstance(activity).findByName("Sound " + i);
            assertTrue(sound.getTitle(), sound.isLocalAvailable() && sound.isAssetAvailable());
        }
        // The queue drains fully, with nothing left behind.
        assertTrue(DownloadManager.getPending().isEmpty());
    }

    @Test
    public void withAutoDownloadASyncDownloadsAtOnceAndALaterListMergesAndAppendsOnlyTheNewSound() throws Exception {
        SoundboardActivity activity = startThenServe();
        // With auto download on, one tap lists and downloads, settling straight in state 1.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.autoupdate_allowed), true).commit();
        tapSync(activity, 1);
        File cache = new File(activity.getExternalCacheDir(), activity.getString(R.string.cache_file_name));
        // Size of the cache file before a new sound is served.
        long size = cache.length();
        assertTrue(SoundDatabase.getInstance(activity).findByName("Good job").isAssetAvailable());

        // A copy of Ding dong.mid under a new name makes a new sound of 2097 bytes with no gif.
        Files.copy(new File(folder, "Ding dong.mid").toPath(), new File(folder, "Bell.mid").toPath());
        tapSync(activity, 1);
        assertEquals(3, adapter(activity).getSectionItemCount(COMMUNITY));
        // The new sound starts at the old end of the file and the file grows by its length only,
        // so existing data is neither rewritten nor appended twice.
        assertEquals(size, SoundDatabase.getInstance(activity).findByName("Bell").getLocalOffset());
        assertEquals(size + 2097, cache.length());
    }

    @Test
    public void aFailedDownloadIsCountedAndLeavesTheSyncButtonReadyToDownloadTheRest() throws Exception {
        SoundboardActivity activity = startThenServe();
        tapSync(activity, 3);
        File gif = new File(folder, "Good job.gif");
        byte[] bytes = Files.readAllBytes(gif.toPath());
        // Without the gif its download fails while the audio succeeds, and the sync settles back
        // in state 3 because one file is still missing.
        gif.delete();
        tapSync(activity, 3);
        SoundItem job = SoundDatabase.getInstance(activity).findByName("Good job");
        assertTrue(job.isLocalAvailable());
        assertFalse(job.isAssetAvailable());

        // With the file back, a sync fetches only what was left and settles in state 1.
        Files.write(gif.toPath(), bytes);
        tapSync(activity, 1);
        assertTrue(job.isAssetAvailable());
    }

    @Test
    public void aListTheServerAnswersWithAnErrorLeavesTheSyncButtonIdle() throws Exception {
        SoundboardActivity activity = startThenServe();
        // the served folder is gone: the list request gets an error status
        for (File f : folder.listFiles()) {
            f.delete();
        }
        // delete returns true only for an empty folder, so the loop must have removed every file;
        // the list request then gets an error status.
        assertTrue(folder.delete());
        tapSync(activity, 1);
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        waitFor(() -> {
            // the toolbar rebuilds its menu on the next frame
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return shadowOf(toolbar.getMenu().findItem(R.id.action_sync).getIcon()).getCreatedFromResId() == R.drawable.ic_cloud_queue;
        });
    }

    @Test
    public void tappingAnUndownloadedCommunitySoundDownloadsJustThatSound() throws Exception {
        SoundboardActivity activity = startThenServe();
        tapSync(activity, 3);
        cell(activity, position(adapter(activity), "Ding dong")).performClick();
        // The tap fetches that sound alone and settles in state 1, while Good job stays
        // undownloaded.
        waitFor(() -> MemeApi.getInstance().getState() == 1);
        assertTrue(SoundDatabase.getInstance(activity).findByName("Ding dong").isLocalAvailable());
        assertFalse(SoundDatabase.getInstance(activity).findByName("Good job").isLocalAvailable());
    }

    @Test
    public void aListedNameThatWouldLeaveTheCacheDirIsSkipped() {
        SoundboardActivity activity = start();
        // No server is involved: the JSON is applied directly; a name with ".." segments would
        // point outside the cache directory if used as a file name, so it is dropped while Fine is
        // added.
        activity.applyCommunityJson("{\"timestamp\":7,\"androidversion\":\"\",\"data\":{\"../../x\":[1,5],\"Fine\":[0,5]}}");
        idle();
        assertNull(SoundDatabase.getInstance(activity).findByName("../../x"));
        assertNotNull(SoundDatabase.getInstance(activity).findByName("Fine"));
    }

    @Test
    public void localCountersArePostedAndTheTotalsShowInTheCellsAndThePopularSort() throws Exception {
        SoundboardActivity activity = startThenServe();
        SoundGridAdapter adapter = adapter(activity);
        // another device's taps are already counted there
        new OkHttpClient().newCall(new Request.Builder().url("http://backend.example/api/setMemeCounters").post(RequestBody.create(
                "{\"id\":\"x\",\"timestamp\":1,\"os\":\"android\",\"data\":{\"Bruh\":5}}", MediaType.get("application/json"))).build()).execute().close();
        tap(activity, "Wow");
        tap(activity, "Wow");
        tap(activity, "Bruh");
        // The next test shows that pause and resume are what put the taps into the stored records
        // a sync posts.
        controller.pause().resume();
        tapSync(activity, 3);

        activity.findViewById(R.id.sort).performClick();
        PopupMenu sort = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(sort).getOnMenuItemClickListener().onMenuItemClick(sort.getMenu().findItem(R.id.action_popular));
        // After the popular choice section 3 is sorted by count: Bruh with 7 comes before Wow with
        // 4.
        waitFor(() -> adapter.getSound(3, 0).getTitle().equals("Bruh"));
        assertEquals("Wow", adapter.getSound(3, 1).getTitle());
        // a cell shows its own taps plus the global total: 1 + (5 + 1), 2 + 2
        assertEquals("7", count(activity, "Bruh"));
        assertEquals("4", count(activity, "Wow"));
    }

    @Test
    public void localCountersAreKeptUntilTheServerHasAnsweredThem() throws Exception {
        SoundboardActivity activity = start();
        // The server is not started here, so this sync fails, and so does the one after the tap.
        waitFor(() -> MemeApi.getInstance().getState() == 1);
        tap(activity, "Wow");
        controller.pause().resume();
        tapSync(activity, 1);
        // The failed post leaves the record of Wow's tap in place.
        assertTrue(records(activity).contains("\"Wow\":1"));

        server.start();
        // Once the server answers, the record is removed; the state is 3 because the listed sounds
        // are not downloaded.
        tapSync(activity, 3);
        waitFor(() -> records(activity).isEmpty());
    }

    @Test
    public void theCommunityInfoLeadsToTheSuggestionWhichSendsTheCleanedText() throws Exception {
        SoundboardActivity activity = startThenServe();
        suggest(activity, "Hi, there!");
        waitFor(() -> !server.suggestions().isEmpty());
        // Cleaning removed the comma and the exclamation mark.
        assertEquals(Arrays.asList("Hi there"), server.suggestions());
    }

    @Test
    public void aSuggestionOfFewerThanThreeCharactersAfterCleaningIsNotSent() throws Exception {
        SoundboardActivity activity = startThenServe();
        // "o.k!" cleans to two characters and is never sent; "o k" keeps its space and has three.
        suggest(activity, "o.k!");
        suggest(activity, "o k");
        waitFor(() -> !server.suggestions().isEmpty());
        assertEquals(Arrays.asList("o k"), server.suggestions());
    }

    @Test
    public void aListOfANewerAppVersionShowsTheUpdateDialogOnce() throws Exception {
        SoundboardActivity activity = startThenServe();
        // The count covers every dialog shown during the test, so 1 after the second sync means
        // 1.82 showed no second dialog.
        assertEquals(1, syncOffering(activity, "1.81"));
        assertEquals(1, syncOffering(activity, "1.82"));
    }

    @Test
    public void aListOfTheAppsOwnVersionShowsNoUpdateDialog() throws Exception {
        SoundboardActivity activity = startThenServe();
        // 1.80 is offered as the app's own version, and no dialog follows.
        assertEquals(0, syncOffering(activity, "1.80"));
    }

    /** Launches with nothing listening, waits for the launch's sync to fail, then brings the backend up. */
    private SoundboardActivity startThenServe() throws Exception {
        SoundboardActivity activity = start();
        // State 1 here is the end of the failed launch sync.
        waitFor(() -> MemeApi.getInstance().getState() == 1);
        server.start();
        return activity;
    }

    /** Taps the sync button on the Community section and waits for the state it settles in. */
    private static void tapSync(SoundboardActivity activity, int settled) {
        // Calls the activity's handler with the sync item directly instead of clicking it in the
        // toolbar.
        activity.onOptionsItemSelected(showCommunity(activity));
        waitFor(() -> MemeApi.getInstance().getState() == settled);
        // Idles once more after the state is reached, so UI updates posted on reaching it have
        // run.
        idle();
    }

    /** The server offers only an app version; a sync, then the update dialogs shown so far. */
    private long syncOffering(SoundboardActivity activity, String version) throws Exception {
        // Clearing the folder removes every sound from the list, so only the version file is
        // served.
        for (File f : folder.listFiles()) {
            f.delete();
        }
        Files.writeString(new File(folder, "androidversion").toPath(), version);
        tapSync(activity, 1);
        // Counts by title prefix over all dialogs shown since the test began, not only this
        // sync's.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && shadowOf((AlertDialog) d).getTitle().toString().startsWith("A new version ")).count();
    }

    private static void suggest(SoundboardActivity activity, String text) {
        // The title in the Community header opens its info dialog; that dialog's positive button
        // opens the suggestion dialog.
        cell(activity, adapter(activity).getSectionHeaderPosition(COMMUNITY)).findViewById(R.id.title).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Jumps to the Community section with the section menu and returns its sync button. */
    private static MenuItem showCommunity(SoundboardActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        toolbar.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The COMMUNITY entry of the section menu moves the grid to that section.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(COMMUNITY));
        // The layout pass updates the toolbar, whose sync item must then be visible.
        layout(activity.getWindow().getDecorView());
        MenuItem sync = toolbar.getMenu().findItem(R.id.action_sync);
        assertTrue(sync.isVisible());
        return sync;
    }

    private static SoundGridAdapter adapter(SoundboardActivity activity) {
        return (SoundGridAdapter) ((RecyclerView) activity.findViewById(R.id.soundsRecyclerView)).getAdapter();
    }

    private static int position(SoundGridAdapter adapter, String title) {
        for (int s = 0; s < adapter.getSectionCount(); s++) {
            for (int i = 0; i < adapter.getSectionItemCount(s); i++) {
                if (adapter.getSound(s, i).getTitle().equals(title)) {
                    return adapter.getSectionItemPosition(s, i);
                }
            }
        }
        throw new AssertionError("no cell " + title);
    }

    private static View cell(SoundboardActivity activity, int position) {
        RecyclerView grid = activity.findViewById(R.id.soundsRecyclerView);
        // Scrolls even when the cell is already on screen, then lays out so its holder exists.
        grid.scrollToPosition(position);
        layout(activity.getWindow().getDecorView());
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tap(SoundboardActivity activity, String title) {
        cell(activity, position(adapter(activity), title)).performClick();
        idle();
    }

    private static String count(SoundboardActivity activity, String title) {
        return ((TextView) cell(activity, position(adapter(activity), title)).findViewById(R.id.countView)).getText().toString();
    }

    private static String records(SoundboardActivity activity) {
        // An empty string when nothing is stored.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(activity.getString(R.string.pref_memes_records), "");
    }

    private byte[] served(String name) throws Exception {
        // Reads the resource folder, not the served copy, so it still holds files a test deleted.
        return Files.readAllBytes(new File("src/test/resources/community", name).toPath());
    }

    private static byte[] slice(byte[] bytes, long offset, int length) {
        // Offset and end are cast to int, which holds for cache files under 2 GiB.
        return Arrays.copyOfRange(bytes, (int) offset, (int) offset + length);
    }
}
