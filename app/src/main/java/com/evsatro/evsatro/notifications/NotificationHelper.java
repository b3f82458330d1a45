/*
 * Builds and posts the app's system notifications. createChannels registers six channels by id,
 * and every post goes through showNotificationDetailed, which fills in a default icon and title
 * and uses a big-text style. A push is turned into a fixed notification id and channel per push
 * type and gets a tap intent to DashboardActivity carrying the push; family and album types may
 * also be written to the logbook. Fixed-id helpers post ongoing notifications for the low-storage,
 * media-upload and backup prompts.
 */
package com.evsatro.evsatro.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.app.core.AppContext;
import com.evsatro.evsatro.tool.LogUtils;
import com.evsatro.evsatro.ui.DashboardActivity;
import com.evsatro.cloudikelogbook.manager.LogbookManager;
import com.telkomsel.cloudmax.R;

import org.json.JSONObject;

public class NotificationHelper {

    /**
     * NotificationChannel needs API 26 or later; the ids created here are the channelId values the
     * posting methods below pass in.
     */
    public static void createChannels(Context context) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

        notificationManager.createNotificationChannel(new NotificationChannel("files", context.getString(R.string.notifications__channel__files), NotificationManager.IMPORTANCE_DEFAULT));
        notificationManager.createNotificationChannel(new NotificationChannel("backup", context.getString(R.string.notifications__channel__backup), NotificationManager.IMPORTANCE_DEFAULT));
        notificationManager.createNotificationChannel(new NotificationChannel("alerts", context.getString(R.string.notifications__channel__alerts), NotificationManager.IMPORTANCE_DEFAULT));
        notificationManager.createNotificationChannel(new NotificationChannel("cleaner", context.getString(R.string.notifications__channel__cleaner), NotificationManager.IMPORTANCE_DEFAULT));
        notificationManager.createNotificationChannel(new NotificationChannel("family", context.getString(R.string.notifications__channel__family), NotificationManager.IMPORTANCE_DEFAULT));
        notificationManager.createNotificationChannel(new NotificationChannel("family_albums", context.getString(R.string.notifications__channel__familyAlbums), NotificationManager.IMPORTANCE_DEFAULT));
    }

    public static void showNotification(int id, String channelId, String title, String text, int icon, PendingIntent pendingIntent) {
        showNotificationDetailed(id, channelId, title, text, icon, pendingIntent, false, null);
    }

    public static void showNotification(int id, String channelId, String title, String text, int icon, PendingIntent pendingIntent, Bitmap img) {
        showNotificationDetailed(id, channelId, title, text, icon, pendingIntent, false, img);
    }

    /**
     * Posting with an id that is already shown replaces that notification. icon 0 selects the
     * default small icon and a null title the app name; img may be null for no large icon.
     * permanent makes the notification ongoing, so the user cannot swipe it away.
     */
    public static void showNotificationDetailed(int id, String channelId, String title, String text, int icon, PendingIntent pendingIntent, boolean permanent, Bitmap img) {
        int smallIcon = (icon == 0) ? R.drawable.ic_notification : icon;
        String title_ = (title == null) ? AppContext.getContext().getString(R.string.app__name) : title;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(AppContext.getContext(), channelId);
        builder.setContentTitle((CharSequence) title_)
                .setContentText((CharSequence) text)
                .setSmallIcon(smallIcon)
                .setLargeIcon(img)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setColor(AppContext.getContext().getResources().getColor(R.color.main_color_blue));
        if (pendingIntent != null) builder.setContentIntent(pendingIntent);
        if (permanent) builder.setOngoing(permanent);
        // BigTextStyle lets a long text expand beyond the single collapsed line.
        NotificationCompat.BigTextStyle bigPictureStyle = new NotificationCompat.BigTextStyle();
        bigPictureStyle.bigText(text);
        builder.setStyle(bigPictureStyle);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(AppContext.getContext());
        notificationManager.notify(id, builder.build());
    }

    public static void cancelNotification(Context context, int notificationId) {
        NotificationManagerCompat.from(context).cancel(notificationId);
    }

    /**
     * Fits img inside the system large-icon box while keeping its aspect ratio: the longer side
     * takes the box size and the shorter side is scaled by the same factor. Example with a 64x64
     * box: a 200x100 bitmap gives height 100 / (200 / 64) = 32, so 64x32; a square bitmap becomes
     * exactly the box size. img must not be null.
     */
    public static Bitmap scaleToLargeIcon(Bitmap img) {
        int height = AppContext.getContext().getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        int width = AppContext.getContext().getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);

        int tmpHeight = img.getHeight();
        int tmpWidth = img.getWidth();

        if (tmpWidth > tmpHeight) {
            height = (int) ((float) tmpHeight / ((float) tmpWidth / (float) width));
        } else if (tmpHeight > tmpWidth) {
            width = (int) ((float) tmpWidth / ((float) tmpHeight / (float) height));
        }

        return Bitmap.createScaledBitmap(img, width, height, false);
    }

    /**
     * Only push types 1 and 3 to 7 get a non-zero id; any other type returns before an intent is
     * built.
     */
    public static void showPushNotification(PushDetails pushDetails) {
        int notificationId = notificationIdFor(pushDetails);
        String channelId = channelIdFor(pushDetails);
        if (notificationId == 0) return;

        Intent intent = new Intent(AppContext.getContext(), DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("extra_type", pushDetails.type);
        intent.putExtra("extra_push_details", pushDetails);
        intent.putExtra("extra_notification_id", notificationId);
        // Every known type except the subscription screen (1) is passed to the logbook, and the
        // intent is flagged with extra_logbook even when no entry ends up being written.
        if (pushDetails.type == 3 || pushDetails.type == 5 || pushDetails.type == 4 || pushDetails.type == 7 || pushDetails.type == 6) {
            logPushToLogbook(pushDetails);
            intent.putExtra("extra_logbook", true);
        }
        // Using the notification id as request code keeps one PendingIntent per push type;
        // FLAG_UPDATE_CURRENT swaps in the extras of the latest push of that type, just as a new
        // push of that type replaces the shown notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(AppContext.getContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        showNotification(notificationId, channelId, pushDetails.title, pushDetails.body, 0, pendingIntent);
    }

    /**
     * Reads the member id from the "id" field of the push's resource JSON; a missing or malformed
     * resource is logged and leaves id null. Only types 4 (member left) and 7 (member joined)
     * write an entry, stamped with the current time and the push body. A null id stops here unless
     * the type is 6, and types 3, 5 and 6 reach no case below, so they write nothing.
     */
    private static void logPushToLogbook(PushDetails pushDetails) {
        String id = null;
        try {
            JSONObject jsonObject = new JSONObject(pushDetails.resource);
            id = jsonObject.getString("id");
        } catch (Exception e) {
            LogUtils.logWarning("NotificationsHelper", "no id found for notification - " + pushDetails.action);
        }
        if (id == null) {
            if (pushDetails.type != 6) return;
        }

        switch (pushDetails.type) {
            case 4:
                // Member left..
                LogbookManager.getSharedInstance().logMemberLeft(id, System.currentTimeMillis(), pushDetails.body);
                break;
            case 7:
                // User joined
                LogbookManager.getSharedInstance().logMemberJoined(id, System.currentTimeMillis(), pushDetails.body);
                break;
        }
    }

    /**
     * This and channelIdFor cover the same six types, so a non-zero id always comes with a named
     * channel and showPushNotification never posts on the empty channel.
     */
    private static int notificationIdFor(PushDetails pushDetails) {
        switch (pushDetails.type) {
            case 1:  // Subscription screen
                return 98;
            case 3: // New album
                return 122;
            case 4: // Family member left
                return 126;
            case 5:  // Album deleted
                return 124;
            case 6: // Family Photo items changed
                return 128;
            case 7: // Family member joined
                return 130;
            default:
                return 0;
        }
    }

    private static String channelIdFor(PushDetails pushDetails) {
        switch (pushDetails.type) {
            case 1:  // Subscription screen
                return "alerts";
            case 4: //Family member left
            case 7: //Member joined
                return "family";
            case 3: //new album
            case 5: //album deleted
            case 6: //albums changed
                return "family_albums";
            default:
                return "";
        }
    }

    public static void showLowMemoryNotification() {
        String title_ = AppContext.getContext().getString(R.string.memoryCleaner__notificationLowSpace__title);
        String message_ = AppContext.getContext().getString(R.string.memoryCleaner__notificationLowSpace__message);
        String tag = "memory_depletion";
        showMemoryCleanerNotification(title_, message_, tag);
    }

    /**
     * Posted as ongoing under fixed id 100 on the cleaner channel; the same id is put in the
     * intent and used as the PendingIntent request code, so repeated calls replace one
     * notification. The tag extra carries the caller's string, here memory_depletion.
     */
    private static void showMemoryCleanerNotification(String title_, String message_, String tag) {
        Intent intent = new Intent(AppContext.getContext(), DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("extra_memory_cleaner", true);
        intent.putExtra("extra_notification_id", 100);
        intent.putExtra("extra_tag", tag);
        PendingIntent pendingIntent = PendingIntent.getActivity(AppContext.getContext(), 100, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        showNotificationDetailed(100, "cleaner", title_, message_, 0, pendingIntent, true, null);
    }

    /**
     * Ongoing alert under fixed id 141 that opens the dashboard with extra_settings set; calling
     * it again replaces the same notification.
     */
    public static void showEnableMediaUploadNotification() {
        String title_ = AppContext.getContext().getString(R.string.logbook__event__enableUploadMedia__title);
        String message_ = AppContext.getContext().getString(R.string.logbook__event__enableUploadMedia__message);

        Intent intent = new Intent(AppContext.getContext(), DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("extra_settings", true);
        intent.putExtra("extra_notification_id", 141);
        PendingIntent pendingIntent = PendingIntent.getActivity(AppContext.getContext(), 141, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        showNotificationDetailed(141, "alerts", title_, message_, 0, pendingIntent, true, null);
    }

    /**
     * Same pattern as the media-upload prompt, with id 142 and the extra_contacts flag set
     * instead.
     */
    public static void showEnableBackupNotification() {
        String title_ = AppContext.getContext().getString(R.string.logbook__event__enableBackup__title);
        String message_ = AppContext.getContext().getString(R.string.logbook__event__enableBackup__message);

        Intent intent = new Intent(AppContext.getContext(), DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("extra_contacts", true);
        intent.putExtra("extra_notification_id", 142);
        PendingIntent pendingIntent = PendingIntent.getActivity(AppContext.getContext(), 142, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        showNotificationDetailed(142, "alerts", title_, message_, 0, pendingIntent, true, null);
    }
}
