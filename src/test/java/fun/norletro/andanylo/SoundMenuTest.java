/*
 * Long-presses a cell in the sound grid and acts on the popup menu it opens, then checks the grid,
 * the database file, files on disk, started intents and dialogs. longPress finds the cell through
 * place, scrolls to it and lays the window out before clicking, and the named menu entry is then
 * chosen. Database checks open the file read-only on each call, and most checks go through waitFor
 * because the database writes and the video export finish later. PlayAccount.clear after each test
 * drops the subscription the premium tests set up.
 */
package fun.norletro.andanylo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import cn.pedant.SweetAlert.SweetAlertDialog;
import com.android.billingclient.api.PlayAccount;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** The sound menu a long press on a cell opens. */
public class SoundMenuTest extends AppTest {

    @Before
    public void clearFileProviderRoots() throws Exception {
        // FileProvider keeps its roots per authority in a static map, and each test has a new data dir
        ((Map<?, ?>) getStatic(FileProvider.class, "sCache")).clear();
    }

    @After
    public void endSubscription() {
        PlayAccount.clear();
    }

    @Test
    public void favouriteMovesTheSoundToTheSelectionAndBack() {
        SoundboardActivity activity = start();
        choose(longPress(activity, "Bruh"), "Add to favourites");
        waitFor(() -> "Selection".equals(sectionOf(activity, "Bruh")));
        // The favourite flag lands in the isFavorite column as 1, and the sound shows in the
        // Selection section until it is removed.
        waitFor(() -> dbLong(activity, "SELECT isFavorite FROM maintable WHERE name = 'Bruh'") == 1);

        choose(longPress(activity, "Bruh"), "Remove from favourites");
        waitFor(() -> "Classics".equals(sectionOf(activity, "Bruh")));
        waitFor(() -> dbLong(activity, "SELECT isFavorite FROM maintable WHERE name = 'Bruh'") == 0);
    }

