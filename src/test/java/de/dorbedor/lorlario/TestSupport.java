package de.dorbedor.lorlario;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.Callable;

/**
 * Shared waits for the tests: AsyncTasks and support-v4 CursorLoaders work on real background threads,
 * so the main looper is idled in a short bounded loop until their results have arrived.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/** Idles the main looper until the condition holds, for at most about five seconds. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("condition not reached in time");
	}

	/** Lets background work that has no visible end run, then runs what it posted. */
	public static void settle() throws Exception {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Landing page without first-start or upgrade work in the background and without the tutorial's endless hand. */
	public static void quietLandingpage(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("isFirstLaunch", false)
				.putBoolean("bereinigeDatenbank", false)
				.putBoolean("updatingTrainingsTotalweight", false)
				.putBoolean("show_tutorial_newday", false)
				.commit();
	}

	/** Whether a window (a SuperToast shows in its own) holds a text view with exactly this text. */
	public static boolean windowShows(Context context, String text) {
		ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
		for (View v : windows.getViews())
			if (holds(v, text))
				return true;
		return false;
	}

	private static boolean holds(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (holds(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}
}
