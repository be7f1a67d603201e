/*
 * Drives the soundboard's effect controls through the UI and reads the player's private effect
 * fields by reflection to check what each move sets. The four control buttons share one seek bar,
 * and each control maps its progress in its own way. drag() stands for a finger on the bar, so the
 * change listener fires with fromUser true. A plain setProgress does not count as the user's move
 * and leaves the effects alone. Each click idles the main looper, so the view and player state
 * have settled before the next assertion.
 */
package fun.norletro.andanylo;

import static fun.norletro.andanylo.PlayingTest.advance;
import static fun.norletro.andanylo.PlayingTest.player;
import static fun.norletro.andanylo.PlayingTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.SeekBar;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.List;
import org.junit.Test;

/** The effect controls on the one seek bar, linked pitch, reset and reverse. */
public class EffectsTest extends AppTest {
    /**
     * Set at the start of each test so that click, text and bar look up views on the activity that
     * test started.
     */
    private SoundboardActivity activity;

    @Test
    public void theFourControlsShareTheSeekBarPitchFollowsSpeedAndResetKeepsPlaying() {
        activity = start();
        tap(activity, "Bruh");
        MediaPlayer playing = player().getPlayerByName("Bruh");

        // Pitch shows progress in tenths: 10 is 1.0x, and dragging to 13 gives the label 1.3x and
        // the field 1.3f.
        click(R.id.control_pitch);
        assertEquals(10, bar().getProgress());
        drag(13);
        assertEquals("1.3x", text(R.id.speed_label));
        assertEquals(1.3f, effect("pitch"));
        // Distortion and reverb show a percentage instead. Their bar position 2 reads 0%, 13 reads
        // 50% (distortionGain 7500, reverbLevel 0.5), and 24 gives distortionGain 15000.
        click(R.id.control_distortion);
        assertEquals(2, bar().getProgress());
        drag(13);
        assertEquals("50%", text(R.id.speed_label));
        assertEquals(7500, effect("distortionGain"));
        click(R.id.control_reverb);
        drag(13);
        assertEquals("50%", text(R.id.speed_label));
        assertEquals(0.5f, effect("reverbLevel"));

        click(R.id.control_speed);
        // Once linked, moving speed also moves pitch, though not to the same value. With pitch at
        // 1.3 and speed dragged to 2.0, pitch becomes 1.8.
        click(R.id.button_link);
        drag(20);
        assertEquals("2.0x", text(R.id.speed_label));
        assertEquals(2f, effect("speed"));
        assertEquals(1.8f, effect("pitch"));
        // Switching controls loads the bar from that control's current value, so the linked pitch
        // of 1.8 shows as progress 18.
        click(R.id.control_pitch);
        assertEquals(18, bar().getProgress());

        // Reset puts every effect back to neutral and the bar to the chosen control's neutral
        // spot. It keeps the same MediaPlayer object playing rather than restarting it.
        click(R.id.button_reset);
        assertEquals(10, bar().getProgress());
        assertEquals("1.0x", text(R.id.speed_label));
        assertEquals(1f, effect("speed"));
        assertEquals(1f, effect("pitch"));
        assertEquals(0, effect("distortionGain"));
        assertEquals(0f, effect("reverbLevel"));
        assertSame(playing, player().getPlayerByName("Bruh"));
        assertTrue(playing.isPlaying());
    }

    @Test
    public void seekBarEdgesLinkedPitchAndResetOfAnotherControlWithReverse() {
        activity = start();
        // Progress 0 is the lower edge and reads 0.2x, so speed never reaches zero.
        drag(0);
        assertEquals("0.2x", text(R.id.speed_label));
        click(R.id.button_link);
        drag(2);
        assertEquals(0.4f, effect("pitch"));
        drag(10);
        assertEquals(1f, effect("pitch"));
        // A programmatic move reports fromUser false, and the speed stays at 1.0, so only the
        // user's moves change effects.
        bar().setProgress(15); // not the user's move
        assertEquals(1f, effect("speed"));

        click(R.id.control_reverb);
        drag(13);
        assertEquals(true, effect("reverbEnabled"));
        // Dropping reverb back to 0% switches reverbEnabled off, not just the level to zero.
        drag(2);
        assertEquals("0%", text(R.id.speed_label));
        assertEquals(false, effect("reverbEnabled"));

        // reset keeps the chosen control and turns reverse off
        click(R.id.control_distortion);
        drag(24);
        assertEquals(15000, effect("distortionGain"));
        // Reverse is turned on first so that the reset's effect on it can be checked.
        click(R.id.button_reverse);
        click(R.id.button_reset);
        // Distortion stays the chosen control, so the bar goes back to distortion's neutral 2 and
        // not speed's 10.
        assertEquals(2, bar().getProgress());
        assertEquals("0%", text(R.id.speed_label));
        assertEquals(0, effect("distortionGain"));
        assertFalse(player().isReverseMode());
        assertEquals("Enable reverse", text(R.id.button_reverse));
    }

