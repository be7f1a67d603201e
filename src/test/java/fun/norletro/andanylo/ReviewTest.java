/*
 * Starts the app four times, tearing each activity down and dropping the controller before the
 * next start, and checks the PlayCore log tag for both the in-app review request and its logged
 * failure, which must appear on the third start and on no other.
 */
package fun.norletro.andanylo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The in-app review is requested (and, without the Play Store, fails) on the third counted start. */
public class ReviewTest extends AppTest {

    @Test
    public void theReviewIsRequestedOnTheThirdCountedStartOnly() {
        for (int n = 1; n <= 4; n++) {
            ShadowLog.clear();
            start();
            idle();
            assertEquals("start " + n, n == 3, logged("requestInAppReview (fun.norletro.andanylo)"));
            assertEquals("start " + n, n == 3, logged("Play Store app is either not installed"));
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("PlayCore").stream().anyMatch(item -> item.msg.contains(text));
    }
}
