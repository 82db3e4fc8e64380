/*
 * Lists the practise titles stored for the chosen language, loaded from a content provider through
 * a cursor loader, and lets the user add, rename and delete them. onActivityCreated reads the
 * language preference and calls fillData, which starts the loader and builds the adapter chain;
 * onLoadFinished then swaps each new cursor into the list. A context menu choice or list click
 * stores the row's URI in practiseTitleUri, which editData, saveState and the dismiss callback
 * read later, so it must be set before they run. On the first options menu creation a showcase
 * points at the add button, and hiding it starts a second showcase over the list.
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
import de.dorbedor.lorlario.contentprovider.MyPractiseTitlesContentProvider;
import de.dorbedor.lorlario.utils.Utils;

public class FragmentPractiseTitles extends SherlockListFragment
				implements LoaderManager.LoaderCallbacks<Cursor>, ShowcaseView.OnShowcaseEventListener{

	/**
	 * Filled by casting the host activity, so the fragment only works inside
	 * ActivityDataManagement.
	 */
	private ActivityDataManagement mContext;
	private SimpleCursorAdapter listAdapter;
	private AnimateDismissAdapter animateDismissAdapter;
	private SharedPreferences prefs;
	private ShowcaseView sv;
	private Display display;
	private String locale;
	private Uri practiseTitleUri;
	private Cursor cPractiseTitles;
	private EditText mTxtTitleDialog;
	private Button save;
	/**
	 * Holds the text last read in saveState; editData declares a local of the same name.
	 */
	String practiseTitle;
	
	/**
	 * The group ID marks this fragment's context items, so onContextItemSelected passes items of
	 * other groups to the superclass.
	 */
	private static final int DELETE_ID = 2;
	private static final int EDIT_ID = 3;
    private final int UNIQUE_FRAGMENT_GROUP_ID = 20;
	
	public static FragmentPractiseTitles newInstance(){
    	return new FragmentPractiseTitles();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_practise_titles, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = (ActivityDataManagement) getActivity();
		//Kontext setzen
		

		locale = PreferenceManager.getDefaultSharedPreferences(mContext).getString(getString(R.string.pref_language_selection_key), "de");
		Log.i("PractisesFragment Sprache: ", locale);
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		fillData();
		registerForContextMenu(getListView());
		setHasOptionsMenu(true);
	}
	//Main List ----------------------------------------------------------------------
	private void fillData(){
		Log.i("PRACTISESCURSOR_LOCALE", locale);
        // Fields from the database (projection)
        // Must include the _id column for the adapter to work
        String[] from = new String[] { "title"};
        // Fields on the UI to which we map
        int[] to = new int[] { android.R.id.text1 };

        // Loader 0 runs with no arguments; its cursor reaches the adapter through onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
        // Starts with no cursor and maps the "title" column into the single text view of each row.
        listAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, 
        									  null, from, to, 0);
        // Adapters are stacked so the dismiss adapter can animate a removed row and the outer one
        // scales rows in; the list shows the outermost adapter.
        animateDismissAdapter = new AnimateDismissAdapter(listAdapter, new MyOnDismissCallback());
        ScaleInAnimationAdapter scaleInAnimationAdapter = new ScaleInAnimationAdapter(animateDismissAdapter, 0f);
        scaleInAnimationAdapter.setAbsListView(getListView());
        setListAdapter(scaleInAnimationAdapter);
		
	}
	private class MyOnDismissCallback implements OnDismissCallback{
        public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
         	// Deletes the single row at practiseTitleUri, set in onContextItemSelected before the
         	// animation started; the position array is not used.
         	getActivity().getContentResolver().delete(practiseTitleUri, null, null);
        }
    }
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(UNIQUE_FRAGMENT_GROUP_ID, EDIT_ID, 0, R.string.edit);
		menu.add(UNIQUE_FRAGMENT_GROUP_ID, DELETE_ID, 0, R.string.delete);
	}
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		//Seperate more of the fragment Fragmentaktivitaeten Unterscheiden
		boolean result = true;
		if(item.getGroupId() == UNIQUE_FRAGMENT_GROUP_ID){
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// info.id is the row's _id from the cursor, so id 7 yields CONTENT_URI followed by
			// "/7".
			practiseTitleUri = Uri.parse(MyPractiseTitlesContentProvider.CONTENT_URI + "/" + info.id);
			switch (item.getItemId()) {
			case DELETE_ID:
				// The row is removed from the provider only when the animation ends, in
				// MyOnDismissCallback.
				animateDismissAdapter.animateDismiss(info.position);
				break;
			case EDIT_ID:
				editData(true);
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		}
		else{
			result = super.onContextItemSelected(item);
		}
		return result;	

	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// open dialog for editing
		practiseTitleUri = Uri.parse(MyPractiseTitlesContentProvider.CONTENT_URI + "/"
				+ id);
		editData(true);
	}
	
	//Menu -----------------------------------------------------------------------
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		BaseNavDrawerActivity activity = (BaseNavDrawerActivity) getActivity();
		// The add item is hidden while the navigation drawer is open; the activity must be a
		// BaseNavDrawerActivity.
		boolean drawerOpen = activity.isDrawerOpen();

		menu.findItem(R.id.menu_new_practise_title).setVisible(!drawerOpen);
	}
	@Override
	public void onCreateOptionsMenu(Menu menu,
			MenuInflater inflater) {
		inflater.inflate(R.menu.practise_titles_menu, menu);

		// The flag defaults to true and is cleared straight after the showcase is created, so the
		// tutorial appears once.
		if(prefs.getBoolean("show_tutorial_practiselist", true)){
			createTutorialAddButton();
			prefs.edit().putBoolean("show_tutorial_practiselist", false).commit();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		
		if (item.getItemId() == R.id.menu_new_practise_title) {
			addPractiseTitle();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	//Tutorial--------------------------------------------------------------------
	private void createTutorialAddButton() {
		ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
		// The showcase stays until the user closes it explicitly.
		co.hideOnClickOutside = false;
		
		sv = ShowcaseView.insertShowcaseViewWithType(ShowcaseView.ITEM_ACTION_ITEM, R.id.menu_new_practise_title, mContext, 
				getString(R.string.tut_add_practises_title), getString(R.string.tut_add_practises_content), co);
		sv.setShowcaseIndicatorScale(.5f);
		// Hiding this showcase calls onShowcaseViewHide, which starts the list tutorial.
		sv.setOnShowcaseEventListener(this);
	}
	private void createTutorialPractiseList(){
		
		display = mContext.getWindowManager().getDefaultDisplay();
		
		ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
		co.hideOnClickOutside = false;
		
		// Integer math places the spot at two fifths of the width and half the height, e.g. (432,
		// 960) on a 1080x1920 display; no listener is set, so the tutorial chain ends here.
		sv = ShowcaseView.insertShowcaseView((display.getWidth()*2/5), (display.getHeight()*1/2), mContext, 
				getString(R.string.tut_practise_list_title), getString(R.string.tut_practise_list_content), co);
		sv.setShowcaseIndicatorScale(.5f);
	}
	
	private void addPractiseTitle(){
		editData(false);
	}
	
	private void editData(final boolean exist){
		
		// One layout serves both adding and editing; exist decides whether it is prefilled.
		View layout = getLayoutInflater(getArguments()).inflate(R.layout.dialog_edit_practise_title, null);
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setView(layout);
    	final AlertDialog dialog = builder.create();
    	
    	mTxtTitleDialog = (EditText) layout.findViewById(R.id.txtEditPractiseTitle);		
	
	
	if (exist) {
		// Reads the row at practiseTitleUri and copies its title into the text field.
		cPractiseTitles = getActivity().getContentResolver().query(practiseTitleUri, null, null, null, null);
		cPractiseTitles.moveToFirst();
		String practiseTitle = cPractiseTitles.getString(cPractiseTitles
				.getColumnIndexOrThrow("title"));
		mTxtTitleDialog.setText(practiseTitle);
		cPractiseTitles.close();
		}
	save = (Button) layout.findViewById(R.id.btnSavePractiseTitle);
	// The dialog is closed only when saveState succeeds, so a rejected title leaves it open for
	// correction.
	save.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			if(saveState(exist)){
				dialog.dismiss();
			}
		}
	});
	dialog.show();
}
	
		/**
		 * Returns true only after an insert or update; an empty title or a duplicate shows a toast
		 * and returns false.
		 */
		public boolean saveState(boolean exist) {
			ContentValues values = new ContentValues();

			practiseTitle = mTxtTitleDialog.getText().toString();

			//Title not empty
			if (practiseTitle.length() != 0) {
				//Title not on list
				Cursor c = mContext.getContentResolver().query(MyPractiseTitlesContentProvider.CONTENT_URI, null, null, null, null);
				// Scans every stored row regardless of language, comparing with case-sensitive
				// equals, so "Piano" blocks another "Piano" but not "piano"; when editing, an
				// unchanged title matches its own row and is rejected.
				while(c.moveToNext()){			
					
					if(practiseTitle.equals(c.getString(c.getColumnIndexOrThrow("title")))){
						Utils.makeToast(mContext.getString(R.string.entry_exists), mContext);
						c.close();
						return false;
					}
				}
				c.close();
				
					values.put("title", practiseTitle);
					// An update leaves the row's language as it was.
					if (exist) {	
						getActivity().getContentResolver().update(practiseTitleUri, values, null, null);
					}	
					else {
						// New rows get the current locale so they appear in this language-filtered
						// list.
						values.put("language", locale);
						getActivity().getContentResolver().insert(MyPractiseTitlesContentProvider.CONTENT_URI, values);
					}
					// Cleared so a later dialog or dismiss has to set a fresh URI first.
					practiseTitleUri = null;	
					
					Utils.makeToast(mContext.getString(R.string.title_added), mContext);
					return true;
	
				} else {
					//Title leer
					Utils.makeToast(mContext.getString(R.string.no_title), mContext);	
				}
				
				return false;
			}
			//Tutorial --------------------------------------------------
			@Override
			public void onShowcaseViewHide(ShowcaseView showcaseView) {
				// Chains the second tutorial after the add-button showcase is hidden.
				createTutorialPractiseList();
			}
			@Override
			public void onShowcaseViewShow(ShowcaseView showcaseView) {
				
			}
			// Database -----------------------------------------
			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				// Projection contains the table columns to display
		        String[] projection = { "_id", "title", "language" };
		        
		        //Filtering
		        String selection = "language" + "=?";
				String[] selectionArgs = { locale };
				
		        return new CursorLoader(getActivity(), 
		            MyPractiseTitlesContentProvider.CONTENT_URI, projection, selection, selectionArgs, "title" + " COLLATE NOCASE asc");
			}
			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
				// changeCursor also closes the previous cursor.
				listAdapter.changeCursor(data);
				
			}
			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				// data is not available anymore, delete reference
				listAdapter.changeCursor(null);
				
			}

}