    @Test
    public void reverseIsMadeByFfmpegCachedAndAPlayingSoundRestartsAtTheMirroredSpot() throws Exception {
        // Reaches the player's static list of reversed sounds by reflection and clears it, so the
        // first reverse must convert and cache.get(0) is this sound's entry.
        List<?> cache = (List<?>) getStatic(Class.forName(SoundPlayer.class.getName() + "$ReversedSoundCache"), "sounds");
        cache.clear();
        activity = start();
        tap(activity, "Bruh");
        advance(300);
        // Position after 300 ms forward. The reversed player must start at 1000 minus it; a
        // forward 300 gives a reversed start at 700.
        int forward = player().getPlayerByName("Bruh").getCurrentPosition();
        click(R.id.button_reverse);
        assertEquals("Disable reverse", text(R.id.button_reverse));
        // The reversed audio arrives only after the conversion finishes, so the test polls until a
        // playing player for the sound exists.
        waitFor(() -> player().getPlayerByName("Bruh") != null && player().getPlayerByName("Bruh").isPlaying());
        MediaPlayer reversed = player().getPlayerByName("Bruh");
        assertEquals(1000 - forward, reversed.getCurrentPosition());

        // what plays is ffmpeg's mono WAV, kept in the cache; its temporary files are gone
        Field buffer = cache.get(0).getClass().getDeclaredField("buffer");
        buffer.setAccessible(true);
        ByteBuffer wav = (ByteBuffer) buffer.get(cache.get(0));
        // ByteBuffer reads big-endian by default, so the int at offset 0 is the four ASCII bytes
        // of the header tag. Byte 22 is the WAV channel count, 1 meaning mono.
        assertEquals(0x52494646, wav.getInt(0)); // "RIFF"
        assertEquals(1, wav.get(22));
        // Files the conversion writes into the cache directory with the .tmpconvert_ prefix must
        // all be deleted by now.
        assertEquals(0, activity.getCacheDir().list((dir, name) -> name.startsWith(".tmpconvert_")).length);

        // back to forward: restarted at once at the mirrored spot
        advance(200);
        int backward = reversed.getCurrentPosition();
        // Going back to forward needs no conversion, so a new player exists at once, started at
        // the mirrored spot of the reversed position.
        click(R.id.button_reverse);
        MediaPlayer again = player().getPlayerByName("Bruh");
        assertNotSame(reversed, again);
        assertEquals(1000 - backward, again.getCurrentPosition());

        // reversed again, a tap plays from the cache without waiting for ffmpeg
        click(R.id.clean);
        click(R.id.button_reverse);
        tap(activity, "Bruh");
        assertTrue(player().getPlayerByName("Bruh").isPlaying());
    }

    @Test
    public void aPlayerReadingTheCachedReverseLeavesItWhereAnotherPlayerReadsIt() {
        // Each byte is i >> 8, so offsets 0–255 hold 0, 256–511 hold 1 and 768–1023 hold 3. A
        // chunk's bytes thus tell which offset it was read from.
        byte[] wav = new byte[1024];
        for (int i = 0; i < wav.length; i++) {
            wav[i] = (byte) (i >> 8);
        }
        ByteBuffer cached = ByteBuffer.wrap(wav);
        SoundPlayer.ByteBufferDataSource first = new SoundPlayer.ByteBufferDataSource(cached);
        SoundPlayer.ByteBufferDataSource second = new SoundPlayer.ByteBufferDataSource(cached);
        // Both data sources wrap the same buffer. Its position stands for how far the second
        // reader has got.
        cached.position(256); // where the second player's read is up to when the first one reads
        byte[] chunk = new byte[256];
        // Reading at 768 fills the chunk with 3s and must leave the shared position at 256.
        assertEquals(256, first.readAt(768, chunk, 0, 256));
        assertEquals(3, chunk[0]);
        assertEquals(256, cached.position());
        // The second reader gets offsets 256–511 intact, so its last byte is 1.
        assertEquals(256, second.readAt(256, chunk, 0, 256));
        assertEquals(1, chunk[255]);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SeekBar bar() {
        return activity.findViewById(R.id.speedValue);
    }

    /** Moves the seek bar as the user's finger does. */
    private void drag(int progress) {
        // setProgress alone reports fromUser false, so the listener is then invoked directly with
        // true, as a touch would.
        bar().setProgress(progress);
        shadowOf(bar()).getOnSeekBarChangeListener().onProgressChanged(bar(), progress, true);
    }

    /** The player's effect setting of that name. */
    private static Object effect(String name) {
        try {
            // Looks up the private field by its exact name, so renaming it in SoundPlayer breaks
            // this only at run time. The value comes back boxed, so the expected literal's type
            // must match the field's (int 7500 but float 0.5f) for assertEquals on objects to
            // pass.
            Field f = SoundPlayer.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(player());
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field becomes a test failure, not an error outside the
            // assertion.
            throw new AssertionError(e);
        }
    }
}
