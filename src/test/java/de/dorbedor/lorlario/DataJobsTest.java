/*
 * Robolectric tests for the app's data jobs: seeding the title tables on the first start,
 * upgrading a version-1 database and the maintenance on a later start, backup to and restore from
 * external storage, the statistics-detail trial check, the single-row and distinct-title provider
 * URIs, and the ordering of Repeat. The tests read and write through the application's
 * ContentResolver, except the upgrade test, which builds the old schema with SQLiteDatabase before
 * MySQLightHelper opens it. Screens start through launch, which records each controller so
 * tearDown can shut it down. snapshot, count and column turn query results into strings or numbers
 * that assertions compare.
 */
package de.dorbedor.lorlario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lorlario.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.dorbedor.lorlario.activitys.ActivityBackupRestore;
import de.dorbedor.lorlario.activitys.ActivityLandingpage;
import de.dorbedor.lorlario.contentprovider.MyDayTitlesContentProvider;
import de.dorbedor.lorlario.contentprovider.MyDaysContentProvider;
import de.dorbedor.lorlario.contentprovider.MyPractiseTitlesContentProvider;
import de.dorbedor.lorlario.contentprovider.MyPractisesContentProvider;
import de.dorbedor.lorlario.contentprovider.MyRepeatsContentProvider;
import de.dorbedor.lorlario.database.MySQLightHelper;
import de.dorbedor.lorlario.utils.AdvancedSettings;
import de.dorbedor.lorlario.utils.backupmodel.Repeat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Seeding, upgrade maintenance, backup/restore, the statistics trial and the providers. */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {

	/**
	 * The five provider tables that snapshot reads, in this order; a table left out here would not
	 * be compared after a restore.
	 */
	private static final Uri[] TABLES = { MyDaysContentProvider.CONTENT_URI, MyPractisesContentProvider.CONTENT_URI,
			MyRepeatsContentProvider.CONTENT_URI, MyDayTitlesContentProvider.CONTENT_URI,
			MyPractiseTitlesContentProvider.CONTENT_URI };

	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Every controller started by launch, kept so tearDown can take each activity through pause,
	 * stop and destroy.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@After
	public void tearDown() {
		for (ActivityController<?> controller : controllers)
			controller.pause().stop().destroy();
	}

	// The first start seeds 11 day and 24 exercise titles in the stored language, once
	@Test
	public void firstStartSeedsTitlesOnce() throws Exception {
		prefs.edit().putBoolean("show_tutorial_newday", false)
				.putString(app.getString(R.string.pref_language_selection_key), "en").commit();
		launch(ActivityLandingpage.class);
		// Seeding is not necessarily finished when launch returns, so the two counts are polled
		// until they reach 11 and 24 instead of being asserted once.
		TestSupport.idleUntil(() -> count(MyDayTitlesContentProvider.CONTENT_URI, null) == 11
				&& count(MyPractiseTitlesContentProvider.CONTENT_URI, null) == 24);
		// In SQLite, IS NOT also matches a NULL language, so a seeded row without any language
		// fails this check as well as a row in another language.
		assertEquals(0, count(MyDayTitlesContentProvider.CONTENT_URI, "language IS NOT 'en'"));
		assertEquals(0, count(MyPractiseTitlesContentProvider.CONTENT_URI, "language IS NOT 'en'"));
		// Exactly one row with the localized dips title shows that seeding wrote no duplicate for
		// this entry.
		assertEquals(1, count(MyPractiseTitlesContentProvider.CONTENT_URI,
				"title='" + app.getString(R.string.dips) + "'"));
		// the changelog comes in the device's language, English here
		WebView log = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
		assertTrue(shadowOf(log).getLastLoadDataWithBaseURL().data.contains("Statistics: overview and details"));

		// A second start on the same database must add nothing, so the counts stay at 11 and 24;
		// settle is used because no change is awaited.
		launch(ActivityLandingpage.class);
		TestSupport.settle();
		assertEquals(11, count(MyDayTitlesContentProvider.CONTENT_URI, null));
		assertEquals(24, count(MyPractiseTitlesContentProvider.CONTENT_URI, null));
	}

	// A version-1 database gains the later columns; a later start removes orphans and recomputes totals
	@Test
	public void upgradeAndMaintenanceOnLaterStart() throws Exception {
		// The old schema is written into the same file that MySQLightHelper opens, so the helper
		// finds an existing database and upgrades it.
		File file = app.getDatabasePath(MySQLightHelper.DATABASE_NAME);
		file.getParentFile().mkdirs();
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
		v1.execSQL("CREATE TABLE trainingDays (_id INTEGER PRIMARY KEY autoincrement, title TEXT, date DATE)");
		v1.execSQL("CREATE TABLE dayTitles (_id INTEGER PRIMARY KEY autoincrement, title TEXT)");
		v1.execSQL("CREATE TABLE practises (_id INTEGER PRIMARY KEY autoincrement, title TEXT, ID_TableDays INT)");
		v1.execSQL("CREATE TABLE practiseTitles (_id INTEGER PRIMARY KEY autoincrement, title TEXT)");
		v1.execSQL("CREATE TABLE repeats (_id INTEGER PRIMARY KEY autoincrement, title TEXT, number TINYINT,"
				+ " weight DOUBLE, ID_TablePractises INT)");
		// Day 1 gets practises 1 and 2 with sets 1 (10 x 50) and 2 (8 x 60), giving 500 + 480 =
		// 980; day 2 gets no practise and no set.
		v1.execSQL("INSERT INTO trainingDays (_id, title, date) VALUES (1, 'Brust', '2014-05-01'), (2, 'Bauch', '2014-05-02')");
		v1.execSQL("INSERT INTO dayTitles (title) VALUES ('Brust')");
		// practise 3 belongs to a day that is gone, repeat 4 to a practise that is gone
		v1.execSQL("INSERT INTO practises (_id, title, ID_TableDays) VALUES (1, 'Dips', 1), (2, 'Curls', 1), (3, 'Dips', 99)");
		v1.execSQL("INSERT INTO repeats (_id, title, number, weight, ID_TablePractises) VALUES"
				+ " (1, 'Dips', 10, 50.0, 1), (2, 'Curls', 8, 60.0, 2), (3, 'Dips', 5, 20.0, 3), (4, 'Dips', 5, 20.0, 77)");
		// SQLiteOpenHelper compares this stored version with its own, so opening the file below
		// runs the upgrade starting from version 1.
		v1.setVersion(1);
		v1.close();

		// getWritableDatabase is what runs the upgrade; the checks then look for each added column
		// by name.
		MySQLightHelper helper = new MySQLightHelper(app);
		SQLiteDatabase db = helper.getWritableDatabase();
		assertColumns(db, "trainingDays", "total", "note");
		assertColumns(db, "practises", "note");
		assertColumns(db, "dayTitles", "language");
		assertColumns(db, "practiseTitles", "language");
		Cursor c = db.rawQuery("SELECT language FROM dayTitles", null);
		c.moveToFirst();
		// The title that existed before the upgrade is expected to carry the language "de"
		// afterwards.
		assertEquals("de", c.getString(0));
		c.close();
		// a stale total must be overwritten (day 2 has no sets)
		db.execSQL("UPDATE trainingDays SET total = 123 WHERE _id = 2");
		helper.close();

		// Marks this as a later start, so the launch runs the maintenance instead of first-start
		// seeding.
		prefs.edit().putBoolean("isFirstLaunch", false).putBoolean("show_tutorial_newday", false).commit();
		launch(ActivityLandingpage.class);
		// the totals run after the cleanup, day 2 last
		TestSupport.idleUntil(() -> count(MyDaysContentProvider.CONTENT_URI, "_id=2 AND total=0") == 1);
		// Day 1 total: 10 x 50 + 8 x 60 = 980; set 3 is not counted because its practise 3 points
		// at the missing day 99.
		assertEquals(1, count(MyDaysContentProvider.CONTENT_URI, "_id=1 AND total=980"));
		// Practise 3 is gone because day 99 does not exist.
		assertEquals("[1, 2]", column(MyPractisesContentProvider.CONTENT_URI, "_id"));
		// Set 4 pointed at the missing practise 77, and set 3 at practise 3, which was removed as
		// well, so only sets 1 and 2 remain.
		assertEquals("[1, 2]", column(MyRepeatsContentProvider.CONTENT_URI, "_id"));
	}

	// Backup writes the three files, a restore after changes brings back the same rows and ids
	@Test
	public void backupAndRestore() throws Exception {
		// Backup and restore need mounted external storage; Robolectric's shadow reports this
		// state to the app.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		seed();
		// Baseline of all five tables, including ids, that the restore has to reproduce exactly.
		String before = snapshot();
		ActivityBackupRestore activity = launch(ActivityBackupRestore.class);

		confirm(activity, R.id.ButtonExportDBtoSD, R.string.backup_success);
		File dir = new File(Environment.getExternalStorageDirectory(), "Lorlario Tagebuch/Backup");
		for (String name : new String[] { "backup_trainings.json", "backup_daytitles.json", "backup_practisetitles.json" })
			assertTrue(name, new File(dir, name).isFile());

		// One change of each kind: a deleted set, an emptied title table, an extra day, a renamed
		// day and an extra day title; the restore has to undo every one of them.
		resolver.delete(MyRepeatsContentProvider.CONTENT_URI, "_id=11", null);
		resolver.delete(MyPractiseTitlesContentProvider.CONTENT_URI, null, null);
		resolver.insert(MyDaysContentProvider.CONTENT_URI, values("title", "Neu"));
		resolver.update(MyDaysContentProvider.CONTENT_URI, values("title", "Anders"), "_id=5", null);
		resolver.insert(MyDayTitlesContentProvider.CONTENT_URI, values("title", "Neu"));

		confirm(activity, R.id.ButtonImportDBfromSD, R.string.import_success);
		// snapshot includes _id, so equality means the rows come back with ids 5, 7, 9, 11, 3 and
		// 4 and that the rows added after the backup are gone.
		assertEquals(before, snapshot());
	}

	// Error paths: no trainings file leaves the tables alone; storage not mounted
	@Test
	public void restoreWithoutFileAndWithoutStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Deleting any file left behind guarantees the no-file path; delete simply returns false
		// when there is nothing to delete.
		new File(Environment.getExternalStorageDirectory(), "Lorlario Tagebuch/Backup/backup_trainings.json").delete();
		seed();
		String before = snapshot();
		ActivityBackupRestore activity = launch(ActivityBackupRestore.class);

		confirm(activity, R.id.ButtonImportDBfromSD, R.string.import_failed_nofile);
		// The failed import leaves every table as it was.
		assertEquals(before, snapshot());

		// With storage unmounted, both buttons report the missing storage and change no rows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		confirm(activity, R.id.ButtonExportDBtoSD, R.string.backup_failed_nosd);
		confirm(activity, R.id.ButtonImportDBfromSD, R.string.import_failed_nosd);
		assertEquals(before, snapshot());
	}

	// The statistics-detail trial lasts 30 days from the stored start; premium always
	@Test
	public void statisticsDetailTrial() {
		long now = System.currentTimeMillis();
		// One day in milliseconds, 86,400,000; the long literal matters because 31 days,
		// 2,678,400,000 ms, would overflow an int.
		long day = 24L * 3600 * 1000;
		AdvancedSettings.setStatisticDetailTrialState(app, false, String.valueOf(now - 10 * day));
		// A start 10 days back lies inside the 30 days, so the detail fragment is shown.
		assertTrue(AdvancedSettings.shouldShowStatisticsDetailFragment(app, now));
		AdvancedSettings.setStatisticDetailTrialState(app, false, String.valueOf(now - 31 * day));
		// A start 31 days back lies past the 30 days, so it is hidden.
		assertFalse(AdvancedSettings.shouldShowStatisticsDetailFragment(app, now));
		// With the flag set to true and no start stored, the check returns false; only
		// setLastUpgradeState(true) makes it true again.
		AdvancedSettings.setStatisticDetailTrialState(app, true, null);
		assertFalse(AdvancedSettings.shouldShowStatisticsDetailFragment(app, now));
		AdvancedSettings.setLastUpgradeState(app, true);
		assertTrue(AdvancedSettings.shouldShowStatisticsDetailFragment(app, now));
	}

	// CONTENT_URI/<id> touches only that row; CONTENT_URI/TITLE gives each exercise title once
	@Test
	public void providersSingleRowAndDistinctTitles() {
		Uri uri = MyPractisesContentProvider.CONTENT_URI;
		// In an empty table the three inserts get ids 1, 2 and 3, so the third URI is
		// CONTENT_URI/3.
		Uri first = resolver.insert(uri, values("title", "Dips"));
		resolver.insert(uri, values("title", "Dips"));
		Uri third = resolver.insert(uri, values("title", "Kreuzheben"));
		assertEquals(Uri.withAppendedPath(uri, "3"), third);

		// A query on the single-row URI returns only that row.
		assertEquals("[Kreuzheben]", column(third, "title"));
		// An update through CONTENT_URI/1 reports one changed row and renames only row 1.
		assertEquals(1, resolver.update(first, values("title", "Curls"), null, null));
		// Ordered by _id: Curls (1), Dips (2), Kreuzheben (3).
		assertEquals("[Curls, Dips, Kreuzheben]", column(uri, "title"));
		assertEquals(1, resolver.delete(third, null, null));
		assertEquals("[Curls, Dips]", column(uri, "title"));

		// A second Dips, id 4, so the title column now holds Curls, Dips and Dips.
		resolver.insert(uri, values("title", "Dips"));
		// The TITLE URI gives each title once, sorted by title here: Curls and Dips, so two rows.
		Cursor c = resolver.query(Uri.withAppendedPath(uri, MyPractisesContentProvider.TITLE), null, null, null, "title");
		assertEquals(2, c.getCount());
		c.moveToLast();
		assertEquals("Dips", c.getString(c.getColumnIndexOrThrow("title")));
		// The remaining Dips row carries _id 2, the lower of the two Dips rows, not 4.
		assertEquals(2, c.getLong(c.getColumnIndexOrThrow("_id")));
		c.close();
	}

	// A day's best set (Collections.max): the heavier weight, then the higher count, compared as numbers
	@Test
	public void repeatOrdering() {
		// Weights 50, 60 and 60: the two sets at 60 tie, and 8 beats 6 on count, so set 4 wins.
		assertEquals("4", Collections.max(Arrays.asList(repeat("3", "12", "50"), repeat("4", "8", "60"),
				repeat("5", "6", "60")))._id);
		// Set 8 loses although "9.5" sorts after "60" as text, and set 7 beats set 6 although "9"
		// sorts after "10" as text; both results come from the numeric comparison.
		assertEquals("7", Collections.max(Arrays.asList(repeat("6", "9", "60"), repeat("7", "10", "60"),
				repeat("8", "20", "9.5")))._id);
	}

	private <T extends android.app.Activity> T launch(Class<T> type) {
		// setup drives the activity through create, start and resume, so its views and menus exist
		// when the controller is returned.
		ActivityController<T> controller = Robolectric.buildActivity(type).setup();
		controllers.add(controller);
		return controller.get();
	}

	// Clicks the screen's button, confirms its dialog and waits for the task's toast
	private void confirm(ActivityBackupRestore activity, int button, int expectedToast) throws Exception {
		// The count taken before the click lets the wait below spot a new toast, not one left over
		// from an earlier confirm.
		int toasts = ShadowToast.shownToastCount();
		activity.findViewById(button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(app.getString(expectedToast), ShadowToast.getTextOfLatestToast());
	}

	// Ids that a fresh table would not hand out, so a restore must keep them
	private void seed() {
		// Day 5's total 980.0 matches its sets 9 and 11: 10 x 50 + 8 x 60.
		resolver.insert(MyDaysContentProvider.CONTENT_URI,
				values("_id", "5", "title", "Brust", "date", "2014-05-01", "total", "980.0", "note", "gut"));
		resolver.insert(MyPractisesContentProvider.CONTENT_URI, values("_id", "7", "title", "Dips", "ID_TableDays", "5", "note", ""));
		resolver.insert(MyRepeatsContentProvider.CONTENT_URI,
				values("_id", "9", "title", "Dips", "number", "10", "weight", "50.0", "ID_TablePractises", "7"));
		resolver.insert(MyRepeatsContentProvider.CONTENT_URI,
				values("_id", "11", "title", "Dips", "number", "8", "weight", "60.0", "ID_TablePractises", "7"));
		resolver.insert(MyDayTitlesContentProvider.CONTENT_URI, values("_id", "3", "title", "Brust", "language", "de"));
		resolver.insert(MyPractiseTitlesContentProvider.CONTENT_URI, values("_id", "4", "title", "Dips", "language", "de"));
	}

	/**
	 * One line per row in the order of TABLES and then _id, each column as name=value, so
	 * comparing two snapshots compares ids, columns and values; a NULL column appears as "null".
	 */
	private String snapshot() {
		StringBuilder all = new StringBuilder();
		for (Uri uri : TABLES) {
			Cursor c = resolver.query(uri, null, null, null, "_id");
			while (c.moveToNext())
				for (int i = 0; i < c.getColumnCount(); i++)
					all.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(i + 1 < c.getColumnCount() ? ", " : "\n");
			c.close();
		}
		return all.toString();
	}

	/**
	 * Rows matching the selection; a null selection counts every row.
	 */
	private int count(Uri uri, String selection) {
		Cursor c = resolver.query(uri, null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * One column's values in _id order as a list string, e.g. "[1, 2]".
	 */
	private String column(Uri uri, String name) {
		List<String> list = new ArrayList<String>();
		Cursor c = resolver.query(uri, null, null, null, "_id");
		while (c.moveToNext())
			list.add(c.getString(c.getColumnIndexOrThrow(name)));
		c.close();
		return list.toString();
	}

	private static void assertColumns(SQLiteDatabase db, String table, String... names) {
		// LIMIT 0 returns no rows, but the cursor still has the table's column names;
		// getColumnIndex gives -1 for a missing column.
		Cursor c = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
		for (String name : names)
			assertTrue(table + "." + name, c.getColumnIndex(name) >= 0);
		c.close();
	}

	/**
	 * Alternating key and value, all stored as strings; an odd number of arguments throws at
	 * pairs[i + 1].
	 */
	private static ContentValues values(String... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2)
			values.put(pairs[i], pairs[i + 1]);
		return values;
	}

	/**
	 * Only id, count and weight vary; title and exercise id are fixed, since compareTo reads only
	 * weight and count.
	 */
	private static Repeat repeat(String id, String count, String weight) {
		return new Repeat(id, "Dips", count, weight, "1");
	}
}
