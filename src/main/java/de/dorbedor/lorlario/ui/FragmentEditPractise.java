/*
 * Edits one practise passed in the fragment arguments: its title, its note and its list of sets,
 * each set being a weight and a count stored as a repeat row. onActivityCreated unpacks the
 * practise and calls fillData, which queries the repeats and builds one on-screen row per repeat
 * through addSet. The rows list keeps those rows in screen order, and each row's label carries the
 * repeat's database id. Text watchers set saveOnExit, so onPause writes pending edits through
 * saveData unless a menu save or a whole-practise delete has cleared the flag.
 */
package de.dorbedor.lorlario.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lorlario.R;

import de.dorbedor.lorlario.activitys.ActivityEditPractise;
import de.dorbedor.lorlario.contentprovider.MyPractisesContentProvider;
import de.dorbedor.lorlario.contentprovider.MyRepeatsContentProvider;
import de.dorbedor.lorlario.utils.Utils;
import de.dorbedor.lorlario.utils.backupmodel.Repeat;
import de.dorbedor.lorlario.utils.backupmodel.Uebung;

import java.util.LinkedList;

public class FragmentEditPractise extends SherlockFragment {

	/**
	 * One entry per displayed set, in screen order; a row's index here is also the tag of its
	 * delete button, and saveData and MyDeleteAction both rely on that match.
	 */
	private LinkedList<LinearLayout> rows;

	/**
	 * Passes the practise as a serializable argument; onActivityCreated reads it back under the
	 * same key.
	 */
	public static FragmentEditPractise newInstance(Uebung uebung) {
		FragmentEditPractise fragment = new FragmentEditPractise();
		Bundle args = new Bundle();
		args.putSerializable(KEY_PRACTISE, uebung);
		fragment.setArguments(args);
		return fragment;
	}

