/*
 * Lists the training titles stored in MyDayTitlesContentProvider for the language saved in
 * preferences, and lets the user add, rename and delete them. A loader queries the rows into a
 * SimpleCursorAdapter, which is wrapped first in an AnimateDismissAdapter and then in a
 * ScaleInAnimationAdapter before it reaches the list. Clicks and context menu items first store
 * the row's URI in trainingTitleUri; the edit dialog, saveState and the dismiss callback then read
 * that field. On first use, one tutorial highlights the add button and, once hidden, opens a
 * second one over the list.
 */
package de.dorbedor.lorlario.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.github.espiandev.showcaseview.ShowcaseView;
import com.lorlario.R;
import com.nhaarman.listviewanimations.itemmanipulation.AnimateDismissAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback;
import com.nhaarman.listviewanimations.swinginadapters.prepared.ScaleInAnimationAdapter;

import de.dorbedor.lorlario.activitys.ActivityDataManagement;
import de.dorbedor.lorlario.activitys.baseactivities.BaseNavDrawerActivity;
import de.dorbedor.lorlario.contentprovider.MyDayTitlesContentProvider;
import de.dorbedor.lorlario.utils.Utils;

public class FragmentTrainingTitles extends SherlockListFragment
		implements LoaderManager.LoaderCallbacks<Cursor>,
		ShowcaseView.OnShowcaseEventListener {
	String trainingTitle;
	private ActivityDataManagement mContext;
	/**
	 * Must be set before editData(true) or animateDismiss runs, because saveState's update and
	 * MyOnDismissCallback both act on whatever row it names at that moment.
	 */
	private Uri trainingTitleUri;
	private Cursor cTrainingTitles; // Cursor for User data
	private SimpleCursorAdapter listAdapter; // Adapter to manage List
												// view
	private Button save;
	private EditText mTxtTitleDialog;
	private ShowcaseView sv;
	private Display display;
	private SharedPreferences prefs;
	private static final int DELETE_ID = 2;
	private static final int EDIT_ID = 3;
	/**
	 * Context menu selections are offered to each fragment in turn, so this group id lets
	 * onContextItemSelected ignore items created by other fragments.
	 */
	private final int UNIQUE_FRAGMENT_GROUP_ID = 21;
	private AnimateDismissAdapter animateDismissAdapter;
	/**
	 * Language code used both as the loader's filter and as the "language" value of new rows.
	 */
	private String locale;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_training_titles,
				container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = (ActivityDataManagement) getActivity();
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The locale is read before fillData because starting the loader leads to onCreateLoader,
		// which binds this value into its selection.
		locale = prefs.getString(
				getString(R.string.pref_language_selection_key), "de");
		Log.d("TrainingTitlesFragment Sprache: ", locale);
		fillData();
		registerForContextMenu(getListView());
		setHasOptionsMenu(true);

	}

	// This method collects all needed data and shows it in list view
	private void fillData() {
		Log.i("TrainingTitles_CURSOR_LOCALE", locale);
		String[] from = { "title" };
		int[] to = { android.R.id.text1 };
		// Loader 0 delivers its cursor to onLoadFinished, which hands it to listAdapter; until
		// then the adapter starts with a null cursor.
		getLoaderManager().initLoader(0, null, this);
		listAdapter = new SimpleCursorAdapter(mContext,
				android.R.layout.simple_list_item_1, null, from, to, 0);
		animateDismissAdapter = new AnimateDismissAdapter(listAdapter,
				new MyOnDismissCallback());
		ScaleInAnimationAdapter scaleInAnimationAdapter = new ScaleInAnimationAdapter(
				animateDismissAdapter, 0);
		scaleInAnimationAdapter.setAbsListView(getListView());
		setListAdapter(scaleInAnimationAdapter);
	}

	// Method created a context menu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(UNIQUE_FRAGMENT_GROUP_ID, EDIT_ID, 0, R.string.edit);
		menu.add(UNIQUE_FRAGMENT_GROUP_ID, DELETE_ID, 0, R.string.delete);
	}

	// Method controls actions based on context menu
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Items from other fragments' menus fall through to the superclass.
		if (item.getGroupId() == this.UNIQUE_FRAGMENT_GROUP_ID) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();

			// The row id is appended to the collection URI, for example id 7 gives CONTENT_URI +
			// "/7".
			trainingTitleUri = Uri.parse(MyDayTitlesContentProvider.CONTENT_URI
					+ "/" + info.id);
			switch (item.getItemId()) {
			case DELETE_ID:
				// Only the row's removal is animated here; the provider delete happens later in
				// MyOnDismissCallback, using the URI stored just above.
				animateDismissAdapter.animateDismiss(info.position);
				return true;
			case EDIT_ID:
				editData(true);
				return true;

			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		trainingTitleUri = Uri.parse(MyDayTitlesContentProvider.CONTENT_URI
				+ "/" + id);
		editData(true);
	}

	/* Updates the Actionbar if a open or closed */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The host must be a BaseNavDrawerActivity; the add item is hidden while the drawer is
		// open.
		boolean drawerOpen = ((BaseNavDrawerActivity) getActivity())
				.isDrawerOpen();
		menu.findItem(R.id.menu_new_trainings_title).setVisible(!drawerOpen);
	}

	/* Creates Actionbar Items */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.training_titles_menu, menu);

		// The flag defaults to true and is committed as false at once, so the tutorial appears
		// only the first time the menu is created.
		if (prefs.getBoolean("show_tutorial_trainingslist", true)) {
			createTutorialAddButton();
			prefs.edit().putBoolean("show_tutorial_trainingslist", false)
					.commit();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void createTutorialAddButton() {

		ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
		co.hideOnClickOutside = false;
		// This fragment is registered as listener so that hiding this showcase calls
		// onShowcaseViewHide, which opens the list tutorial.
		sv = ShowcaseView.insertShowcaseViewWithType(
				ShowcaseView.ITEM_ACTION_ITEM, R.id.menu_new_trainings_title,
				mContext, getString(R.string.add_trainings_title),
				getString(R.string.tut_add_trainings_title_content), co);
		sv.setShowcaseIndicatorScale(0.5f);
		sv.setOnShowcaseEventListener(this);
	}

	private void createTutorialTrainingsList() {
		display = mContext.getWindowManager().getDefaultDisplay();
		ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
		co.hideOnClickOutside = false;
		// Integer arithmetic places the highlight at 2/5 of the width and half of the height, for
		// example (288, 640) on a 720x1280 display. No listener is set, so the tutorial chain ends
		// here.
		sv = ShowcaseView.insertShowcaseView(display.getWidth() * 2 / 5,
				display.getHeight() * 1 / 2, mContext,
				getString(R.string.tut_trainings_list_title),
				getString(R.string.tut_trainings_list_content), co);
		sv.setShowcaseIndicatorScale(0.5f);
	}

	/* Controls actions based on Actionbar Items */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_new_trainings_title:
			addTrainingsTitle();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	// Opens view for adding new title field
	private void addTrainingsTitle() {
		editData(false);

	}

	// Shows the dialog for saving the data
	private void editData(final boolean isEditing) {
		// isEditing decides whether the field is prefilled from trainingTitleUri or left empty for
		// a new title.
		View dialogView = getLayoutInflater(getArguments()).inflate(
				R.layout.dialog_edit_training_title, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(dialogView);
		final AlertDialog dialog = builder.create();
		mTxtTitleDialog = (EditText) dialogView
				.findViewById(R.id.txtEditTrainingTitle);
		if (isEditing) {
			cTrainingTitles = getActivity().getContentResolver().query(
					trainingTitleUri, null, null, null, null);
			cTrainingTitles.moveToFirst();
			// The current title of the addressed row prefills the field, and the cursor is closed
			// right after reading it.
			mTxtTitleDialog.setText(cTrainingTitles.getString(cTrainingTitles
					.getColumnIndexOrThrow("title")));
			cTrainingTitles.close();
		}
		save = (Button) dialogView.findViewById(R.id.btnSaveTrainingTitle);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes only when saveState returns true, so after an empty or
				// duplicate title it stays open with the typed text.
				if (saveState(isEditing))
					dialog.dismiss();
			}
		});
		dialog.show();
	}

	// Save the entered data to the database
	public boolean saveState(boolean isEditing) {
		ContentValues values = new ContentValues();
		trainingTitle = mTxtTitleDialog.getText().toString();
		// An empty title shows the no_title toast and returns false without touching the provider.
		if (trainingTitle.length() != 0) {
			// The duplicate check scans every row of every language with exact, case-sensitive
			// equals, so an existing "Legs" blocks "Legs" but not "legs".
			Cursor c = mContext.getContentResolver().query(
					MyDayTitlesContentProvider.CONTENT_URI, null, null, null,
					null);
			while (c.moveToNext()) {
				if (trainingTitle.equals(c.getString(c
						.getColumnIndexOrThrow("title")))) {
					Utils.makeToast(mContext.getString(R.string.entry_exists),
							mContext);
					c.close();
					return false;
				}
			}
			c.close();
			values.put("title", trainingTitle);
			if (isEditing) {
				getActivity().getContentResolver().update(trainingTitleUri,
						values, null, null);
			} else {
				// The language is written only on insert; an update keeps the row's stored
				// language.
				values.put("language", locale);
				getActivity().getContentResolver().insert(
						MyDayTitlesContentProvider.CONTENT_URI, values);
			}
		} else {
			Utils.makeToast(mContext.getString(R.string.no_title), mContext);
			return false;
		}
		Utils.makeToast(mContext.getString(R.string.title_added), mContext);
		return true;

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only rows whose language equals the current locale are loaded, sorted by title ascending
		// with case ignored.
		String[] projection = new String[] {
				"_id",
				"title",
				"language", };
		String selection = "language"
				+ "=?";
		String[] selectionArgs = { locale };

		return new CursorLoader(getActivity(),
				MyDayTitlesContentProvider.CONTENT_URI, projection, selection,
				selectionArgs,
				"title"
						+ " COLLATE NOCASE asc");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// changeCursor also closes the cursor it replaces.
		listAdapter.changeCursor(data);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		listAdapter.changeCursor(null);

	}

	@Override
	public void onShowcaseViewHide(ShowcaseView showcaseView) {
		// Called when the add-button tutorial is hidden; this starts the second tutorial step.
		createTutorialTrainingsList();
	}

	@Override
	public void onShowcaseViewShow(ShowcaseView showcaseView) {

	}

	/**
	 * This callback is used to check if the data has been swiped away.
	 * 
	 */
	private class MyOnDismissCallback implements OnDismissCallback {

		/**
		 * The dismissed positions are ignored; the row deleted is the one named by
		 * trainingTitleUri when the delete item was chosen.
		 */
		@Override
		public void onDismiss(final AbsListView listView,
				final int[] reverseSortedPositions) {

			getActivity().getContentResolver().delete(
					trainingTitleUri, null, null);
		}

	}

}
