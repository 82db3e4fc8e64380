/*
 * Robolectric tests for two things: the title tabs of the data management screen (adding, renaming
 * and deleting titles, and refusing empty or existing ones) and the statistics screen's overview
 * sentences and per-exercise detail figures. Test data goes straight into the content providers
 * through the helpers date, day, practise, set and insert, with every value stored as a string. A
 * single controller field holds the last activity started, and tearDown ends it. Lists, spinners
 * and texts fill in the background, so each check waits on its own result with
 * TestSupport.idleUntil.
 */
package de.dorbedor.lorlario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;
import com.jjoe64.graphview.GraphViewDataInterface;
import com.lorlario.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.GregorianCalendar;

import org.junit.After;
import com.nineoldandroids.animation.ValueAnimator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.dorbedor.lorlario.activitys.ActivityDataManagement;
import de.dorbedor.lorlario.activitys.ActivityStatistics;
import de.dorbedor.lorlario.contentprovider.MyDayTitlesContentProvider;
import de.dorbedor.lorlario.contentprovider.MyDaysContentProvider;
import de.dorbedor.lorlario.contentprovider.MyPractiseTitlesContentProvider;
import de.dorbedor.lorlario.contentprovider.MyPractisesContentProvider;
import de.dorbedor.lorlario.contentprovider.MyRepeatsContentProvider;
import de.dorbedor.lorlario.inappbilling.BuyPremiumActivity;
import de.dorbedor.lorlario.ui.FragmentPractiseTitles;
import de.dorbedor.lorlario.ui.FragmentTrainingTitles;
import de.dorbedor.lorlario.utils.AdvancedSettings;
import de.dorbedor.lorlario.utils.Utils;

/**
 * The title lists of the data management, the statistics overview and the statistics detail.
 */
@RunWith(RobolectricTestRunner.class)
public class TitlesAndStatisticsJobsTest {

