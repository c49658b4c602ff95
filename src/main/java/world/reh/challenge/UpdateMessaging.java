/*
 * Turns update push messages into a tappable system notification that opens MainActivity with the
 * "openUpdates" extra set. onMessageReceived drops pushes whose versionCode is not above the
 * installed one, then passes title and body to notifyUpdate, which Updates also calls after a
 * download finishes. Both notifyUpdate and onNewToken do nothing unless the "updates" preference
 * in "reh-native" is true, so that one flag gates notifications and topic subscription.
 */
package world.reh.challenge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class UpdateMessaging extends FirebaseMessagingService {
    /**
     * Creating a channel again with the same id and values has no effect, so callers run this
     * before every post.
     */
    static void channel(Context c) {
        NotificationManager n = c.getSystemService(NotificationManager.class);
        n.createNotificationChannel(new NotificationChannel("reh_updates", "App updates", NotificationManager.IMPORTANCE_DEFAULT));
    }

    static void notifyUpdate(Context c, String title, String body) {
        // The opt-in check comes first, so a disabled preference skips even channel creation.
        if (!c.getSharedPreferences("reh-native", 0).getBoolean("updates", false)) return;
        channel(c);
        // From API 33 posting needs the runtime POST_NOTIFICATIONS grant; without it the method
        // returns without posting.
        if (Build.VERSION.SDK_INT >= 33
                && c.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) return;
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        Intent i = new Intent(c, MainActivity.class).putExtra("openUpdates", true)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code and notification id are both the fixed 81, so a newer notice replaces the
        // older one and FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent tap = PendingIntent.getActivity(c, 81, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        c.getSystemService(NotificationManager.class).notify(81,
            new Notification.Builder(c, "reh_updates").setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(tap).setAutoCancel(true).build());
    }

    @Override
    public void onMessageReceived(RemoteMessage m) {
        // Ignore pushes for versions that are not newer than the installed one;
        // an unreadable code still notifies.
        String code = m.getData().get("versionCode");
        if (code != null) {
            try {
                // Example: installed code 9 and pushed "9" returns here; pushed "abc" throws, is
                // swallowed and falls through to notify.
                if (Long.parseLong(code) <= getPackageManager().getPackageInfo(getPackageName(), 0).versionCode) return;
            } catch (Exception e) { }
        }
        RemoteMessage.Notification n = m.getNotification();
        // Data-only pushes carry no notification payload, so fixed wording is used instead.
        notifyUpdate(this, n != null ? n.getTitle() : "REH Challenge update available",
            n != null ? n.getBody() : "A new version is ready. Tap to update.");
    }

    @Override
    public void onNewToken(String token) {
        // Only subscribes; with updates off it does nothing, and no unsubscribe happens here.
        if (getSharedPreferences("reh-native", 0).getBoolean("updates", false))
            FirebaseMessaging.getInstance().subscribeToTopic("reh-challenge-updates");
    }
}
