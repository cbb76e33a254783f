/*
 * Posts the sweep's popups as notifications on a channel of this app's own. Each alert key is the
 * notification's tag, so a popup for the same key replaces the earlier one instead of stacking.
 */
package com.garridex.fleetbook;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** show returns false when the popup could not be posted, so the sweep tries it again next time. */
public final class Notifier {

    static final String CHANNEL = "garridex-alerts";
    private static final int ID = 1;

    private Notifier() {}

    public static boolean show(Context ctx, String title, String body, String key) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null || !nm.areNotificationsEnabled()) return false;
        // Creating an existing channel again changes nothing, so the user's own settings for it stay.
        nm.createNotificationChannel(new NotificationChannel(
                CHANNEL, "Fleet alerts", NotificationManager.IMPORTANCE_DEFAULT));
        if (nm.getNotificationChannel(CHANNEL).getImportance() == NotificationManager.IMPORTANCE_NONE) {
            return false;
        }
        Notification n = new Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .build();
        try {
            nm.notify(key, ID, n);
            return true;
        } catch (RuntimeException refused) {
            return false;
        }
    }
}
