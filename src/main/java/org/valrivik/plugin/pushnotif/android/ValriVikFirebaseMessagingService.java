/*
 * Receives Firebase push messages and turns their data payload into actions and system
 * notifications. A new registration token is handed to the application's GlobalContext. For each
 * message, a silent URI is opened at once, and a launch URI leads to showNotif. showNotif resolves
 * a channel, looks up per-channel icon and title resources by naming convention, and creates the
 * channel on Android O and later. It then builds a notification whose tap opens the launch URI.
 * When an icon URL is given, DownloadImage fetches it on a background thread and the notification
 * is posted from its callback; otherwise it is posted at once.
 */
package org.valrivik.plugin.pushnotif.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.ContextThemeWrapper;

import androidx.core.app.NotificationCompat;

import com.annimon.stream.function.Consumer;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Random;

import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.utils.ValriVikUtils;
import org.valrivik.platform.android.utils.ThemeUtils;
import org.valrivik.plugin.pushnotif.R;

import timber.log.Timber;

/**
 * Service used to manage pushnotif.
 */
public class ValriVikFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * The cast requires the application object to be a GlobalContext; any other application class
     * makes this throw ClassCastException.
     */
    @Override
    public void onNewToken(String registrationId) {
        // We received a token, let us store it
        ((GlobalContext) getApplicationContext()).setPushNotifToken(registrationId);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the data payload is read, using the keys launchUri, silentUri, icon, id, text,
        // title, badgeNumber, summary, isSilent and channelId, all as plain strings.
        Map<String, String> notifData = remoteMessage.getData();

        String launchUri = notifData.get("launchUri");
        String silentUri = notifData.get("silentUri");

        // If silentUri is set, then first open it without user action.
        if (silentUri != null) {
            // The silent URI is opened before any notification is built, so a message may do both;
            // a message with neither key does nothing.
            GlobalContext globalContext = (GlobalContext) getApplicationContext();
            globalContext.openUrl(getApplicationContext(), silentUri);
        }

        // Then if launchUri is set, show the notification to user
        if (launchUri != null) {
            // Every other field is passed through as a possibly null string, and showNotif decides
            // the defaults.
            showNotif(getApplicationContext(), notifData.get("icon"), notifData.get("id"), launchUri,
                    notifData.get("text"), notifData.get("title"), notifData.get("badgeNumber"),
                    notifData.get("summary"), notifData.get("isSilent"), notifData.get("channelId"));
        }
    }

    /**
     * Returns early with only an error log when the channel id, icon resource, channel title
     * resource or notification manager cannot be found, so in those cases nothing is shown.
     */
    private void showNotif(Context context, String iconName, String id, String launchUri, String text, String title, String badgeNumberStr, String summary, String isSilent, String optionalChannelId) {

        Uri parsedUri = Uri.parse(launchUri);

        // Without an explicit channelId, the plugin id taken from the launch URI is used as the
        // channel id.
        String channelId = optionalChannelId == null
                ? ValriVikUtils.pluginIdFromUri(parsedUri)
                : optionalChannelId;

        if (channelId == null) {
            Timber.e("Could not show pushnotif, channelId is null");
            return;
        }

        // Resources are found by name: with channel id "survey", this looks for drawable
        // "survey_pushnotif_icon" and, below, string "survey_pushnotif_channel"; getIdentifier
        // returns 0 when a name is absent.
        int iconResourceId = context.getResources().getIdentifier(
                channelId + "_pushnotif_icon",
                "drawable",
                context.getPackageName());
        if (iconResourceId == 0) {
            Timber.e("Could not show pushnotif, could not find icon");
            return;
        }

        int channelTitleResourceId = context.getResources().getIdentifier(
                channelId + "_pushnotif_channel",
                "string",
                context.getPackageName());
        if (channelTitleResourceId == 0) {
            Timber.e("Could not show pushnotif, could not find channel title");
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Timber.e("Could not get a handle of NOTIFICATION_SERVICE");
            return;
        }

        // Notification channels exist only from API 26, so older versions skip creation and the
        // builder's channel id has no effect there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the channel in Android system (based on channelId ValriVik name)
            notificationManager.createNotificationChannel(
                    new NotificationChannel(
                            channelId,
                            context.getString(channelTitleResourceId),
                            NotificationManager.IMPORTANCE_HIGH)
            );
        }

        // Build the notification
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.ValriVikActionBarTheme);
        // FLAG_IMMUTABLE is only available from API 23, so older versions pass no flags.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, channelId)
                        // The sound is left out of the defaults, so that only a message that is not
                        // silent gets one, below
                        .setDefaults(NotificationCompat.DEFAULT_ALL & ~NotificationCompat.DEFAULT_SOUND)
                        .setSmallIcon(iconResourceId)
                        .setAutoCancel(true)
                        .setColor(ThemeUtils.getThemeAccentColor(wrapper))
                        .setContentIntent(PendingIntent.getActivity(
                                context,
                                0,
                                new Intent(Intent.ACTION_VIEW, parsedUri),
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0
                        ));

        // Unless it has been chosen to be silent, play a sound and set high priority
        if (isSilent == null || isSilent.equals("") || isSilent.equals("0") || isSilent.equals("false")) {
            // Reached when isSilent is null, "", "0" or "false"; any other value, such as "1" or
            // "true", leaves default priority and no sound.
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        // Add info: title and actual content text
        if (title == null)
            title = context.getString(R.string.app_name);
        // A missing title falls back to the app name, and the same title is reused for the
        // expanded view.
        builder.setContentTitle(title);

        // Without text, neither content text nor the big text style is set, so summary is then
        // ignored.
        if (text != null) {
            builder.setContentText(text);

            // Also use that for big text, just in case user expand the view
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(text);
            bigTextStyle.setBigContentTitle(title);
            if (summary != null) {
                bigTextStyle.setSummaryText(summary);
            }
            builder.setStyle(bigTextStyle);
        }

        // Set badge number, if it exists
        if (badgeNumberStr != null) {
            try {
                // A non-numeric badgeNumber such as "abc" only prints a stack trace and leaves the
                // number unset.
                builder.setNumber(Integer.parseInt(badgeNumberStr));
            } catch (NumberFormatException e) {
                e.printStackTrace(); // Ignore
            }
        }

        // Send the notification
        int pushNotificationId = id == null ? new Random().nextInt() : id.hashCode();
        // Download image if icon is set
        if (iconName != null) {
            // The icon field is treated as a URL to download, not a resource name; posting waits
            // for the download, and the finished builder is captured by the lambda.
            new DownloadImage(bitmap -> {
                if (bitmap != null) {
                    // A failed download gives null, and the notification is still posted without a
                    // large icon.
                    builder.setLargeIcon(bitmap);
                }
                // The post id is the message id's hashCode, so a later message with the same id
                // replaces the earlier notification; without an id a random int is used, so
                // notifications stack.
                notificationManager.notify(pushNotificationId, builder.build());
            }).execute(iconName);
        } else {
            // No icon, immediately show
            notificationManager.notify(pushNotificationId, builder.build());
        }
    }

    /**
     * AsyncTask that runs doInBackground on a worker thread and onPostExecute on the main thread;
     * only the first URL passed to execute is read.
     */
    private static class DownloadImage extends AsyncTask<String, Void, Bitmap> {

        /**
         * Receives the decoded bitmap, or null when fetching or decoding failed.
         */
        Consumer<Bitmap> callback;

        public DownloadImage(Consumer<Bitmap> callback) {
            this.callback = callback;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            try {
                // MalformedURLException is an IOException, so a bad URL also ends in a null
                // result.
                URL url = new URL(urls[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();

                try {
                    // decodeStream yields null when the bytes are not a decodable image.
                    return BitmapFactory.decodeStream(input);
                } finally {
                    // The finally block closes the stream and the connection whether decoding
                    // returns or throws.
                    input.close();
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Runs on the main thread, where the caller's lambda posts the notification.
            callback.accept(bitmap);
        }
    }
}
