/*
 * Builds and posts notifications with a big-text style, the default notification sound and
 * auto-cancel. Each notification opens either a given PendingIntent or a given activity class. The
 * id lets a later generate call replace the notification or cancel remove it.
 */
package main.java.bedrock;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class Notifications {
	
	protected static final String TAG = "Notifications";

	public static void generate(Context context, String title, String msg, Class<?> activity, int id) {
		
		// Request code 0 with flags 0 means repeated calls for the same activity class resolve to
		// the same PendingIntent.
		final PendingIntent intent = PendingIntent.getActivity(context.getApplicationContext(), 0,
				new Intent(context, activity), 0);
		
		generate(context, title, msg, intent, id);
	}

	public static void generate(Context context, String title, String msg, Class<?> activity) {
		// Overloads without an id use 0, so each of those calls replaces the previous notification
		// posted with id 0.
		generate(context, title, msg, activity, 0);
	}
	
	public static void generate(Context context, String title, String msg, PendingIntent intent) {
		generate(context, title, msg, intent, 0);
	}

	public static void generate(Context context, String title, String msg, PendingIntent intent, int id) {

        Log.d(TAG, "Notification: " + msg);
		
		final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context.getApplicationContext())
		.setSmallIcon(R.drawable.ic_stat_notify)
		.setContentTitle(title)
        .setTicker(title)
		.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
		.setContentText(msg);

		mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
	    
        mBuilder.setContentIntent(intent);
        // Auto-cancel removes the notification when the user taps it.
        mBuilder.setAutoCancel(true);
		
		mNotificationManager.notify(id, mBuilder.build());
	}
	
	public static void cancel(Context context, int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id must match the one passed to generate.
		notificationManager.cancel(id);
	}
}
