/*
 * Lets the user log a workout set by set. Two spinners pick a day title and an exercise title;
 * cursor loaders fill them from title providers, filtered by the language preference. Two text
 * fields, with repeating plus/minus buttons, hold the repetition count and the weight. Saving
 * inserts a day row and a practise row the first time each is needed, then a repeat row,
 * recomputes the day's weighted total and starts a countdown service whose broadcasts drive a
 * slide-in timer panel. The open day id, the spinner positions and the field texts go to default
 * SharedPreferences in onPause and are read back in onResume, while an AsyncTask fills four
 * tappable text views with earlier sets of the chosen exercise.
 */
package de.dorbedor.lorlario.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.espiandev.showcaseview.ShowcaseView;
import com.lorlario.R;
import com.nineoldandroids.animation.Animator;

import de.dorbedor.lorlario.activitys.baseactivities.BaseNavDrawerActivity;
import de.dorbedor.lorlario.contentprovider.MyDayTitlesContentProvider;
import de.dorbedor.lorlario.contentprovider.MyDaysContentProvider;
import de.dorbedor.lorlario.contentprovider.MyPractiseTitlesContentProvider;
import de.dorbedor.lorlario.contentprovider.MyPractisesContentProvider;
import de.dorbedor.lorlario.contentprovider.MyRepeatsContentProvider;
import de.dorbedor.lorlario.database.MySQLightHelper;
import de.dorbedor.lorlario.utils.RepeatListener;
import de.dorbedor.lorlario.utils.Utils;
import de.dorbedor.lorlario.utils.backupmodel.Repeat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Loader id 0 feeds the day-title spinner and id 1 the practise-title spinner. trainingDayURI and
 * practiseURI are the state shared by saving, note adding and the history task; null in either
 * means that row has not been inserted yet.
 */
