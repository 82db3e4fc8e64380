/*
 * Shows the app's settings screens, picking the preference XML from the launching intent's action
 * (one of three sub-screens), from the legacy layout on pre-Honeycomb devices, or through headers
 * and SettingsFragment on newer ones. Both paths register this activity as change and click
 * listener, so onPreferenceChange keeps summaries in step with stored values and onPreferenceClick
 * handles the changelog and tutorial-reset entries. The static activityPreferences field holds the
 * current instance and is shared by the fragment, the static helpers and the background task.
 * Theme and language changes end in restartApplication; the first language switch first runs
 * AddTitlesTask behind a progress dialog.
 */
package de.dorbedor.lorlario.activitys;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lorlario.R;

import de.cketti.library.changelog.ChangeLog;
import de.dorbedor.lorlario.utils.Utils;

import java.util.List;
import java.util.Locale;

public class ActivityPreferences extends SherlockPreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Keys into the default SharedPreferences; the six show_tutorial flags are all set back to
	 * true when the tutorial preference is clicked, and KEY_FIRST_LANGUAGE_SWITCH gates the
	 * one-time database fill in onPreferenceChange.
	 */
	public static final String KEY_FIRST_LANGUAGE_SWITCH = "first_language_switch";
	public static final String KEY_SHOW_TUTORIAL_NEWDAY = "show_tutorial_newday";
	public static final String KEY_SHOW_TUTORIAL_PRACTISELIST = "show_tutorial_practiselist";
	public static final String KEY_SHOW_TUTORIAL_TRAININGSLIST = "show_tutorial_trainingslist";
	public static final String KEY_SHOW_TUTORIAL_TRAINING_PRACTISES = "show_tutorial_training_practises";
	public static final String KEY_SHOW_TUTORIAL_TRAININGS = "show_tutorial_trainings";
	public static final String KEY_SHOW_TUTORIAL_LAST_THREE_PRACTISES = "show_tutorial_last_three_practises";
	public static final String KEY_VERSION = "oldversioncode";
	public static final String KEY_DATABASEIMPORTED = "db_imported";
	public static final String KEY_TESTDATA = "testData";
	public static final String KEY_FIRST_LAUNCH = "isFirstLaunch";
	
	/**
	 * onCreate compares the launch intent's action with these; an intent carrying none of them
	 * falls through to the legacy layout below Honeycomb, or to the header list on newer devices.
	 */
	private static final String ACTION_PREFS_OTHER = "de.dorbedor.lorlario.PREFS_OTHER";
	private static final String ACTION_PREFS_BASIC = "de.dorbedor.lorlario.PREFS_BASIC";
	private static final String ACTION_PREFS_CUSTOMISATION = "de.dorbedor.lorlario.PREFS_CUSTISATION";
	
	
	/**
	 * Latest created instance; SettingsFragment, the static restartApplication and both listeners
	 * reach the activity through this field rather than this, so it must be assigned before any of
	 * them run.
	 */
	private static ActivityPreferences activityPreferences;
	private ProgressDialog progressDialog;
	/**
	 * True only while bindPreferenceSummaryToValue calls onPreferenceChange itself, so that call
	 * just refreshes the summary and skips restart, language and input checks.
	 */
	boolean mBindingPreference;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be applied before super.onCreate builds any views, otherwise the screen
		// keeps the default theme.
		setTheme(Utils.getTheme(PreferenceManager.getDefaultSharedPreferences(this), this));
		// Set before super.onCreate, which recreates a restored SettingsFragment that binds through it.
		activityPreferences = this;
		super.onCreate(savedInstanceState);
		
		String action = getIntent().getAction();
		if(action != null && action.equals(ACTION_PREFS_BASIC)){
			addPreferencesFromResource(R.xml.settings_basic);
			bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_theme_selection_key)));
			bindPreferenceOnClickListener(findPreference(getString(R.string.pref_go_pro_key)));
			bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_language_selection_key)));
			bindPreferenceOnClickListener(findPreference(getString(R.string.pref_backup_restore_key)));
			
		}else if(action != null && action.equals(ACTION_PREFS_CUSTOMISATION)){
			addPreferencesFromResource(R.xml.settings_customisation);
			bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_show_confirm_dialog_key)));
			bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_weight_steps_key)));
			bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_set_recovery_time_key)));
			bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_show_notifications_key)));
			
			
		}else if(action != null && action.equals(ACTION_PREFS_OTHER)){
			addPreferencesFromResource(R.xml.settings_other);
			bindPreferenceOnClickListener(findPreference(getString(R.string.pref_show_tutorial_key)));
			bindPreferenceOnClickListener(findPreference(getString(R.string.pref_show_change_dialog_key)));
		}else if(!Utils.isHoneycombOrHigher()){
			addPreferencesFromResource(R.xml.settings_legacy);
		}
		
		// The up arrow enabled here is routed by onOptionsItemSelected to onBackPressed.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.ic_menu_settings_light);
	}

	/**
	 * Binds the preference's summary to its value, so that the summary
	 * reflects the current and every new value.
	 */
	private void bindPreferenceSummaryToValue(Preference preference) {
		mBindingPreference = true;
		// Set the listener to watch for value changes
		preference.setOnPreferenceChangeListener(this);
		// Trigger the listener immediately with the preference's current value
		if (preference instanceof CheckBoxPreference) {
			// Unset checkboxes are read as true and other preferences as a single space; the
			// boolean reaches onPreferenceChange as "true" or "false" through toString, so a
			// never-set checkbox shows its checked summary.
			onPreferenceChange(
					preference,
					PreferenceManager.getDefaultSharedPreferences(
							preference.getContext()).getBoolean(
							preference.getKey(), true));
		} else {
			onPreferenceChange(
					preference,
					PreferenceManager.getDefaultSharedPreferences(
							preference.getContext()).getString(
							preference.getKey(), " "));
		}
		mBindingPreference = false;
	}

	/**
	 * Registers this activity as click listener of the given preference
	 */
	private void bindPreferenceOnClickListener(Preference preference) {
		// Set the listener to watch for clicks
		preference.setOnPreferenceClickListener(this);
	}


	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Stays false for any other key, such as the go-pro and backup entries bound in the basic
		// screen, so the framework may still act on the preference itself, for example by
		// launching an intent it defines.
		boolean handled = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activityPreferences);
		// Show Changelog
		if (preference.getKey().equals(getString(R.string.pref_show_change_dialog_key))) {
			Log.d(ActivityPreferences.class.getSimpleName(),"Preference show Changelog was clicked");
			ChangeLog cL = new ChangeLog(activityPreferences);
			cL.getLogDialog().show();
			handled = true;
		}
		// Show Tutorials again
		if (preference.getKey().equals(getString(R.string.pref_show_tutorial_key))) {
			Log.d(ActivityPreferences.class.getSimpleName(),"Preference show Tutorials again was clicked");
			// Show tutorials again
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(KEY_SHOW_TUTORIAL_NEWDAY, true);
			editor.putBoolean(KEY_SHOW_TUTORIAL_PRACTISELIST, true);
			editor.putBoolean(KEY_SHOW_TUTORIAL_TRAININGSLIST, true);
			editor.putBoolean(KEY_SHOW_TUTORIAL_TRAINING_PRACTISES, true);
			editor.putBoolean(KEY_SHOW_TUTORIAL_TRAININGS, true);
			editor.putBoolean(KEY_SHOW_TUTORIAL_LAST_THREE_PRACTISES, true);
			editor.commit();
			
			Utils.makeToast(getString(R.string.pref_show_tutorial_user_info), activityPreferences);
			restartApplication();
			handled = true;
		}
		
		return handled;
	}
	
	/**
	 * A preference value change listener that updates the preference's summary to reflect its new value.
	 * If the value of a changed preference (like theme or language) then the application will be restarted
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {
		// Only returned for rejected weight-step input; returning false makes the framework
		// discard the new value, so it is never stored.
		boolean result = false;
		String stringValue = value.toString();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activityPreferences);
		
		// User-made changes only; during binding the stored value is merely shown.
		if(!mBindingPreference){
			// If App Theme Pref changes then restart the App
			if (preference.getKey().equals(getString(R.string.pref_theme_selection_key))) {
				restartApplication();
			}
			
			// If Language Pref changes then restart the App
			String curLocale = prefs.getString(getString(R.string.pref_language_selection_key), "de");
			// The listener runs before the new value is saved, so curLocale still holds the old
			// language (default "de"); picking "en" over stored "de" proceeds, while picking "de"
			// again only refreshes the summary.
			if (preference.getKey().equals(getString(R.string.pref_language_selection_key)) && !stringValue.equals(curLocale)) {
				// 1. Don't restart the app, set language and proceed
				setLocale(stringValue, activityPreferences);
				
				// If first language switch then fill database with the corresponding category names
				if(!prefs.getBoolean(KEY_FIRST_LANGUAGE_SWITCH, false)){
					// 1. Set first language switch
					prefs.edit().putBoolean(KEY_FIRST_LANGUAGE_SWITCH, true).commit();
					// 2. Show progressDialog
					AddTitlesTask addTitlesTask = new AddTitlesTask(activityPreferences, value.toString());
					// The first-switch flag is committed before the task starts, so every later
					// language change skips the fill and restarts at once.
					addTitlesTask.execute();
				
				} else {
					restartApplication();
				}
			}
			
			// If new Weight Steps Pref is invalid -> Show message and ask again
			if (preference.getKey().equals(getString(R.string.pref_weight_steps_key))) {
				try{
					// Parsing only validates: "2.5" passes, while "2,5" or an empty entry throws,
					// shows the toast and returns false before any summary code runs, so the
					// summary keeps the previous value.
					Double.valueOf(stringValue);
				} catch (Exception e) {
					Utils.makeToast("Falsches Format, bitte ändere deine Eingabe", activityPreferences);
					return result;
				}
			}
		}
		
		if (preference instanceof ListPreference) {
			// For list preferences, look up the correct display value in
			// the preference's 'entries' list.
			ListPreference listPreference = (ListPreference) preference;
			// findIndexOfValue gives -1 for a value not among the entry values, such as the
			// single-space default of an unset list, and the summary is then left as it was.
			int prefIndex = listPreference.findIndexOfValue(stringValue);
			if (prefIndex >= 0) {
				preference.setSummary(listPreference.getEntries()[prefIndex]);
			}
		} else if (preference instanceof CheckBoxPreference) {
			// Confirm Dialog
			if (preference.getKey().equals(getString(R.string.pref_show_confirm_dialog_key))) {
				preference.setSummary(stringValue.equals("true")? getString(R.string.pref_show_confirm_dialog_checked_summary) : getString(R.string.pref_show_confirm_dialog_not_checked_summary));
			}
			// Notifications
			if (preference.getKey().equals(getString(R.string.pref_show_notifications_key))) {
				preference.setSummary(stringValue.equals("true")? getString(R.string.pref_show_notifications_summary_enabled) : getString(R.string.pref_show_notifications_summary_disabled));
			}
		} else {
			// Weight Steps
			if(preference.getKey().equals(getString(R.string.pref_weight_steps_key)))
				preference.setSummary(getString(R.string.pref_weight_steps_summary_format, stringValue));
			else
				// For other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
		}
		// Every path that reaches here accepts the change, so the new value is persisted.
		return true;
	}
	

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Headers may only open SettingsFragment; any other fragment name is refused.
		if (SettingsFragment.class.getName().equals(fragmentName))
			return true;
		return false;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		loadHeadersFromResource(R.xml.settings, target);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class SettingsFragment extends
	PreferenceFragment {
		public static final int BASIC_SETTINGS_FRAGMENT = 0;
		public static final int CUSTOMIZING_SETTINGS_FRAGMENT = 1;
		public static final int OTHER_SETTINGS_FRAGMENT = 2;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The "settings" argument picks the screen by the three constants above, so each
			// header must supply it as an extra; an unmatched value adds no preferences at all.
			int settings = getArguments().getInt("settings");
			switch(settings){
			case BASIC_SETTINGS_FRAGMENT:
				addPreferencesFromResource(R.xml.settings_basic);
				// The listeners are the activity's methods, so the fragment binds through the
				// static instance set in the activity's onCreate.
				activityPreferences.bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_theme_selection_key)));
				activityPreferences.bindPreferenceOnClickListener(findPreference(getString(R.string.pref_go_pro_key)));
				activityPreferences.bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_language_selection_key)));
				activityPreferences.bindPreferenceOnClickListener(findPreference(getString(R.string.pref_backup_restore_key)));
			
				break;
			case CUSTOMIZING_SETTINGS_FRAGMENT:
				addPreferencesFromResource(R.xml.settings_customisation);
				activityPreferences.bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_show_confirm_dialog_key)));
				activityPreferences.bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_weight_steps_key)));
				activityPreferences.bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_set_recovery_time_key)));
				activityPreferences.bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_show_notifications_key)));
				break;
			case OTHER_SETTINGS_FRAGMENT:
				addPreferencesFromResource(R.xml.settings_other);
				activityPreferences.bindPreferenceOnClickListener(findPreference(getString(R.string.pref_show_tutorial_key)));
				activityPreferences.bindPreferenceOnClickListener(findPreference(getString(R.string.pref_show_change_dialog_key)));
				break;
			}
		}
	}
	
	/**
	 * An inner class so that it can reach the activity's progressDialog field and
	 * restartApplication once the fill is done.
	 */
	private class AddTitlesTask extends AsyncTask<Void, Void, Integer> {
		private Activity mActivity;
		private String mLocale;
		
		public AddTitlesTask(Activity a, String locale) {
			mActivity = a;
			mLocale = locale;
		}
		
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the blocking dialog is up while the
			// database is filled.
			showProgressDialog(mActivity.getString(R.string.add_language), mActivity);
		}
		
		
		/**
		 * Runs off the UI thread and fills the database for the chosen locale without clearing
		 * existing data; the returned value is not used by onPostExecute.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			// Fill Database - without deleting everything
			Utils.firstFillDB(mActivity, mLocale);
			
			return null;
		}
	
		
		@Override
		protected void onPostExecute(Integer result) {
			// The dialog is dismissed before the restart navigates away from this activity.
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			
			restartApplication();
		}
	}
	
	/**
	 * Navigates up to ActivityLandingpage, which leaves this screen, then starts this activity's
	 * own intent again, so the user lands on the same settings screen with the new theme or
	 * language applied.
	 */
	private static void restartApplication(){
		NavUtils.navigateUpTo(activityPreferences, 
				new Intent(Intent.ACTION_MAIN).setClass(activityPreferences, ActivityLandingpage.class));
		activityPreferences.startActivity(activityPreferences.getIntent());
	}
	
	/**
	 * Builds a fresh Configuration carrying only the new locale, e.g. "en" becomes Locale("en"),
	 * and applies it to the base context's resources so strings load in that language right away.
	 */
	protected static void setLocale(String newValue, Activity activity) {
		Locale locale = new Locale(newValue);
		Configuration config = new Configuration();
		config.locale = locale;
		activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
	}
	
	/**
	 * Kept in a field so onPostExecute can dismiss it; it cannot be cancelled by back or outside
	 * touches and keeps the screen on while the database fills.
	 */
	private void showProgressDialog(String text, Activity activity) {
		progressDialog = new ProgressDialog(activity);
		progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		progressDialog.setMessage(text);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	

    /**
     * Checks if Back Button was pressed and returns to MainActivity
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
    	
        // Only a long press of back jumps straight to the landing page; a short press goes through
        // onBackPressed instead.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            	NavUtils.navigateUpTo(this, 
    							new Intent(Intent.ACTION_MAIN).setClass(this, ActivityLandingpage.class));
                return true;
        }
        return false;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The home arrow shares the back path so both leave with the same fade.
    	switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
	        return super.onOptionsItemSelected(item);
    	}
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
    	// Called after super.onBackPressed so the closing transition uses the fade animations.
    	overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
}
