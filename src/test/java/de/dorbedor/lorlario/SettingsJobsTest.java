/*
 * Robolectric tests that drive the settings screen the way a user would and then check what it
 * left behind: stored SharedPreferences values, preference summaries, started intents, content
 * provider rows, and effects on other screens such as the new-day weight buttons, the countdown
 * service and the backup screen. Activities are started through helpers that record their
 * controllers in a shared list, so tearDown can take every screen down after each test. The change
 * and click helpers call the preference listeners directly and then idle the main looper, so that
 * restarts, toasts and other posted work happen before the assertions. Background work such as
 * AsyncTasks is awaited with TestSupport.idleUntil or TestSupport.settle.
 */
package de.dorbedor.lorlario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;
import com.lorlario.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.dorbedor.lorlario.activitys.ActivityBackupRestore;
import de.dorbedor.lorlario.activitys.ActivityNewDay;
import de.dorbedor.lorlario.activitys.ActivityPreferences;
import de.dorbedor.lorlario.contentprovider.MyDayTitlesContentProvider;
import de.dorbedor.lorlario.contentprovider.MyPractiseTitlesContentProvider;
import de.dorbedor.lorlario.inappbilling.BuyPremiumActivity;
import de.dorbedor.lorlario.ui.CountDownBroadcastService;
import de.dorbedor.lorlario.utils.TaskManager;
import de.dorbedor.lorlario.utils.Utils;

