/*
 * Robolectric tests that drive the landing activity and check its ad area, its buttons, its
 * drawer, back handling and the premium purchase flow. Each test opens activities through
 * launch(), which builds the activity, drains the main looper and records its controller. close()
 * tears down the newest controller; tearDown destroys whatever is still recorded. Default
 * preferences and AdvancedSettings persist across launches within one test, so earlier launches
 * change what later ones show. visible() and next() read a view's visibility and the class of the
 * next started activity.
 */
package de.dorbedor.lorlario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlario.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import de.dorbedor.lorlario.activitys.ActivityDataManagement;
import de.dorbedor.lorlario.activitys.ActivityLandingpage;
import de.dorbedor.lorlario.activitys.ActivityNewDay;
import de.dorbedor.lorlario.activitys.ActivityPreferences;
import de.dorbedor.lorlario.activitys.ActivityStatistics;
import de.dorbedor.lorlario.activitys.ActivityTrainings;
import de.dorbedor.lorlario.inappbilling.BuyPremiumActivity;
import de.dorbedor.lorlario.utils.AdvancedSettings;

/**
 * The landing page: ads or go-pro banner by launch counter and premium state,
 * the buttons, the navigation drawer and back, and the purchase through the billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LandingpageJobsTest {

	/**
	 * The application context is shared with the built activities, so preferences written through
	 * it are the ones the activity reads.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Every controller a test builds is added here; close() removes the newest, and tearDown
	 * destroys the rest.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() {
		// Runs before each test, ahead of any launch, so its settings are in place when the first
		// activity is set up.
		TestSupport.quietLandingpage(context);
	}

	@After
	public void tearDown() {
		// Controllers already shut by close() were removed from the list, so none is destroyed
		// twice.
		for (ActivityController<?> c : controllers)
			c.pause().stop().destroy();
	}

	private ActivityLandingpage launch() {
		// setup() takes the activity through create, start, postCreate, resume and visible.
		ActivityController<ActivityLandingpage> c = Robolectric.buildActivity(ActivityLandingpage.class).setup();
		controllers.add(c);
		// Runs the work posted to the main looper during start-up, so visibilities are final
		// before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	private void close() {
		// Removes the last added controller first; with no launch made, size() - 1 is -1 and
		// remove throws.
		ActivityController<?> c = controllers.remove(controllers.size() - 1);
		c.pause().stop().destroy();
	}

	private static boolean visible(ActivityLandingpage activity, int id) {
		// The id must exist in the activity's layout, or findViewById returns null and this
		// throws.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static Class<?> next(ActivityLandingpage activity) throws ClassNotFoundException {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// getNextStartedActivity consumes the intent, so an immediate second call returns null;
		// the tests rely on this to prove that one click starts exactly one screen.
		return intent == null ? null : Class.forName(intent.getComponent().getClassName());
	}

	// Ten launches with ads, the eleventh with the go-pro banner, then ads again, leaving no
	// location listener of the ads behind; a stored premium state is replaced by the stand-in's answer
	// (nothing owned)
	@Test
	public void adsOrBannerByLaunchCounterAndStandInAnswer() {
		// Each pass launches and closes once, so each pass advances the counter by one: passes 1
		// to 10 and 12 expect ads, and only pass 11 expects the banner.
		for (int launch = 1; launch <= 12; launch++) {
			ActivityLandingpage activity = launch();
			boolean banner = launch == 11;
			assertEquals("ads at launch " + launch, !banner, visible(activity, R.id.werbungsContainer));
			assertEquals("goPro at launch " + launch, banner, visible(activity, R.id.goPro));
			close();
		}
		LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Checked after all twelve activities are destroyed.
		assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());

		// Stores premium as true before the launch; the assertions then expect false, so the
		// launch must overwrite it.
		AdvancedSettings.setLastUpgradeState(context, true);
		ActivityLandingpage activity = launch();
		assertFalse(AdvancedSettings.hasPurchasedX(context));
		assertTrue(visible(activity, R.id.werbungsContainer));
		assertFalse(visible(activity, R.id.goPro));
	}

	// The four buttons and the drawer entries open their screens
	@Test
	public void buttonsAndDrawerOpenTheScreens() throws Exception {
		ActivityLandingpage activity = launch();

		int[] buttons = { R.id.btnNewDay, R.id.btnManageTitles, R.id.btnTrainings, R.id.btnStatistics };
		Class<?>[] opened = { ActivityNewDay.class, ActivityDataManagement.class, ActivityTrainings.class,
				ActivityStatistics.class };
		// buttons[i] and opened[i] are paired by index.
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			assertEquals(opened[i], next(activity));
			assertNull(next(activity));
		}

		// Takes the first ListView found depth-first under the decor view.
		ListView drawer = findListView(activity.getWindow().getDecorView());
		Class<?>[] screens = { null, ActivityNewDay.class, ActivityTrainings.class,
				ActivityDataManagement.class, ActivityStatistics.class, ActivityPreferences.class };
		for (int position = 0; position < screens.length; position++) {
			// The position doubles as the item id, and no item view is passed.
			drawer.performItemClick(null, position, position);
			// entry 0 is the landing page itself: nothing is started
			assertEquals("drawer entry " + position, screens[position], next(activity));
			assertNull(next(activity));
		}
	}

	// Back asks before leaving when the confirm dialog is on, and leaves at once when it is off
	@Test
	public void backAsksOnlyWhenConfirmDialogIsOn() {
		ActivityLandingpage activity = launch();
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.confirm_dialog_title), shadowOf(dialog).getMessage().toString());
		assertFalse(activity.isFinishing());
		// Confirming with the positive button is what finishes the activity.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs any work posted by the click before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());

		// commit() writes synchronously, so the next launch already reads false.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(context.getString(R.string.pref_show_confirm_dialog_key), false).commit();
		activity = launch();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	// The banner opens BuyPremiumActivity, the stand-in refuses the purchase, premium stays off
	@Test
	public void bannerOpensPurchaseWhichTheStandInRefuses() throws Exception {
		// the next counted showing is the banner's
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(AdvancedSettings.KEY_NUMBER_OF_SHOWN_ADS, "9").commit();
		ActivityLandingpage landing = launch();
		assertTrue(visible(landing, R.id.goPro));
		landing.findViewById(R.id.goPro).performClick();
		Intent intent = shadowOf(landing).getNextStartedActivity();
		assertEquals(BuyPremiumActivity.class.getName(), intent.getComponent().getClassName());

		// The activity is built from the intent the banner click produced and is recorded so
		// tearDown destroys it.
		ActivityController<BuyPremiumActivity> c = Robolectric.buildActivity(BuyPremiumActivity.class, intent).setup();
		controllers.add(c);
		BuyPremiumActivity buy = c.get();
		buy.findViewById(R.id.btnPurchasePremium).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		String shown = ((TextView) buy.findViewById(R.id.txtPurchaseResult)).getText().toString();
		// Formatting the message with an empty argument yields its fixed prefix; startsWith then
		// matches whatever reason follows.
		assertTrue(shown, shown.startsWith(buy.getString(R.string.purchase_failed, "")));
		assertTrue(shown, shown.contains("Billing unavailable"));
		assertFalse(AdvancedSettings.hasPurchasedX(context));
	}

	/**
	 * Searches children in order and returns the first ListView, or null if none exists.
	 */
	private static ListView findListView(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findListView(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}
}
