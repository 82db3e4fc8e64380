/*
 * Edits one training day held in content providers by loading the day's title, date and note
 * together with its practises and their repeats, then writing changes back. onActivityCreated must
 * run first, because it reads dayID from the arguments, finds the three text fields and calls
 * fillData, which every later action relies on. Edits to the title and note, and a new date from
 * the picker, set saveOnExit, and onPause then saves; the save menu item saves at once. Menu and
 * context-menu actions add, edit or delete practises and copy or delete the whole day. After a
 * practise is deleted, and on resume when the newInstance flag asks for it, the day's total is
 * recomputed from its repeats.
 */
package de.dorbedor.lorlario.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.lorlario.R;

import de.dorbedor.lorlario.activitys.ActivityEditPractise;
import de.dorbedor.lorlario.activitys.ActivityEditTraining;
import de.dorbedor.lorlario.contentprovider.MyDaysContentProvider;
import de.dorbedor.lorlario.contentprovider.MyPractiseTitlesContentProvider;
import de.dorbedor.lorlario.contentprovider.MyPractisesContentProvider;
import de.dorbedor.lorlario.contentprovider.MyRepeatsContentProvider;
import de.dorbedor.lorlario.customization.ArrayAdapterPractiseOfDay;
import de.dorbedor.lorlario.utils.Utils;
import de.dorbedor.lorlario.utils.backupmodel.Repeat;
import de.dorbedor.lorlario.utils.backupmodel.Uebung;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Receives date-picker results in onDateSet; create it through newInstance so the arguments hold
 * the day id and the total-weight flag.
 */
