/*
 * A single test that launches ActivityLandingpage with a MAIN/LAUNCHER intent under German
 * qualifiers. It then polls the content providers until 11 day titles and 24 exercise titles
 * exist, or until 100 rounds have passed. Finally it prints every visible non-empty text of the
 * window and the two counts. Nothing is asserted, so the output is the result.
 */
package de.dorbedor.lorlario;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.dorbedor.lorlario.activitys.ActivityLandingpage;
import de.dorbedor.lorlario.contentprovider.MyDayTitlesContentProvider;
import de.dorbedor.lorlario.contentprovider.MyPractiseTitlesContentProvider;

/**
 * The start: Robolectric is this app's host. Launches ActivityLandingpage as the launcher would, lets
 * its first-start work finish and prints what the landing screen shows. Not part of the default test
 * run: mvn -B test -Dtest=StartLandingpage
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class StartLandingpage {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup takes the activity through create, start and resume to visible before any
		// background work has been waited for.
		ActivityLandingpage activity = Robolectric.buildActivity(ActivityLandingpage.class, launcher).setup().get();
		int dayTitles = 0, practiseTitles = 0;
		// Each round sleeps 20 ms, idles the main looper and counts again. The loop ends after 100
		// rounds, about two seconds, even if the counts fall short, and still prints what it
		// found.
		for (int i = 0; i < 100 && (dayTitles < 11 || practiseTitles < 24); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			dayTitles = count(activity, MyDayTitlesContentProvider.CONTENT_URI);
			practiseTitles = count(activity, MyPractiseTitlesContentProvider.CONTENT_URI);
		}
		System.out.println("=== Landing screen ===");
		print(activity.getWindow().getDecorView());
		System.out.println("Day titles stored: " + dayTitles + ", exercise titles stored: " + practiseTitles);
	}

	private static int count(ActivityLandingpage activity, android.net.Uri uri) {
		// A query with no selection counts every row in any language. The cursor is closed once it
		// has been counted.
		Cursor c = activity.getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static void print(View view) {
		// A view that is not VISIBLE is skipped together with all its children, so hidden subtrees
		// print nothing.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Text views are printed indented and in tree order, parents before children. Text views
		// with empty text are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
