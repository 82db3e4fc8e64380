package de.dorbedor.lorlario.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.lorlario.R;

import de.dorbedor.lorlario.activitys.ActivityNewDay;

/**
 * Zählt nach einem gespeicherten Satz die Erholungszeit (pref_set_recovery_time_key, Sekunden)
 * herunter. Jede Sekunde geht ein Broadcast COUNTDOWN_BROADCAST mit den verbleibenden
 * Millisekunden im Extra "countdown" raus, am Ende einer mit 0; danach beendet sich der Service.
 * Solange pref_show_notifications_key an ist, zeigt Notification 1 die Restzeit.
 */
public class CountDownBroadcastService extends Service {

	public static final String COUNTDOWN_BROADCAST = "de.dorbedor.lorlario.countdown_broadcast";
	public static final String EXTRA_COUNTDOWN = "countdown";
	static final int NOTIFICATION_ID = 1;
	private static final String DEFAULT_RECOVERY_SECONDS = "90";

	private CountDownTimer mTimer;
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mBuilder;
	private SharedPreferences mPrefs;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent newDay = new Intent(this, ActivityNewDay.class);
		newDay.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_ab_logo)
				.setContentTitle(getString(R.string.recovery_notification_title))
				.setContentIntent(PendingIntent.getActivity(this, 0, newDay, 0));

		long recoveryMillis = Long.parseLong(mPrefs.getString(getString(R.string.pref_set_recovery_time_key),
				DEFAULT_RECOVERY_SECONDS)) * 1000;

		// Ein erneuter Start ohne stopService beginnt die Zeit von vorn.
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new CountDownTimer(recoveryMillis, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				sendCountdown(millisUntilFinished);
				if (mPrefs.getBoolean(getString(R.string.pref_show_notifications_key), true)) {
					mBuilder.setContentText(formatTime(millisUntilFinished));
					mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
				}
			}

			@Override
			public void onFinish() {
				sendCountdown(0);
				mNotificationManager.cancel(NOTIFICATION_ID);
				stopSelf();
			}
		}.start();

		return START_NOT_STICKY;
	}

	private void sendCountdown(long millisUntilFinished) {
		Intent intent = new Intent(COUNTDOWN_BROADCAST);
		intent.putExtra(EXTRA_COUNTDOWN, millisUntilFinished);
		sendBroadcast(intent);
	}

	/**
	 * Restzeit als mm:ss, auf volle Sekunden abgeschnitten wie die Anzeige in FragmentNewDay
	 * (89.999 ms -> 01:29).
	 */
	private static String formatTime(long millis) {
		long seconds = millis / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	@Override
	public void onDestroy() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		if (mNotificationManager != null) {
			mNotificationManager.cancel(NOTIFICATION_ID);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
