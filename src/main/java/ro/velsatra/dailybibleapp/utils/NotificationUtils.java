/*
 * Builds and posts the daily-quote notification. generateNotificationWithQuote checks the config's
 * notification switch. generateNotification then derives an id from the quote text, makes sure the
 * channel exists, and builds a notification whose tap opens ItemListActivity with the quote date
 * as an extra. The notification is posted only when POST_NOTIFICATIONS is granted, and a posted
 * one also sets the config's auto-open flag and sends an analytics event. The class name serves as
 * the channel id for both the channel and the builder.
 */
package ro.velsatra.dailybibleapp.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import ro.velsatra.dailybibleapp.R;
import ro.velsatra.dailybibleapp.application.BibleApplication;
import ro.velsatra.dailybibleapp.task.StartTask;
import ro.velsatra.dailybibleapp.ui.activity.BaseActivity;
import ro.velsatra.dailybibleapp.ui.activity.ItemListActivity;
import ro.velsatra.dailybibleapp.ui.fragments.ItemListFragment;
import ro.velsatra.dailybibleapp.ui.widgets.BillingFlow;

public class NotificationUtils {
	private static final String TAG = NotificationUtils.class.getName();

	@SuppressLint("NewApi")
	public static void generateNotification(Context context, String quote, String openQuoteDate, String openAction) {
		LogService.log(">>>>>>>>>>>>>>>>>>>>>> generateNotification starting");
		// An empty or null quote returns early, so no channel is created and nothing is posted.
		if (TextUtils.isEmpty(quote))
			return;
		// The same quote always gives the same id, so posting it again replaces the earlier
		// notification instead of adding another one. The id is also the PendingIntent request
		// code.
		int notificationId = getIdentifier(quote);
		long time = getWhen(context);

		String title = context.getString(R.string.app_name);
		// FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
		PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context,
				notificationId, getNotificationIntent(context, openQuoteDate),
				PendingIntent.FLAG_IMMUTABLE);

		// On Android 8 and later a channel must exist before posting, and creating one with an
		// existing id only updates its name and description.
		initNotificationChannel(context);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getNotificationChannelId());

		builder.setContentTitle(title);
		builder.setContentText(quote);
		builder.setContentInfo(quote);
		builder.setTicker(quote);

		builder.setAutoCancel(true);
		builder.setChannelId(getNotificationChannelId());

		builder.setContentIntent(pendingNotificationIntent);
		builder.setSmallIcon(getNotificationIcon());
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
		builder.setShowWhen(true);
		builder.setWhen(time);
		// The notification is silent unless the config asks for sound.
		builder.setSilent(!BibleApplication.getConfig().isNotificationWithSound());

		builder.setPriority(getPriority());
		builder.setColor(ContextCompat.getColor(context, R.color.theme_color));
		builder.setLocalOnly(true);
		// The expandable big-text view is added only when BillingFlow does not report a limited
		// user; other users see just the collapsed line.
		if(!BillingFlow.isLimitedUser()) {
			NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();  
			bigText.bigText(quote);
			builder.setStyle(bigText);
		}

		Notification notification = builder.build();

		// Without the permission the notification is built but never posted, and neither the
		// auto-open flag nor the analytics event is set.
		if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
			NotificationManagerCompat.from(context).notify(notificationId, notification);
			BibleApplication.getConfig().setAutoOpenDetail(true);
			BaseActivity.googleAnalyticsEvent(ItemListFragment.OPEN_QUOTE_DATE_KEY, "generated-notification-on-date-" + openQuoteDate);
		}

		LogService.log(">>>>>>>>>>>>>>>>>>>>>> generateNotification executed");
	}

	private static int getNotificationIcon() {
		return R.drawable.citate_din_biblie_stilhouette;
	}

	private static Intent getNotificationIntent(Context context, String openQuoteDate) {
		Intent intent = new Intent(context, ItemListActivity.class);
		intent.putExtra(ItemListFragment.OPEN_QUOTE_DATE_KEY, openQuoteDate);
		LogService.log("NotificationUtils getNotificationIntent " + ItemListFragment.OPEN_QUOTE_DATE_KEY
				+ " set date to " + openQuoteDate);
		// NEW_TASK allows the start from a non-activity context, and CLEAR_TASK makes a tap open a
		// fresh task with ItemListActivity as its root.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return intent;
	}

	/**
	 * The shown timestamp comes from StartTask.getHourMinuteAsMillis, or from the current time
	 * when that returns null.
	 */
	private static long getWhen(Context context) {
		Long time = StartTask.getHourMinuteAsMillis(context);
		if (time == null)
			return System.currentTimeMillis();
		return time;
	}

	public static void generateNotificationWithQuote(Context context, String quote, String openQuoteDate) {
		// The event is sent before the enabled check, so it also records attempts that the user's
		// setting cancels.
		BaseActivity.googleAnalyticsEvent(ItemListFragment.OPEN_QUOTE_DATE_KEY,"starting-notification-flow-"+openQuoteDate);
		if (!BibleApplication.getConfig().isNotificationEnabled()) {
			return;
		}
		generateNotification(context, quote, openQuoteDate, null);
	}

	/**
	 * Priority only affects Android 7.1 and earlier; later versions use the channel importance
	 * instead.
	 */
	private static int getPriority() {
		LogService.log(">>>>>>>>>>>>>>>>>>>>>> getPriority executed");
		return NotificationCompat.PRIORITY_DEFAULT;
	}

	private static int getImportance() {
		LogService.log(">>>>>>>>>>>>>>>>>>>>>> getImportance executed");
		return NotificationManager.IMPORTANCE_DEFAULT;
	}

	/**
	 * hashCode can be negative, and negating it maps, for example, -42 to 42. Integer.MIN_VALUE
	 * stays negative after negation.
	 */
	private static int getIdentifier(String quote) {
		int notificationId = quote.hashCode();
		if (notificationId < 0) {
			notificationId *= -1;
		}
		return notificationId;
	}

	/**
	 * Returns the fully qualified class name, which the channel and the builder both use.
	 */
	public static String getNotificationChannelId() {
		return TAG;
	}

	/**
	 * Once a channel exists, Android keeps the user's importance setting, so a change to
	 * getImportance applies only where the channel has not been created yet.
	 */
	private static void initNotificationChannel(Context context) {
		final String CHANNEL_NAME = BibleApplication.getContext().getString(R.string.app_name);
		final String CHANNEL_DESC = BibleApplication.getContext().getString(R.string.textAboutTextFreeApp);
		NotificationChannel mChannel = new NotificationChannel(getNotificationChannelId(), CHANNEL_NAME, getImportance());
		mChannel.setDescription(CHANNEL_DESC);
		NotificationManager mNotificationManager = context.getSystemService(NotificationManager.class);
		if (mNotificationManager != null) mNotificationManager.createNotificationChannel(mChannel);
	}
}
