/*
 * Unit-tests FrameCache's static mapping from playback position to frame, and its per-instance
 * skipping of positions that move against the play direction. The sounds come from sound(), which
 * attaches an asset image and marks the item prepared. getFrameAt returns null for a skipped
 * position, for an image with no animation data, and for a missing asset; a missing asset also
 * clears the item's prepared flag.
 */
package fun.norletro.andanylo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the animation frames rest on: position to frame, jitter skipping, sounds without frames. */
public class FrameCacheTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void positionsMapToFramesSpreadOverTheSoundAndStopAtTheLast() {
        // GIF positions go in 50 ms steps, never past the sound's end
        assertEquals(300, FrameCache.quantizeFrame(349, 1000));
        // 350 is already on a 50 ms step and is kept; 1080 lies past the 1000 ms sound and is
        // capped at 1000.
        assertEquals(350, FrameCache.quantizeFrame(350, 1000));
        assertEquals(1000, FrameCache.quantizeFrame(1080, 1000));
        // WebP frames (1-based) share the sound's duration evenly
        assertEquals(1, FrameCache.scaleFrameIndex(0, 1000, 10));
        assertEquals(1, FrameCache.scaleFrameIndex(99, 1000, 10));
        assertEquals(2, FrameCache.scaleFrameIndex(100, 1000, 10));
        assertEquals(10, FrameCache.scaleFrameIndex(999, 1000, 10));
        // With 3 frames over 1000 ms, each frame spans about 333 ms, so 667 falls in frame 3.
        assertEquals(3, FrameCache.scaleFrameIndex(667, 1000, 3));
        // A position past the end stays on the last frame, and a zero duration gives frame 1
        // instead of dividing by zero.
        assertEquals(10, FrameCache.scaleFrameIndex(1500, 1000, 10));
        assertEquals(1, FrameCache.scaleFrameIndex(500, 0, 10));
    }

    @Test
    public void aPositionBehindTheLastInThePlayDirectionIsSkippedAsJitter() {
        SoundItem webp = sound("Game over", "gameover.webp");
        SoundItem gif = sound("Level up", "levelup.gif");
        FrameCache cache = new FrameCache();
        for (SoundItem sound : new SoundItem[] {webp, gif}) {
            // After 500, the position 400 moves backwards and gives no frame, yet the following
            // 450 gives one again.
            assertNotNull(cache.getFrameAt(sound, 500, 1000, context));
            assertNull(cache.getFrameAt(sound, 400, 1000, context));
            assertNotNull(cache.getFrameAt(sound, 450, 1000, context));
        }
        // in reverse mode the positions fall: a rising one is the jitter
        cache.setReverse(true);
        // The webp was last at 450, so 800 rises against the reversed direction and is skipped,
        // while 300 falls and is drawn.
        assertNull(cache.getFrameAt(webp, 800, 1000, context));
        assertNotNull(cache.getFrameAt(webp, 300, 1000, context));
    }

    @Test
    public void soundsWithoutAnimationDataGiveNoFrameAndMissingDataUnpreparesTheSound() {
        FrameCache cache = new FrameCache();
        // This asset gives no frame even though the item is marked prepared.
        assertNull(cache.getFrameAt(sound("Beep ", "defaultgif.webp"), 100, 1000, context));
        for (String image : new String[] {"gone.webp", "gone.gif"}) {
            SoundItem missing = sound("Gone", image);
            assertNull(cache.getFrameAt(missing, 100, 1000, context));
            // Each missing webp or gif resets the item to unprepared, so it is not treated as
            // animated afterwards.
            assertFalse(missing.isPrepared());
        }
    }

    @Test
    public void theFirstFrameOfAWebpOrAGifIsItsFrameAtTheStart() {
        for (SoundItem sound : new SoundItem[] {sound("Game over", "gameover.webp"), sound("Level up", "levelup.gif")}) {
            Bitmap first = FrameCache.decodeFirstFrame(sound, context);
            assertNotNull(sound.getAssetImage(), first);
            // sameAs compares pixels, so the decoded first frame must match exactly what
            // getFrameAt gives at position 0.
            assertTrue(first.sameAs(new FrameCache().getFrameAt(sound, 0, 1000, context)));
        }
    }

    private static SoundItem sound(String title, String image) {
        SoundItem sound = new SoundItem(title, "Games", 0, 0, 0);
        sound.setAssetImage(image);
        sound.setPrepared(true);
        return sound;
    }
}