	public static final int RESULT_CANCELED = -1;
	public static final String KEY_PRACTISE_TITLE = "practise_title";
	public static final String KEY_PRACTISE = "practise";
	public static final int RESULT_DATA_EDITED = 1;
	// Das Feld um die Tasta zu deaktiveiern
	private EditText keyBoardHider;
	// Daten der Übung
	private String practiseID;
	private String practiseTitle;
	private String practiseNote;
	/**
	 * Held as the concrete activity type because the fragment calls its getSupportActionBar and
	 * goBack.
	 */
	private ActivityEditPractise mContext;
	private LinearLayout contentViewSetRows;
	public static String TAG = "EDIT_PRACTISE_OF_DAY_FRAGMENT";
	private EditText txtPractiseTitle, txtPractiseNote;
	/**
	 * Dirty flag: set by any text change, cleared by saveData and by deleting the whole practise.
	 */
	private boolean saveOnExit = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_edit_practise, container, false);
		// Each set row's inflated container is appended to this layout by addSet.
		contentViewSetRows = (LinearLayout) view.findViewById(R.id.fragment_edit_practsise_of_day);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		mContext = (ActivityEditPractise) getActivity();
		// Needs the argument set by newInstance; without it the cast result is null and the field
		// reads fail.
		Uebung practise = (Uebung) getArguments().getSerializable(KEY_PRACTISE);
		practiseID = practise._id;
		practiseTitle = practise.titel;
		practiseNote = practise.note;
		Log.d("de.dorbedor.lorlario", "PractiseNote: " + practiseNote);
		ActionBar actionBar = mContext.getSupportActionBar();
		actionBar.setTitle(getString(R.string.lbl_edit_practise_fragment));
		keyBoardHider = (EditText) getView().findViewById(R.id.keyBoradHider);
		// Title Practise
		txtPractiseTitle = (EditText) getView().findViewById(R.id.EditTextPractiseTitle);
		// Note Practise
		txtPractiseNote = (EditText) getView().findViewById(R.id.EditTextPractiseNote);
		// Die einzelnen Zeilen
		rows = new LinkedList<LinearLayout>();
		// Runs last because fillData fills the text fields found above and addSet numbers rows
		// from the rows list created just before.
		fillData();
	}

	@Override
	public void onResume() {
		// TYPE_NULL takes no typed input, so giving this field focus keeps the keyboard from
		// opening for the title field.
		keyBoardHider.setInputType(InputType.TYPE_NULL);
		keyBoardHider.requestFocus();
		super.onResume();
	}

	@Override
	public void onPause() {
		// Saves only when a watcher has seen an edit, so leaving an untouched screen writes
		// nothing.
		if (saveOnExit) {
			saveData();
		}
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.edit_practise_of_day_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as true so the three menu items of this fragment count as handled; any other item
		// goes to the superclass.
		boolean handled = true;
		final int itemId = item.getItemId();
		if (itemId == R.id.menu_save_practise_of_day) {
			saveData();
		} else if (itemId == R.id.menu_new_repeat) {
			addSet(null);
		} else if (itemId == R.id.menu_delete_practise) {
			deletePractise();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void deletePractise() {
		// Deletes the practise first and then every repeat whose ID_TablePractises column holds
		// its id.
		getActivity().getContentResolver().delete(MyPractisesContentProvider.CONTENT_URI, "_id="
				+ practiseID, null);
		getActivity().getContentResolver().delete(MyRepeatsContentProvider.CONTENT_URI,
				"ID_TablePractises=" + practiseID, null);
		// Ergebnis setzen: Daten wurden verändert
		mContext.setResult(RESULT_DATA_EDITED);
		Utils.makeToast(getString(R.string.daten_deleted), getActivity());
		// Leaves the screen once the rows are gone, after the result tells the caller that data
		// changed.
		mContext.onBackPressed();
	}

	private void fillData() {
		Log.i("PractsieID: ", String.valueOf(practiseID));
		// Repeats befüllen
		Cursor cRepeats = mContext.getContentResolver().query(MyRepeatsContentProvider.CONTENT_URI, null,
				"ID_TablePractises=" + practiseID, null, null);
		txtPractiseTitle.setText(practiseTitle);
		txtPractiseNote.setText(practiseNote);
		// The watchers are attached after setText, so loading the stored text does not mark the
		// screen as edited.
		txtPractiseTitle.addTextChangedListener(new MyOnChangeListener());
		txtPractiseNote.addTextChangedListener(new MyOnChangeListener());
		Repeat set;
		String _id, titel, anzahl, gewicht, idUebung;
		while (cRepeats.moveToNext()) {
			_id = cRepeats.getString(cRepeats.getColumnIndexOrThrow("_id"));
			titel = cRepeats.getString(cRepeats.getColumnIndexOrThrow("title"));
			gewicht = cRepeats.getString(cRepeats.getColumnIndexOrThrow("weight"));
			anzahl = cRepeats.getString(cRepeats.getColumnIndexOrThrow("number"));
			idUebung = practiseID;

			// Dezimaltrenner je nach eingestellter Sprache austauschen
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
			// Read on every pass through the loop; "de" is used when no language has been chosen.
			String currentLang = sharedPref.getString(mContext.getString(R.string.pref_language_selection_key), "de");

			// A German setting shows a comma as the decimal sign, so a stored "12.5" appears as
			// "12,5"; any other language turns a comma into a point.
			if (currentLang.equals("de"))
				gewicht = gewicht.replace(".", ",");
			else
				gewicht = gewicht.replace(",", ".");
			set = new Repeat(_id, titel, anzahl, gewicht, idUebung);
			addSet(set);
		}
		cRepeats.close();
	}

	private void addSet(Repeat set) {
		// Neuer leerer Eintrag
		if (null == set) {

			// DB Eintrag auch erstellen
			ContentValues values = new ContentValues();
			// A new set gets a database row at once with count and weight "0", so it has an id
			// before it is shown or saved.
			values.put("ID_TablePractises", practiseID);
			values.put("number", "0");
			values.put("weight", "0");
			values.put("title", "set");
			Uri newRepeatURI = mContext.getContentResolver().insert(MyRepeatsContentProvider.CONTENT_URI, values);
			// The provider returns the new row's Uri; its last path segment is taken as the repeat
			// id.
			String _id = newRepeatURI.getLastPathSegment();
			set = new Repeat(_id, "set", "0", "0", practiseID);

		}
		// Jetzt noch das Layout erzeugen und setzen
		LinearLayout setContainer = (LinearLayout) mContext.getLayoutInflater().inflate(R.layout.item_set_data, null);

		// Added before reading the layout params: inflated with no parent, the container only gets
		// LinearLayout params from addView, and the margin cast needs them.
		contentViewSetRows.addView(setContainer);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) setContainer
				.getLayoutParams();
		layoutParams.setMargins(0, Utils.dpToPx(mContext, 16), 0, 0);

		// Child 1 of the container holds label, weight field, count field and delete button at
		// indexes 0 to 3, the order saveData and MyDeleteAction read them in.
		LinearLayout nextRow = (LinearLayout) setContainer.getChildAt(1);
		// The next index in rows becomes the row's number; with two rows shown, the new one is
		// index 2 and is labelled "Set3:".
		int rowID = rows.size();
		nextRow.setId(rowID);
		// Label
		TextView lblSet = (TextView) nextRow.getChildAt(0);
		lblSet.setText("Set" + (rowID + 1) + ":");
		// Tag = ID wird hinterlegt
		lblSet.setTag(set._id);
		// Edit Text für Gewicht
		EditText txtWeight = (EditText) nextRow.getChildAt(1);
		txtWeight.setText(set.gewicht);
		// As with title and note, the watcher is added after the stored value is set, so only user
		// edits set saveOnExit.
		txtWeight.addTextChangedListener(new MyOnChangeListener());
		// Edit Text für die Anzahl
		EditText txtNumber = (EditText) nextRow.getChildAt(2);
		txtNumber.setText(set.anzahl);
		txtNumber.addTextChangedListener(new MyOnChangeListener());
		ImageButton dltSet = (ImageButton) nextRow.getChildAt(3);
		// ImageButton
		dltSet.setOnClickListener(new MyDeleteAction());
		// The button carries its row's index in rows so MyDeleteAction can find the row; the index
		// is renumbered after each delete.
		dltSet.setTag(rowID);
		// Ganze Row hinzufügen
		rows.add(nextRow);

	}

	private void saveData() {
		LinearLayout row;
		TextView lblSet;
		EditText editTextWeight;
		EditText editTextNumber;
		// Title und Comments
		ContentValues values = new ContentValues();
		values.put("title", txtPractiseTitle.getText().toString());
		values.put("note", txtPractiseNote.getText().toString());
		// Title and note go to the practise row; the sets are updated one by one below.
		mContext.getContentResolver().update(MyPractisesContentProvider.CONTENT_URI, values, "_id="
				+ practiseID, null);
		// Erzeugte Zeilen durchgehen und speichern
		for (int i = 0; i < rows.size(); i++) {
			row = rows.get(i);
			lblSet = (TextView) row.getChildAt(0);
			editTextWeight = (EditText) row.getChildAt(1);
			editTextNumber = (EditText) row.getChildAt(2);
			ContentValues repeatValues = new ContentValues();
			// Commas are turned back into points before storing, so "12,5" typed in German is
			// saved as "12.5".
			repeatValues.put("weight", editTextWeight.getText().toString().replace(",", "."));
			repeatValues.put("number", editTextNumber.getText().toString().replace(",", "."));
			mContext.getContentResolver().update(MyRepeatsContentProvider.CONTENT_URI, repeatValues,
					"_id=" + lblSet.getTag(), null);
		}
		// Daten wurden verändert
		getActivity().setResult(RESULT_DATA_EDITED);
		Utils.makeToast(mContext.getString(R.string.data_saved), mContext);
		// Cleared after a save so onPause does not write the same data again.
		saveOnExit = false;
	}

	private class MyDeleteAction implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Beim letzten Eintrag nachfragen, ob die ganze Übung gelöscht werden soll
			if (rows.size() == 1) {
				// With only one set left, removing it would leave an empty practise, so the user
				// is asked to delete the practise as a whole.
				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
				alert.setMessage(R.string.question_delete_whole_practise);
				alert.setPositiveButton(mContext.getString(R.string.delete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Damit die gelöschte Übung beim Verlassen nicht gespeichert wird
						saveOnExit = false;
						mContext.getContentResolver().delete(MyPractisesContentProvider.CONTENT_URI,
								"_id=" + practiseID, null);
						mContext.getContentResolver().delete(MyRepeatsContentProvider.CONTENT_URI,
								"ID_TablePractises=" + practiseID, null);
						// Toast das alles gelöscht wurde
						Utils.makeToast(mContext.getString(R.string.daten_deleted), mContext);
						// Zurück
						mContext.goBack();

					}
				});
				alert.setNegativeButton(mContext.getString(R.string.backup_no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				// The negative button does nothing, so the dialog just closes and the row stays.
				alert.show();

			} else {
				ImageButton dltButton = (ImageButton) v;
				int location = (Integer) dltButton.getTag();
				// Removes the entry at the button's stored index; the row's parent is the inflated
				// container, which is then taken out of the screen layout.
				LinearLayout rowToDeleteLayout = rows.remove(location);
				TextView lblSet = (TextView) rowToDeleteLayout.getChildAt(0);
				// Root Layout entfernen
				contentViewSetRows.removeView((View) rowToDeleteLayout.getParent());
				// Die Zahlen neu setzen(Die neue Reihenfolge)
				for (int i = 0; i < rows.size(); i++) {
					// Relabels and retags the remaining rows in order; deleting index 1 of three
					// turns the old third row into "Set2:" with tag 1.
					LinearLayout row = rows.get(i);
					((TextView) row.getChildAt(0)).setText("Set" + (i + 1) + ":");
					((ImageButton) row.getChildAt(3)).setTag(i);
				}
				// Löschen vom Contentprovider
				mContext.getContentResolver().delete(MyRepeatsContentProvider.CONTENT_URI,
						"_id=" + lblSet.getTag(), null);
				Utils.makeToast(mContext.getString(R.string.entfernt), mContext);
			}
		}
	}

	private class MyOnChangeListener implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Any change to the title, note, weight or count marks the screen for saving in
			// onPause.
			saveOnExit = true;
		}
	}

}
