/*
 * Turns Firebase Cloud Messaging messages that carry a notification payload into a system
 * notification that opens SoundboardActivity with the message title and body as extras. Each time
 * the system creates the service, its constructor subscribes the device to a fixed messaging
 * topic. onMessageReceived pulls title and body out of the payload and hands them to
 * showNotification, which builds the launch intent, wraps it in a one-shot pending intent and
 * posts the notification. Messages with only a data payload produce nothing.
 */
package fun.norletro.andanylo;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NorleTroNotificationService extends FirebaseMessagingService {

    public NorleTroNotificationService() {
        // Runs on every construction of the service, so the topic subscription is renewed whenever
        // the system recreates it.
        FirebaseMessaging.getInstance().subscribeToTopic("newmeme");
    }

    @Override
    public void onNewToken(String token) {
        // Only defers to the base class; the new registration token is not stored or sent anywhere
        // here.
        super.onNewToken(token);
    }

    private void showNotification(String title, String body) {

        Intent intent = new Intent(getApplicationContext(), SoundboardActivity.class);
        // With CLEAR_TOP, an existing SoundboardActivity in the task is brought forward and the
        // activities above it are closed, instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        // FLAG_ONE_SHOT lets the pending intent fire once, and FLAG_IMMUTABLE keeps its extras
        // from being altered by whoever sends it.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                intent,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        String notificationChannelId = getString(R.string.fcm_message_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannelId)
                .setContentTitle(title)
                .setContentText(body)
                .setSound(defaultSoundUri)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(pendingIntent); // Set the intent to open SoundboardActivity

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new message replace the previous notification rather than add
        // another one.
        notificationManager.notify(0, notificationBuilder.build());
    }

    // This method is called when a message is received.
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Data-only messages have no notification object and are dropped here.
        if (message.getNotification() != null) {
            String title = message.getNotification().getTitle();
            String body = message.getNotification().getBody();
            showNotification(title, body);
        }
    }
}
