/*
 * Shows the training days from MyDaysContentProvider, newest first, and offers add, edit, copy and
 * delete actions for them. The list is filled by a CursorLoader through CursorAdapterDays, and
 * provider changes reach it through the cursor's notification URI. Adding uses a dialog that saves
 * a new day at noon of the picked date. Editing opens ActivityEditTraining with the day id.
 * Copying runs in an AsyncTask that duplicates the day, its practises and their repeats. Deleting
 * removes the same three levels and resets the stored countdown day. On first use a tutorial is
 * shown, and if no day exists it inserts a temporary day that it deletes again when hidden.
 */
package de.dorbedor.lorlario.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.github.espiandev.showcaseview.ShowcaseView;
import com.lorlario.R;

import de.dorbedor.lorlario.activitys.ActivityEditTraining;
import de.dorbedor.lorlario.activitys.ActivityTrainings;
import de.dorbedor.lorlario.contentprovider.MyDaysContentProvider;
import de.dorbedor.lorlario.contentprovider.MyPractisesContentProvider;
import de.dorbedor.lorlario.contentprovider.MyRepeatsContentProvider;
import de.dorbedor.lorlario.customization.CursorAdapterDays;
import de.dorbedor.lorlario.utils.Utils;

import java.util.Date;
import java.util.GregorianCalendar;