public class FragmentEditTraining extends SherlockListFragment 
implements DatePickerDialog.OnDateSetListener {

	/**
	 * Attached to the title and note fields; only afterTextChanged acts, by marking the day for
	 * saving on pause.
	 */
	private class MyOnChangeListener implements TextWatcher{

		public MyOnChangeListener() {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// fillData sets the text before it attaches a watcher, so the first fill leaves the
			// flag false; a later fillData call does reach the watchers already attached.
			saveOnExit = true;
		}

	}

	/**
	 * Holds the shown date; the picker opens on it and onDateSet changes it in place, so the time
	 * of day from dayDate is kept.
	 */
	Calendar cal = Calendar.getInstance();
	private DateFormat df = DateFormat.getDateInstance();
	private static final int DELETE_ID = 2;
	private static final int EDIT_ID = 3;
	private Cursor cPractises;
	private Cursor cRepeats;
	private ArrayAdapterPractiseOfDay listAdapter;
	private String practiseTitle;
	private String dayTitle;
	/**
	 * Milliseconds since the epoch, as read from and written back to the day's "date" column.
	 */
	private long dayDate;
	private String dayNote;
	private long dayID;
	public static String TAG = "PRACTISES_OF_DAY_FRAGMENT";
	public static final int EDIT_PRACTISE_REQUEST = 1;
	public static final String DATEPICKER_TAG = "datepicker";
	private EditText txtTrainingNote;
	private EditText txtEditTrainingTitle;
	private EditText txtEditTrainingDate;
	private ActivityEditTraining mContext;
	/**
	 * Dirty flag: set by text edits and date changes, checked in onPause, and cleared only by the
	 * save menu item.
	 */
	private boolean saveOnExit = false;
	/**
	 * Taken from the arguments; when true, onResume recomputes the stored total each time the
	 * fragment resumes.
	 */
	private boolean shouldUpdateTotalWeight;

	/**
	 * The keys "DAY_ID" and "totalweight" must match the ones onActivityCreated reads back.
	 */
	public static FragmentEditTraining newInstance(long dayID, 
			boolean shouldUpdateTotalWeight){
		FragmentEditTraining f = new FragmentEditTraining();
		Bundle args = new Bundle();
		args.putLong("DAY_ID", dayID);
		args.putBoolean("totalweight", shouldUpdateTotalWeight);
		f.setArguments(args);
		return f;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_edit_training, 
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		dayID		=	getArguments().getLong("DAY_ID");
		// Defaults to false when the argument is absent.
		shouldUpdateTotalWeight	= getArguments().getBoolean("totalweight", false);

		// The selection is built by joining the numeric id into the string; the row must exist,
		// because on an empty result the getters after moveToFirst throw.
		Cursor c	=	getActivity().getContentResolver().query(
				MyDaysContentProvider.CONTENT_URI,
				null,
				"_id" + "=" + dayID,
				null,
				null
				);
		c.moveToFirst();
		dayTitle	= c.getString(c.getColumnIndexOrThrow("title"));
		dayDate		= c.getLong(c.getColumnIndexOrThrow("date"));
		dayNote		= c.getString(c.getColumnIndexOrThrow("note"));
		c.close();

		ActionBar actionBar	=	((SherlockFragmentActivity)getActivity()).getSupportActionBar();	

		actionBar	.	setTitle(getString(R.string.lbl_edit_training_fragment));

		mContext								=	(ActivityEditTraining) getActivity();
		// The note field is found in the activity's view hierarchy, while title and date come from
		// this fragment's own view.
		txtTrainingNote					=	(EditText)mContext.findViewById(R.id.EditTextTrainingNote);

		txtEditTrainingTitle		=	(EditText) getView().findViewById(R.id.txtEditTrainingTitle);
		txtEditTrainingDate			=	(EditText) getView().findViewById(R.id.txtEditTrainingDate);

		// fillData needs the three fields found above, and registerForContextMenu needs the list,
		// so this order is required.
		fillData();

		registerForContextMenu(getListView());		
	}


	@Override
	public void onResume() {
		// Runs before super, so returning from ActivityEditPractise writes a total that reflects
		// any changed repeats.
		if(this.shouldUpdateTotalWeight) {
			this.recalculateTotalWeightOfDay();		
		}
		super.onResume();
	}


	@Override
	public void onPause() {
		if(saveOnExit) {
			saveData();
		}
		super.onPause();
	}


	/**
	 * Updates only note, title and date of the day row, leaving total alone; it does not clear
	 * saveOnExit itself.
	 */
	private void saveData(){
		ContentValues	values	=	new ContentValues();
		values.put("note"				, txtTrainingNote.getText().toString());
		values.put("title"			, txtEditTrainingTitle.getText().toString());
		values.put("date"				, dayDate);
		mContext.getContentResolver().update(MyDaysContentProvider.CONTENT_URI,
				values, 
				"_id" + "=" + dayID,
				null);

		Utils.makeToast(mContext.getString(R.string.data_saved), mContext);
	}

	/**
	 * Fills the fields, then rebuilds the list by querying the day's practises and, for each one,
	 * its repeats, packing every value as a string into Uebung objects that hold lists of Repeat.
	 */
	private void fillData(){

		txtEditTrainingTitle.setText(dayTitle);
		txtEditTrainingTitle.addTextChangedListener(new MyOnChangeListener());		

		// The date is not typed in, a click opens the datepicker
		cal.setTime(new Date(dayDate));
		// The default date instance shows only the date, without the time.
		txtEditTrainingDate.setText(df.format(cal.getTime()));
		// With focus off, a tap goes to the click listener instead of opening the keyboard.
		txtEditTrainingDate.setFocusable(false);
		txtEditTrainingDate.setOnClickListener(new View.OnClickListener() {          
			@Override
			public void onClick(View v) {
				// Open the datepicker
				DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
						FragmentEditTraining.this,
						cal.get(Calendar.YEAR),
						cal.get(Calendar.MONTH),
						cal.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.show(getActivity().getSupportFragmentManager(), DATEPICKER_TAG);

			}
		});


		txtTrainingNote.setText(dayNote);
		txtTrainingNote.addTextChangedListener(new MyOnChangeListener());

		// Stored in the field, which recalculateTotalWeightOfDay also reuses.
		cPractises	=getActivity().getContentResolver().query(
				MyPractisesContentProvider.CONTENT_URI,
				null,//projection
				"ID_TableDays" + "=" + dayID,
				null,//selectionArgs
				null);

		ArrayList<Uebung> uebungen	=	new ArrayList<Uebung>();
		// On an empty cursor isAfterLast is already true after moveToFirst, so the loop is skipped
		// and the list ends up empty.
		cPractises.moveToFirst();
		while(!cPractises.isAfterLast()){
			long practiseID		=	cPractises.getLong(cPractises.getColumnIndexOrThrow("_id"));				
			cRepeats	=	getActivity().getContentResolver().query(
					MyRepeatsContentProvider.CONTENT_URI,
					null,
					"ID_TablePractises" + "="  + practiseID,
					null,
					null);
			cRepeats.moveToFirst();
			ArrayList<Repeat> repeats	= new ArrayList<Repeat>();
			while(!cRepeats.isAfterLast()){
				String _id			=						cRepeats.getString(cRepeats			.	getColumnIndexOrThrow("_id"));
				String wdh			=						cRepeats.getString(cRepeats			.	getColumnIndexOrThrow("title"));
				String anzahl		=						cRepeats.getString(cRepeats			.	getColumnIndexOrThrow("number"));
				String gewicht		=						cRepeats.getString(cRepeats			.	getColumnIndexOrThrow("weight"));
				// Arguments: repeat id, title, number, weight and the owning practise id.
				repeats.add(new Repeat(_id, wdh, anzahl, gewicht, String.valueOf(practiseID)));
				cRepeats.moveToNext();
			}

			String practiseTitle	=	cPractises.getString(cPractises.getColumnIndexOrThrow("title"));
			String practiseNote	=	cPractises.getString(cPractises.getColumnIndexOrThrow("note"));
			Log.d("de.dorbedor.lorlario", "PractiseNote: " + practiseNote);
			uebungen.add(new Uebung(String.valueOf(practiseID), practiseTitle, String.valueOf(dayID), practiseNote, repeats));
			cRepeats.close();
			cPractises.moveToNext();
		}
		cPractises.close();
		// A new adapter replaces the old one on every call, which is how addPractiseToDay
		// refreshes the list.
		listAdapter	=	new ArrayAdapterPractiseOfDay(getActivity(), uebungen);
		setListAdapter(listAdapter); 
	}




	// This opens the contextmenu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, EDIT_ID, 0, R.string.edit);
		menu.add(0, DELETE_ID, 0, R.string.delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		// The position of the pressed row is the index into listAdapter.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Final so the delete dialog's listener can still use it when it runs later.
		final Uebung uebung	=	listAdapter.getItem(info.position);
		switch (item.getItemId()) {
		case EDIT_ID:
			editPractise(uebung);
			handled	=	true;
			break;
		case DELETE_ID:
			AlertDialog.Builder alert	=	new AlertDialog.Builder(mContext);
			alert	.	setMessage(R.string.question_delete_whole_practise);

			alert	.	setPositiveButton(
					mContext.getString(R.string.delete),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// _id is stored as a string; deletePractise also recomputes the total
							// and shows its own toast before the one below.
							deletePractise(Long.valueOf(uebung._id));
							// remove the item from the screen
							listAdapter.remove(uebung);
							Utils.makeToast(mContext.getString(R.string.daten_deleted), mContext);
						}
					});
			alert	.	setNegativeButton(
					mContext.getString(R.string.backup_no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			alert	.	show();

			handled	=	true;
			break;
	
		default:
			// Unknown ids go to the superclass, whose result is returned.
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {	
		Uebung uebung	=	listAdapter.getItem((int) id);
		editPractise(uebung);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.practises_of_day_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_add_practise:
			addPractise(dayID);
			break;

		case R.id.menu_save_training:
			// Clearing the flag first keeps onPause from saving a second time unless the user
			// edits again.
			saveOnExit = false;
			saveData();
			break;
			
		case R.id.menu_copy_training:
			copyTraining(dayID);
			break;
			
		case R.id.menu_delete_training:
			deleteTraining(dayID);
			break;
			
		default:
			break;
		}
		
		// Returns false for every item, including the ones handled above.
		return false;
	}
	
	/**
	 * Deletes the day row through its item URI, then each practise's repeats, then the practises;
	 * if this day is the running training, it also clears that state, stops the service and
	 * cancels its notification, then leaves the screen.
	 */
	private void deleteTraining(long id) {
		// Item URI of the form CONTENT_URI/id; for id 7, getLastPathSegment gives "7", which the
		// selections and the preference check below reuse.
		Uri dayURI = Uri.parse(MyDaysContentProvider.CONTENT_URI + "/" + id);

		mContext.getContentResolver().delete(dayURI, null, null);
		
		// This local cursor shadows the cPractises field.
		Cursor cPractises = mContext.getContentResolver().query(
				MyPractisesContentProvider.CONTENT_URI,
				null,//projection
				"ID_TableDays" + "=" + dayURI.getLastPathSegment(),
				null,//selectionArgs
				null);

		if(cPractises != null) {
			cPractises.moveToFirst();
			
			// Repeats are found through their practise ids, so they are removed while the practise
			// rows still exist.
			while(!cPractises.isAfterLast()) {
				mContext.getContentResolver().delete(
						MyRepeatsContentProvider.CONTENT_URI, 
						"ID_TablePractises" + "=" + cPractises.getString(cPractises.getColumnIndexOrThrow("_id")), 
						null);
				cPractises.moveToNext();
			}

			mContext.getContentResolver().delete(
					MyPractisesContentProvider.CONTENT_URI, 
					"ID_TableDays" + "=" + dayURI.getLastPathSegment(), 
					null);
		}
		
		// If the training is running stop it and remove the notification
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		// The preference holds the id as a string, so it is compared with the path segment rather
		// than with the long id; this local also shadows the dayID field.
		String dayID = prefs.getString("training_day_id", null);
		
		if(dayID != null && dayID.equals(dayURI.getLastPathSegment())) {
			SharedPreferences.Editor editor = prefs .edit();
			editor	.	remove	(	"training_day_id");
			editor	.	commit();
			// Stop the service and remove the old notification
			if(Utils.isMyServiceRunning(getActivity(), CountDownBroadcastService.class)) {
				mContext.stopService(new Intent(getActivity(), CountDownBroadcastService.class));
			}
			// removes the training notification
			NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(CountDownBroadcastService.NOTIFICATION_ID);
		}

		cPractises.close();
		
		Utils.makeToast(mContext.getString(R.string.daten_deleted), mContext);
		
		// go back
		mContext.onBackPressed();
	}
	
	/**
	 * Copies the day on a background thread and shows a progress bar while it runs: a new day with
	 * the same title and total but the current time as date, each practise with its note and title
	 * linked to the new day, and each repeat with number, title and weight linked to the new
	 * practise.
	 */
	private void copyTraining(long id) {
		final Activity activity = getActivity();
		final ContentResolver r = activity.getContentResolver();
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
					// onPreExecute runs on the UI thread, so touching the view here is allowed.
					activity.findViewById(R.id.progressBarEditTraining).setVisibility(View.VISIBLE);
			}
			@Override
			protected Void doInBackground(Void... params) {
				// Only these columns are copied into the new day, so its _id and note are not
				// carried over.
				String[] projection = {
						"title",
						"total",
						};
				Cursor c = r.query(
						MyDaysContentProvider.CONTENT_URI,
						projection,
						"_id" + "=" + id , 
						null, 
						null);

				ContentValues values = new ContentValues();
				c.moveToFirst();
				DatabaseUtils.cursorRowToContentValues(c, values);
				// The copy is dated now, not on the source day's date.
				values.put("date",new Date().getTime());
				// The last segment of the returned URI is the new day's id, used to link the
				// copied practises.
				Uri newTrainingUri	=	r.insert(MyDaysContentProvider.CONTENT_URI, values);
				c.close();

				String[] practiseProjection = {
						"_id",
						"note",
						"title",
				};
				c = r.query(
						MyPractisesContentProvider.CONTENT_URI,
						practiseProjection,
						"ID_TableDays" + "=" + id , 
						null, 
						null);

				Cursor cRepeats = null;
				if(c != null){
					// The cursor starts before the first row, so moveToNext visits each row in
					// turn and skips the loop when there are none.
					while(c.moveToNext()){
						values = new ContentValues();
						DatabaseUtils.cursorRowToContentValues(c, values);
						// Removed so the insert gets a fresh id; the old id is still read from the
						// cursor below.
						values.remove("_id");

						values.put("ID_TableDays", newTrainingUri.getLastPathSegment());
						Uri newPractiseUri	=	r.insert(MyPractisesContentProvider.CONTENT_URI, values);

						long oldPractiseID	=	c.getLong(c.getColumnIndexOrThrow("_id"));

						String[] repeatProjection = {
								"number",
								"title",
								"weight",
						};
						cRepeats = r.query(
								MyRepeatsContentProvider.CONTENT_URI,
								repeatProjection,
								"ID_TablePractises" + "=" + oldPractiseID , 
								null, 
								null);
						if(cRepeats != null){
							while(cRepeats.moveToNext()){
								values = new ContentValues();
								DatabaseUtils.cursorRowToContentValues(cRepeats, values);

								// Points the copied repeat at the new practise instead of the old
								// one.
								values.put("ID_TablePractises", newPractiseUri.getLastPathSegment());
								r.insert(MyRepeatsContentProvider.CONTENT_URI, values);
							}
							cRepeats.close();
						}
					}
				}
				if(c != null){
					c.close();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				// Runs on the UI thread after the copy has finished.
				activity.findViewById(R.id.progressBarEditTraining).setVisibility(View.GONE);
			}
		}.execute();
	}


	/**
	 * Builds a dialog with a spinner of stored practise titles and an add button; the spinner
	 * writes the selection into the practiseTitle field, the button hands it to addPractiseToDay,
	 * and the dialog closes only when that succeeds.
	 */
	private void addPractise(final long dayID){
		final View	dialogView		=	this.getLayoutInflater(getArguments()).inflate(R.layout.dialog_add_practise, null);
		AlertDialog.Builder	builder			=	new AlertDialog.Builder(mContext);
		builder	.	setView(dialogView); // this adds the view to the alertdialog
		final AlertDialog dialog		=	builder.create();

		// Fill the Spinner with the practise titles
		Spinner spinnerPractiseTitle	=	(Spinner) dialogView.findViewById(R.id.spinAddPractiseToDay);

		// The adapter reads from this cursor while the dialog is open, so it is closed only in the
		// dismiss listener.
		final Cursor practiseTitles	=	getActivity().getContentResolver().query(
				MyPractiseTitlesContentProvider	.	CONTENT_URI,
				null,//projection
				null,//selection, 
				null,//selectionArgs
				null	//sortOrder
				);

		String[] fromDays	=	new String[]{"title"};
		int[] to					=	new int[]{android.R.id.text1};

		SimpleCursorAdapter practiseTitleAdapter	=	new SimpleCursorAdapter(
				mContext,
				R.layout.spinner_item_small,
				practiseTitles,
				fromDays,
				to,
				0);

		practiseTitleAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_small);
		spinnerPractiseTitle.setAdapter(practiseTitleAdapter);

		spinnerPractiseTitle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Cursor c	=	(Cursor) parent.getItemAtPosition(position);
				// Stored in a field, so it keeps the last chosen title, also across later dialogs.
				practiseTitle	=	c.getString(c.getColumnIndexOrThrow("title"));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});	

		Button addPractiseToDay	=	(Button) dialogView.findViewById(R.id.btnAddPractiseToDay);
		addPractiseToDay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While no title has been chosen the click does nothing; on a duplicate title the
				// dialog stays open.
				if(practiseTitle != null && addPractiseToDay(practiseTitle)){
					dialog.dismiss();		
				}
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				practiseTitles.close();
			}
		});
		dialog.show();
	}

	/**
	 * Returns false and shows a toast if the day already has a practise with this exact,
	 * case-sensitive title; otherwise it inserts the practise with one empty repeat, reloads the
	 * list and returns true.
	 */
	public boolean addPractiseToDay(String practiseTitle){
		// check if the title exists on this day and show a toast if so

		Cursor cPractisesOfTheDay	=	mContext.getContentResolver().query(
				MyPractisesContentProvider.CONTENT_URI,
				null,
				"ID_TableDays" + "=" + dayID,
				null,
				null
				);
		if(cPractisesOfTheDay != null){
			cPractisesOfTheDay.moveToFirst();
			while(!cPractisesOfTheDay.isAfterLast()){
				if(practiseTitle.equals(cPractisesOfTheDay.getString( 
						cPractisesOfTheDay.getColumnIndexOrThrow("title")))){
					Utils.makeToast(mContext.getString(R.string.entry_exists), mContext);
					cPractisesOfTheDay.close();
					return false;
				}
				cPractisesOfTheDay.moveToNext();
			}
			cPractisesOfTheDay.close();
		}

		// one entry in table practises
		ContentValues	values	=	new ContentValues();
		values.put("title", practiseTitle);
		values.put("ID_TableDays", dayID);
		Uri practiseUri			=	mContext.getContentResolver().insert(MyPractisesContentProvider.CONTENT_URI, values);

		// and a first empty set
		values	=	new ContentValues();
		// String concatenation appends the digit 1 directly to the set label.
		values.put("title", 				mContext.getString(R.string.set) + 1);
		// The new practise's id, taken from the URI the insert returned.
		values.put("ID_TablePractises", 	practiseUri.getLastPathSegment());
		values.put("number", 			0);
		values.put("weight", 			0);
		mContext.getContentResolver().insert(MyRepeatsContentProvider.CONTENT_URI, values);
		// The list is rebuilt from the database so the new practise appears; fillData sets title
		// and note from these fields, so they take the user's unsaved edits first.
		dayTitle = txtEditTrainingTitle.getText().toString();
		dayNote = txtTrainingNote.getText().toString();
		// The fields already carry watchers, so the setText calls in fillData mark the day for
		// saving on pause, and each call adds one more watcher.
		fillData();
		Utils.makeToast(mContext.getString(R.string.data_added), mContext);
		return true;
	}

	/**
	 * Opens ActivityEditPractise with the practise and day id; when the flag from newInstance is
	 * set, the stored total is refreshed in onResume after it returns.
	 */
	private void editPractise(Uebung uebung){
		Intent	intent	=	new Intent(getActivity(), ActivityEditPractise.class);
		intent.putExtra("practise", uebung);
		intent.putExtra("dayID", dayID);
		startActivityForResult(intent, EDIT_PRACTISE_REQUEST);
		getActivity().overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fade_out);
	}

	/**
	 * deletes a practise and all of its repeats
	 */
	private void deletePractise(long id){
		// Removes the practise row and then its repeats by their practise id.
		getActivity() .	getContentResolver().
		delete(MyPractisesContentProvider.CONTENT_URI, "_id" + "=" + id,
				null);
		getActivity()	.	getContentResolver().
		delete(MyRepeatsContentProvider			.		CONTENT_URI,			"ID_TablePractises" + "=" + id,
				null);

		// Recomputed so the stored total no longer counts the deleted repeats.
		recalculateTotalWeightOfDay();
		Utils.makeToast(getString(R.string.daten_deleted), getActivity());
	}

	/**
	 * Sums number times weight over every repeat of every practise of the day and stores it as the
	 * day's total; for repeats (10, 50.0) and (8, 60.0) that gives 500 + 480 = 980.0, and a day
	 * without repeats gets 0.
	 */
	private void recalculateTotalWeightOfDay(){
		Log.i("de.dorbedor.lorlario", "Recalculating the totalweight");
		// update the whole weight of the training
		double totalWeight	=	0;				
		cPractises	=	getActivity().getContentResolver().query(
				MyPractisesContentProvider							.	CONTENT_URI,
				null,//projection
				"ID_TableDays" + "=" + dayID,
				null,//selectionArgs
				null);
		cPractises.moveToFirst();
		while(!cPractises.isAfterLast()){
			long practiseID	=	cPractises.getLong(cPractises.getColumnIndexOrThrow("_id"));
			cRepeats				=	getActivity().getContentResolver().query(
					MyRepeatsContentProvider.CONTENT_URI,
					null,
					"ID_TablePractises" + "=" + practiseID,
					null,
					null);
			cRepeats.moveToFirst();
			while(!cRepeats.isAfterLast()){
				int anzahl			=	cRepeats.getInt(cRepeats			.	getColumnIndexOrThrow("number"));
				double gewicht	=	cRepeats.getDouble(cRepeats		. 	getColumnIndexOrThrow("weight"));
				// The int count is widened to double before the product is added.
				totalWeight			+=	anzahl  * gewicht;
				cRepeats.moveToNext();
			}
			cRepeats.close();
			cPractises.moveToNext();
		}
		cPractises.close();
		ContentValues values	=	new ContentValues();
		values.put("total", totalWeight);
		getActivity().getContentResolver().update(MyDaysContentProvider.CONTENT_URI,
				values,
				"_id" + "=" + dayID,
				null);		
	}

	/**
	 * Updates cal and, only if the formatted date differs from the one shown, sets the text,
	 * dayDate and the dirty flag; picking the same day changes nothing.
	 */
	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year,
			int monthOfYear, int dayOfMonth) {
		cal.set(Calendar.YEAR, year);
		// monthOfYear is passed straight to Calendar.MONTH, which counts January as 0.
		cal.set(Calendar.MONTH, monthOfYear);
		cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		String newDate = this.df.format(cal.getTime());
		if(!txtEditTrainingDate.getText().toString().equals(newDate)) {
				txtEditTrainingDate.setText(newDate);
				dayDate = cal.getTimeInMillis();
				saveOnExit = true;
		}
	}
}
