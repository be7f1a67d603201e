/*
 * Writes the gameover.webp asset into the app cache, reverses it with WebPReverser, and decodes
 * both byte arrays with WebpDecoder to check that frame i of the result matches frame count + 1 -
 * i of the source. A path that does not exist, and a GIF saved under a .webp name, both give null.
 */
package fun.norletro.andanylo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** ReverseWebP gives the animation at a path with its frames in reverse order. */
public class WebPReverserTest extends AppTest {

    @Test
    public void theReversedAnimationDecodesToTheFramesInReverseOrder() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gameover.webp");
        byte[] original = AnimationTest.asset("gameover.webp");
        Files.write(file.toPath(), original);

        byte[] reversed = new WebPReverser().reverseWebP(file.getPath());

        int count = WebpDecoder.getFramesCount(original);
        assertEquals(10, count);
        assertEquals(count, WebpDecoder.getFramesCount(reversed));
        // Frames are numbered from 1, so with 10 frames reversed frame 1 is compared with original
        // frame 10, and frame 10 with frame 1.
        for (int i = 1; i <= count; i++) {
            assertTrue("frame " + i,
                    AnimationTest.webpFrame(reversed, i).sameAs(AnimationTest.webpFrame(original, count + 1 - i)));
        }
    }

    @Test
    public void aMissingOrUnreadableFileGivesNull() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        assertNull(new WebPReverser().reverseWebP(new File(cache, "none.webp").getPath()));
        File notWebp = new File(cache, "bruh.webp");
        Files.write(notWebp.toPath(), AnimationTest.asset("bruh.gif"));
        assertNull(new WebPReverser().reverseWebP(notWebp.getPath()));
    }
}