// Class for displaying the fragmented trainings (list to choose a single training)
public class FragmentTrainings extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private Cursor cTrainings; // Cursor for existing training days
	private CursorAdapterDays listAdapter; // Adapter to manage List view
	/**
	 * Set in onContextItemSelected and read by deleteTrainingDay, so it always names the row whose
	 * context menu was opened last.
	 */
	private Uri dayURI;

	private ActivityTrainings mContext; // Local context of the application
	private SharedPreferences mPrefs; // Shared preferences of the application
	/**
	 * Stays null unless createTutorial inserted its own day; the tutorial's hide listener deletes
	 * only that row.
	 */
	private Uri tutEntryUri = null;

	private static final int DELETE_ID = 2;
	private static final int EDIT_ID = 3;
	private static final int COPY_ID = 4;
	private final int UNIQUE_FRAGMENT_GROUP_ID = 10;
	private EditText mTitle; // EditText which will hold the training title
	private DatePicker mDate; // DatePicker to select the date
	private Button save;
	private ShowcaseView sv;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_trainings, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// The host must be an ActivityTrainings.
		mContext = (ActivityTrainings) getActivity();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The tutorial runs before fillData, so any tutorial day it inserts is already in the
		// provider when the loader first queries.
		createTutorial();
		fillData();
		registerForContextMenu(getListView());
	}

	private void createTutorial() {
		if (mPrefs.getBoolean("show_tutorial_trainings", true)) {
			Cursor cDays = mContext.getContentResolver().query(MyDaysContentProvider.CONTENT_URI, null, null,
					null, null);

			// On a freshly returned cursor, isAfterLast is true only when it has no rows, so the
			// tutorial day is inserted only into an empty table.
			if (cDays.isAfterLast()) {
				Date date = new Date();
				ContentValues values = new ContentValues();

				values.put("title", "Tutorial Eintrag");
				// Dates are stored as epoch milliseconds; here the current time.
				values.put("date", date.getTime());
				tutEntryUri = mContext.getContentResolver().insert(MyDaysContentProvider.CONTENT_URI, values);

			} else {
				cDays.close();
			}
			cDays.close();
			Display display = mContext.getWindowManager().getDefaultDisplay();
			ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
			co.hideOnClickOutside = false;
			// Integer arithmetic puts the highlight at 2/5 of the width and 1/5 of the height, for
			// example (432, 384) on a 1080x1920 display.
			sv = ShowcaseView.insertShowcaseView(display.getWidth() * 2 / 5, display.getHeight() * 1 / 5, mContext,
					getString(R.string.tut_trainings_title), getString(R.string.tut_trainings_content), co);
			sv.setShowcaseIndicatorScale(0.5f);
			sv.setOnShowcaseEventListener(new ShowcaseView.OnShowcaseEventListener() {

				@Override
				public void onShowcaseViewShow(ShowcaseView showcaseView) {

				}

				@Override
				public void onShowcaseViewHide(ShowcaseView showcaseView) {
					if (tutEntryUri != null) {
						// The new row's id is the last path segment of the URI returned by insert,
						// so ".../15" becomes the selection "_id=15".
						mContext.getContentResolver().delete(MyDaysContentProvider.CONTENT_URI,
								"_id=" + tutEntryUri.getLastPathSegment(), null);
					}

				}
			});

			// Committed right after the showcase is created, so the tutorial appears only once.
			mPrefs.edit().putBoolean("show_tutorial_trainings", false).commit();
		}

	}

	/**
	 * Making all database entries as a list
	 */
	private void fillData() {
		String[] from = { "title", "date", "total" };

		// Maps title, date and total to the dayTitle, dayDate and dayWeight views; the cursor
		// stays null until the loader delivers one.
		listAdapter = new CursorAdapterDays(mContext, R.layout.listview_item_history, null, from, new int[] {
				R.id.dayTitle, R.id.dayDate, R.id.dayWeight }, 0);
		setListAdapter(listAdapter);
		getLoaderManager().initLoader(0, null, this);
	}

	// Method created a context menu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(UNIQUE_FRAGMENT_GROUP_ID, EDIT_ID, 0, R.string.edit);
		menu.add(UNIQUE_FRAGMENT_GROUP_ID, COPY_ID, 0, R.string.copy);
		menu.add(UNIQUE_FRAGMENT_GROUP_ID, DELETE_ID, 0, R.string.delete);
	}

	// Method controls actions based on context menu
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		if (item.getGroupId() == UNIQUE_FRAGMENT_GROUP_ID) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			dayURI = Uri.parse(MyDaysContentProvider.CONTENT_URI + "/" + info.id);
			switch (item.getItemId()) {
			case DELETE_ID:
				deleteTrainingDay();
				// After the delete, fillData builds a new adapter with a null cursor and calls
				// initLoader again, which reuses the existing loader 0.
				fillData();
				return true;
			case EDIT_ID:
				editData(info.id);
				return true;
			case COPY_ID:
				copyTraining(info.id);
				// Unlike edit and delete, copy does not return true here and falls through to the
				// superclass result.
				break;

			}
		}

		return super.onContextItemSelected(item);
	}

	private void copyTraining(final long id) {
		// The activity and resolver are captured on the UI thread so the background work does not
		// call getActivity.
		final Activity activity = this.getActivity();
		final ContentResolver r = activity.getContentResolver();
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				activity.findViewById(R.id.progressBarTrainings).setVisibility(View.VISIBLE);
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Only title and total are copied from the day; the date is replaced with the
				// current time, so a copied day sorts to the top of the list.
				String[] projection = new String[] { "title", "total" };

				Cursor c = r.query(MyDaysContentProvider.CONTENT_URI, projection, "_id=" + id, null, null);

				long oldPractiseID;
				Uri newTrainingUri;
				Uri newPractiseUri;
				Cursor cRepeats = null;

				ContentValues values = new ContentValues();
				c.moveToFirst();

				DatabaseUtils.cursorRowToContentValues(c, values);
				c.close();
				values.put("date", new Date().getTime());
				newTrainingUri = r.insert(MyDaysContentProvider.CONTENT_URI, values);

				// Getting practises from current training
				projection = new String[] { "_id", "note", "title" };

				// Practises belong to a day through ID_TableDays; each copy drops "_id" so the
				// provider assigns a new id, and it points at the new day.
				c = r.query(MyPractisesContentProvider.CONTENT_URI, projection, "ID_TableDays=" + id, null, null);

				if (c != null) {
					while (c.moveToNext()) {
						values = new ContentValues();
						DatabaseUtils.cursorRowToContentValues(c, values);
						values.remove("_id");
						values.put("ID_TableDays", newTrainingUri.getLastPathSegment());
						newPractiseUri = r.insert(MyPractisesContentProvider.CONTENT_URI, values);
						// The old id is read from the cursor, not from values, so removing "_id"
						// above does not affect it.
						oldPractiseID = c.getLong(c.getColumnIndexOrThrow("_id"));

						// To get all repeats of the certain practise
						String[] repeatProjection = new String[] { "number", "title", "weight" };
						// Repeats belong to a practise through ID_TablePractises; each is copied
						// with number, title and weight and reattached to the new practise's id.
						cRepeats = r.query(MyRepeatsContentProvider.CONTENT_URI, repeatProjection,
								"ID_TablePractises=" + oldPractiseID, null, null);
						if (cRepeats != null) {
							while (cRepeats.moveToNext()) {
								values = new ContentValues();
								DatabaseUtils.cursorRowToContentValues(cRepeats, values);
								values.put("ID_TablePractises", newPractiseUri.getLastPathSegment());
								r.insert(MyRepeatsContentProvider.CONTENT_URI, values);
							}
							cRepeats.close();
						}

					}
				}
				if (c != null) {
					c.close();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				// Runs on the UI thread once the copy has finished, hiding the progress bar shown
				// in onPreExecute.
				activity.findViewById(R.id.progressBarTrainings).setVisibility(View.GONE);
			}
		}.execute();
	}

	// Method creates Actionbar Items
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.traningslist_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	// Method controls actions based on Actionbar Items
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_add_training:
			addTraining();
			break;

		default:
			break;
		}
		// The method returns false even when it handled the add item.
		return false;
	}

	private void addTraining() {
		// Like the title dialogs: title and date, saved as a new day at noon of the picked date.
		View dialogView = getLayoutInflater(getArguments()).inflate(R.layout.dialog_add_training, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setView(dialogView);
		final AlertDialog dialog = builder.create();
		mTitle = (EditText) dialogView.findViewById(R.id.txtAddTrainingTitle);
		mDate = (DatePicker) dialogView.findViewById(R.id.datePickerAddTraining);
		save = (Button) dialogView.findViewById(R.id.btnSaveAddTraining);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The DatePicker month is zero-based like GregorianCalendar's, so it passes
				// straight through; picking 3 March gives month 2, day 3, 12:00 in the default
				// time zone.
				GregorianCalendar cal = new GregorianCalendar(mDate.getYear(), mDate.getMonth(),
						mDate.getDayOfMonth(), 12, 0);
				// A non-null title sends saveState down its insert branch; the dialog closes
				// whether or not the title is empty.
				saveState(MyDaysContentProvider.CONTENT_URI, mTitle.getText().toString(), cal.getTimeInMillis());
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	// Removes the selected training day from the database
	private void deleteTrainingDay() {
		// Deletes the day row first, then the repeats of each of its practises, then the practises
		// themselves, all keyed by the day's id from dayURI.
		this.mContext.getContentResolver().delete(dayURI, null, null);
		Cursor cPractises = this.mContext.getContentResolver().query(MyPractisesContentProvider.CONTENT_URI, null,
				"ID_TableDays=" + dayURI.getLastPathSegment(), null, null);
		if (cPractises != null) {
			cPractises.moveToFirst();
			while (!cPractises.isAfterLast()) {
				// Repeats are matched to each practise through ID_TablePractises equal to that
				// practise's _id.
				this.mContext.getContentResolver().delete(MyRepeatsContentProvider.CONTENT_URI,
						"ID_TablePractises="
								+ cPractises.getString(cPractises.getColumnIndexOrThrow("_id")),
						null);
				cPractises.moveToNext();
			}

			this.mContext.getContentResolver().delete(MyPractisesContentProvider.CONTENT_URI,
					"ID_TableDays=" + dayURI.getLastPathSegment(), null);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.mContext);
		// The stored countdown day id is a string, so it is compared with the URI's last path
		// segment rather than with a number.
		String dayID = prefs.getString("training_day_id", null);
		// If the deleted day is the one stored as "training_day_id", the stored id is cleared, the
		// countdown service is stopped and its notification is cancelled.
		if (dayID != null && dayID.equals(dayURI.getLastPathSegment())) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("training_day_id");
			editor.commit();

			// The service is stopped only if it is running, but its notification is cancelled
			// either way.
			if (Utils.isMyServiceRunning(this.getActivity(), CountDownBroadcastService.class)) {
				this.mContext.stopService(new Intent(this.getActivity(), CountDownBroadcastService.class));
			}
			((NotificationManager) this.mContext.getSystemService(Context.NOTIFICATION_SERVICE))
					.cancel(CountDownBroadcastService.NOTIFICATION_ID);
		}
		cPractises.close();
		Utils.makeToast(this.mContext.getString(R.string.daten_deleted), this.mContext);

	}

	// Opens a new view to change existing training entry
	private void editData(long id) {
		Intent intent = new Intent(mContext, ActivityEditTraining.class);
		// ActivityEditTraining receives the row id as a long extra named "dayID".
		intent.putExtra("dayID", id);
		startActivity(intent);
		mContext.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	// Changes the values in the database
	public void saveState(Uri dayURI, String title, long date) {
		// With a null title and a zero date the row at dayURI is updated from the dialog fields;
		// otherwise the given title and date are inserted at dayURI, which addTraining passes as
		// the collection URI.
		ContentValues values = new ContentValues();

		if (title == null && date == 0) {
			String s = mTitle.getText().toString();
			GregorianCalendar cal = new GregorianCalendar(mDate.getYear(), mDate.getMonth(), mDate.getDayOfMonth(), 12,
					0);
			values.put("title", s);
			values.put("date", cal.getTimeInMillis());
			mContext.getContentResolver().update(dayURI, values, null, null);
		} else {
			values.put("title", title);
			values.put("date", date);
			mContext.getContentResolver().insert(dayURI, values);
		}
		Utils.makeToast(mContext.getString(R.string.data_saved), mContext);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		editData(id);
	}



	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// All columns of all days, ordered by date descending so the newest day comes first.
		return new CursorLoader(mContext, MyDaysContentProvider.CONTENT_URI, null, null, null,
				"date" + " desc");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The cursor watches the days URI, so inserts and deletes there, such as a copy or the
		// tutorial cleanup, trigger a reload.
		data.setNotificationUri(mContext.getContentResolver(), MyDaysContentProvider.CONTENT_URI);
		listAdapter.notifyDataSetChanged();
		getListView().invalidate();
		// swapCursor, unlike changeCursor, leaves the previous cursor open for the loader to
		// manage.
		listAdapter.swapCursor(data);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader resets so the list no longer uses it.
		listAdapter.swapCursor(null);
	}

}
