/*
 * Exercises the recorder from start to finish: the import menu's request for the microphone, a
 * RecorderActivity built from the intent the soundboard started, the playback controls, renaming,
 * saving, and the result fed back into the soundboard's "My Records" section. The shadow
 * MediaRecorder writes no audio, so record() runs the external ffmpeg tool to write a one-second
 * 440 Hz tone at the recorder's output path, and ffmpeg must be on the PATH. Robolectric does not
 * carry an activity result back on its own, so each test passes the recorder's result code and
 * intent to receiveResult by hand.
 */
package fun.norletro.andanylo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Recording a clip from the import menu into My Records. */
public class RecordTest extends AppTest {

    @Test
    public void recordAudioAsksForTheMicrophoneThenRecordsPlaysRenamesAndSavesIntoMyRecords() throws Exception {
        SoundboardActivity activity = start();
        importMenu(activity, "Record audio");
        // nothing granted yet: the microphone is asked for (the system shows one request at a time)
        // and the recorder waits for the next tap
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), permissionRequests(activity));

        IntentForResult started = openRecorder(activity);
        // The recorder is built from the intent the soundboard started, so it gets that intent's
        // extras.
        RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class, started.intent).setup().get();
        String path = record(recorder);

        // stop: the take plays back over the whole seek bar
        click(recorder, R.id.bt_playPause);
        SeekBar seekBar = recorder.findViewById(R.id.seekBar);
        assertEquals(1000, seekBar.getMax());
        assertEquals(ShadowMediaPlayer.State.STARTED, player(recorder).getState());
        seekBar.setProgress(500);
        // setProgress alone does not seek, so the listener's end-of-drag callback is called by
        // hand, as a finished drag would call it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle();
        assertEquals(500, player(recorder).getCurrentPositionRaw());
        // Positions show as minutes, seconds and tenths: 500 ms gives "00:00.5", and the forward
        // button then moves to the 1000 ms end, which gives "00:01.0".
        assertEquals("00:00.5", text(recorder, R.id.tx_position));
        recorder.findViewById(R.id.bt_forward).performClick();
        assertEquals("00:01.0", text(recorder, R.id.tx_position));
        assertEquals(1000, seekBar.getProgress());

        rename(recorder, "Hello there");
        assertEquals("Hello there", text(recorder, R.id.tx_name));
        // Renaming moves the file inside the external cache directory, with the ".3gpp" extension,
        // and leaves nothing at the old path.
        File renamed = new File(activity.getExternalCacheDir(), "Hello there.3gpp");
        assertTrue(renamed.exists());
        assertFalse(new File(path).exists());

        click(recorder, R.id.bt_save);
        assertTrue(recorder.isFinishing());
        // The recorder's result is delivered by hand, as though the system had returned it to the
        // soundboard.
        shadowOf(activity).receiveResult(started.intent, shadowOf(recorder).getResultCode(),
                shadowOf(recorder).getResultIntent());
        SoundGridAdapter adapter = adapter(activity);
        // The test polls because the new record reaches the adapter after the result has been
        // handled.
        waitFor(() -> adapter.getSectionItemCount(myRecords(activity)) == 1);
        SoundItem sound = adapter.getSound(myRecords(activity), 0);
        assertEquals("Hello there", sound.getTitle());
        assertEquals(renamed.getPath(), sound.getLocalPath());
        assertEquals("[My Records] + Hello there", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTakeIsNamedRecPlusItsTimeAndNewNamesAreCleanedCappedAndNeverOverwriteAFile() throws Exception {
        RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RecorderActivity.class)).setup().get();
        String path = record(recorder);
        // The name is read straight after recording, before any rename, so it is the default name
        // the last assertion rebuilds.
        String name = text(recorder, R.id.tx_name);
        File cache = recorder.getExternalCacheDir();
        assertEquals(new File(cache, name + ".3gpp").getPath(), path);
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, shadowOf(recorder.recorder).getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, shadowOf(recorder.recorder).getAudioEncoder());
        click(recorder, R.id.bt_playPause);

        // only letters, digits and spaces stay, and at most 24 of them
        rename(recorder, " Take #1: abcdefghijklmnopqrstuvwxyz");
        // Worked through: "#" and ":" are dropped, the leading space goes, and "Take 1 " (7
        // characters) plus "a" to "q" (17 letters) makes the cap of 24.
        assertEquals("Take 1 abcdefghijklmnopq", text(recorder, R.id.tx_name));
        File renamed = new File(cache, "Take 1 abcdefghijklmnopq.3gpp");
        assertTrue(renamed.exists());
        // nothing left after cleaning: no change
        rename(recorder, "?!");
        assertEquals("Take 1 abcdefghijklmnopq", text(recorder, R.id.tx_name));
        // a name whose file exists is refused
        File taken = new File(cache, "Taken.3gpp");
        assertTrue(taken.createNewFile());
        rename(recorder, "Taken");
        assertEquals("Take 1 abcdefghijklmnopq", text(recorder, R.id.tx_name));
        assertTrue(renamed.exists());
        // The existing file still has a length of 0, so the refused rename did not write over it.
        assertEquals(0, taken.length());

        click(recorder, R.id.bt_save);
        Intent result = shadowOf(recorder).getResultIntent();
        assertEquals("Take 1 abcdefghijklmnopq", result.getStringExtra("fun.norletro.andanylo.RECORDED_FILENAME"));
        // the time returned is the take's, in seconds: the default name was made from it
        long seconds = result.getLongExtra("fun.norletro.andanylo.RECORDED_TIMESTAMP", 0);
        // The extra is in seconds, so it is multiplied by 1000 to get the milliseconds
        // SimpleDateFormat expects; both names use the default time zone.
        assertEquals(name, "REC" + new SimpleDateFormat("yyMMddHHmmss").format(seconds * 1000));
    }

    @Test
    public void theLimitEndsATakeBackDiscardsItAndATakenNameBecomesRecPlusTheTakesTime() throws Exception {
        SoundboardActivity activity = start();
        IntentForResult started = openRecorder(activity);
        RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class, started.intent).setup().get();
        String path = record(recorder);
        assertEquals(15000, shadowOf(recorder.recorder).getMaxDuration());
        // the recorder reports the limit: the take ends and plays back
        recorder.onInfo(recorder.recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        idle();
        assertEquals("Playing", text(recorder, R.id.tx_status));
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.bt_save).getVisibility());
        // back: the file goes and nothing comes back
        recorder.onBackPressed();
        assertFalse(new File(path).exists());
        shadowOf(activity).receiveResult(started.intent, shadowOf(recorder).getResultCode(),
                shadowOf(recorder).getResultIntent());
        idle();
        // The discarded take added nothing to "My Records".
        assertEquals(0, adapter(activity).getSectionItemCount(myRecords(activity)));

        // a take saved under a built-in sound's name is renamed REC + the take's time
        started = openRecorder(activity);
        recorder = Robolectric.buildActivity(RecorderActivity.class, started.intent).setup().get();
        record(recorder);
        click(recorder, R.id.bt_playPause);
        // "Bruh" is the name of a built-in sound, so saving under it must not keep that name.
        rename(recorder, "Bruh");
        click(recorder, R.id.bt_save);
        Intent result = shadowOf(recorder).getResultIntent();
        String expected = "REC" + new SimpleDateFormat("yyMMddHHmmss")
                .format(result.getLongExtra("fun.norletro.andanylo.RECORDED_TIMESTAMP", 0) * 1000);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        SoundGridAdapter adapter = adapter(activity);
        waitFor(() -> adapter.getSectionItemCount(myRecords(activity)) == 1);
        assertEquals(expected, adapter.getSound(myRecords(activity), 0).getTitle());
        File cache = activity.getExternalCacheDir();
        // The take's data now sits under the REC name and is not empty, and no "Bruh.3gpp" was
        // made.
        assertTrue(new File(cache, expected + ".3gpp").length() > 0);
        assertFalse(new File(cache, "Bruh.3gpp").exists());
    }

    // ---- helpers: the user's taps and the host's part ----

    static void importMenu(SoundboardActivity activity, String entry) {
        // The layout pass makes the toolbar's action view exist and be attached, so it can be
        // clicked.
        layout(activity.getWindow().getDecorView());
        activity.findViewById(R.id.action_my).performClick();
        choose(ShadowPopupMenu.getLatestPopupMenu(), entry);
    }

    /** What the activity asked the system for since the last look: the permission screens it started. */
    static List<String> permissionRequests(Activity activity) {
        List<String> asked = new ArrayList<>();
        IntentForResult request;
        // Every started intent is taken off the queue and must be a permission screen; its
        // permission names are collected in the order they were asked for.
        while ((request = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.intent.getAction());
            asked.addAll(Arrays.asList(request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        }
        return asked;
    }

    /** Grants what the import menu asks for, as the user would, and starts the recorder from the menu. */
    static IntentForResult openRecorder(SoundboardActivity activity) {
        String[] asked = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO};
        // Pending requests are drained first, so the next intent started for a result is the
        // recorder itself.
        permissionRequests(activity);
        shadowOf(activity.getApplication()).grantPermissions(asked);
        // The new int[3] is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so all three
        // permissions are reported as granted.
        activity.onRequestPermissionsResult(0, asked, new int[3]);
        importMenu(activity, "Record audio");
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecorderActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** Taps record; the microphone's bytes land at the recorder's output path, as on a device. */
    static String record(RecorderActivity recorder) throws Exception {
        // On a fresh recorder, the first tap on the play/pause button starts recording.
        click(recorder, R.id.bt_playPause);
        String path = shadowOf(recorder.recorder).getOutputPath();
        // The tone comes from ffmpeg's lavfi sine source, encoded as AAC in a 3GP container and
        // written to the path the recorder was given.
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=1", "-c:a", "aac", "-f", "3gp", path);
        return path;
    }

    static void ffmpeg(String... args) throws Exception {
        // -nostdin keeps ffmpeg from waiting for input, and -y lets it overwrite the file at the
        // output path.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-loglevel", "error", "-y"));
        command.addAll(Arrays.asList(args));
        // inheritIO sends ffmpeg's errors to the test output, and an exit code other than 0 fails
        // the test.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    static void rename(RecorderActivity recorder, String name) {
        recorder.findViewById(R.id.tx_name).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ShadowMediaPlayer player(RecorderActivity recorder) throws Exception {
        // The recorder's MediaPlayer is private, so it is reached by reflection to inspect its
        // shadow.
        Field player = RecorderActivity.class.getDeclaredField("player");
        player.setAccessible(true);
        return shadowOf((MediaPlayer) player.get(recorder));
    }

    static SoundGridAdapter adapter(SoundboardActivity activity) {
        return (SoundGridAdapter) ((RecyclerView) activity.findViewById(R.id.soundsRecyclerView)).getAdapter();
    }

    static int myRecords(SoundboardActivity activity) {
        // The position of "My Records" in the category array is used as its section index in the
        // adapter; it is -1 if the entry is missing.
        return Arrays.asList(activity.getResources().getStringArray(R.array.menu_categories)).indexOf("My Records");
    }
}