/**
 * The settings and the backup screen, driven through ActivityPreferences' headers and
 * ActivityBackupRestore's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * Every controller that startSettings, startNewDay or the backup test creates is added here so
	 * tearDown can end it. The controller in leavingTheBackupScreenEndsTheRunningBackup is not
	 * added, because that test destroys it itself and a second destroy would follow.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<>();
	/**
	 * Set again in every setUp, so no test uses an application or preferences object left over
	 * from an earlier test.
	 */
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@After
	public void tearDown() {
		// Ends the screens in the order they were started, using the usual lifecycle order of
		// pause, stop and destroy. After recreate, the same controller ends the recreated
		// activity.
		for (ActivityController<?> c : controllers)
			c.pause().stop().destroy();
	}

	// Three headers, each fragment bound, summaries showing the stored values; a page restored
	// with a new screen, as after a rotation, is bound to that screen.
	@Test
	public void settingsOpenOnThreeHeadersShowingCurrentValues() throws Exception {
		// These values are stored before the screen is created, so the summaries read at creation
		// must already show them. Each value is checked below in the form its summary displays.
		prefs.edit().putString(key(R.string.pref_theme_selection_key), "1")
				.putString(key(R.string.pref_language_selection_key), "en")
				.putString(key(R.string.pref_weight_steps_key), "7.5")
				.putString(key(R.string.pref_set_recovery_time_key), "120")
				.putBoolean(key(R.string.pref_show_confirm_dialog_key), false).commit();
		ActivityPreferences a = startSettings();

		// The list adapter of a PreferenceActivity holds its headers, so a count of 3 means
		// exactly three headers were loaded.
		assertEquals(3, a.getListAdapter().getCount());
		String[] titles = { "General", "Customisation", "Other" };
		for (int i = 0; i < 3; i++)
			assertEquals(titles[i], header(a, i).getTitle(a.getResources()));

		// openHeader returns the fragment of the header it just opened. Earlier fragments are no
		// longer added, so basic, custom and other each refer to their own page.
		PreferenceFragment basic = openHeader(a, 0);
		assertEquals("Light", pref(basic, R.string.pref_theme_selection_key).getSummary());
		assertEquals("English", pref(basic, R.string.pref_language_selection_key).getSummary());

		PreferenceFragment custom = openHeader(a, 1);
		assertEquals("The app exits without asking", pref(custom, R.string.pref_show_confirm_dialog_key).getSummary());
		assertEquals("7.5 kg per step", pref(custom, R.string.pref_weight_steps_key).getSummary());
		assertEquals("120 seconds", pref(custom, R.string.pref_set_recovery_time_key).getSummary());
		assertEquals("The recovery time is shown as a notification",
				pref(custom, R.string.pref_show_notifications_key).getSummary());

		PreferenceFragment other = openHeader(a, 2);
		// Only a listener being present is checked here. Who that listener is gets checked after
		// the recreate below.
		assertNotNull(pref(other, R.string.pref_show_tutorial_key).getOnPreferenceClickListener());
		assertNotNull(pref(other, R.string.pref_show_change_dialog_key).getOnPreferenceClickListener());

		// recreate works like a configuration change: it destroys the activity and builds a new
		// one from its saved state, while the same controller keeps holding it.
		controllers.get(0).recreate();
		ActivityPreferences restored = (ActivityPreferences) controllers.get(0).get();
		assertNotSame(a, restored);
		// Every fragment restored into the new activity must have the new activity as its click
		// listener. A fragment still bound to the destroyed activity `a` would fail this
		// assertSame.
		for (Fragment f : restored.getFragmentManager().getFragments())
			assertSame(restored, pref((PreferenceFragment) f, R.string.pref_show_tutorial_key).getOnPreferenceClickListener());
	}

	// A new theme restarts the settings and Utils.getTheme gives its style.
	@Test
	public void choosingThemeRestartsIntoIt() throws Exception {
		ActivityPreferences a = startSettings();
		PreferenceFragment basic = openHeader(a, 0);
		// With no theme stored, Utils.getTheme returns Theme_Styled. This gives the baseline the
		// change to "2" is compared against.
		assertEquals(R.style.Theme_Styled, Utils.getTheme(prefs, a));

		assertTrue(change(pref(basic, R.string.pref_theme_selection_key), "2"));

		// getNextStartedActivity also takes the intent off the shadow's queue, so a later check
		// only sees intents started after this point.
		Intent restart = shadowOf(a).getNextStartedActivity();
		assertNotNull(restart);
		assertEquals(ActivityPreferences.class.getName(), restart.getComponent().getClassName());
		assertEquals("Dark", pref(basic, R.string.pref_theme_selection_key).getSummary());
		assertEquals(R.style.AndroidDarkTheme, Utils.getTheme(prefs, a));
	}

	// The first switch to "en" stores the English titles; a later switch adds none.
	@Test
	@Config(qualifiers = "de")
	public void firstLanguageSwitchAddsEnglishTitlesOnce() throws Exception {
		// The "de" qualifier starts the app in German, which is why the language summary reads
		// Deutsch before the switch. The database starts with no titles because nothing is seeded
		// here.
		ActivityPreferences a = startSettings();
		Preference language = pref(openHeader(a, 0), R.string.pref_language_selection_key);
		assertEquals("Deutsch", language.getSummary());

		assertTrue(change(language, "en"));
		// AddTitlesTask restarts the screen when it is done
		TestSupport.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		// The switch added 11 day titles and 24 exercise titles in "en": 35 rows in all, which the
		// check after the second switch relies on.
		assertEquals(11, count(MyDayTitlesContentProvider.CONTENT_URI, "en"));
		assertEquals(24, count(MyPractiseTitlesContentProvider.CONTENT_URI, "en"));
		assertTrue(prefs.getBoolean(ActivityPreferences.KEY_FIRST_LANGUAGE_SWITCH, false));
		assertEquals("en", prefs.getString(key(R.string.pref_language_selection_key), null));
		// English text, not the German of the qualifiers the screen started with
		assertTrue(titles(MyDayTitlesContentProvider.CONTENT_URI).contains("Chest & biceps"));
		assertTrue(titles(MyPractiseTitlesContentProvider.CONTENT_URI).contains("Bench press (barbell)"));
		// This takes the restart intent of the first switch off the queue, so the check at the end
		// only sees the restart caused by the switch back to "de".
		assertNotNull(shadowOf(a).getNextStartedActivity());

		assertTrue(change(language, "de"));
		// This switch has no toast or row count to wait for, so settle gives any background work a
		// fixed number of rounds instead.
		TestSupport.settle();
		assertEquals(0, count(MyDayTitlesContentProvider.CONTENT_URI, "de"));
		// Still 35 rows, all of them the English ones from the first switch. With
		// KEY_FIRST_LANGUAGE_SWITCH already set, switching to "de" adds no titles.
		assertEquals(35, count(MyDayTitlesContentProvider.CONTENT_URI, null)
				+ count(MyPractiseTitlesContentProvider.CONTENT_URI, null));
		assertNotNull(shadowOf(a).getNextStartedActivity());
	}

	// A weight step that is no number is refused with a toast; "5" is kept and used by +/-.
	@Test
	public void weightStepIsValidatedAndUsedByNewDayButtons() throws Exception {
		// SuperToast's queue is a static singleton; toasts of earlier tests would block it here
		SuperToast.cancelAllSuperToasts();
		ActivityPreferences a = startSettings();
		Preference steps = pref(openHeader(a, 1), R.string.pref_weight_steps_key);

		// Both inputs are refused: "abc" is no number at all, and "2,5" uses a comma instead of a
		// point. After each refusal the stored value and the summary must still be the starting
		// "2.5".
		for (String bad : new String[] { "abc", "2,5" }) {
			assertFalse(bad, change(steps, bad));
			assertEquals("2.5", prefs.getString(key(R.string.pref_weight_steps_key), null));
			assertEquals("2.5 kg per step", steps.getSummary());
		}
		// The refusal toast is shown in its own window only after posted work runs, so the looper
		// is idled before the window is searched.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(TestSupport.windowShows(a, "Falsches Format, bitte ändere deine Eingabe"));

		assertTrue(change(steps, "5"));
		assertEquals("5", prefs.getString(key(R.string.pref_weight_steps_key), null));
		assertEquals("5 kg per step", steps.getSummary());

		// The new-day screen reads the step that was just stored, so the buttons below must move
		// the weight by 5.
		ActivityNewDay day = startNewDay();
		View plus = day.findViewById(R.id.btnGewichtPlus);
		EditText weight = (EditText) day.findViewById(R.id.txtGewicht);
		// Traced with a step of 5: plus takes 0.0 to 5.0, then minus takes it back to 0.0.
		assertEquals("0.0", weight.getText().toString());
		// The buttons are driven with a down/up pair of touch events through touch, not with
		// performClick.
		touch(plus);
		assertEquals("5.0", weight.getText().toString());
		touch(day.findViewById(R.id.btnGewichtMinus));
		assertEquals("0.0", weight.getText().toString());
	}

	// The recovery time and notification settings are what the countdown reads.
	@Test
	public void countdownUsesRecoveryTimeAndNotificationSetting() throws Exception {
		ActivityPreferences a = startSettings();
		PreferenceFragment custom = openHeader(a, 1);
		// A recovery time of 60 is stored as seconds. Below it is read back from the countdown in
		// milliseconds.
		assertTrue(change(pref(custom, R.string.pref_set_recovery_time_key), "60"));
		assertTrue(change(pref(custom, R.string.pref_show_notifications_key), false));
		assertEquals("No notifications", pref(custom, R.string.pref_show_notifications_key).getSummary());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		ServiceController<CountDownBroadcastService> service =
				Robolectric.buildService(CountDownBroadcastService.class, new Intent()).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast carries the newest countdown value. A missing extra gives -1, which
		// fails the range check.
		long left = sent.get(sent.size() - 1).getLongExtra(CountDownBroadcastService.EXTRA_COUNTDOWN, -1);
		// A 60 second setting gives at most 60000 ms left. The lower bound of 55000 leaves room
		// for time that passes before the first tick.
		assertTrue("countdown " + left, left > 55000 && left <= 60000);
		// With notifications switched off, the running countdown has posted no notification.
		assertEquals(0, shadowOf(nm).size());

		assertTrue(change(pref(custom, R.string.pref_show_notifications_key), true));
		// One second of looper time lets the countdown that is already running tick again. By then
		// it has read the new setting and posts one notification.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, shadowOf(nm).size());
		service.destroy();
	}

	// "show tutorials again" sets every tutorial flag back and restarts.
	@Test
	public void showTutorialsAgainResetsEveryFlag() throws Exception {
		String[] flags = { ActivityPreferences.KEY_SHOW_TUTORIAL_NEWDAY, ActivityPreferences.KEY_SHOW_TUTORIAL_PRACTISELIST,
				ActivityPreferences.KEY_SHOW_TUTORIAL_TRAININGSLIST, ActivityPreferences.KEY_SHOW_TUTORIAL_TRAINING_PRACTISES,
				ActivityPreferences.KEY_SHOW_TUTORIAL_TRAININGS, ActivityPreferences.KEY_SHOW_TUTORIAL_LAST_THREE_PRACTISES };
		// All six flags are first stored as false, so a true value read afterwards can only come
		// from the reset.
		SharedPreferences.Editor off = prefs.edit();
		for (String f : flags)
			off.putBoolean(f, false);
		off.commit();
		ActivityPreferences a = startSettings();

		// click returns what the listener answered. True means the tap was handled.
		assertTrue(click(pref(openHeader(a, 2), R.string.pref_show_tutorial_key)));

		for (String f : flags)
			assertTrue(f, prefs.getBoolean(f, false));
		assertNotNull(shadowOf(a).getNextStartedActivity());
	}

	// "changelog" shows the log dialog; "go pro" and "backup" open their screens.
	@Test
	public void changelogGoProAndBackupOpenTheirScreens() throws Exception {
		ActivityPreferences a = startSettings();

		assertTrue(click(pref(openHeader(a, 2), R.string.pref_show_change_dialog_key)));
		// The changelog is the most recent dialog shown, and it must still be on screen after the
		// looper was idled.
		Dialog log = ShadowDialog.getLatestDialog();
		assertNotNull(log);
		assertTrue(log.isShowing());

		PreferenceFragment basic = openHeader(a, 0);
		// assertScreen checks the class each preference's intent names, and that the package
		// manager can resolve that intent to a declared activity.
		assertScreen(a, pref(basic, R.string.pref_go_pro_key), BuyPremiumActivity.class);
		assertScreen(a, pref(basic, R.string.pref_backup_restore_key), ActivityBackupRestore.class);
	}

	// The backup screen shows its folder; both buttons ask, then back up and restore; a damaged
	// backup file is reported as a failed restore.
	@Test
	public void backupScreenAsksThenBacksUpAndRestores() throws Exception {
		// Storage is reported as mounted so that a backup folder can be used at all. The same call
		// opens the next test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Seeds the German titles, 11 of them day titles, so the backup has rows to save and the
		// restore has rows to bring back.
		Utils.firstFillDB(app, "de");
		ActivityController<ActivityBackupRestore> c = Robolectric.buildActivity(ActivityBackupRestore.class).setup();
		controllers.add(c);
		ActivityBackupRestore a = c.get();
		assertTrue(((TextView) a.findViewById(R.id.backuppath)).getText().toString().contains("Lorlario Tagebuch/Backup"));

		// The export button only asks first. Nothing is written until the positive button of the
		// question dialog is pressed.
		a.findViewById(R.id.ButtonExportDBtoSD).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.backup_question), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String success = a.getString(R.string.backup_success);
		// The backup runs in the background, so the test waits until the success toast appears
		// instead of checking the files right away.
		TestSupport.idleUntil(() -> success.equals(ShadowToast.getTextOfLatestToast()));
		// The three files must exist in the folder that getBackuppath(false) returns.
		File dir = TaskManager.BackupTask.getBackuppath(false);
		assertTrue(new File(dir, TaskManager.BackupTask.BACKUPTRAININGFILE).exists());
		assertTrue(new File(dir, TaskManager.BackupTask.BACKUPTRAININGTITLESFILE).exists());
		assertTrue(new File(dir, TaskManager.BackupTask.BACKUPPRACTISETITLESFILE).exists());

		// a title deleted after the backup comes back with the restore
		app.getContentResolver().delete(MyDayTitlesContentProvider.CONTENT_URI, null, null);
		// The import also asks first. Its question uses the import_question text, not the backup
		// one.
		a.findViewById(R.id.ButtonImportDBfromSD).performClick();
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.import_question), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String imported = a.getString(R.string.import_success);
		TestSupport.idleUntil(() -> imported.equals(ShadowToast.getTextOfLatestToast()));
		// All 11 German day titles deleted above are back after the restore.
		assertEquals(11, count(MyDayTitlesContentProvider.CONTENT_URI, "de"));

		// The training file is overwritten with an entry whose uebungen field is the number 5.
		// Restoring from it must end in the import_failed toast.
		Files.write(new File(dir, TaskManager.BackupTask.BACKUPTRAININGFILE).toPath(),
				"[{\"_id\": \"1\", \"uebungen\": 5}]".getBytes(StandardCharsets.UTF_8));
		a.findViewById(R.id.ButtonImportDBfromSD).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String failed = a.getString(R.string.import_failed);
		TestSupport.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
	}

	// Leaving the screen while a backup runs cancels it and takes its progress dialog away.
	@Test
	public void leavingTheBackupScreenEndsTheRunningBackup() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the backup is handed to an executor that never runs it, so it is still running when the
		// screen goes
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		// This controller is left out of controllers on purpose, because the test destroys it
		// itself further down.
		ActivityController<ActivityBackupRestore> c = Robolectric.buildActivity(ActivityBackupRestore.class).setup();
		c.get().findViewById(R.id.ButtonExportDBtoSD).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Because the executor never runs the task, the progress dialog shown at its start stays
		// open until the screen goes.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());

		c.pause().stop().destroy();
		// Destroying the screen must close the dialog, even though the backup itself never ran.
		assertFalse(progress.isShowing());
	}

	// --- helpers ---

	private String key(int resId) {
		// Preference keys are string resources, so every key is read through the application's
		// resources.
		return app.getString(resId);
	}

	private ActivityPreferences startSettings() {
		// setup brings the activity through create, start and resume to visible. Registering the
		// controller lets tearDown end it.
		ActivityController<ActivityPreferences> c = Robolectric.buildActivity(ActivityPreferences.class).setup();
		controllers.add(c);
		return c.get();
	}

	private static PreferenceActivity.Header header(ActivityPreferences a, int position) {
		// The adapter items of a PreferenceActivity are its Header objects, counted from position
		// 0.
		return (PreferenceActivity.Header) a.getListAdapter().getItem(position);
	}

	/** Opens a header the way a tap on it does and returns the SettingsFragment it shows. */
	private static PreferenceFragment openHeader(ActivityPreferences a, int position) {
		// Calls the activity's own header handler, then idles the looper so the fragment
		// transaction is applied before the fragments are searched.
		a.onHeaderClick(header(a, position), position);
		shadowOf(Looper.getMainLooper()).idle();
		// Only a fragment that is still added counts, so a page replaced by a later onHeaderClick
		// is skipped. If no such fragment exists, AssertionError is thrown.
		for (Fragment f : a.getFragmentManager().getFragments())
			if (f instanceof ActivityPreferences.SettingsFragment && f.isAdded())
				return (PreferenceFragment) f;
		throw new AssertionError("no SettingsFragment for header " + position);
	}

	private Preference pref(PreferenceFragment f, int keyId) {
		// The key itself is the assertion message, so a missing preference fails with the name of
		// its key.
		Preference p = f.findPreference(key(keyId));
		assertNotNull(key(keyId), p);
		return p;
	}

	/** As a preference dialog does: ask the change listener, store the value only if it agrees. */
	private static boolean change(Preference p, Object value) {
		// The listener is asked first, and a refused value returns false before anything is
		// stored. A preference without a change listener throws a NullPointerException here.
		if (!p.getOnPreferenceChangeListener().onPreferenceChange(p, value))
			return false;
		// The value must match the preference type. A String goes to list and text preferences, a
		// Boolean to anything else, which is cast to CheckBoxPreference and throws a
		// ClassCastException if it is not one.
		if (p instanceof ListPreference)
			((ListPreference) p).setValue((String) value);
		else if (p instanceof EditTextPreference)
			((EditTextPreference) p).setText((String) value);
		else
			((CheckBoxPreference) p).setChecked((Boolean) value);
		// Idling runs what the listener posted, such as a restart or a toast, before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	private static boolean click(Preference p) {
		// Returns the listener's own answer, after the looper has run whatever the click posted.
		boolean handled = p.getOnPreferenceClickListener().onPreferenceClick(p);
		shadowOf(Looper.getMainLooper()).idle();
		return handled;
	}

	private static void assertScreen(ActivityPreferences a, Preference p, Class<?> screen) {
		Intent intent = p.getIntent();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// A null result would mean the intent names a class that the package manager does not know
		// as an activity.
		assertNotNull(screen.getName(), a.getPackageManager().resolveActivity(intent, 0));
	}

	private int count(Uri uri, String language) {
		// A null language counts every row. Otherwise only rows whose language column equals the
		// argument are counted. The cursor is closed before returning.
		Cursor c = app.getContentResolver().query(uri, null, language == null ? null : "language=?",
				language == null ? null : new String[] { language }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private List<String> titles(Uri uri) {
		List<String> list = new ArrayList<>();
		// Reads the title column of every row in every language, in whatever order the provider
		// returns them.
		Cursor c = app.getContentResolver().query(uri, new String[] { "title" }, null, null, null);
		while (c.moveToNext())
			list.add(c.getString(0));
		c.close();
		return list;
	}

	/** ActivityNewDay set up with the titles seeded, spinners filled before resume. */
	private ActivityNewDay startNewDay() throws Exception {
		// Seeds the German titles so both spinners have rows, and stores false for the
		// last-three-exercises tutorial flag before the screen is built.
		Utils.firstFillDB(app, "de");
		prefs.edit().putBoolean(ActivityPreferences.KEY_SHOW_TUTORIAL_LAST_THREE_PRACTISES, false).commit();
		// Stops after start and does not resume yet. Resume and visible come only once both
		// spinners have been filled.
		ActivityController<ActivityNewDay> c = Robolectric.buildActivity(ActivityNewDay.class).create().start();
		controllers.add(c);
		final ActivityNewDay day = c.get();
		// The spinners fill in the background. The wait also allows for either view not being
		// found yet, and ends as soon as both have at least one row.
		TestSupport.idleUntil(() -> {
			Spinner s1 = (Spinner) day.findViewById(R.id.spinnerDayTitle);
			Spinner s2 = (Spinner) day.findViewById(R.id.spinnerPractiseTitle);
			return s1 != null && s2 != null && s1.getCount() > 0 && s2.getCount() > 0;
		});
		c.resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		return day;
	}

	private static void touch(View button) {
		// Both events use the same current uptime and the point (0, 0). They are recycled after
		// dispatch, since obtain takes them from a shared pool.
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0);
		MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0);
		button.dispatchTouchEvent(down);
		button.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}
}