	private Context ctx;
	/**
	 * Each test starts at most one screen through startDataManagement, overviewTexts or
	 * startDetail. Each of these stores its controller here for tearDown.
	 */
	private ActivityController<? extends Activity> controller;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// NineOldAndroids keeps its running animations per thread; those a former test left would keep
		// its frame handler from being scheduled again in this one
		ValueAnimator.clearAllAnimations();
		// Both tutorial flags are stored as false before any screen is built in this class.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("show_tutorial_practiselist", false)
				.putBoolean("show_tutorial_trainingslist", false).commit();
		// The SuperToast queue is static, so toasts left over from an earlier test are cancelled.
		// Otherwise they could hold back the toasts this test looks for.
		SuperToast.cancelAllSuperToasts();
	}

	@After
	public void tearDown() {
		// Null when a test failed before it started a screen.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	// Title lists ------------------------------------------------------------------------------

	@Test
	@Config(qualifiers = "de")
	public void titleTabsListAddEditAndDeleteTitlesOfTheStoredLanguage() throws Exception {
		ActivityDataManagement activity = startDataManagement();
		// The tab strip keeps its tab views in its first child: practises first, then trainings.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
		assertEquals(2, tabs.getChildCount());
		assertEquals(ctx.getString(R.string.practises), ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals(ctx.getString(R.string.trainings), ((TextView) tabs.getChildAt(1)).getText().toString());

		// Only the "en" rows are listed, not the 24 and 11 German ones
		ListView practises = fragment(activity, FragmentPractiseTitles.class).getListView();
		ListView days = fragment(activity, FragmentTrainingTitles.class).getListView();
		// The English rows are the only ones listed, as the German-titled first row of either list
		// would otherwise show.
		assertEquals("Bench press", rowText(practises, 0));
		assertEquals("Leg day", rowText(days, 0));

		// Page 0 holds the exercise titles and page 1 the training titles. Each pass uses its own
		// menu item, text field, save button and provider.
		addEditAndDelete(activity, 0, practises, R.id.menu_new_practise_title, R.id.txtEditPractiseTitle,
				R.id.btnSavePractiseTitle, MyPractiseTitlesContentProvider.CONTENT_URI);
		addEditAndDelete(activity, 1, days, R.id.menu_new_trainings_title, R.id.txtEditTrainingTitle,
				R.id.btnSaveTrainingTitle, MyDayTitlesContentProvider.CONTENT_URI);
	}

	/** On tab page: adds "Zirkel" from the menu, renames it by tapping it, deletes it from the context menu. */
	private void addEditAndDelete(Activity activity, int page, final ListView list, int menuId, int txtId, int btnId,
			Uri uri) throws Exception {
		// the menu item is there while its tab is shown
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page);
		// The menu item opens an alert dialog that save fills in and confirms.
		shadowOf(activity).clickMenuItem(menuId);
		// A valid title closes the dialog. The row is stored with the language from the stored
		// setting, "en".
		AlertDialog dialog = save(txtId, btnId, "Zirkel");
		assertFalse(dialog.isShowing());
		assertEquals(1, count(uri, "title=? AND language=?", "Zirkel", "en"));
		// The list reloads in the background, so the test waits for the second row rather than
		// reading it right away.
		TestSupport.idleUntil(() -> list.getAdapter().getCount() == 2);

		// sorted by title: "Bench press"/"Leg day" first, "Zirkel" second
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		// Tapping the row opens the edit dialog with its current title already in the text field.
		assertEquals("Zirkel", ((EditText) ShadowDialog.getLatestDialog().findViewById(txtId)).getText().toString());
		save(txtId, btnId, "Zirkeltraining");
		// The rename replaces the row: "Zirkel" is gone in every language, and "Zirkeltraining"
		// exists once in "en".
		assertEquals(0, count(uri, "title=?", "Zirkel"));
		assertEquals(1, count(uri, "title=? AND language=?", "Zirkeltraining", "en"));
		TestSupport.idleUntil(() -> "Zirkeltraining".equals(rowText(list, 1)));

		// A long click opens the context menu as an alert dialog. Its second entry must be the
		// delete text.
		list.getChildAt(1).performLongClick();
		AlertDialog contextMenu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ctx.getString(R.string.delete), contextMenu.getListView().getAdapter().getItem(1).toString());
		shadowOf(contextMenu).clickOnItem(1);
		// the row is deleted when the dismiss animation has ended
		for (int i = 0; i < 50 && count(uri, "title=?", "Zirkeltraining") > 0; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Up to 50 steps of 100 ms of looper time, about five simulated seconds, are allowed for
		// the row to be removed.
		assertEquals(0, count(uri, "title=?", "Zirkeltraining"));
		// Back to the single "en" row the list started with.
		TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1);
	}

	@Test
	@Config(qualifiers = "de")
	public void emptyAndExistingTitlesAreRefusedAndNotStored() throws Exception {
		ActivityDataManagement activity = startDataManagement();
		// One row per tab, holding the menu item, the text field and the save button.
		int[][] views = { { R.id.menu_new_practise_title, R.id.txtEditPractiseTitle, R.id.btnSavePractiseTitle },
				{ R.id.menu_new_trainings_title, R.id.txtEditTrainingTitle, R.id.btnSaveTrainingTitle } };
		Uri[] uris = { MyPractiseTitlesContentProvider.CONTENT_URI, MyDayTitlesContentProvider.CONTENT_URI };
		// "Kreuzheben" and "Bauch" are German titles: the check covers every language
		String[] existing = { ctx.getString(R.string.kreuzheben), ctx.getString(R.string.bauch) };
		for (int i = 0; i < 2; i++) {
			((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(i);
			// The count covers every language, so a row added in any language would show up in the
			// check at the end of the pass.
			int before = count(uris[i], null);
			shadowOf(activity).clickMenuItem(views[i][0]);
			// An empty title shows the no_title toast, and the dialog stays open for another try.
			AlertDialog dialog = save(views[i][1], views[i][2], "");
			assertTrue("no_title toast", toastShows(activity, ctx.getString(R.string.no_title)));
			assertTrue(dialog.isShowing());

			// Clears the queue so the next toast is shown at once and does not wait behind the
			// first.
			SuperToast.cancelAllSuperToasts();
			save(views[i][1], views[i][2], existing[i]);
			assertTrue("entry_exists toast", toastShows(activity, ctx.getString(R.string.entry_exists)));
			assertTrue(dialog.isShowing());
			// Neither refused title added a row.
			assertEquals(before, count(uris[i], null));
			// Closed so that the next pass's menu click gives a new dialog as the latest one.
			dialog.dismiss();
			SuperToast.cancelAllSuperToasts();
		}
	}

	private ActivityDataManagement startDataManagement() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putString(ctx.getString(R.string.pref_language_selection_key), "en").commit();
		// Adds the German titles, 24 exercise titles and 11 day titles. Then one English row per
		// provider is added, which is the only row each list may show.
		Utils.firstFillDB(ctx, "de");
		insert(MyPractiseTitlesContentProvider.CONTENT_URI, "title", "Bench press", "language", "en");
		insert(MyDayTitlesContentProvider.CONTENT_URI, "title", "Leg day", "language", "en");
		ActivityController<ActivityDataManagement> c = Robolectric.buildActivity(ActivityDataManagement.class)
				.setup();
		controller = c;
		final ActivityDataManagement activity = c.get();
		// Exactly one row in each list means the lists are loaded and filtered down to "en".
		TestSupport.idleUntil(() -> fragment(activity, FragmentPractiseTitles.class).getListAdapter().getCount() == 1
				&& fragment(activity, FragmentTrainingTitles.class).getListAdapter().getCount() == 1);
		return activity;
	}

	private AlertDialog save(int txtId, int btnId, String title) {
		// Works on the dialog opened last, either the new-title dialog or the edit dialog. It then
		// idles so the save's effects are visible on return.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(txtId)).setText(title);
		dialog.findViewById(btnId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private static boolean toastShows(Activity activity, String text) {
		// The toast's window is added only after posted work runs, so the looper is idled before
		// the windows are searched.
		shadowOf(Looper.getMainLooper()).idle();
		return TestSupport.windowShows(activity, text);
	}

	private static <T extends Fragment> T fragment(ActivityDataManagement activity, Class<T> type) {
		// Searches the support fragment manager, returns the first fragment of the given type, and
		// throws AssertionError if none is shown.
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return type.cast(f);
		throw new AssertionError(type + " not shown");
	}

	private static String rowText(ListView list, int position) {
		// The adapter items are cursors moved to the requested row. The title is read from that
		// row.
		Cursor c = (Cursor) list.getAdapter().getItem(position);
		return c.getString(c.getColumnIndexOrThrow("title"));
	}

	// Statistics overview ----------------------------------------------------------------------

	@Test
	@Config(qualifiers = "de")
	public void overviewShowsWeightDaysSetsAndTrainingsPerWeekInGerman() throws Exception {
		// Traced: 10 x 100 + 10 x 100 + 5 x 80 + 5 x 10 = 2450 kg, shown as 2 tons and 450 kg.
		// Three days over two calendar weeks give 3 / 2 = 1.5 trainings per week, written as 1,5
		// in German.
		seedThreeDays();
		String[] texts = overviewTexts();
		assertEquals("Du hast   2 TONNEN & 450 KILOGRAMM   an", texts[0]);
		assertEquals("3 TAGEN   bewegt", texts[1]);
		assertEquals("Weiterhin hast du   4 SÄTZE mit 3 ÜBUNGEN   durchgeführt", texts[2]);
		assertEquals("Im Ø gehst du   1,5   mal die Woche trainieren", texts[3]);
	}

	@Test
	@Config(qualifiers = "en-rUS")
	public void overviewUsesEnglishSentencesForEnglishLocale() throws Exception {
		seedThreeDays();
		String[] texts = overviewTexts();
		// The same seeded data gives the English sentences and a decimal point, 1.5, under en-rUS.
		assertEquals("You've moved 2 TONS & 450 KILOGRAMS in", texts[0]);
		assertEquals("3 DAYS", texts[1]);
		assertEquals("Furthermore, you've completed   4 SETS of 3 EXERCISES", texts[2]);
		assertEquals("On average you're going to gym   1.5   times a week", texts[3]);
	}

	@Test
	@Config(qualifiers = "de")
	public void overviewUsesSingularWordsAndOneTrainingPerWeekForASingleDay() throws Exception {
		set(practise(day(2024, 10), "Bankdrücken"), 10, 100);
		// One set of 10 x 100 = 1000 kg gives exactly one ton and 0 kg. One day in one week gives
		// 1,0, and every count of one uses its singular word.
		String[] texts = overviewTexts();
		assertEquals("Du hast   EINE TONNE & 0 KILOGRAMM   an", texts[0]);
		assertEquals("EINEM TAG   bewegt", texts[1]);
		assertEquals("Weiterhin hast du   EINEN SATZ mit EINER ÜBUNG   durchgeführt", texts[2]);
		assertEquals("Im Ø gehst du   1,0   mal die Woche trainieren", texts[3]);
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void trainingsPerWeekCountEachWeekInTheYearItBelongsTo() throws Exception {
		// one day in each of the 53 weeks of 2020: week 1 starts on Mon 30.12.2019, week 53 ends in 2021
		for (int week = 0; week < 52; week++)
			day(2020, -1 + 7 * week);
		// The loop covers Mon 30.12.2019 (day -1 of January 2020, reached by calendar leniency)
		// through Mon 21.12.2020, one day in each of weeks 1 to 52. Fri 1.1.2021 adds week 53.
		// This gives 53 days in 53 weeks, so 1,0; counting weeks by calendar year would put the
		// first and last day in other years.
		day(2021, 1);
		assertEquals("Im Ø gehst du   1,0   mal die Woche trainieren", overviewTexts()[3]);
	}

	/**
	 * Three days in two calendar weeks (Wed 10, Wed 17, Thu 18 January 2024), three exercises, four
	 * sets lifting 2450 kg.
	 */
	private void seedThreeDays() {
		// Each exercise is on its own day. Exercise p3 gets two sets, which makes four sets in
		// total.
		long p1 = practise(day(2024, 10), "Bankdrücken");
		long p2 = practise(day(2024, 17), "Kniebeugen");
		long p3 = practise(day(2024, 18), "Rudern");
		set(p1, 10, 100);
		set(p2, 10, 100);
		set(p3, 5, 80);
		set(p3, 5, 10);
	}

	/** Opens the statistics and returns the four overview texts. */
	private String[] overviewTexts() throws Exception {
		ActivityController<ActivityStatistics> c = Robolectric.buildActivity(ActivityStatistics.class).setup();
		controller = c;
		final TextView[] views = { (TextView) c.get().findViewById(R.id.txtLiftedWeight),
				(TextView) c.get().findViewById(R.id.txtAllDays),
				(TextView) c.get().findViewById(R.id.txtSetsAndPractises),
				(TextView) c.get().findViewById(R.id.txtAverageTrainings) };
		// The fourth text is the one waited on. Once it has content, all four are read.
		TestSupport.idleUntil(() -> views[3].getText().length() > 0);
		String[] texts = new String[4];
		for (int i = 0; i < 4; i++) {
			// Each of the four texts must be visible, not just filled in.
			assertEquals(View.VISIBLE, views[i].getVisibility());
			texts[i] = views[i].getText().toString();
		}
		return texts;
	}

	// Statistics detail ------------------------------------------------------------------------

	@Test
	@Config(qualifiers = "de")
	public void detailShowsDailyBestAndFiguresOfTheChosenExercise() throws Exception {
		// With this state stored, the no-premium overlay is hidden, as checked below. The last
		// test of the class leaves this call out and sees the overlay.
		AdvancedSettings.setLastUpgradeState(ctx, true);
		long day1 = day(2024, 10), day2 = day(2024, 17);
		long bench1 = practise(day1, "Bankdrücken");
		set(bench1, 3, 100);
		long squat1 = practise(day1, "Kniebeugen");
		set(squat1, 10, 60);
		set(squat1, 8, 55);
		set(practise(day2, "Kniebeugen"), 5, 80);
		// Rudern has no sets at all. It still becomes the third spinner entry and is used below
		// for the all-zero case.
		practise(day2, "Rudern");
		ActivityStatistics activity = startDetail();
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinnerUebungToShow);
		// Three exercises, sorted by title: Bankdrücken, Kniebeugen, Rudern.
		assertEquals(3, spinner.getCount());
		assertEquals("Bankdrücken", title(spinner, 0));
		assertEquals("Kniebeugen", title(spinner, 1));
		assertEquals(View.GONE, activity.findViewById(R.id.overlayNoPremium).getVisibility());

		final TextView improvement = (TextView) activity.findViewById(R.id.txtSteigerung);
		spinner.setSelection(1);
		TestSupport.idleUntil(() -> improvement.getText().toString().contains("20,00kg"));
		// Per-day best for Kniebeugen: day 1 has 60 (of 60 and 55) and day 2 has 80, so the gain
		// is 80 - 60 = 20,00 kg. The minimum is 60, not 55, because only each day's best counts.
		assertEquals("Bisher hast du dich um   20,00kg    verbessert", improvement.getText().toString());
		assertEquals("Dein geringstes Gewicht beträgt   60,00kg ", text(activity, R.id.txtMinWeight));
		assertEquals("Dein höchstes Gewicht beträgt   80,00kg ", text(activity, R.id.txtMaxTrainedWeight));
		assertEquals("Deine höchste Wiederholungsanzahl beträgt   10", text(activity, R.id.txtMaxCountRepetitions));
		// The heaviest set is 80 x 5. Five repetitions fall in the table branch ending at 6, where
		// 100 kg gives 117,65, so 80 / 0,85 = 94,12.
		assertEquals("Deine Maximalkraft (1RM) für diese Übung beträgt   94,12kg ", text(activity, R.id.txtSuperSet));

		// one point per day: that day's best set
		View graph = ((ViewGroup) activity.findViewById(R.id.graph)).getChildAt(0);
		// Read by reflection from the first child of the graph container.
		GraphViewDataInterface[] points = graphPoints(graph);
		assertEquals(2, points.length);
		// x is the day's date at noon as built by date, and y is that day's best weight.
		assertEquals(date(2024, 10), (long) points[0].getX());
		assertEquals(60, points[0].getY(), 0);
		assertEquals(date(2024, 17), (long) points[1].getX());
		assertEquals(80, points[1].getY(), 0);

		// an exercise without sets shows 0 throughout, the repetitions too
		spinner.setSelection(2);
		// The wait looks for a zero gain, which confirms that the texts for Rudern have arrived.
		TestSupport.idleUntil(() -> improvement.getText().toString().contains("   0,00kg"));
		assertEquals("Deine höchste Wiederholungsanzahl beträgt   0", text(activity, R.id.txtMaxCountRepetitions));
	}

	@Test
	@Config(qualifiers = "de")
	public void oneRepMaxFollowsTheTableOfRepetitionsOfTheHeaviestSet() throws Exception {
		AdvancedSettings.setLastUpgradeState(ctx, true);
		// exercise "Rnn": one set of 100 kg x nn, each branch of the table at its upper end
		int[] reps = { 1, 2, 4, 6, 8, 10, 13, 16, 20, 21 };
		String[] oneRepMax = { "100,00", "105,26", "111,11", "117,65", "125,00", "133,33", "142,86", "153,85",
				"166,67", "181,82", "111,11" };
		// Zero-padded titles R01 to R21 sort in the same order as reps, with "T" after them.
		// Spinner position i therefore matches oneRepMax[i], eleven entries in all.
		for (int r : reps)
			set(practise(day(2024, 10), String.format("R%02d", r)), r, 100);
		// "T": the heaviest set of a day counts, not the longest; of equal weights the one with fewer
		// repetitions gives the 1RM (100 x 4 -> 111,11)
		long t1 = practise(day(2024, 10), "T");
		set(t1, 12, 100);
		set(t1, 15, 90);
		set(practise(day(2024, 17), "T"), 4, 100);
		ActivityStatistics activity = startDetail();
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinnerUebungToShow);
		final TextView superSet = (TextView) activity.findViewById(R.id.txtSuperSet);
		assertEquals(oneRepMax.length, spinner.getCount());
		for (int i = 0; i < oneRepMax.length; i++) {
			// The previous exercise's text stays until the new one is computed. Every selection
			// after the first therefore waits for a change before its value is checked.
			final String before = superSet.getText().toString();
			spinner.setSelection(i);
			if (i > 0)
				TestSupport.idleUntil(() -> !before.equals(superSet.getText().toString()));
			TestSupport.idleUntil(() -> superSet.getText().length() > 0);
			// The exercise title is the assertion message, so a failure names the row of the table
			// that broke.
			assertEquals(title(spinner, i), "Deine Maximalkraft (1RM) für diese Übung beträgt   " + oneRepMax[i]
					+ "kg ", superSet.getText().toString());
		}
	}

	// Sets without a count are left out, so a day with only such sets gives no point; an empty weight
	// counts as 0 kg. English locales with a country get the English sentences.
	@Test
	@Config(qualifiers = "en-rUS")
	public void detailLeavesOutSetsWithoutCountAndSpeaksEnglish() throws Exception {
		AdvancedSettings.setLastUpgradeState(ctx, true);
		// A set with an empty count on 10 January is left out, so that day gives no point. The set
		// on 17 January has an empty weight, which counts as 0 kg.
		insert(MyRepeatsContentProvider.CONTENT_URI, "number", "", "weight", 90, "ID_TablePractises",
				practise(day(2024, 10), "Dips"));
		insert(MyRepeatsContentProvider.CONTENT_URI, "number", 12, "weight", "", "ID_TablePractises",
				practise(day(2024, 17), "Dips"));
		set(practise(day(2024, 24), "Dips"), 8, 30);
		ActivityStatistics activity = startDetail();
		final TextView improvement = (TextView) activity.findViewById(R.id.txtSteigerung);
		TestSupport.idleUntil(() -> improvement.getText().length() > 0);
		// The per-day bests are 0 kg on the 17th and 30 kg on the 24th, so the gain is 30.00 kg,
		// with a decimal point under en-rUS.
		assertEquals("So far you have improved by   30.00kg ", improvement.getText().toString());
		assertEquals(2, graphPoints(((ViewGroup) activity.findViewById(R.id.graph)).getChildAt(0)).length);
	}

	@Test
	public void withoutPremiumTheOverlayCoversTheDetailAndItsButtonOpensThePurchase() throws Exception {
		set(practise(day(2024, 10), "Kniebeugen"), 10, 60);
		// No upgrade state is stored here, so the overlay covers the detail.
		ActivityStatistics activity = startDetail();
		View overlay = activity.findViewById(R.id.overlayNoPremium);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		activity.findViewById(R.id.btnBuyPremium).performClick();
		// The purchase button's intent must name BuyPremiumActivity.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(BuyPremiumActivity.class.getName(), next.getComponent().getClassName());
	}

	private ActivityStatistics startDetail() throws Exception {
		ActivityController<ActivityStatistics> c = Robolectric.buildActivity(ActivityStatistics.class).setup();
		controller = c;
		ActivityStatistics activity = c.get();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		final Spinner spinner = (Spinner) activity.findViewById(R.id.spinnerUebungToShow);
		TestSupport.idleUntil(() -> spinner.getCount() > 0);
		return activity;
	}

	private static String title(Spinner spinner, int position) {
		// The spinner items are cursors moved to the requested row. The title is read from that
		// row.
		Cursor c = (Cursor) spinner.getItemAtPosition(position);
		return c.getString(c.getColumnIndexOrThrow("title"));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The stand-in GraphView keeps its series in mSeries, each with its points in values. */
	private static GraphViewDataInterface[] graphPoints(View graph) throws Exception {
		// The field is looked up on the direct superclass of the view's class, so the lookup
		// depends on where mSeries is declared. Exactly one series is expected.
		Field seriesField = graph.getClass().getSuperclass().getDeclaredField("mSeries");
		seriesField.setAccessible(true);
		List<?> series = (List<?>) seriesField.get(graph);
		assertEquals(1, series.size());
		Field values = series.get(0).getClass().getDeclaredField("values");
		values.setAccessible(true);
		return (GraphViewDataInterface[]) values.get(series.get(0));
	}

	// Data --------------------------------------------------------------------------------------

	private static long date(int year, int januaryDay) {
		// Month 0 is January and the time is noon local time. Out-of-range days roll over through
		// the calendar's leniency: -1 gives 30 December of the year before, and 356 in 2020 gives
		// 21 December.
		return new GregorianCalendar(year, 0, januaryDay, 12, 0).getTimeInMillis();
	}

	private long day(int year, int januaryDay) {
		// Every day gets the same title. Only its date differs, and the new row id is returned for
		// practise.
		return insert(MyDaysContentProvider.CONTENT_URI, "title", "Ganzkörper", "date", date(year, januaryDay));
	}

	private long practise(long dayId, String title) {
		// Links the exercise to its day through ID_TableDays and returns the new row id for set.
		return insert(MyPractisesContentProvider.CONTENT_URI, "title", title, "ID_TableDays", dayId);
	}

	private void set(long practiseId, int number, double weight) {
		// Links the set to its exercise through ID_TablePractises.
		insert(MyRepeatsContentProvider.CONTENT_URI, "number", number, "weight", weight, "ID_TablePractises",
				practiseId);
	}

	/**
	 * Takes alternating key and value arguments. Every value is turned into a string with
	 * String.valueOf, so "" stays empty and numbers are stored as text. The new row id is parsed
	 * from the returned URI, and an odd argument count throws.
	 */
	private long insert(Uri uri, Object... keysAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < keysAndValues.length; i += 2)
			values.put((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
		return ContentUris.parseId(ctx.getContentResolver().insert(uri, values));
	}

	private int count(Uri uri, String selection, String... args) {
		// With no arguments the selection args are null, and with a null selection every row is
		// counted. The cursor is closed before returning.
		Cursor c = ctx.getContentResolver().query(uri, null, selection, args.length == 0 ? null : args, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