public class FragmentNewDay extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Renders the countdown's remaining milliseconds as minutes and seconds, in UTC (set in
     * onActivityCreated) so that no time zone offset is added.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
    private static final String TAG = FragmentNewDay.class.getSimpleName();

    /**
     * Preference keys. saveCurValues writes under them and onResume reads them back, so an
     * unfinished day survives leaving the screen or restarting the app.
     */
    public static final String KEY_TRAINING_DAY_ID = "training_day_id";
    public static final String KEY_TRAINING_TITLE = "training_day";
    public static final String KEY_PRACTISE_TITLE = "practise_title";
    public static final String KEY_VALUE_NUMBER = "number";
    public static final String KEY_VALUE_WEIGHT = "weight";
    public static final String KEY_COUNTDOWN_TIME = "key_mCountdownTime";

    /**
     * Spinner positions read in onResume. onLoadFinished applies them again, because a position
     * can only be selected once the loader has swapped a cursor with rows into the adapter.
     */
    private int selectedDayTitle = 0;
    private int selectedPractiseTitle = 0;
    private Spinner spinnerDayTitle;
    private Spinner spinnerPractiseTitle;
    private EditText txtAnzahl;
    private EditText txtGewicht;
    private GregorianCalendar curDate;
    /**
     * Text of the selected spinner rows, set by the item-selected listeners and written into new
     * day and practise rows. The placeholder stays until the first selection event fires.
     */
    private String dayTitle = "Nothing Selected";
    private String practiseTitle = "Nothing Selected";
    private FrameLayout btnAddNote;
    private LinearLayout conRecoverCountDown;
    private TextView mTxtRecoverCountDown;
    private LoadLastThreePractises loadLastThreePractises;

    /**
     * trainingDayURI's last path segment is the day id stored in preferences and used in every
     * day-scoped query. practiseURI points to the practise row of the current title within that
     * day.
     */
    private Uri trainingDayURI = null;
    private Uri practiseURI = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_newday, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Formats the countdown as a duration. For example, 90000 ms prints as "01:30" with no
        // local offset shifting the minutes.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        showTutorial();
        // Gives onPause a non-null task to cancel even before any practise selection has started
        // one.
        loadLastThreePractises = new LoadLastThreePractises();
        spinnerDayTitle = (Spinner) getView().findViewById(R.id.spinnerDayTitle);
        spinnerDayTitle.setEnabled(true);
        // The adapter is a cursor adapter, so the selected item is the cursor moved to that row,
        // and its title column becomes the day title.
        spinnerDayTitle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Cursor c = (Cursor) parent.getItemAtPosition(position);
                dayTitle = c.getString(c.getColumnIndexOrThrow("title"));
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });


        String[] fromDays = new String[]{"title"};
        int[] to = new int[]{android.R.id.text1};
        // Created with a null cursor; the rows arrive later through onLoadFinished's swapCursor.
        SimpleCursorAdapter dayTitleAdapter = new SimpleCursorAdapter(getActivity(), R.layout.spinner_item_small, null, fromDays, to, 0);
        dayTitleAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_small);

        spinnerDayTitle.setAdapter(dayTitleAdapter);

        spinnerPractiseTitle = (Spinner) getView().findViewById(R.id.spinnerPractiseTitle);
        spinnerPractiseTitle.setEnabled(true);
        // Fires on every practise change, including those made by setSelections after loading or
        // resuming.
        spinnerPractiseTitle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Cursor c = (Cursor) parent.getItemAtPosition(position);
                practiseTitle = c.getString(c.getColumnIndexOrThrow("title"));
                // getPractiseUri dereferences trainingDayURI, so without a day the practise is
                // treated as not yet saved and the next save inserts it.
                if (trainingDayURI != null) {
                    practiseURI = getPractiseUri();
                } else {
                    practiseURI = null;
                }
                // A fresh task is created each time because an AsyncTask instance can be executed
                // only once.
                loadLastThreePractises = new LoadLastThreePractises();
                loadLastThreePractises.execute(practiseTitle);
                Log.d("de.dorbedor.lorlario", "Started Task to load the last three repeats");
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        String[] fromPractises = new String[]{"title"};
        SimpleCursorAdapter practiseTitleAdapter = new SimpleCursorAdapter(getActivity(), R.layout.spinner_item_small, null, fromPractises, to, 0);
        practiseTitleAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_small);
        spinnerPractiseTitle.setAdapter(practiseTitleAdapter);
        initialiseViews();


        // Captured when the view is set up and used as the day's date when the day row is first
        // inserted in savePractise.
        curDate = new GregorianCalendar(getActivity().getResources().getConfiguration().locale);
        // The two ids select the branches in onCreateLoader and onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
        getLoaderManager().initLoader(1, null, this);
    }

    /**
     * Shows the explanation of the last-sets views only once. The flag is written false right
     * after showing, so later creations skip it even if the tutorial is not finished.
     */
    private void showTutorial() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs.getBoolean("show_tutorial_last_three_practises", true)) {
            ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
            co.hideOnClickOutside = false;
            ShowcaseView sv = ShowcaseView.insertShowcaseView(getActivity().findViewById(R.id.txtLastPractise2), getActivity(), getActivity().getString(R.string.tut_last_three_practises_title), getActivity().getString(R.string.tut_last_three_practises_content), co);
            sv.setShowcaseIndicatorScale(0.5f);
            sv.show();
            prefs.edit().putBoolean("show_tutorial_last_three_practises", false).commit();
        }

    }

    private void initialiseViews() {
        txtAnzahl = (EditText) getView().findViewById(R.id.txtAnzahl);
        txtGewicht = (EditText) getView().findViewById(R.id.txtGewicht);
        // A done action from the soft keyboard, or the key-up of a hardware enter, hides the
        // keyboard and saves the set. The listener always returns true, so the editor action is
        // consumed in every case.
        txtGewicht.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null) {
                    // If triggered by an enter key, this is the event; otherwise, this is null.
                    if ((actionId == EditorInfo.IME_ACTION_DONE || event.getAction() == KeyEvent.ACTION_UP)) {
                        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                        savePractise();
                    }
                } else {
                    // Capture soft enters in a singleLine EditText that is the last EditText.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                        savePractise();
                    }
                }
                return true;
            }

        });

        TextView txtLastPractise1 = (TextView) getView().findViewById(R.id.txtLastPractise1);
        txtLastPractise1.setOnClickListener(new OnLastRepeatClickListener());

        TextView txtLastPractise2 = (TextView) getView().findViewById(R.id.txtLastPractise2);
        txtLastPractise2.setOnClickListener(new OnLastRepeatClickListener());

        TextView txtLastPractise3 = (TextView) getView().findViewById(R.id.txtLastPractise3);
        txtLastPractise3.setOnClickListener(new OnLastRepeatClickListener());

        TextView txtLastPractise4 = (TextView) getView().findViewById(R.id.txtLastPractise4);
        txtLastPractise4.setOnClickListener(new OnLastRepeatClickListener());

        Button btnGewichtPlus = (Button) getView().findViewById(R.id.btnGewichtPlus);
        // The step is read from preferences on every click, so a changed setting takes effect at
        // once. With no stored value it is DEFAULT_WEIGHT_STEPS, so each click adds 2.5.
        btnGewichtPlus.setOnTouchListener(new RepeatListener(250, 50, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // the code to execute repeatedly
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                calculateWeight(Double.valueOf(prefs.getString(getString(R.string.pref_weight_steps_key), String.valueOf(DEFAULT_WEIGHT_STEPS))));
            }
        }));

        Button btnGewichtMinus = (Button) getView().findViewById(R.id.btnGewichtMinus);
        btnGewichtMinus.setOnTouchListener(new RepeatListener(250, 50, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // the code to execute repeatedly
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Same step as the plus button, negated; calculateWeight stops at zero instead of
                // going below it.
                calculateWeight(-Double.valueOf(prefs.getString(getString(R.string.pref_weight_steps_key), String.valueOf(DEFAULT_WEIGHT_STEPS))));
            }
        }));
        Button btnAnzahlPlus = (Button) getView().findViewById(R.id.btnAnzahlPlus);
        // The count always moves by exactly one; calculateNumber clamps it at zero.
        btnAnzahlPlus.setOnTouchListener(new RepeatListener(250, 50, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // the code to execute repeatedly
                calculateNumber(1);
            }
        }));
        Button btnAnzahlMinus = (Button) getView().findViewById(R.id.btnAnzahlMinus);
        btnAnzahlMinus.setOnTouchListener(new RepeatListener(250, 50, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // the code to execute repeatedly
                calculateNumber(-1);
            }
        }));


        // Notes attach to saved rows: a tap passes the day id and, if the practise row exists, the
        // practise id to DialogAddNotes as strings.
        btnAddNote = (FrameLayout) getView().findViewById(R.id.btn_add_note);
        btnAddNote.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Without a saved day there is no id to pass, so the user is told and no dialog
                // opens.
                if (trainingDayURI == null) {
                    Utils.makeToast(getText(R.string.no_training_to_save_note_to).toString(), getActivity());
                    return;
                }

                DialogAddNotes dialogAddNotes = new DialogAddNotes();
                //Create bundle to pass arguments to the dialog
                Bundle bundle = new Bundle();
                bundle.putString("trainingUri", trainingDayURI.getLastPathSegment());
                if (practiseURI != null) {
                    bundle.putString("practiseUri", practiseURI.getLastPathSegment());
                }
                dialogAddNotes.setArguments(bundle);
                dialogAddNotes.show(getActivity().getSupportFragmentManager(), null);

            }
        });
        // Long press shows the button's content description as a toast instead of opening the
        // dialog.
        btnAddNote.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                Utils.makeToast(v.getContentDescription().toString(), getActivity());
                return true;
            }
        });

        mTxtRecoverCountDown = (TextView) getView().findViewById(R.id.txtRecoverCountDown);
        conRecoverCountDown = (LinearLayout) getView().findViewById(R.id.conRecoverCountDown);
    }

    /**
     * Keeps the decimal separator the user typed. A comma is turned into a dot for parsing and
     * back for display, so "12,5" plus 2.5 becomes "15,0" while "12.5" becomes "15.0".
     */
    protected void calculateWeight(double value) {
        boolean usePoint = true;
        if (txtGewicht.getText().toString().contains(",")) {
            usePoint = false;
        }
        String wert = txtGewicht.getText().toString();
        wert = wert.replace(",", ".");
        // An empty field counts as zero, so the first plus click on an empty field gives the step
        // itself, for example "2.5".
        if (wert.length() == 0) {
            wert = "0.0";
        }
        // Stepping down from a value below the step sets the field to zero instead of going
        // negative. For example, 2.0 minus 2.5 shows "0.0" (or "0,0"), not -0.5.
        if ((Double.valueOf(wert) < -value) && (value < 0)) {
            if (usePoint) {
                txtGewicht.setText("0.0");
            } else {
                txtGewicht.setText("0,0");
            }
        } else {
            double weight = Double.valueOf(wert) + value;
            if (usePoint) {
                txtGewicht.setText(String.valueOf(weight));
            } else {
                txtGewicht.setText(String.valueOf(weight).replace(".", ","));
            }

        }
    }

    /**
     * Empty text counts as zero. Decrementing from a value below 1 writes "0", so "0" minus 1
     * stays "0", while "3" plus 1 gives "4".
     */
    protected void calculateNumber(int value) {
        String wert = txtAnzahl.getText().toString();
        if (wert.length() == 0) {
            wert = "0";
        }
        if ((Integer.valueOf(wert) < 1) && (value < 0)) {

            txtAnzahl.setText("0");

        } else {
            String strWert = String.valueOf(Integer.valueOf(wert) + value);

            txtAnzahl.setText(strWert);

        }
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides both actions while the navigation drawer is open; the cast requires the host
        // activity to be a BaseNavDrawerActivity.
        boolean drawerOpen = ((BaseNavDrawerActivity) getActivity()).isDrawerOpen();
        menu.findItem(R.id.menu_save_practise_of_day).setVisible(!drawerOpen);
        menu.findItem(R.id.menu_new_training).setVisible(!drawerOpen);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.new_day_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the save item marks the event handled. For the new-training item the confirmation
        // dialog is shown and the return value comes from super.
        boolean handled = false;
        if (item.getItemId() == R.id.menu_save_practise_of_day) {
            savePractise();
            handled = true;
        } else if (item.getItemId() == R.id.menu_new_training) {

            // Starting over discards the link to the open day, so the user must confirm; the
            // negative button keeps the current day.
            AlertDialog.Builder alert = new AlertDialog.Builder(
                    getActivity());

            alert.setMessage(R.string.question_start_new_day);

            alert.setNegativeButton(
                    getString(R.string.continue_training_day),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //Do nothing. Just leave the dialog
                        }
                    });

            alert.setPositiveButton(
                    getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startNewTraining();
                        }
                    });
            alert.show();


        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A stored day id means a day is in progress. The day spinner is locked so further sets go
        // to the same day, the fields are restored, and the URI is rebuilt from the id.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String trainingID = prefs.getString(KEY_TRAINING_DAY_ID, null);
        selectedDayTitle = prefs.getInt(KEY_TRAINING_TITLE, 0);
        selectedPractiseTitle = prefs.getInt(KEY_PRACTISE_TITLE, 0);
        setSelections(selectedDayTitle, selectedPractiseTitle);
        // Without a stored id, startNewTraining resets the fields, URIs and any running countdown.
        if (trainingID != null) {
            spinnerDayTitle.setEnabled(false);
            txtAnzahl.setText(prefs.getString(KEY_VALUE_NUMBER, "0"));
            txtGewicht.setText(prefs.getString(KEY_VALUE_WEIGHT, "0.0"));
            trainingDayURI = Uri.parse(MyDaysContentProvider.CONTENT_URI + "/" + trainingID);
        } else {
            startNewTraining();
        }
        // Registered here and unregistered in onPause, so countdown broadcasts update the panel
        // only while the fragment is resumed. The panel is hidden, and the next broadcast slides
        // it back in.
        getActivity().registerReceiver(br, new IntentFilter(CountDownBroadcastService.COUNTDOWN_BROADCAST));
        if (conRecoverCountDown != null) {
            conRecoverCountDown.setVisibility(View.GONE);
        }

        Log.d(TAG, "Registered broacast receiver");
    }

    /**
     * Removes the stored day id and clears both URIs, so the next save inserts a new day row and a
     * new practise row. It also resets the spinners and fields, stops the countdown service and
     * cancels its notification.
     */
    private void startNewTraining() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        //Remove the last training from preferences and reset the spinners and fields to their default values.
        prefs.edit().remove(KEY_TRAINING_DAY_ID).commit();
        trainingDayURI = null;
        practiseURI = null;
        setSelections(0, 0);
        spinnerDayTitle.setEnabled(true);
        txtGewicht.setText("0.0");
        txtAnzahl.setText("0");
        // conRecoverCountDown is assigned in initialiseViews; the null check covers calls before
        // the views exist.
        if (conRecoverCountDown != null && conRecoverCountDown.getVisibility() == View.VISIBLE) {
            conRecoverCountDown.setVisibility(View.GONE);
        }
        //If the service is running then make it stop!
        if (Utils.isMyServiceRunning(getActivity(), CountDownBroadcastService.class)) {
            getActivity().stopService(new Intent(getActivity(), CountDownBroadcastService.class));
        }
        //Cancel the countdown notification
        NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancels by the service's notification id, so the countdown notification disappears even
        // when the service was not running.
        nMgr.cancel(CountDownBroadcastService.NOTIFICATION_ID);

    }

    /**
     * Called from onResume, startNewTraining and each onLoadFinished. A changed practise position
     * fires the practise listener, which resolves practiseURI again and reloads the earlier sets.
     */
    private void setSelections(int dayTitlePosition, int practiseTitlePosition) {
        if (spinnerDayTitle.getSelectedItemPosition() != dayTitlePosition) {
            spinnerDayTitle.setSelection(dayTitlePosition);
        }
        if (spinnerPractiseTitle.getSelectedItemPosition() != practiseTitlePosition) {
            spinnerPractiseTitle.setSelection(practiseTitlePosition);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves before cancelling and unregistering, so the positions and texts are stored while
        // the views still hold them.
        saveCurValues();
        if (loadLastThreePractises != null) {
            // Cancelling with interruption stops the background query when the fragment leaves the
            // screen; a cancelled task does not call onPostExecute.
            loadLastThreePractises.cancel(true);
        }
        // Pairs with the registerReceiver call in onResume; each pause must match one resume.
        getActivity().unregisterReceiver(br);
        Log.d(TAG, "Unregistered broacast receiver");
    }

    /**
     * saves current values to SharedPrefs
     */
    private void saveCurValues() {
        // The day id is written only when a day exists. The key is removed only by
        // startNewTraining, so a day stays open across restarts until the user starts a new
        // training.
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        edit.putInt(KEY_TRAINING_TITLE, spinnerDayTitle.getSelectedItemPosition());
        edit.putInt(KEY_PRACTISE_TITLE, spinnerPractiseTitle.getSelectedItemPosition());
        edit.putString(KEY_VALUE_NUMBER, txtAnzahl.getText().toString());
        edit.putString(KEY_VALUE_WEIGHT, txtGewicht.getText().toString());
        if (trainingDayURI != null) {
            edit.putString(KEY_TRAINING_DAY_ID, trainingDayURI.getLastPathSegment());
        }
        edit.commit();
    }

    /**
     * Inserts one repeat for the current exercise. It creates the day row and the practise row on
     * demand, then updates the day total, locks the day spinner, confirms with a toast and
     * restarts the countdown.
     */
    public void savePractise() {
        String strAnzahl = txtAnzahl.getText().toString();
        String strGewicht = txtGewicht.getText().toString();
        Log.d("Lorlario Tagebuch", dayTitle);
        Log.d("Lorlario Tagebuch", practiseTitle);
        if (validate(txtAnzahl, txtGewicht)) {
            // If the weight text cannot be parsed, the repeat is stored with weight 0.
            double gew = 0;
            try {
                gew = Double.parseDouble(strGewicht.replace(",", "."));
            } catch (Exception e) {
            }
            // On the first save of a day the row gets the selected title and curDate in
            // milliseconds. saveCurValues runs at once so the new id is in preferences even if the
            // app stops before onPause.
            if (trainingDayURI == null) {
                //Save the new day to database
                ContentValues values = new ContentValues();
                values.put("title", dayTitle);
                values.put("date", curDate.getTimeInMillis());
                trainingDayURI = getActivity().getContentResolver().insert(
                        MyDaysContentProvider.CONTENT_URI, values);
                saveCurValues();

            }
            // One practise row exists per title within a day. Changing the title resets
            // practiseURI through the listener, so a new title inserts a row and a title already
            // used in the day reuses its row.
            if (practiseURI == null) {
                //Save new practise
                ContentValues values = new ContentValues();
                values.put("title", practiseTitle);
                values.put("ID_TableDays",
                        trainingDayURI.getLastPathSegment());
                practiseURI = getActivity().getContentResolver().insert(
                        MyPractisesContentProvider.CONTENT_URI, values);
            }

            //Count repeats of the current practise
            String[] projectionRepeats = null;
            // Counts the existing repeats of this practise to number the new one. count starts at
            // 1 and rises once per row, so with two saved repeats the new title ends in 3.
            String selectionRepeats = "ID_TablePractises"
                    + "=" + practiseURI.getLastPathSegment();
            String[] selectionArgsRepeats = null;
            String sortOrderRepeats = null;
            Cursor cPractiseRepeats = getActivity()
                    .getContentResolver()
                    .query(MyRepeatsContentProvider.CONTENT_URI,
                            projectionRepeats,
                            selectionRepeats, selectionArgsRepeats,
                            sortOrderRepeats);
            int count = 1;
            if (cPractiseRepeats != null) {
                while (cPractiseRepeats.moveToNext()) {
                    count++;
                }
                cPractiseRepeats.close();
            }

            //Save a new repeat
            ContentValues values = new ContentValues();
            values.put("ID_TablePractises",
                    practiseURI.getLastPathSegment());
            // The title is the localized set label followed directly by the number, with no
            // separator added here.
            values.put("title",
                    getActivity().getString(R.string.set) + count);
            values.put("number", strAnzahl);
            values.put("weight", gew);
            getActivity().getContentResolver().insert(
                    MyRepeatsContentProvider.CONTENT_URI, values);

            // Runs after the insert so the new repeat is included in the day's total.
            recalculateTotalWeightOfDay();

            //Disable the daySelection spinner
            spinnerDayTitle.setEnabled(false);

            //Show a message to tell the user that everything went successfully
            Utils.makeToast(getActivity().getString(R.string.data_saved), getActivity());

            // Each successful save starts the rest countdown anew.
            fireRecoveryCounter();
        }
    }

    /**
     * A running service is stopped first, so every save restarts the countdown service instead of
     * leaving the old one running.
     */
    private void fireRecoveryCounter() {
        //First check if the service is running and stop it if that is the case
        if (Utils.isMyServiceRunning(getActivity(), CountDownBroadcastService.class)) {
            getActivity().stopService(new Intent(getActivity(), CountDownBroadcastService.class));
        }

        getActivity().startService(new Intent(getActivity(), CountDownBroadcastService.class));
        // The panel is made visible when the slide-in starts, so it is hidden until the animation
        // moves it in.
        YoYo.with(Techniques.SlideInLeft)
                .duration(1200)
                .interpolate(new AccelerateDecelerateInterpolator())
                .withListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        conRecoverCountDown.setVisibility(View.VISIBLE);

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        //Do nothing here

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        //Do nothing here

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        //Do nothing here
                    }
                })
                .playOn(conRecoverCountDown);
    }

    /**
     * Creates an URI that points to the current practise. If the practise cannot be found it returns null
     *
     * @return the URI of the current practise or null
     */
    private Uri getPractiseUri() {
        // Requires trainingDayURI to be non-null. It scans the day's practises and takes the first
        // whose title equals practiseTitle.
        Uri uri = null;
        String[] projectionPractises = null;
        String selectionPractises = "ID_TableDays" + "=" + trainingDayURI.getLastPathSegment();
        String[] selectionArgsPractises = null;
        String sortOrderPractises = null;
        Cursor cPractisesOfTheDay = getActivity().getContentResolver().query(
                MyPractisesContentProvider.CONTENT_URI, projectionPractises,
                selectionPractises, selectionArgsPractises,
                sortOrderPractises);

        if (cPractisesOfTheDay != null) {
            cPractisesOfTheDay.moveToFirst();
            while (!cPractisesOfTheDay.isAfterLast()) {
                String title = cPractisesOfTheDay.getString(
                        cPractisesOfTheDay.getColumnIndexOrThrow("title"));
                // Title comparison is exact, and the URI is built from that row's _id column.
                if (practiseTitle.equals(title)) {
                    uri = Uri.parse(MyPractisesContentProvider.CONTENT_URI + "/"
                            + cPractisesOfTheDay.getString(cPractisesOfTheDay.getColumnIndexOrThrow("_id")));
                    break;

                }
                cPractisesOfTheDay.moveToNext();
            }
            cPractisesOfTheDay.close();
        }
        return uri;
    }

    /**
     * Recalculates the total weight of the current day
     */
    private void recalculateTotalWeightOfDay() {
        // Total is the sum of number × weight over every repeat of every practise of the day. For
        // example, repeats of 10 × 50 and 8 × 52.5 give 500 + 420 = 920.
        Log.i("de.dorbedor.lorlario", "Recalculating the totalweight");

        double totalWeight = 0D;

        //Calculate the total weight
        String[] projectionPractises = null;
        String selectionPractises = "ID_TableDays" + "=" + trainingDayURI.getLastPathSegment();
        String[] selectionArgsPractises = null;
        String sortOrderPractises = null;
        Cursor cPractises = getActivity().getContentResolver().query(
                MyPractisesContentProvider.CONTENT_URI, projectionPractises,
                selectionPractises, selectionArgsPractises,
                sortOrderPractises);

        // Practises and their repeats are read with nested cursors, and each repeat cursor is
        // closed before moving to the next practise.
        cPractises.moveToFirst();
        while (!cPractises.isAfterLast()) {
            long practiseID = cPractises.getLong(
                    cPractises.getColumnIndexOrThrow("_id"));

            String[] projectionRepeats = null;
            String selectionRepeats = "ID_TablePractises" + "=" + practiseID;
            String[] selectionArgsRepeats = null;
            String sortOrderRepeats = null;
            Cursor cRepeats = getActivity().getContentResolver().query(MyRepeatsContentProvider.CONTENT_URI, projectionRepeats,
                    selectionRepeats, selectionArgsRepeats, sortOrderRepeats);

            cRepeats.moveToFirst();
            while (!cRepeats.isAfterLast()) {
                int anzahl = cRepeats.getInt(cRepeats.getColumnIndexOrThrow("number"));
                double gewicht = cRepeats.getDouble(cRepeats.getColumnIndexOrThrow("weight"));
                // number is read as an int and weight as a double, so a count of 10 at 22.5 adds
                // 225.0.
                totalWeight += (anzahl * gewicht);
                cRepeats.moveToNext();
            }
            cRepeats.close();
            cPractises.moveToNext();
        }
        cPractises.close();

        //Save the total weight to the day
        ContentValues values = new ContentValues();
        // The day row is located by its _id, taken from the same URI used to select its practises.
        values.put("total", totalWeight);
        getActivity().getContentResolver().update(MyDaysContentProvider.CONTENT_URI, values,
                "_id" + "=" + trainingDayURI.getLastPathSegment(), null);
    }


    /**
     * Rejects an empty count or an empty weight by setting an error on that field, checking the
     * count first. Rejects a count and weight that are both zero with a toast. So "10" with "0"
     * passes, while "0" with "0,0" is refused.
     */
    private boolean validate(EditText txtAnzahl, EditText txtGewicht) {
        boolean result = false;
        String strAnzahl = txtAnzahl.getText().toString();
        String strGewicht = txtGewicht.getText().toString();

        if (strAnzahl.length() == 0) {
            txtAnzahl.setError("Feld darf nicht leer sein!");
        } else if (strGewicht.length() == 0) {
            txtGewicht.setError("Feld darf nicht leer sein!");
        } else if ((Integer.parseInt(strAnzahl) == 0)
                && (Double.parseDouble(strGewicht.replace(",", ".")) == 0)) {
            Utils.makeToast(getString(R.string.msgLeeresFeld), getActivity());
        } else {
            result = true;
        }
        return result;
    }

    /**
     * ---------------------------------------------------------
     * CursorLoaderCallbacks
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The language preference defaults to "de". Both loaders keep only title rows whose
        // language column equals it and sort them by title, ignoring case.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String locale = prefs.getString(getString(R.string.pref_language_selection_key), "de");
        Log.i("NEWDAYCURSOR_LOCALE", locale);
        CursorLoader cursorLoader = null;
        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.

        if (id == 0) {
            // Day titles also project the language column; practise titles project only _id and
            // title. Any id other than 0 or 1 returns a null loader.
            String[] projection = { "_id",
                    "title", "language" };
            String selection = "language" + "=?";

            String[] selectionArgs = new String[] { locale };

            // Sorting by title without case makes "bench" and "Bench" sit next to each other.
            cursorLoader = new CursorLoader(getActivity(),
                    MyDayTitlesContentProvider.CONTENT_URI, projection,
                    selection, selectionArgs, "title"
                    + " COLLATE NOCASE asc");

        } else if (id == 1) {
            String[] projection = { "_id",
                    "title" };
            String selection = "language" + "=?";

            String[] selectionArgs = new String[] { locale };

            cursorLoader = new CursorLoader(getActivity(),
                    MyPractiseTitlesContentProvider.CONTENT_URI, projection,
                    selection, selectionArgs, "title"
                    + " COLLATE NOCASE asc");
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // After each swap the stored positions are applied again; before a cursor is present the
        // spinner has no rows to select.
        if (loader.getId() == 0) {
            // The asynchronous load is complete and the data
            // is now available for use. Only now can we associate
            // the queried Cursor with the SimpleCursorAdapter.

            ((SimpleCursorAdapter) spinnerDayTitle.getAdapter())
                    .swapCursor(data);

            // Both positions are passed even though only the day adapter changed; setSelections
            // leaves a spinner alone when it already shows the requested position.
            setSelections(selectedDayTitle, selectedPractiseTitle);
        } else if (loader.getId() == 1) {
            // The asynchronous load is complete and the data
            // is now available for use. Only now can we associate
            // the queried Cursor with the SimpleCursorAdapter.

            ((SimpleCursorAdapter) spinnerPractiseTitle.getAdapter())
                    .swapCursor(data);

            setSelections(selectedDayTitle, selectedPractiseTitle);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
        if (loader.getId() == 0) {
            ((SimpleCursorAdapter) spinnerDayTitle.getAdapter())
                    .swapCursor(null);
        } else if (loader.getId() == 1) {
            ((SimpleCursorAdapter) spinnerPractiseTitle.getAdapter())
                    .swapCursor(null);
        }
    }


    /*
     * Requests the last practises and shows them in Textviews. If no "last
     * practise" could be found then it will show up a message in all four
     * textviews
     */
    public class LoadLastThreePractises extends AsyncTask<String, Void, ArrayList<Repeat>> {

        /**
         * Runs off the main thread. It finds up to three practises with the same title outside the
         * current day, newest _id first, then reads their repeats newest first until four are
         * collected. With no day the excluded id is -1.
         */
        @Override
        protected ArrayList<Repeat> doInBackground(String... params) {
            ArrayList<Repeat> lastThreeRepeats = new ArrayList<Repeat>();

            String practiseTitle = params[0];
            // Now a raw query on the database
            MySQLightHelper db = new MySQLightHelper(getActivity());

            // trainingDayURI is read from the fragment when the task runs, so the current day's
            // own sets are left out of the history.
            String trainingId;
            if (trainingDayURI != null) {
                trainingId = trainingDayURI.getLastPathSegment();
            } else {
                trainingId = "-1";
            }
            // The title goes through DatabaseUtils.sqlEscapeString, which quotes it as an SQL
            // string literal.
            String sqlStatement = "select * from " + "practises" + " where " + "title" + " = " + DatabaseUtils.sqlEscapeString(practiseTitle) + " AND "
                    + "ID_TableDays" + "<> " + trainingId + " order by _id DESC limit 3";
            Cursor cLastPractises = db.getReadableDatabase().rawQuery(sqlStatement, null);
            // Column 0 of a practises row is used as its id when selecting its repeats.
            while (cLastPractises.moveToNext()) {
                Cursor cRepeats = getActivity().getContentResolver().query(MyRepeatsContentProvider.CONTENT_URI, null, "ID_TablePractises" + "=" + cLastPractises.getLong(0), null,
                        "_id" + " DESC");
                while (cRepeats.moveToNext()) {
                    // Stops adding once four repeats are held, even in the middle of one
                    // practise's repeats. The outer loop then breaks as well.
                    if (!isListFull(lastThreeRepeats)) {
                        lastThreeRepeats.add(new Repeat(cRepeats.getString(0), cRepeats.getString(1), cRepeats.getString(2), cRepeats.getString(3), cRepeats.getString(4)));
                    } else {
                        break;
                    }
                }
                cRepeats.close();
                // Stops querying further practises once the list is full, so at most four repeats
                // from at most three practises are returned.
                if (isListFull(lastThreeRepeats)) {
                    break;
                }
            }
            cLastPractises.close();
            db.close();

            return lastThreeRepeats;
        }

        @Override
        protected void onPostExecute(ArrayList<Repeat> result) {
            setLastSets(result);
            super.onPostExecute(result);

        }

        /**
         * Four matches the four text views that setLastSets fills.
         */
        private boolean isListFull(ArrayList<Repeat> list) {
            if (list.size() == 4) {
                return true;
            }
            return false;
        }

    }

    /**
     * Each repeat is shown as "<gewicht> kg  x<anzahl>", for example "50.0 kg  x10".
     * OnLastRepeatClickListener parses this exact format back.
     */
    protected void setLastSets(ArrayList<Repeat> result) {

        Log.d("de.dorbedor.lorlario", result.toString());

        // Update the widgets of the last three sets!!!
        TextView txtLastPractise1 = (TextView) getView().findViewById(R.id.txtLastPractise1);
        TextView txtLastPractise2 = (TextView) getView().findViewById(R.id.txtLastPractise2);
        TextView txtLastPractise3 = (TextView) getView().findViewById(R.id.txtLastPractise3);
        TextView txtLastPractise4 = (TextView) getView().findViewById(R.id.txtLastPractise4);

        // Loop through the last three sets and put them in the textviews.
        int size = result.size();
        // result holds at most four entries, so the switch covers every index; positions beyond
        // the size are filled below.
        if (size >= 0) {
            for (int i = 0; i < size; i++) {
                Repeat repeat = result.get(i);
                switch (i) {
                    case 0:
                        txtLastPractise1.setText(repeat.gewicht + " kg  x" + repeat.anzahl);
                        break;
                    case 1:
                        txtLastPractise2.setText(repeat.gewicht + " kg  x" + repeat.anzahl);
                        break;
                    case 2:
                        txtLastPractise3.setText(repeat.gewicht + " kg  x" + repeat.anzahl);
                        break;
                    case 3:
                        txtLastPractise4.setText(repeat.gewicht + " kg  x" + repeat.anzahl);
                        break;
                }
            }
        }
        // Views without a repeat get the not-available label. For example, with two results views
        // 3 and 4 show it, and with four none do.
        String notAvailable = getText(R.string.lbl_Nv).toString();
        switch (size) {
            case 0:
                txtLastPractise1.setText(notAvailable);
                txtLastPractise2.setText(notAvailable);
                txtLastPractise3.setText(notAvailable);
                txtLastPractise4.setText(notAvailable);
                break;
            case 1:
                txtLastPractise2.setText(notAvailable);
                txtLastPractise3.setText(notAvailable);
                txtLastPractise4.setText(notAvailable);
                break;
            case 2:
                txtLastPractise3.setText(notAvailable);
                txtLastPractise4.setText(notAvailable);
                break;
            case 3:
                txtLastPractise4.setText(notAvailable);
                break;
        }

        // Each view gets its own animation so each can have its own start offset.
        Animation fade_in1 = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        Animation fade_in2 = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        Animation fade_in3 = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        Animation fade_in4 = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);

        // All fades last 1000 ms and start at 0, 500, 1000 and 1500 ms, so the views appear one
        // after another. fillAfter keeps them at the end state.
        fade_in1.setDuration(1000);
        fade_in1.setFillAfter(true);
        fade_in2.setDuration(1000);
        fade_in2.setFillAfter(true);
        fade_in2.setStartOffset(500);
        fade_in3.setDuration(1000);
        fade_in3.setFillAfter(true);
        fade_in3.setStartOffset(1000);
        fade_in4.setDuration(1000);
        fade_in4.setFillAfter(true);
        fade_in4.setStartOffset(1500);

        txtLastPractise1.startAnimation(fade_in1);
        txtLastPractise2.startAnimation(fade_in2);
        txtLastPractise3.startAnimation(fade_in3);
        txtLastPractise4.startAnimation(fade_in4);
    }

    /*
     * Lets the user use the last repeats to fill in the values of the weight
     * and the repeats of the current set.
     */
    public class OnLastRepeatClickListener implements View.OnClickListener {

        /**
         * Copies a shown set back into the input fields. Texts of three characters or fewer are
         * ignored.
         */
        @Override
        public void onClick(View v) {
            try {
                Log.d("de.dorbedor.lorlario", "One of the last repeats was clicked");
                TextView textView = (TextView) v;
                if (textView.length() > 3) {
                    StringTokenizer tokens;

                    switch (v.getId()) {
                        case R.id.txtLastPractise1:
                            // Splitting "50.0 kg  x10" on spaces gives "50.0", "kg" and "x10". The
                            // first token becomes the weight, the second is skipped, and the third
                            // without its "x" becomes the count.
                            tokens = new StringTokenizer(textView.getText().toString(), " ");
                            txtGewicht.setText(tokens.nextToken());
                            tokens.nextToken();
                            txtAnzahl.setText(tokens.nextToken().replace("x", ""));
                            break;

                        case R.id.txtLastPractise2:
                            tokens = new StringTokenizer(textView.getText().toString(), " ");
                            txtGewicht.setText(tokens.nextToken());
                            tokens.nextToken();
                            txtAnzahl.setText(tokens.nextToken().replace("x", ""));
                            break;

                        case R.id.txtLastPractise3:
                            tokens = new StringTokenizer(textView.getText().toString(), " ");
                            txtGewicht.setText(tokens.nextToken());
                            tokens.nextToken();
                            txtAnzahl.setText(tokens.nextToken().replace("x", ""));
                            break;
                        case R.id.txtLastPractise4:
                            tokens = new StringTokenizer(textView.getText().toString(), " ");
                            txtGewicht.setText(tokens.nextToken());
                            tokens.nextToken();
                            txtAnzahl.setText(tokens.nextToken().replace("x", ""));
                            break;

                    }
                }
            } catch (Exception e) {
                // A text with fewer than three tokens throws NoSuchElementException; in that case,
                // or on any other exception, the user is told and both fields go back to zero.
                Utils.makeToast(getString(R.string.txt_could_not_use_last_set_values), getActivity());
                txtGewicht.setText("0.0");
                txtAnzahl.setText("0");

            }

        }
    }

    /**
     * The default weight step.
     */
    public static final double DEFAULT_WEIGHT_STEPS = 2.5;

    /**
     * Updates the rest panel from the countdown service's broadcasts. Broadcasts without extras
     * are ignored.
     */
    private BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // A broadcast arriving while the panel is hidden, for example after onResume hid
                // it, slides the panel back in.
                if (conRecoverCountDown.getVisibility() == View.GONE) {

                    conRecoverCountDown.setVisibility(View.VISIBLE);

                    YoYo.with(Techniques.SlideInLeft)
                            .duration(1200)
                            .interpolate(new AccelerateDecelerateInterpolator())
                            .playOn(conRecoverCountDown);

                }
                // A missing countdown extra reads as 0 and is handled as a finished countdown.
                long millisUntilFinished = intent.getLongExtra(CountDownBroadcastService.EXTRA_COUNTDOWN, 0);
                // For example, 75000 ms shows as "01:15" because timeFormat uses UTC.
                mTxtRecoverCountDown.setText(timeFormat.format(millisUntilFinished));

                // At or below zero the panel slides out, and it is set to GONE only when that
                // animation ends, so the slide-out stays visible.
                if (millisUntilFinished <= 0) {

                    YoYo.with(Techniques.SlideOutRight)
                            .duration(1200)
                            .interpolate(new AccelerateDecelerateInterpolator())
                            .withListener(new Animator.AnimatorListener() {

                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                    //Do nothing here

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {

                                    // Hiding here lets the next countdown's first broadcast slide
                                    // the panel in again.
                                    conRecoverCountDown.setVisibility(View.GONE);

                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    //Do nothing here
                                }
                            })
                            .playOn(conRecoverCountDown);

                }
            }
        }
    };

}
