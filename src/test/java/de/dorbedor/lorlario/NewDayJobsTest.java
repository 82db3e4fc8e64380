package de.dorbedor.lorlario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;
import com.lorlario.R;

import org.junit.After;
import com.nineoldandroids.animation.ValueAnimator;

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
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import de.dorbedor.lorlario.activitys.ActivityNewDay;
import de.dorbedor.lorlario.contentprovider.MyDaysContentProvider;
import de.dorbedor.lorlario.contentprovider.MyPractisesContentProvider;
import de.dorbedor.lorlario.contentprovider.MyRepeatsContentProvider;
import de.dorbedor.lorlario.ui.CountDownBroadcastService;
import de.dorbedor.lorlario.ui.DialogAddNotes;
import de.dorbedor.lorlario.utils.Utils;

/**
 * The training-day screen: logging sets, the last sets of an exercise, notes and the
 * recovery countdown with a new training day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class NewDayJobsTest {

	private static final Uri DAYS = MyDaysContentProvider.CONTENT_URI;
	private static final Uri PRACTISES = MyPractisesContentProvider.CONTENT_URI;
	private static final Uri REPEATS = MyRepeatsContentProvider.CONTENT_URI;

	private final List<ActivityController<ActivityNewDay>> controllers = new ArrayList<ActivityController<ActivityNewDay>>();
	private ServiceController<CountDownBroadcastService> service;
	private Context context;
	private SharedPreferences prefs;
	private ActivityNewDay activity;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// NineOldAndroids keeps its running animations per thread; those a former test left would keep
		// its frame handler from being scheduled again in this one
		ValueAnimator.clearAllAnimations();
		Utils.firstFillDB(context, "de");
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("show_tutorial_last_three_practises", false).commit();
	}

	@After
	public void tearDown() {
		// SuperToast queues in a static manager: a toast left showing would block those of later tests
		SuperToast.cancelAllSuperToasts();
		TimeZone.setDefault(null);
		if (service != null)
			service.destroy();
		for (ActivityController<ActivityNewDay> c : controllers)
			c.pause().stop().destroy();
	}

	// Pick day title and exercise, step count and weight, save; a later save adds a set
	@Test
	public void logSets() throws Exception {
		open();
		Spinner days = view(R.id.spinnerDayTitle);
		Spinner exercises = view(R.id.spinnerPractiseTitle);
		days.setSelection(2);
		exercises.setSelection(3);
		idle();
		press(R.id.btnAnzahlPlus, 4);
		press(R.id.btnAnzahlMinus, 1);
		press(R.id.btnGewichtPlus, 5);
		press(R.id.btnGewichtMinus, 1);
		assertEquals("3", text(R.id.txtAnzahl));
		assertEquals("10.0", text(R.id.txtGewicht));
		save();

		assertEquals(Arrays.asList(title(days, 2)), column(DAYS, "title"));
		assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(column(DAYS, "date").get(0))) < 600000);
		assertEquals(30.0, total(), 0.001);
		assertEquals(Arrays.asList(title(exercises, 3)), column(PRACTISES, "title"));
		assertEquals(column(DAYS, "_id"), column(PRACTISES, "ID_TableDays"));
		assertFalse(days.isEnabled());

		press(R.id.btnAnzahlPlus, 2);
		save();
		assertEquals(1, column(DAYS, "_id").size());
		assertEquals(80.0, total(), 0.001);
		assertEquals(1, column(PRACTISES, "_id").size());
		String practise = column(PRACTISES, "_id").get(0);
		assertEquals(Arrays.asList(practise, practise), column(REPEATS, "ID_TablePractises"));
		assertEquals(Arrays.asList("Satz1", "Satz2"), column(REPEATS, "title"));
		assertEquals(Arrays.asList("3 x 10.0", "5 x 10.0"), sets());
	}

	// Empty count, empty weight, both zero (also with a comma) are refused; one zero is a valid set
	@Test
	public void validation() throws Exception {
		open();
		EditText count = view(R.id.txtAnzahl);
		EditText weight = view(R.id.txtGewicht);
		enter("", "10");
		save();
		assertNotNull(count.getError());
		enter("5", "");
		save();
		assertNotNull(weight.getError());
		enter("0", "0,0");
		save();
		assertTrue(toastShown(context.getString(R.string.msgLeeresFeld)));
		assertEquals(0, column(DAYS, "_id").size());
		assertEquals(0, column(REPEATS, "_id").size());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		enter("0", "2,5");
		save();
		enter("10", "0");
		save();
		assertEquals(Arrays.asList("0 x 2.5", "10 x 0.0"), sets());
	}

	// Weight step from the setting, comma kept, holding repeats, never below 0
	@Test
	public void steppingRules() throws Exception {
		prefs.edit().putString(context.getString(R.string.pref_weight_steps_key), "5").commit();
		open();
		press(R.id.btnGewichtPlus, 1);
		assertEquals("5.0", text(R.id.txtGewicht));
		press(R.id.btnGewichtMinus, 2);
		assertEquals("0.0", text(R.id.txtGewicht));
		enter("0", "12,5");
		press(R.id.btnGewichtPlus, 1);
		assertEquals("17,5", text(R.id.txtGewicht));
		press(R.id.btnAnzahlMinus, 1);
		assertEquals("0", text(R.id.txtAnzahl));

		// held for 300 ms: one step on touch, one after 250 ms, one 50 ms later; none after release
		View plus = view(R.id.btnAnzahlPlus);
		plus.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		idleFor(300);
		plus.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		idleFor(500);
		assertEquals("3", text(R.id.txtAnzahl));

		enter("3", "2.5");
		press(R.id.btnGewichtMinus, 1);
		assertEquals("0.0", text(R.id.txtGewicht));
	}

	// Newest four sets of the exercise from other days; a tap fills weight and count
	@Test
	public void lastSets() throws Exception {
		open();
		Spinner exercises = view(R.id.spinnerPractiseTitle);
		long older = practise(title(exercises, 5), day());
		set(older, 10, 40);
		set(older, 8, 45);
		long newer = practise(title(exercises, 5), day());
		set(newer, 8, 50);
		set(newer, 6, 52.5);
		set(newer, 4, 55);
		exercises.setSelection(5);
		TestSupport.idleUntil(() -> text(R.id.txtLastPractise4).contains("kg"));
		assertEquals("55 kg  x4", text(R.id.txtLastPractise1));
		assertEquals("52.5 kg  x6", text(R.id.txtLastPractise2));
		assertEquals("50 kg  x8", text(R.id.txtLastPractise3));
		assertEquals("45 kg  x8", text(R.id.txtLastPractise4));

		view(R.id.txtLastPractise2).performClick();
		assertEquals("52.5", text(R.id.txtGewicht));
		assertEquals("6", text(R.id.txtAnzahl));
	}

	// Sets of the running day and of other exercises are left out, missing ones show lbl_Nv
	@Test
	public void lastSetsOnlyOtherDaysOfThisExercise() throws Exception {
		open();
		Spinner exercises = view(R.id.spinnerPractiseTitle);
		exercises.setSelection(5);
		idle();
		enter("3", "60");
		save();
		long other = day();
		set(practise(title(exercises, 5), other), 12, 30);
		set(practise(title(exercises, 6), other), 5, 100);
		String nv = context.getString(R.string.lbl_Nv);

		exercises.setSelection(6);
		TestSupport.idleUntil(() -> text(R.id.txtLastPractise1).equals("100 kg  x5"));
		exercises.setSelection(5);
		TestSupport.idleUntil(() -> !text(R.id.txtLastPractise1).equals("100 kg  x5"));
		assertEquals("30 kg  x12", text(R.id.txtLastPractise1));
		assertEquals(nv, text(R.id.txtLastPractise2));
		assertEquals(nv, text(R.id.txtLastPractise3));
		assertEquals(nv, text(R.id.txtLastPractise4));

		view(R.id.txtLastPractise2).performClick();
		assertEquals("60", text(R.id.txtGewicht));
		assertEquals("3", text(R.id.txtAnzahl));
	}

	// On a running day the note goes to the day or, by the other radio, to the exercise
	@Test
	public void notes() throws Exception {
		open();
		enter("5", "20");
		save();
		View dialog = openNoteDialog();
		((EditText) dialog.findViewById(R.id.txtAddNote)).setText("Gute Einheit");
		dialog.findViewById(R.id.btnSaveNote).performClick();
		idle();
		assertNull(noteDialog());
		assertEquals(Arrays.asList("Gute Einheit"), column(DAYS, "note"));

		dialog = openNoteDialog();
		dialog.findViewById(R.id.addNoteForPractise).performClick();
		((EditText) dialog.findViewById(R.id.txtAddNote)).setText("Eng greifen");
		dialog.findViewById(R.id.btnSaveNote).performClick();
		idle();
		assertEquals(Arrays.asList("Eng greifen"), column(PRACTISES, "note"));
		assertEquals(Arrays.asList("Gute Einheit"), column(DAYS, "note"));
	}

	// No note without a day; an empty note is refused and the dialog stays
	@Test
	public void notesRefused() throws Exception {
		open();
		view(R.id.btn_add_note).performClick();
		idle();
		assertNull(noteDialog());
		assertTrue(toastShown(context.getString(R.string.no_training_to_save_note_to)));

		enter("5", "20");
		save();
		View dialog = openNoteDialog();
		((EditText) dialog.findViewById(R.id.txtAddNote)).setText("");
		dialog.findViewById(R.id.btnSaveNote).performClick();
		idle();
		assertTrue(toastShown(context.getString(R.string.note_empty)));
		assertNotNull(noteDialog());

		// typed, then turned to an exercise that has no set on this day yet: nothing is saved
		dialog.findViewById(R.id.btnCancelDialogNote).performClick();
		((Spinner) view(R.id.spinnerPractiseTitle)).setSelection(1);
		idle();
		dialog = openNoteDialog();
		((EditText) dialog.findViewById(R.id.txtAddNote)).setText("Eng greifen");
		dialog.findViewById(R.id.addNoteForPractise).performClick();
		dialog.findViewById(R.id.btnSaveNote).performClick();
		assertFalse(toastShown(context.getString(R.string.note_saved)));
		assertNull(noteDialog());
		assertEquals(Arrays.asList((String) null), column(DAYS, "note"));
		assertEquals(Arrays.asList((String) null), column(PRACTISES, "note"));
	}

	// A saved set starts the countdown; its broadcasts show on the screen and in notification 1,
	// in minutes and seconds also where the time zone is half an hour off
	@Test
	public void recoveryCountdown() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		prefs.edit().putString(context.getString(R.string.pref_set_recovery_time_key), "3").commit();
		open();
		enter("5", "20");
		save();
		startCountdown();
		assertEquals("00:03", text(R.id.txtRecoverCountDown));
		assertEquals(View.VISIBLE, view(R.id.conRecoverCountDown).getVisibility());
		assertNotNull(notifications().getNotification(1));
		idleFor(1000);
		assertEquals("00:02", text(R.id.txtRecoverCountDown));
		idleFor(2000);
		assertEquals("00:00", text(R.id.txtRecoverCountDown));
		assertNull(notifications().getNotification(1));
	}

	// A new training (confirmed) stops the countdown and frees the day spinner; "continue" keeps the day
	@Test
	public void newTraining() throws Exception {
		prefs.edit().putString(context.getString(R.string.pref_set_recovery_time_key), "60").commit();
		open();
		enter("5", "20");
		save();
		startCountdown();
		assertNotNull(notifications().getNotification(1));
		// a device lists the started service as running; Robolectric's ActivityManager must be told
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(context, CountDownBroadcastService.class);
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

		shadowOf(activity).clickMenuItem(R.id.menu_new_training);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(view(R.id.spinnerDayTitle).isEnabled());
		assertNotNull(prefs.getString("training_day_id", null));

		shadowOf(activity).clickMenuItem(R.id.menu_new_training);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(CountDownBroadcastService.class.getName(), stopped.getComponent().getClassName());
		assertNull(notifications().getNotification(1));
		assertTrue(view(R.id.spinnerDayTitle).isEnabled());
		assertNull(prefs.getString("training_day_id", null));
		assertEquals("0", text(R.id.txtAnzahl));

		enter("8", "30");
		save();
		assertEquals(2, column(DAYS, "_id").size());
		// the new day's set is in an exercise of its own; the old day keeps its total
		assertEquals(column(DAYS, "_id"), column(PRACTISES, "ID_TableDays"));
		assertEquals(Arrays.asList("100", "240"), column(DAYS, "total"));
	}

	// Leaving the screen and coming back keeps the running day and its exercise
	@Test
	public void comeBackToRunningDay() throws Exception {
		ActivityController<ActivityNewDay> first = open();
		Spinner exercises = view(R.id.spinnerPractiseTitle);
		exercises.setSelection(3);
		idle();
		enter("5", "20");
		save();
		String dayId = prefs.getString("training_day_id", null);
		first.pause().stop().destroy();
		controllers.remove(first);

		open();
		assertFalse(view(R.id.spinnerDayTitle).isEnabled());
		assertEquals(dayId, prefs.getString("training_day_id", null));
		assertEquals("5", text(R.id.txtAnzahl));
		save();
		assertEquals(Arrays.asList(dayId), column(DAYS, "_id"));
		assertEquals(200.0, total(), 0.001);
		assertEquals(1, column(PRACTISES, "_id").size());
		assertEquals(2, column(REPEATS, "_id").size());
	}

	// ---------------------------------------------------------------- helpers

	/** Starts the screen with the titles loaded before onResume */
	private ActivityController<ActivityNewDay> open() throws Exception {
		ActivityController<ActivityNewDay> controller = Robolectric.buildActivity(ActivityNewDay.class).create().start();
		controllers.add(controller);
		activity = controller.get();
		final Spinner days = view(R.id.spinnerDayTitle);
		final Spinner exercises = view(R.id.spinnerPractiseTitle);
		TestSupport.idleUntil(() -> days.getCount() > 0 && exercises.getCount() > 0);
		controller.resume().visible();
		// the first load of the last sets has shown (its fade-ins move Robolectric's clock on)
		final View last = view(R.id.txtLastPractise4);
		TestSupport.idleUntil(() -> !shadowOf(last).getAnimations().isEmpty());
		return controller;
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view(int id) {
		return (T) activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void enter(String count, String weight) {
		((EditText) view(R.id.txtAnzahl)).setText(count);
		((EditText) view(R.id.txtGewicht)).setText(weight);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static MotionEvent touch(int action) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, 1, 1, 0);
	}

	/** Taps a +/- button: touch down, then up. */
	private void press(int id, int times) {
		View button = view(id);
		for (int i = 0; i < times; i++) {
			button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
			button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		}
	}

	private void save() {
		shadowOf(activity).clickMenuItem(R.id.menu_save_practise_of_day);
		idle();
	}

	/** Runs the service that the last save started. */
	private void startCountdown() {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(CountDownBroadcastService.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(CountDownBroadcastService.class, started).create().startCommand(0, 1);
		idle();
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private View openNoteDialog() {
		view(R.id.btn_add_note).performClick();
		idle();
		DialogAddNotes dialog = noteDialog();
		assertNotNull(dialog);
		return dialog.getView();
	}

	private DialogAddNotes noteDialog() {
		List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
		for (Fragment f : fragments)
			if (f instanceof DialogAddNotes && f.isAdded())
				return (DialogAddNotes) f;
		return null;
	}

	/** Whether a SuperToast with this text comes up; earlier toasts are let run out first. */
	private boolean toastShown(String text) {
		for (int i = 0; i < 10; i++) {
			if (TestSupport.windowShows(activity, text))
				return true;
			idleFor(500);
		}
		return false;
	}

	private static String title(Spinner spinner, int position) {
		Cursor c = (Cursor) spinner.getItemAtPosition(position);
		return c.getString(c.getColumnIndexOrThrow("title"));
	}

	private List<String> column(Uri uri, String column) {
		Cursor c = context.getContentResolver().query(uri, new String[] { column }, null, null, "_id");
		List<String> values = new ArrayList<String>();
		while (c.moveToNext())
			values.add(c.getString(0));
		c.close();
		return values;
	}

	/** The total of the only day. */
	private double total() {
		Cursor c = context.getContentResolver().query(DAYS, new String[] { "total" }, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		double total = c.getDouble(0);
		c.close();
		return total;
	}

	/** All stored sets as "count x weight". */
	private List<String> sets() {
		Cursor c = context.getContentResolver().query(REPEATS, new String[] { "number", "weight" }, null, null, "_id");
		List<String> sets = new ArrayList<String>();
		while (c.moveToNext())
			sets.add(c.getInt(0) + " x " + c.getDouble(1));
		c.close();
		return sets;
	}

	private long insert(Uri uri, ContentValues values) {
		return ContentUris.parseId(context.getContentResolver().insert(uri, values));
	}

	private long day() {
		ContentValues values = new ContentValues();
		values.put("title", "Brust");
		values.put("date", 1400000000000L);
		return insert(DAYS, values);
	}

	private long practise(String title, long day) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("ID_TableDays", day);
		return insert(PRACTISES, values);
	}

	private void set(long practise, int number, double weight) {
		ContentValues values = new ContentValues();
		values.put("ID_TablePractises", practise);
		values.put("number", number);
		values.put("weight", weight);
		insert(REPEATS, values);
	}
}
