/*
 * Runs the import flow end to end. The import menu starts a chooser or camera intent, and the
 * picked file goes to a trimmer activity that the test builds and runs itself. The trimmed result
 * is then converted with real ffmpeg runs and added to the My Records section. Media fixtures are
 * generated with ffmpeg's lavfi sources into a temporary folder. Conversion finishes
 * asynchronously, so outcomes are polled with waitFor.
 */
package fun.norletro.andanylo;

import static fun.norletro.andanylo.RecordTest.adapter;
import static fun.norletro.andanylo.RecordTest.ffmpeg;
import static fun.norletro.andanylo.RecordTest.importMenu;
import static fun.norletro.andanylo.RecordTest.myRecords;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import cn.pedant.SweetAlert.SweetAlertDialog;
import com.gowtham.library.utils.TrimActivity;
import com.gowtham.library.utils.TrimType;
import com.gowtham.library.utils.TrimVideo;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Importing a picked or recorded video or audio file into My Records. */
public class ImportTest extends AppTest {
    /**
     * JUnit creates a fresh folder per test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aPickedVideoIsTrimmedConvertedToGifAndAacAndAddedToMyRecordsWithItsAnimation() throws Exception {
        SoundboardActivity activity = start();
        importMenu(activity, "Import video or audio");
        // The chooser wraps a GET_CONTENT intent that allows both audio and video types.
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        Intent content = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertArrayEquals(new String[] {"audio/*", "video/*"}, content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        // the user picks a two-second video of a red screen and a tone
        File video = tmp.newFile("clip.mp4");
        // A two-second 64x48 red video with a 440 Hz tone; -shortest makes the output end with the
        // shorter stream.
        ffmpeg("-f", "lavfi", "-i", "color=c=red:s=64x48:d=2", "-f", "lavfi", "-i", "sine=frequency=440:duration=2",
                "-c:v", "mpeg4", "-c:a", "aac", "-shortest", video.getPath());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        // trim returns the trimmer's output path, and the activity goes on to convert that file.
        String trimmed = trim(activity);

        SoundGridAdapter adapter = adapter(activity);
        waitFor(() -> adapter.getSectionItemCount(myRecords(activity)) == 1);
        SoundItem sound = adapter.getSound(myRecords(activity), 0);
        // The sound is named IMP plus twelve digits. It gets an AAC file and a GIF, both named
        // after the title in the external cache, and is prepared because it has an animation.
        assertTrue(sound.getTitle().matches("IMP\\d{12}"));
        File cache = activity.getExternalCacheDir();
        assertEquals(new File(cache, sound.getTitle() + ".aac").getPath(), sound.getLocalPath());
        assertTrue(new File(sound.getLocalPath()).length() > 0);
        assertEquals(new File(cache, sound.getTitle() + ".gif").getPath(), sound.getAssetPath());
        assertTrue(sound.isPrepared());
        // The trimmer's intermediate file is deleted once the import is done.
        assertFalse(new File(trimmed).exists());

        // the cell shows the gif's first frame, which is kept as the sound's thumbnail
        RecyclerView grid = activity.findViewById(R.id.soundsRecyclerView);
        int position = adapter.getSectionItemPosition(myRecords(activity), 0);
        grid.scrollToPosition(position);
        // Scrolling alone creates no view holder; a layout pass is needed before the cell can be
        // found.
        layout(activity.getWindow().getDecorView());
        ImageView image = grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.gifView);
        Bitmap frame = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The cell's bitmap is 200 pixels wide although the source is 64x48, and a JPEG thumbnail
        // named after the title is written under the memes thumbnail folder.
        assertEquals(200, frame.getWidth());
        assertTrue(new File(cache, activity.getString(R.string.memes_thumbnail_path) + "/" + sound.getTitle() + ".jpg")
                .exists());
    }

    @Test
    public void anAudioFileComesBackAsAacAndIsCopiedAndAddedWithoutConversion() throws Exception {
        SoundboardActivity activity = start();
        File audio = tmp.newFile("tone.m4a");
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=660:duration=2", "-c:a", "aac", audio.getPath());
        pick(activity, audio);
        String trimmed = trim(activity);
        // For an audio-only file the trimmer hands back a path ending in .aac.
        assertTrue(trimmed.endsWith(".aac"));

        SoundGridAdapter adapter = adapter(activity);
        waitFor(() -> adapter.getSectionItemCount(myRecords(activity)) == 1);
        SoundItem sound = adapter.getSound(myRecords(activity), 0);
        assertTrue(sound.getTitle().matches("IMP\\d{12}"));
        File copy = new File(activity.getExternalCacheDir(), sound.getTitle() + ".aac");
        assertEquals(copy.getPath(), sound.getLocalPath());
        // The import copies the trimmed AAC byte for byte. No GIF is made and the sound stays
        // unprepared.
        assertArrayEquals(Files.readAllBytes(Paths.get(trimmed)), Files.readAllBytes(copy.toPath()));
        assertFalse(new File(activity.getExternalCacheDir(), sound.getTitle() + ".gif").exists());
        assertFalse(sound.isPrepared());
    }

    @Test
    public void cameraAndTrimmerGetTheDurationLimitsAndBadResultsShowTheImportErrors() throws Exception {
        SoundboardActivity activity = start();
        importMenu(activity, "Record video");
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        // The camera's 15-second limit matches the trimmer's maximum below.
        assertEquals(15, camera.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        // a camera that answers without a video
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals("video uri is null", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // a file that holds no media: the trimmer gives back nothing
        File notes = tmp.newFile("notes.mp4");
        Files.write(notes.toPath(), "not a video".getBytes());
        pick(activity, notes);
        // Peek rather than take, so trim() can still consume this intent. The trimmer is limited
        // to between 2 and 15.
        IntentForResult trimmer = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(2, trimmer.intent.getLongExtra(TrimActivity.EXTRA_MIN_DURATION, 0));
        assertEquals(15, trimmer.intent.getLongExtra(TrimActivity.EXTRA_MAX_DURATION, 0));
        assertEquals(TrimType.MIN_MAX_DURATION, trimmer.intent.getSerializableExtra(TrimActivity.EXTRA_TRIM_TYPE));
        trim(activity);
        // The trimmer gives no usable result for a non-media file, and the app answers with a
        // SweetAlert error dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        assertEquals("Meme import error", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());

        // a video without sound: the audio pass fails
        File silent = tmp.newFile("silent.mp4");
        // Video only, so the audio conversion fails, a toast starting "Import file error" appears
        // and nothing is added.
        ffmpeg("-f", "lavfi", "-i", "color=c=blue:s=64x48:d=2", "-c:v", "mpeg4", silent.getPath());
        pick(activity, silent);
        trim(activity);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Import file error"));
        assertEquals(0, adapter(activity).getSectionItemCount(myRecords(activity)));
    }

    /** The user picks the file in the chooser the import menu opens. */
    private static void pick(SoundboardActivity activity, File file) {
        importMenu(activity, "Import video or audio");
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Idling lets the activity handle the picked file and start the trimmer before trim()
        // looks for it.
        idle();
    }

    /** The host builds the trimmer from the intent the main screen started, lets it finish and hands its result back. */
    private static String trim(SoundboardActivity activity) {
        // Any work still queued on the main looper must run first so that the trimmer's start has
        // been recorded.
        idle();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TrimActivity.class.getName(), started.intent.getComponent().getClassName());
        // Robolectric does not launch started activities, so the trimmer is built from the same
        // intent and setup() takes it through create, start and resume. It then runs until it
        // finishes on its own.
        TrimActivity trimmer = Robolectric.buildActivity(TrimActivity.class, started.intent).setup().get();
        waitFor(trimmer::isFinishing);
        // The trimmer's result code and intent go back to the main screen the way the framework
        // would deliver them.
        shadowOf(activity).receiveResult(started.intent, shadowOf(trimmer).getResultCode(),
                shadowOf(trimmer).getResultIntent());
        return TrimVideo.getTrimmedPath(shadowOf(trimmer).getResultIntent());
    }
}
