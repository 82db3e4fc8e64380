/*
 * Robolectric tests for the training history list, the day editor and the exercise editor, checked
 * against the content providers. setUp seeds two days, Push on 1 Jan 2020 and Pull on 15 Jun 2021,
 * where Pull holds Rows with two sets and Curls with one, and keeps the ids of Pull, Rows and
 * Curls for later selections. Screens start through controller, which records each controller for
 * tearDown and runs the main looper; lists are awaited with rows and their rows read as |-joined
 * text through texts. Database checks go through one and its typed wrappers, which require exactly
 * one matching row.
 */
package de.dorbedor.lorlario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import de.dorbedor.lorlario.activitys.ActivityEditPractise;
import de.dorbedor.lorlario.activitys.ActivityEditTraining;
import de.dorbedor.lorlario.activitys.ActivityTrainings;
import de.dorbedor.lorlario.contentprovider.MyDaysContentProvider;
import de.dorbedor.lorlario.contentprovider.MyPractiseTitlesContentProvider;
import de.dorbedor.lorlario.contentprovider.MyPractisesContentProvider;
import de.dorbedor.lorlario.contentprovider.MyRepeatsContentProvider;
import de.dorbedor.lorlario.ui.FragmentEditTraining;

/**
 * The history list, editing a day and editing one exercise of a day.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {

	private static final Uri DAYS = MyDaysContentProvider.CONTENT_URI;
	private static final Uri PRACTISES = MyPractisesContentProvider.CONTENT_URI;
	private static final Uri REPEATS = MyRepeatsContentProvider.CONTENT_URI;

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();
	/**
	 * GregorianCalendar months count from 0, so 5 is June; noon local time, the time the screens
	 * store for a picked day.
	 */
	private final long june15 = new GregorianCalendar(2021, 5, 15, 12, 0).getTimeInMillis();
	/**
	 * Ids of the seeded Pull day and its two exercises, set in setUp for the selections in the
	 * tests.
	 */
	private long pull, pullRows, pullCurls;

	@Before
	public void setUp() {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("show_tutorial_trainings", false)
				.putBoolean("show_tutorial_training_practises", false)
				.commit();
		// Dates go in as millisecond strings through insert. Pull's stored total 1250.5 is only
		// what the list shows; the recomputations in later tests replace it.
		insert(DAYS, "title", "Push", "date", new GregorianCalendar(2020, 0, 1, 12, 0).getTimeInMillis(), "total", 1000);
		pull = insert(DAYS, "title", "Pull", "date", june15, "total", 1250.5, "note", "heavy");
		pullRows = insert(PRACTISES, "title", "Rows", "ID_TableDays", pull, "note", "slow");
		insert(REPEATS, "title", "Set1", "number", 10, "weight", 62.5, "ID_TablePractises", pullRows);
		insert(REPEATS, "title", "Set2", "number", 8, "weight", 70, "ID_TablePractises", pullRows);
		// Curls has no note, so its note column stays NULL.
		pullCurls = insert(PRACTISES, "title", "Curls", "ID_TableDays", pull);
		insert(REPEATS, "title", "Set1", "number", 12, "weight", 20, "ID_TablePractises", pullCurls);
	}

	@After
	public void tearDown() {
		// upIntent is static, so it is cleared so that the next test does not read this test's
		// intent.
		UpNavigationShadow.upIntent = null;
		for (ActivityController<?> c : controllers)
			c.pause().stop().destroy();
	}

	// List newest first with title, date and total; a tap opens the day; the menu adds a day.
	@Test
	public void historyListsOpensAndAddsDays() throws Exception {
		ActivityTrainings activity = start(ActivityTrainings.class, null);
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Waits until both rows are built as list children, not only counted by the adapter.
		rows(list, 2);
		// Newest first: Pull (2021) above Push (2020); 1250.5 shows with a grouping comma and its
		// decimal, while 1000 shows without decimals.
		assertEquals("Pull|Jun 15, 2021|1,250.5 kg", texts(list.getChildAt(0)));
		assertEquals("Push|Jan 1, 2020|1,000 kg", texts(list.getChildAt(1)));

		// The tap passes the row's item id, which the started intent carries as dayID.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityEditTraining.class.getName(), opened.getComponent().getClassName());
		assertEquals(pull, opened.getLongExtra("dayID", -1));

		shadowOf(activity).clickMenuItem(R.id.menu_add_training);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.txtAddTrainingTitle)).setText("Legs");
		((DatePicker) dialog.findViewById(R.id.datePickerAddTraining)).updateDate(2022, 2, 3);
		// Saving closes the dialog at once, so the row can be awaited right after.
		dialog.findViewById(R.id.btnSaveAddTraining).performClick();
		assertFalse(dialog.isShowing());
		// Noon of the picked day; a day without sets has no total yet and shows 0 kg
		assertEquals(new GregorianCalendar(2022, 2, 3, 12, 0).getTimeInMillis(),
				longOf(DAYS, "date", "title='Legs'"));
		// The new day is the newest, so it becomes the first of three rows.
		rows(list, 3);
		assertEquals("Legs|Mar 3, 2022|0 kg", texts(list.getChildAt(0)));
	}

	// Context menu: copy is deep with a new date; delete removes the day with its exercises and
	// sets and clears the running day only when it is that day.
	@Test
	public void historyContextMenuCopiesAndDeletesDays() throws Exception {
		ActivityTrainings activity = start(ActivityTrainings.class, null);
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		rows(list, 2);
		// Taken before the copy, so a copy date at or after it shows the copy is dated now and not
		// 15 Jun 2021.
		long before = new Date().getTime();
		contextItem(list, 0, R.string.copy);
		final View progress = activity.findViewById(R.id.progressBarTrainings);
		// The progress bar is gone once the copy job has finished.
		TestSupport.idleUntil(() -> progress.getVisibility() == View.GONE);
		rows(list, 3);
		// The copy is dated now, so it sits at the top of the list.
		long copy = list.getItemIdAtPosition(0);
		assertEquals("Pull", stringOf(DAYS, "title", "_id=" + copy));
		assertTrue(longOf(DAYS, "date", "_id=" + copy) >= before);
		// Equal content means the same exercises, notes and sets in the same order under the new
		// day.
		assertEquals(dayContent(pull), dayContent(copy));

		// Pull is made the running day, so deleting the copy must leave it while deleting Pull
		// must clear it.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("training_day_id", "" + pull)
				.commit();
		contextItem(list, 0, R.string.delete);
		rows(list, 2);
		assertEquals(String.valueOf(pull), running());
		assertEquals(0, count(DAYS, "_id=" + copy));
		// An empty string means no exercise points at the copy's id any more.
		assertEquals("", dayContent(copy));
		// Now position 0 is Pull, newer than Push, and it is the running day, so the preference is
		// removed.
		contextItem(list, 0, R.string.delete);
		rows(list, 1);
		assertNull(running());
		assertEquals(0, count(PRACTISES, "ID_TableDays=" + pull));
		assertEquals(0, count(REPEATS, "ID_TablePractises in (" + pullRows + "," + pullCurls + ")"));
		assertEquals("Push", texts(list.getChildAt(0)).split("\\|")[0]);
	}

	// The day's title, date, note and exercises with sets; the menu saves title and note,
	// leaving saves a picked date and the note.
	@Test
	public void editDayShowsAndSavesTitleNoteAndDate() throws Exception {
		// The controller itself is kept so the test can destroy the screen and check what is saved
		// on leaving.
		ActivityController<ActivityEditTraining> c = controller(ActivityEditTraining.class, dayIntent(pull));
		ActivityEditTraining activity = c.get();
		EditText title = (EditText) activity.findViewById(R.id.txtEditTrainingTitle);
		EditText note = (EditText) activity.findViewById(R.id.EditTextTrainingNote);
		assertEquals("Pull", title.getText().toString());
		assertEquals("Jun 15, 2021", ((TextView) activity.findViewById(R.id.txtEditTrainingDate)).getText().toString());
		assertEquals("heavy", note.getText().toString());
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		rows(list, 2);
		// Weights with a decimal comma for the default language "de"
		assertEquals("Rows|Set1:|62,5 kg|x10|Set2:|70 kg|x8", texts(list.getChildAt(0)));
		assertEquals("Curls|Set1:|20 kg|x12", texts(list.getChildAt(1)));

		title.setText("Back");
		// The save menu writes the title at once.
		shadowOf(activity).clickMenuItem(R.id.menu_save_training);
		assertEquals("Back", stringOf(DAYS, "title", "_id=" + pull));

		note.setText("light");
		// The picker argument is null because the fragment uses only year, month and day; month 0
		// is January, so the label shows Jan 2, 2020 while the database keeps the old date until
		// the screen is left.
		fragment(activity).onDateSet(null, 2020, 0, 2);
		assertEquals("Jan 2, 2020", ((TextView) activity.findViewById(R.id.txtEditTrainingDate)).getText().toString());
		// Removed so that tearDown does not shut this controller down a second time.
		controllers.remove(c);
		// Leaving the screen is what stores the note and the picked date.
		c.pause().stop().destroy();
		assertEquals("light", stringOf(DAYS, "note", "_id=" + pull));
		// Stored as noon of the picked day.
		assertEquals(new GregorianCalendar(2020, 0, 2, 12, 0).getTimeInMillis(), longOf(DAYS, "date", "_id=" + pull));
	}

	// "add exercise" adds the picked title with one empty set and refuses a title the day has;
	// a title typed before is kept.
	@Test
	public void editDayAddsExerciseOnceWithOneEmptySet() throws Exception {
		// Two exercise titles; the test relies on Squats at spinner position 1 and Curls at
		// position 0.
		insert(MyPractiseTitlesContentProvider.CONTENT_URI, "title", "Curls", "language", "en");
		insert(MyPractiseTitlesContentProvider.CONTENT_URI, "title", "Squats", "language", "en");
		ActivityEditTraining activity = start(ActivityEditTraining.class, dayIntent(pull));
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		EditText title = (EditText) activity.findViewById(R.id.txtEditTrainingTitle);
		// Typed but not saved, to check that adding an exercise keeps it in the field.
		title.setText("Pull day");

		shadowOf(activity).clickMenuItem(R.id.menu_add_practise);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.spinAddPractiseToDay)).setSelection(1);
		// Runs the work the selection posted before the add button is clicked.
		idle();
		dialog.findViewById(R.id.btnAddPractiseToDay).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("Pull day", title.getText().toString());
		long squats = longOf(PRACTISES, "_id", "title='Squats' AND ID_TableDays=" + pull);
		// The SQL concatenation reads title, number and weight in one string: the new exercise
		// gets Set1 with count 0 and weight 0.0.
		assertEquals("Set1|0|0.0", stringOf(REPEATS, "title||'|'||number||'|'||weight", "ID_TablePractises=" + squats));
		assertEquals(1, count(REPEATS, "ID_TablePractises=" + squats));
		// The third row lies below the visible part of the list: the adapter builds it as the list would
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Squats|Set1:|0 kg|x0", texts(list.getAdapter().getView(2, null, list)));

		// A second try with Curls, which Pull already holds.
		shadowOf(activity).clickMenuItem(R.id.menu_add_practise);
		dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.spinAddPractiseToDay)).setSelection(0);
		idle();
		dialog.findViewById(R.id.btnAddPractiseToDay).performClick();
		// The dialog staying open marks the refusal; no second Curls is written and the list still
		// has three rows.
		assertTrue(dialog.isShowing());
		assertEquals(1, count(PRACTISES, "title='Curls' AND ID_TableDays=" + pull));
		assertEquals(3, list.getAdapter().getCount());
	}

	// Copy from the menu; deleting an exercise from the context menu recomputes the total;
	// delete from the menu removes the day with everything and leaves the screen.
	@Test
	public void editDayCopiesDeletesExerciseAndDeletesDay() throws Exception {
		ActivityEditTraining activity = start(ActivityEditTraining.class, dayIntent(pull));
		long before = new Date().getTime();
		shadowOf(activity).clickMenuItem(R.id.menu_copy_training);
		final View progress = activity.findViewById(R.id.progressBarEditTraining);
		TestSupport.idleUntil(() -> progress.getVisibility() == View.GONE);
		// The copy is the only other day titled Pull.
		long copy = longOf(DAYS, "_id", "title='Pull' AND _id<>" + pull);
		assertTrue(longOf(DAYS, "date", "_id=" + copy) >= before);
		assertEquals(dayContent(pull), dayContent(copy));

		ListView list = (ListView) activity.findViewById(android.R.id.list);
		rows(list, 2);
		contextItem(list, 0, R.string.delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the delete starts the delete and the recomputation, so all pending work is
		// run before checking.
		TestSupport.settle();
		assertEquals(0, count(PRACTISES, "_id=" + pullRows));
		assertEquals(0, count(REPEATS, "ID_TablePractises=" + pullRows));
		// Only Curls remains: 12 x 20 = 240, replacing the stored 1250.5.
		assertEquals(240.0, doubleOf(DAYS, "total", "_id=" + pull), 0.001);
		assertEquals(1, list.getAdapter().getCount());

		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("training_day_id", "" + pull)
				.commit();
		// Deleting from the menu needs no confirmation; the checks follow right after the click.
		shadowOf(activity).clickMenuItem(R.id.menu_delete_training);
		assertEquals(0, count(DAYS, "_id=" + pull));
		assertEquals(0, count(PRACTISES, "ID_TableDays=" + pull));
		assertEquals(0, count(REPEATS, "ID_TablePractises=" + pullCurls));
		assertNull(running());
		assertTrue(activity.isFinishing());
	}

	// Title, note and sets; a new set; save stores a comma weight with a dot; deleting a set
	// renumbers the rest and leaves a title typed before to be saved on leaving; back opens the day
	// again, which then recomputes its total.
	@Test
	public void editExerciseShowsAddsSavesDeletesSetsAndGoesBack() throws Exception {
		// Position 0 of Pull's list is Rows.
		ActivityEditPractise activity = openExercise(0);
		assertEquals("Rows", ((EditText) activity.findViewById(R.id.EditTextPractiseTitle)).getText().toString());
		assertEquals("slow", ((EditText) activity.findViewById(R.id.EditTextPractiseNote)).getText().toString());
		ViewGroup sets = (ViewGroup) activity.findViewById(R.id.fragment_edit_practsise_of_day);
		assertEquals(2, sets.getChildCount());
		// Weight 62.5 shows with a decimal comma under the default language, count 10.
		assertEquals("Set1:|62,5|10", setRow(sets, 0));
		assertEquals("Set2:|70|8", setRow(sets, 1));

		// The new set is written to the database at once, as the count of three shows.
		shadowOf(activity).clickMenuItem(R.id.menu_new_repeat);
		assertEquals(3, sets.getChildCount());
		assertEquals("Set3:|0|0", setRow(sets, 2));
		assertEquals(3, count(REPEATS, "ID_TablePractises=" + pullRows));

		((EditText) row(sets, 2).getChildAt(1)).setText("80,5");
		((EditText) row(sets, 2).getChildAt(2)).setText("5");
		// "80,5" is stored as 80.5, while the other sets keep their values.
		shadowOf(activity).clickMenuItem(R.id.menu_save_practise_of_day);
		assertEquals("80.5", stringOf(REPEATS, "weight", "ID_TablePractises=" + pullRows + " AND number=5"));
		assertEquals("62.5", stringOf(REPEATS, "weight", "ID_TablePractises=" + pullRows + " AND number=10"));

		((EditText) activity.findViewById(R.id.EditTextPractiseTitle)).setText("Seated rows");
		// Child 3 of a set row deletes that set; deleting Set1 renames Set2 to Set1 and Set3 to
		// Set2.
		row(sets, 0).getChildAt(3).performClick();
		assertEquals(2, sets.getChildCount());
		assertEquals("Set1:|70|8", setRow(sets, 0));
		assertEquals("Set2:|80,5|5", setRow(sets, 1));
		assertEquals(0, count(REPEATS, "ID_TablePractises=" + pullRows + " AND number=10"));

		// Back sends an up intent that the shadow captures: it names the day editor, Pull's id and
		// totalweight true.
		activity.onBackPressed();
		Intent back = UpNavigationShadow.upIntent;
		assertEquals(ActivityEditTraining.class.getName(), back.getComponent().getClassName());
		assertEquals(pull, back.getLongExtra("dayID", -1));
		assertTrue(back.getBooleanExtra("totalweight", false));
		// The exercise screen is the last controller; destroying it saves the typed title.
		controllers.remove(controllers.size() - 1).pause().stop().destroy();
		assertEquals("Seated rows", stringOf(PRACTISES, "title", "_id=" + pullRows));
		// Opening the day with this intent is what recomputes the total.
		start(ActivityEditTraining.class, back);
		// 8 x 70 + 5 x 80.5 + 12 x 20
		assertEquals(1202.5, doubleOf(DAYS, "total", "_id=" + pull), 0.001);
	}

	// Deleting the last set asks first and then deletes the whole exercise; the menu deletes one.
	@Test
	public void editExerciseDeletesTheWholeExercise() throws Exception {
		// Curls has a single set, so deleting it deletes the whole exercise.
		ActivityEditPractise activity = openExercise(1);
		ViewGroup sets = (ViewGroup) activity.findViewById(R.id.fragment_edit_practsise_of_day);
		row(sets, 0).getChildAt(3).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		// Until the dialog is confirmed, the exercise and its set remain.
		assertEquals(1, count(PRACTISES, "_id=" + pullCurls));
		assertEquals(1, count(REPEATS, "ID_TablePractises=" + pullCurls));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, count(PRACTISES, "_id=" + pullCurls));
		assertEquals(0, count(REPEATS, "ID_TablePractises=" + pullCurls));
		assertTrue(activity.isFinishing());

		activity = openExercise(0);
		// Rows is now Pull's only exercise; the menu deletes it without asking, leaving Pull
		// without exercises.
		shadowOf(activity).clickMenuItem(R.id.menu_delete_practise);
		assertEquals(0, count(PRACTISES, "ID_TableDays=" + pull));
		assertEquals(0, count(REPEATS, "ID_TablePractises=" + pullRows));
		assertTrue(activity.isFinishing());
	}

	// Opens the day, taps its exercise at position and starts the screen the tap asked for
	private ActivityEditPractise openExercise(int position) throws Exception {
		ActivityEditTraining day = start(ActivityEditTraining.class, dayIntent(pull));
		ListView list = (ListView) day.findViewById(android.R.id.list);
		// Waits until every exercise row is built, so getChildAt(position) exists.
		rows(list, list.getAdapter().getCount());
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		// The intent the day screen sent is the one used to start the exercise editor, so its
		// extras are tested as sent.
		Intent intent = shadowOf(day).getNextStartedActivity();
		assertEquals(ActivityEditPractise.class.getName(), intent.getComponent().getClassName());
		return start(ActivityEditPractise.class, intent);
	}

	private <T extends android.app.Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
		// setup drives the activity to resumed; the idle afterwards runs work posted during
		// start-up.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		controllers.add(c);
		idle();
		return c;
	}

	private static void idle() {
		// Runs the tasks queued on the main looper now; work that arrives later needs
		// TestSupport.idleUntil.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
		return controller(type, intent).get();
	}

	private Intent dayIntent(long id) {
		return new Intent(context, ActivityEditTraining.class).putExtra("dayID", id);
	}

	private static FragmentEditTraining fragment(ActivityEditTraining activity) {
		return (FragmentEditTraining) activity.getSupportFragmentManager().findFragmentByTag(FragmentEditTraining.TAG);
	}

	// Opens the list row's context menu as a long press does and picks the entry with this title
	private void contextItem(ListView list, int position, int title) {
		// getChildAt counts from the first visible row, so the adapter position is converted;
		// under Robolectric the context menu shows as a dialog, found below as the latest one.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertTrue(list.showContextMenuForChild(row));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (context.getString(title).equals(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle())) {
				items.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		// Fails when no entry has this title, instead of clicking nothing.
		throw new AssertionError("no context menu entry " + context.getString(title));
	}

	private static void rows(final ListView list, final int n) throws Exception {
		// Both counts must reach n: the adapter holds the data and the list has laid the rows out
		// as children.
		TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == n
				&& list.getChildCount() == n);
	}

	private static LinearLayout row(ViewGroup sets, int i) {
		// Child 1 of each set view holds the set row: label at 0, weight at 1, count at 2 and the
		// delete button at 3.
		return (LinearLayout) ((ViewGroup) sets.getChildAt(i)).getChildAt(1);
	}

	/**
	 * Label, weight and count of set i, e.g. "Set1:|62,5|10".
	 */
	private static String setRow(ViewGroup sets, int i) {
		LinearLayout row = row(sets, i);
		return texts(row.getChildAt(0)) + "|" + texts(row.getChildAt(1)) + "|" + texts(row.getChildAt(2));
	}

	// The texts of all TextViews under view, in layout order, joined with |
	private static String texts(View view) {
		// An EditText is a TextView too, so an edit field gives its current text.
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		StringBuilder s = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String t = texts(((ViewGroup) view).getChildAt(i));
				// Empty texts are skipped, so no empty field leaves a doubled separator; a view
				// that is neither a TextView nor a ViewGroup gives "".
				if (t.length() > 0)
					s.append(s.length() > 0 ? "|" : "").append(t);
			}
		return s.toString();
	}

	private String running() {
		// The running day's id, or null when none is stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("training_day_id", null);
	}

	// A day's exercises with their sets as text, to compare a copy with its original
	private String dayContent(long day) {
		// Format per exercise: "title/note: Set1=10x62.5 ...;" with a NULL note as "null"; ids are
		// left out, so a copy and its original give equal strings.
		StringBuilder s = new StringBuilder();
		Cursor p = context.getContentResolver().query(PRACTISES, null, "ID_TableDays=" + day, null, "_id");
		while (p.moveToNext()) {
			s.append(p.getString(p.getColumnIndexOrThrow("title"))).append('/')
					.append(p.getString(p.getColumnIndexOrThrow("note"))).append(':');
			Cursor r = context.getContentResolver().query(REPEATS, null,
					"ID_TablePractises=" + p.getLong(p.getColumnIndexOrThrow("_id")), null, "_id");
			while (r.moveToNext())
				s.append(' ').append(r.getString(r.getColumnIndexOrThrow("title"))).append('=')
						.append(r.getInt(r.getColumnIndexOrThrow("number"))).append('x')
						.append(r.getDouble(r.getColumnIndexOrThrow("weight")));
			r.close();
			s.append(';');
		}
		p.close();
		return s.toString();
	}

	private long insert(Uri uri, Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2)
			values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		// The id is the last path segment of the URI that insert returns.
		return Long.parseLong(context.getContentResolver().insert(uri, values).getLastPathSegment());
	}

	private int count(Uri uri, String selection) {
		Cursor c = context.getContentResolver().query(uri, null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private Cursor one(Uri uri, String column, String selection) {
		// Projection of a single column, which may also be an SQL expression; the assertion
		// demands exactly one row, and the caller closes the cursor.
		Cursor c = context.getContentResolver().query(uri, new String[] { column }, selection, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		return c;
	}

	private String stringOf(Uri uri, String column, String selection) {
		Cursor c = one(uri, column, selection);
		String s = c.getString(0);
		c.close();
		return s;
	}

	private long longOf(Uri uri, String column, String selection) {
		Cursor c = one(uri, column, selection);
		long l = c.getLong(0);
		c.close();
		return l;
	}

	private double doubleOf(Uri uri, String column, String selection) {
		Cursor c = one(uri, column, selection);
		double d = c.getDouble(0);
		c.close();
		return d;
	}
}
