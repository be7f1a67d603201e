/*
 * Covers the notification permission request, a pushed message shown as a system notification, and
 * the dialog that shows a message. The activity asks for POST_NOTIFICATIONS only after a delay and
 * records the outcome in a preference. When the system wants a rationale, it explains first and
 * asks on OK. push() starts Firebase the way process start does and hands the message to the app's
 * messaging service. answer() completes a pending permission request the way the framework returns
 * it.
 */
package fun.norletro.andanylo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;
import androidx.preference.PreferenceManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The notification permission ask, a pushed message as a system notification, and the message dialog. */
public class NotificationTest extends AppTest {
    /**
     * Prefix of the extra keys that carry the permission names and results in the system's request
     * intent.
     */
    private static final String PERMISSIONS = "android.content.pm.extra.REQUEST_PERMISSIONS_";

    @Test
    public void askedPermissionThenAPushedMessageIsNotifiedAndItsTapShowsTheMessage() throws Exception {
        SoundboardActivity activity = start();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Nothing is asked at start; the request exists only after the main looper has run for
        // five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(pref(R.string.notifications_allowed));

        // The gcm.n.* keys with gcm.n.e set to 1 make this a notification message. The service
        // posts it on the new_sounds channel with the launcher icon, title and body.
        push(new RemoteMessage.Builder("newmeme@fcm.googleapis.com").addData("gcm.n.e", "1")
                .addData("gcm.n.title", "New sounds").addData("gcm.n.body", "Three new memes").build());
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(nm).getNotification(0);
        assertNotNull(nm.getNotificationChannel(notification.getChannelId()));
        assertEquals("new_sounds", notification.getChannelId());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals("New sounds", shadowOf(notification).getContentTitle().toString());
        assertEquals("Three new memes", shadowOf(notification).getContentText().toString());

        // the tap reaches the running main screen (singleTop), which shows the message
        notification.contentIntent.send();
        Intent tap = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(SoundboardActivity.class.getName(), tap.getComponent().getClassName());
        controller.newIntent(tap);
        idle();
        assertDialog(ShadowDialog.getLatestDialog(), "New sounds", "Three new memes");
    }

    @Test
    public void grantedPermissionIsOnlyRecordedAndARationaleDialogAsksWithItsOwnCode() {
        Application app = RuntimeEnvironment.getApplication();
        // With the permission already granted, nothing is requested and the preference is set to
        // true. Destroying the activity lets the next start() begin fresh.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SoundboardActivity activity = start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(pref(R.string.notifications_allowed));
        controller.pause().stop().destroy();

        // once denied, the system wants a rationale: the app explains, then asks on OK (request code 10)
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        activity = start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(pref(R.string.notifications_allowed));
        // A long stored under notifications_asked is above zero once the app has asked.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("notifications_asked", 0) > 0);
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertDialog(rationale, "Please allow notifications", app.getString(R.string.notifications_channel_description));
        ((androidx.appcompat.app.AlertDialog) rationale).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // The rationale's OK asks with request code 10; a denial then shows a toast.
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("Please allow Notifications permission", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDataOnlyMessageIsNotShown() throws Exception {
        // Only plain data keys, without gcm.n.*, so no notification is posted.
        push(new RemoteMessage.Builder("newmeme@fcm.googleapis.com").addData("title", "New sounds")
                .addData("body", "Three new memes").build());
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void openingTheAppFromTheNotificationShowsTheMessageOnlyOnce() {
        // title and body extras in the launch intent show the dialog at once. After recreate the
        // count of shown dialogs is unchanged, so the message is not shown a second time.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), SoundboardActivity.class)
                .putExtra("title", "New sounds").putExtra("body", "Three new memes");
        controller = Robolectric.buildActivity(SoundboardActivity.class, tap).setup();
        idle();
        assertDialog(ShadowDialog.getLatestDialog(), "New sounds", "Three new memes");
        int shown = ShadowDialog.getShownDialogs().size();

        controller.recreate();
        idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /** Delivers a message as the push service does: the process starts (its providers first), then the service. */
    private static void push(RemoteMessage message) {
        // Clearing FirebaseApp instances lets the init provider set Firebase up again on every
        // push, as in a new process.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "fun.norletro.andanylo.firebaseinitprovider");
        Robolectric.buildService(NorleTroNotificationService.class).create().get().onMessageReceived(message);
    }

    /** The system's permission dialog answers the pending request, handed to the activity as the framework does. */
    static void answer(Activity activity, int result) {
        IntentForResult ask;
        // Skips any other intents started for a result until the permission request turns up.
        do {
            ask = shadowOf(activity).getNextStartedActivityForResult();
        } while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(ask.intent.getAction()));
        String[] names = ask.intent.getStringArrayExtra(PERMISSIONS + "NAMES");
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(names));
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow application first means a later permission check agrees with
            // the result handed back.
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PERMISSIONS + "NAMES", names).putExtra(PERMISSIONS + "RESULTS", new int[] {result}));
        idle();
    }

    static boolean pref(int key) {
        Application app = RuntimeEnvironment.getApplication();
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(key), false);
    }

    /** A shown alert dialog (AppCompat or framework) with this title and, unless null, this message. */
    static void assertDialog(Dialog dialog, String title, String message) {
        assertTrue(dialog.isShowing());
        // AppCompat and framework dialogs use different title view ids; the framework one is
        // looked up by name in the android package.
        int titleId = dialog instanceof androidx.appcompat.app.AlertDialog ? androidx.appcompat.R.id.alertTitle
                : dialog.getContext().getResources().getIdentifier("alertTitle", "id", "android");
        assertEquals(title, ((TextView) dialog.findViewById(titleId)).getText().toString());
        if (message != null) {
            assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        }
    }
}