    @Test
    public void renameCleansTheNameAndRestoreOrAnEmptyNameGoesBackToTheTitle() {
        SoundboardActivity activity = start();
        SoundItem sound = SoundDatabase.getInstance(activity).findByName("Level up");
        // The stored name drops # and keeps !, giving Max level!.
        rename(activity, "Max #level!", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Max level!", sound.getLabel());
        waitFor(() -> dbLong(activity, "SELECT COUNT(*) FROM maintable WHERE displayname = 'Max level!'") == 1);

        // No text is typed; the neutral button restores the title and the displayname value
        // disappears from the table.
        rename(activity, null, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Level up", sound.getLabel());
        waitFor(() -> dbLong(activity, "SELECT COUNT(*) FROM maintable WHERE displayname = 'Max level!'") == 0);
        // without a custom name there is nothing to restore
        choose(longPress(activity, "Level up"), "Rename");
        assertEquals(View.GONE, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());

        rename(activity, "Max", DialogInterface.BUTTON_POSITIVE);
        // Max is replaced by a name with nothing left after cleaning, and the label falls back to
        // the title rather than staying Max.
        rename(activity, " @#$ ", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Level up", sound.getLabel());
    }

    @Test
    public void deleteRemovesAnOwnRecordingsRowAndFileAndOnlyRecordingsOfferIt() throws Exception {
        SoundboardActivity activity = start();
        File file = record(activity, "Myrec");
        waitFor(() -> dbLong(activity, "SELECT COUNT(*) FROM maintable WHERE name = 'Myrec'") == 1);
        // A built-in sound's menu has no Delete entry; only the recording's does.
        assertFalse(entries(longPress(activity, "Bruh")).contains("Delete"));

        choose(longPress(activity, "Myrec"), "Delete");
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getButton(SweetAlertDialog.BUTTON_CANCEL).performClick();
        waitFor(() -> sectionOf(activity, "Myrec") == null);
        waitFor(() -> dbLong(activity, "SELECT COUNT(*) FROM maintable WHERE name = 'Myrec'") == 0);
        assertFalse(file.exists());
    }

    @Test
    public void communityLinkOpensTheSoundsPage() {
        SoundboardActivity activity = start();
        assertFalse(entries(longPress(activity, "Wow")).contains("Open community link"));
        // the links are read half a second after the start
        PopupMenu[] popup = new PopupMenu[1];
        // popup keeps the menu from the last try for the choose call below; each try long-presses
        // again because the links arrive after the start.
        waitFor(() -> entries(popup[0] = longPress(activity, "Level up")).contains("Open community link"));
        choose(popup[0], "Open community link");
        // The view intent is read from the application's shadow, where this start is recorded.
        Intent view = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://community.example/sounds/level-up", view.getDataString());
    }

    @Test
    public void setAsRingtoneNotificationOrAlarm() {
        SoundboardActivity activity = start();
        List<String> settings = Arrays.asList(Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND,
                Settings.System.ALARM_ALERT);
        List<String> flags = Arrays.asList(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM);
        List<String> names = Arrays.asList("Ringtone", "Notification", "Alarm");
        // Each pass inserts one more media row, so the type-th row holds this pass's flag and the
        // setting points at row id type + 1; Alarm, the third insert, gets id 3.
        for (int type = 0; type < 3; type++) {
            choose(longPress(activity, "Bruh"), "Set as ringtone");
            shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(type);
            idle();
            List<ShadowContentResolver.InsertStatement> rows = shadowOf(activity.getContentResolver()).getInsertStatements();
            assertEquals(type + 1, rows.size());
            assertEquals("Meme@Bruh.mp3", rows.get(type).getContentValues().getAsString(MediaStore.MediaColumns.TITLE));
            assertTrue(rows.get(type).getContentValues().getAsBoolean(flags.get(type)));
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (type + 1),
                    Settings.System.getString(activity.getContentResolver(), settings.get(type)));
            assertEquals("'Bruh' is set as " + names.get(type) + "!",
                    ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
        }
        // All three passes use one Bruh.mp3 in the external cache, of the length asserted here.
        assertEquals(5641, new File(activity.getExternalCacheDir(), "Bruh.mp3").length());
    }

    @Test
    public void ringtoneWithoutWriteSettingsOpensTheSettingsScreen() {
        SoundboardActivity activity = start();
        // the user has not allowed the app to modify system settings
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(longPress(activity, "Bruh"), "Set as ringtone");
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        assertEquals("package:fun.norletro.andanylo", intent.getDataString());
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void shareWithoutPremiumShowsTheVipDialogAndAWatchedAdSharesTheVideo() {
        // Mounted storage is set up before start, so the share and download paths find it.
        mountStorage();
        SoundboardActivity activity = start();
        choose(longPress(activity, "Bruh"), "Share");
        SweetAlertDialog vip = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sharing available for subscribed users. Or, watch AD.", vip.getContentText());
        File mp3 = new File(activity.getExternalCacheDir(), "Bruh.mp3");
        // Nothing is written before the user chooses; the mp3 appears only once the share runs.
        assertFalse(mp3.exists());

        // the remembered share runs once the ad's reward is earned: the gif and the mp3 as one mp4
        vip.findViewById(cn.pedant.SweetAlert.R.id.neutral_button).performClick();
        Intent send = sent(activity);
        assertEquals("video/mp4", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString()
                .startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()));
        assertEquals(5641, mp3.length());
    }

    @Test
    public void premiumDownloadsTheMp3OrTheVideoWithItsAnimation() throws Exception {
        PlayAccount.owns("vip_subscription", 0);
        mountStorage();
        SoundboardActivity activity = start();
        // Premium comes from the purchase check after the start, so the test waits for isPremium
        // before using the menu.
        waitFor(activity::isPremium);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "norletro");

        record(activity, "Myrec");
        choose(longPress(activity, "Myrec"), "Download");
        // The 4-byte recording lands as Myrec.mp3 with the same 4-byte length.
        assertEquals(4, new File(dir, "Myrec.mp3").length());
        assertEquals("Meme downloaded!", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());

        choose(longPress(activity, "Bruh"), "Download");
        // the confirmation comes from ffmpeg's thread; the mp4 replaces the mp3
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && "Meme downloaded!".equals(((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText()));
        assertFalse(new File(dir, "Bruh.mp3").exists());
        byte[] mp4 = Files.readAllBytes(new File(dir, "Bruh.mp4").toPath());
        // Bytes 4 to 7 of an MP4 file hold the ftyp box type, which shows a real video was
        // written.
        assertEquals("ftyp", new String(mp4, 4, 4, "US-ASCII"));
    }

    @Test
    public void aVideoExportThatFailsFallsBackToTheMp3() throws Exception {
        PlayAccount.owns("vip_subscription", 0);
        mountStorage();
        SoundboardActivity activity = start();
        waitFor(activity::isPremium);
        // Debian's ffmpeg cannot decode an animated WebP
        choose(longPress(activity, "Oh no"), "Share");
        Intent send = sent(activity);
        assertEquals("audio/mp3", send.getType());
        // The fallback shares the mp3 through the FileProvider authority under the external_cache
        // root, with the space in Oh no encoded as %20.
        assertEquals("content://fun.norletro.andanylo.fileprovider/external_cache/Oh%20no.mp3",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertNotEquals(0, new File(activity.getExternalCacheDir(), "Oh no.mp3").length());
    }

    /** Shared storage as a device has it: mounted, with the public folders under its root. */
    private static void mountStorage() {
        // Storage is reported as mounted, and the public folders are placed under the storage root
        // so Downloads lies inside it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    /** A recording as the recorder returns it: its file in the external cache and its name in the result. */
    private static File record(SoundboardActivity activity, String name) throws Exception {
        File file = new File(activity.getExternalCacheDir(), name + ".3gpp");
        Files.write(file.toPath(), new byte[] {1, 2, 3, 4});
        // The recorder's result is fed straight into onActivityResult with request code 314,
        // carrying the name and a timestamp as extras.
        activity.onActivityResult(314, Activity.RESULT_OK, new Intent()
                .putExtra("fun.norletro.andanylo.RECORDED_FILENAME", name)
                .putExtra("fun.norletro.andanylo.RECORDED_TIMESTAMP", 1700000000L));
        // Returns only after the recording shows in the My Records section.
        waitFor(() -> "My Records".equals(sectionOf(activity, name)));
        return file;
    }

    private static Intent sent(SoundboardActivity activity) {
        Intent[] chooser = new Intent[1];
        // Assigns inside the lambda so the first started intent is kept; it must be a chooser
        // wrapping an ACTION_SEND intent.
        waitFor(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private static void rename(SoundboardActivity activity, String text, int button) {
        choose(longPress(activity, "Level up"), "Rename");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With null text the field is left as the dialog filled it before the button is clicked.
        if (text != null) {
            editText(dialog.getWindow().getDecorView()).setText(text);
        }
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Depth-first search of the view tree for the first EditText, or null if there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static PopupMenu longPress(SoundboardActivity activity, String title) {
        RecyclerView grid = activity.findViewById(R.id.soundsRecyclerView);
        SoundGridAdapter adapter = (SoundGridAdapter) grid.getAdapter();
        int[] place = place(activity, title);
        // The (section, offset) pair is converted to the flat adapter position the grid uses.
        int position = adapter.getSectionItemPosition(place[0], place[1]);
        // A view holder exists only for a laid-out position, so the grid is scrolled there and the
        // window laid out before the long click; otherwise findViewHolderForAdapterPosition would
        // return null.
        grid.scrollToPosition(position);
        layout(activity.getWindow().getDecorView());
        grid.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        idle();
        // Returns the last popup shown, which the long press opened.
        return ShadowPopupMenu.getLatestPopupMenu();
    }


    private static List<String> entries(PopupMenu popup) {
        String[] titles = new String[popup.getMenu().size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = popup.getMenu().getItem(i).getTitle().toString();
        }
        return Arrays.asList(titles);
    }

    /** {section, offset} of the cell that shows the sound, or null. */
    private static int[] place(SoundboardActivity activity, String title) {
        // Scans sections in order and cells within them by title, not label, so renamed sounds are
        // still found; the first match wins.
        SoundGridAdapter adapter = (SoundGridAdapter) ((RecyclerView) activity.findViewById(R.id.soundsRecyclerView)).getAdapter();
        for (int s = 0; s < adapter.getSectionCount(); s++) {
            for (int i = 0; i < adapter.getSectionItemCount(s); i++) {
                if (adapter.getSound(s, i).getTitle().equals(title)) {
                    return new int[] {s, i};
                }
            }
        }
        return null;
    }

    private static String sectionOf(SoundboardActivity activity, String title) {
        int[] place = place(activity, title);
        // The section index picks the name from menu_categories, so section order must match that
        // array.
        return place == null ? null : activity.getResources().getStringArray(R.array.menu_categories)[place[0]];
    }

    private static long dbLong(SoundboardActivity activity, String sql) {
        // Opens the file read-only per call and closes it in finally, so each poll of waitFor
        // reads the rows as they stand at that moment.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("norletro.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            return StartTest.count(db, sql);
        } finally {
            db.close();
        }
    }
}
