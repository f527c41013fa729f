package net.evrabex.artemis;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Posts the local notification that scheduleLocalNotification planned: TITLE, MESSAGE and, when
 * given, LONG_MESSAGE; a tap opens the game's activity with the notification's id.
 */
public class MobiNotifyingWorker extends Worker {

	private static final String CHANNEL_ID = "mobi_notifications";

	public MobiNotifyingWorker(@NonNull final Context context, @NonNull final WorkerParameters params) {
		super(context, params);
	}

	@NonNull
	@Override
	public Result doWork() {
		final Context context = getApplicationContext();
		final String notifId = getInputData().getString("NOTIF_ID");
		final String title = getInputData().getString("TITLE");
		final String message = getInputData().getString("MESSAGE");
		final String longMessage = getInputData().getString("LONG_MESSAGE");

		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}

		final MobiActivity game = MobiActivity.getInstance();
		final int icon = game != null && game.getNotificationIcon() != 0 ? game.getNotificationIcon() : context.getApplicationInfo().icon;

		final Intent intent = new Intent(context, MobiActivity.getActivityClass())
				.putExtra("mobi_notification", true)
				.putExtra("mobi_notification_id", notifId)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		final PendingIntent tap = PendingIntent.getActivity(context, String.valueOf(notifId).hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		builder.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(tap)
				.setAutoCancel(true);
		if (longMessage != null) {
			builder.setStyle(new Notification.BigTextStyle().bigText(longMessage));
		}

		notificationManager.notify(notifId, 0, builder.build());
		return Result.success();
	}
}
