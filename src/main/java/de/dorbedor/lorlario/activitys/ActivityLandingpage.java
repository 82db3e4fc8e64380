/*
 * Runs the app's home screen. On creation it sets up the drawer and action bar, picks ads, an
 * upgrade banner or neither, plays a one-time animated tutorial and starts one-off upgrade jobs.
 * Those jobs run as AsyncTasks against the days, practises and repeats content providers, and each
 * is gated by a boolean preference that is cleared once it starts. The first-launch flag read
 * during onCreate is cleared later in onStart, which also seeds the database. Button clicks open
 * other screens, and billing inventory results feed back into the ad decision.
 */
package de.dorbedor.lorlario.activitys;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.github.espiandev.showcaseview.ShowcaseView;
import com.github.espiandev.showcaseview.anim.AnimationUtils;
import com.lorlario.R;

import de.cketti.library.changelog.ChangeLog;
import de.dorbedor.lorlario.activitys.baseactivities.BaseBillingActivity;
import de.dorbedor.lorlario.contentprovider.MyDaysContentProvider;
import de.dorbedor.lorlario.contentprovider.MyPractisesContentProvider;
import de.dorbedor.lorlario.contentprovider.MyRepeatsContentProvider;
import de.dorbedor.lorlario.inappbilling.BuyPremiumActivity;
import de.dorbedor.lorlario.inappbilling.IabResult;
import de.dorbedor.lorlario.inappbilling.Inventory;
import de.dorbedor.lorlario.inappbilling.Purchase;
import de.dorbedor.lorlario.utils.AdvancedSettings;
import de.dorbedor.lorlario.utils.Utils;

import java.util.ArrayList;

public class ActivityLandingpage extends BaseBillingActivity
{
	/**
	 * Hand image for the tutorial gesture; it is replaced by a freshly inflated view on every
	 * animation cycle.
	 */
	private View mHandy;
	private SharedPreferences mPrefs;
	/**
	 * Static and shared with AsyncTaskBereinigeDatenbank, which creates it in onPreExecute and
	 * dismisses it in onPostExecute.
	 */
	private static ProgressDialog progressDialog;
	/**
	 * Preference key for the one-off cleanup job; a missing value reads as true, meaning the job
	 * is still pending.
	 */
	private final String KEY_BEREINIGE_DATENBANK = "bereinigeDatenbank";
	/**
	 * Preference key for the one-off total-weight recalculation; a missing value reads as true,
	 * meaning it is still pending.
	 */
	private final String KEY_UPDATE_TRAININGS_TOTALWEIGHT = "updatingTrainingsTotalweight";
	private boolean isCleaningDB = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_landingpage);

		// Must be set before the helpers below, since all of them read or write these preferences.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		setupNavDrawer();
		setupActionBar();
		showAdsOrBanner();
		createTutorial();
		// On a fresh install isFirstLaunch() is still true here because onStart has not run yet,
		// so both upgrade jobs are skipped and their flags are cleared.
		doUpdate();
	}

	private void setupActionBar()
	{
		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.ic_ab_logo);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
	}

	/**
	 * Shows the ad container for ten calls in a row, then the banner on the eleventh, and then
	 * starts over. Example: a stored count of 9 shows ads and saves 10; the next call sees 10,
	 * shows the banner and saves 0. Premium users see neither.
	 */
	private void showAdsOrBanner()
	{
		boolean isPremium = AdvancedSettings.hasPurchasedX(this);
		View banner =  findViewById(R.id.goPro);
		View adsContainer = findViewById(R.id.werbungsContainer);

		// Wenn kein Premiumuser
		if (!isPremium)
		{
			int numberOfShownAds = 0;

			try
			{
				// The count is stored as a string; a missing or unparsable value leaves it at 0.
				numberOfShownAds = Integer.parseInt(mPrefs.getString("numberOfShownAds", "0"));
			}
			catch (Exception e) {}

			if (numberOfShownAds < 10)
			{	
				Log.d("de.dorbedor.lorlario", this.getTitle() + "- Premiumstatus: "+ isPremium + " | Gezeigte Ads: " + numberOfShownAds + "| sollte Werbung statt Banner anzeigen!");

				setupAds();
				banner.setVisibility(View.GONE);

				numberOfShownAds++;
			}
			else if (numberOfShownAds >= 10)
			{
				
				Log.d("de.dorbedor.lorlario", this.getTitle() + "- Premiumstatus: "+ isPremium + " | Gezeigte Ads: " + numberOfShownAds + "| sollte das Banner anzeigen!");

				adsContainer.setVisibility(View.GONE);
				banner.setVisibility(View.VISIBLE);

				numberOfShownAds = 0;
			}

			// Only non-premium calls persist the counter, so becoming premium leaves the last
			// count in place.
			mPrefs.edit().putString("numberOfShownAds", String.valueOf(numberOfShownAds)).commit();
			Log.d("de.dorbedor.lorlario", this.getTitle() + "- Premiumstatus: "+ isPremium + " | Speichere "+ numberOfShownAds + " gezeigte Ads");
		}
		else
		{
			Log.d("de.dorbedor.lorlario", this.getTitle() + "- Premiumstatus: "+ isPremium + " | Sollte nichts anzeigen, da wir Premium User sind");

			banner.setVisibility(View.GONE);
			adsContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs only while the preference is unset or true, and clears it straight after, so the
	 * tutorial shows at most once.
	 */
	private void createTutorial()
	{
		if (mPrefs.getBoolean("show_tutorial_newday", true))
		{	
			ShowcaseView.ConfigOptions config = new ShowcaseView.ConfigOptions();
			config.hideOnClickOutside = false;

			final ShowcaseView sv = ShowcaseView.insertShowcaseViewWithType(
					ShowcaseView.ITEM_ACTION_HOME, 0, 
					this,
					getString(R.string.tut_newDay_title), getString(R.string.tut_newDay_content),
					config);

			// Offsets converted from dp so the hand swipes right by 160 dp at the same height on
			// every screen density.
			final float offsetStartX = Utils.dpToPx(this, -10);
			final float offsetStartY = Utils.dpToPx(this, 100);
			final float offsetEndX = Utils.dpToPx(this, 150);
			final float offsetEndY = Utils.dpToPx(this, 100);

			animateGesture(offsetStartX, offsetStartY, offsetEndX, offsetEndY, sv);

			mPrefs.edit().putBoolean("show_tutorial_newday", false).commit();
		}
	}

	/**
	 * Plays the swipe endlessly: each animation end removes the hand, and this method calls itself
	 * to inflate a new hand and play the swipe again.
	 */
	public void animateGesture(final float offsetStartX, final float offsetStartY, final float offsetEndX, final float offsetEndY, final ShowcaseView sv)
	{
		mHandy = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
				inflate(R.layout.handy, null);

		// The hand is attached to the showcase overlay, so it draws above the dimmed screen.
		sv.addView(mHandy);

		moveHand(offsetStartX, offsetStartY, offsetEndX, offsetEndY, new AnimationUtils.AnimationEndListener()
		{
			@Override
			public void onAnimationEnd()
			{
				sv.removeView(mHandy);
				animateGesture(offsetStartX, offsetStartY, offsetEndX, offsetEndY, sv);
			}

		});
	}

	private void moveHand(float offsetStartX, float offsetStartY, float offsetEndX, float offsetEndY, AnimationUtils.AnimationEndListener listener)
	{
		AnimationUtils.createMovementAnimation(mHandy, 0f, 0f, offsetStartX, offsetStartY, offsetEndX, offsetEndY, listener).start();
	}

	/**
	 * Removes two preference keys, shows the changelog when it reports a first run, and then
	 * starts each one-off data job whose flag is still true on a launch that is not the first.
	 */
	private void doUpdate()
	{		
		SharedPreferences.Editor editor = mPrefs.edit();

		// Dropped so these keys no longer linger in the preferences.
		editor.remove("show_tutorial");
		editor.remove("training_day_date");
		editor.commit();

		// Show a changelog if the version changed
		ChangeLog cl = new ChangeLog(this);
		if (cl.isFirstRun())
		{
			cl.getLogDialog().show();			
		}

		// Datenbank bereinigen
		isCleaningDB = mPrefs.getBoolean(KEY_BEREINIGE_DATENBANK, true);

		// Ausführen am Anschluss der Upgrade dialoges (Log...)
		if(!isFirstLaunch() && isCleaningDB)
		{
			new AsyncTaskBereinigeDatenbank().execute();
			// Cleared right away, so a restart before the task finishes will not start it a second
			// time.
			mPrefs.edit().putBoolean(KEY_BEREINIGE_DATENBANK, false).commit();
		}
		else
		{	// Ggf. schon bereinigt; auf Sicherheit auf false setzen
			mPrefs.edit().putBoolean(KEY_BEREINIGE_DATENBANK, false).commit();
		}

		boolean isUpdatingTrainings = mPrefs.getBoolean(KEY_UPDATE_TRAININGS_TOTALWEIGHT, true);


		// Ausführen am Anschluss des Upgrade dialoges (Log...)
		if (!isFirstLaunch() && isUpdatingTrainings)
		{

			// Writes each day's total column as the sum of number × weight over all repeats of all
			// its practises. Example: repeats (10, 50.0) and (8, 60.0) give 500 + 480 = 980.0.
			AsyncTask<Void, Void, Void> updateTotalWeightTask = new AsyncTask<Void, Void, Void>()
			{
				// This field shadows the static progressDialog, so this task and the cleanup task
				// each manage their own dialog.
				private ProgressDialog progressDialog;

				@Override
				protected void onPreExecute()
				{
					// Creates the dialog that doInBackground later updates; it must exist before
					// setMax and setProgress are called.
					showProgressDialog(getString(R.string.msg_update_trainings_with_total_weight), ProgressDialog.STYLE_HORIZONTAL, ActivityLandingpage.this);
					super.onPreExecute();
				}

				@Override
				protected Void doInBackground(Void... params)
				{
					int index = 0;

					Cursor cTrainings = getContentResolver().query(MyDaysContentProvider.CONTENT_URI, null, null, null, null);
					if (cTrainings != null)
					{
						// Wir wollen die Anzahl aller Trainings im Balken anzeigen
						progressDialog.setMax(cTrainings.getCount());

						// index counts processed days, so the bar reaches its max after the last
						// day.
						while(cTrainings.moveToNext())
						{
							// Jedes Trainings-Update erhöht unseren Fortschrittsbalken
							index++;
							double totalWeight = 0;

							long trainingID = cTrainings.getLong(cTrainings.getColumnIndexOrThrow("_id"));

							// Practises are linked to their day through ID_TableDays, and repeats
							// to their practise through ID_TablePractises.
							Cursor cPractises = getContentResolver().query(MyPractisesContentProvider.CONTENT_URI, null, "ID_TableDays=" +trainingID, null, null);
							if (cPractises != null)
							{
								while(cPractises.moveToNext())
								{
									long practiseID = cPractises.getLong(cPractises.getColumnIndexOrThrow("_id"));

									Cursor cRepeats = getContentResolver().query(MyRepeatsContentProvider.CONTENT_URI, null, "ID_TablePractises=" +practiseID, null, null);
									if (cRepeats != null)
									{
										while(cRepeats.moveToNext())
										{
											totalWeight += cRepeats.getInt(cRepeats.getColumnIndexOrThrow("number")) * cRepeats.getDouble(cRepeats.getColumnIndexOrThrow("weight"));
										}
									}

									cRepeats.close();
								}
							}

							cPractises.close();

							// Update:
							ContentValues values = new ContentValues();
							values.put("total", totalWeight);

							// Each day is updated by its own _id, one update per day.
							getContentResolver().update(MyDaysContentProvider.CONTENT_URI, values, "_id=" + trainingID, null);


							// Update Fortschrittsbalken
							progressDialog.setProgress(index);
						}
					}

					cTrainings.close();

					return null;
				}

				@Override
				protected void onPostExecute(Void result)
				{
					if (progressDialog != null)
						if (progressDialog.isShowing())
							progressDialog.dismiss();

					super.onPostExecute(result);
				}

				// Fortschrittsbalken method
				public void showProgressDialog(String message, int progressBarStyle, Context context)
				{
					// Assigns the task's own field, not the activity's static dialog.
					progressDialog = new ProgressDialog(context);
					// Display bleibt während des Dialogs eingeschaltet
					progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

					if (message != null) progressDialog.setMessage(message);

					progressDialog.setProgressStyle(progressBarStyle);
					// Not cancelable, so the user cannot dismiss the progress bar and reach the
					// app while totals are still being written.
					progressDialog.setCancelable(false);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
				}
			};

			updateTotalWeightTask.execute();

			// Cleared as soon as the task starts, matching the cleanup job.
			mPrefs.edit().putBoolean(KEY_UPDATE_TRAININGS_TOTALWEIGHT, false).commit();
		}
		else
		{
			// Ggf. Trainings schon upgedatet; auf Sicherheit auf false setzen
			mPrefs.edit().putBoolean(KEY_UPDATE_TRAININGS_TOTALWEIGHT, false).commit();
		}
	}

	/**
	 * True until onStart stores false, which happens on the very first start.
	 */
	private boolean isFirstLaunch()
	{
		return mPrefs.getBoolean("isFirstLaunch", true);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The flag is cleared before FillDB starts, so a later onStart will not seed the data
		// again.
		if(isFirstLaunch())
		{
			// SharedPreferences updaten
			SharedPreferences.Editor editor = mPrefs.edit();

			// Hat sich ausgeführt -> auf false
			editor.putBoolean("isFirstLaunch", false);
			editor.commit();

			// Datenbank beim ersten Start mit Daten füllen
			FillDB fillDB = new FillDB(this);
			fillDB.execute();
		}

		// Marks the drawer's first entry as the current screen every time this activity becomes
		// visible.
		setDrawerSelectedItem(0);
	}

	/**
	 * Deletes orphans. A repeat whose practise is missing is deleted by its own _id. A practise
	 * whose day is missing is deleted along with all of its repeats. Practises that have no
	 * repeats are never visited.
	 */
	private class AsyncTaskBereinigeDatenbank extends AsyncTask<Void, Void, Void>
	{	
		@Override
		protected void onPreExecute()
		{
			// Display bleibt während des Dialogs eingeschaltet
			progressDialog = new ProgressDialog(ActivityLandingpage.this);
			// Keeps the screen on while the dialog is showing.
			progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			progressDialog.setMessage("Bereinige Datenbank...");
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);

			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params)
		{ // Übungen ohne Trainingstag und Wiederholungen ohne Übung löschen

			Cursor allRepeats = getContentResolver().query(MyRepeatsContentProvider.CONTENT_URI, null, null, null, null);
			ArrayList<Long> practisesToDelete = new ArrayList<Long>();
			ArrayList<Long> repeatsToDelete = new ArrayList<Long>();

			while (allRepeats.moveToNext())
			{
				long practiseID = allRepeats.getLong(allRepeats.getColumnIndexOrThrow("ID_TablePractises"));

				Cursor practiseOfTheRepeat = getContentResolver().query(
						MyPractisesContentProvider.CONTENT_URI,
						null,
						"_id="+practiseID,
						null,
					null);

				// An empty result means the repeat points to a practise that no longer exists.
				if(practiseOfTheRepeat.moveToNext())
				{
					Cursor dayOfPractise = getContentResolver().query(
							MyDaysContentProvider.CONTENT_URI,
							null,
							"_id="+practiseOfTheRepeat.getLong(practiseOfTheRepeat.getColumnIndex("ID_TableDays")),
							null,
						null);

					// Closed here because only its ID_TableDays value was needed.
					practiseOfTheRepeat.close();

					// Wenn dieser Wiederholung ein nicht existenter Tag zugeordnet ist
					if(!dayOfPractise.moveToNext()) 
					{
						// zum löschen markieren
						practisesToDelete.add(practiseID);
					}
					// A practise is added to the list once for each of its repeats, so the same id
					// can appear more than once.
					dayOfPractise.close();
				}
				else
				{
					practiseOfTheRepeat.close();
					repeatsToDelete.add(allRepeats.getLong(allRepeats.getColumnIndexOrThrow("_id")));
				}
			}

			allRepeats.close();

			// Deletions happen only after allRepeats is closed, so rows are never removed while
			// that cursor is being walked.
			for(Long practiseIDToDelete : practisesToDelete)
			{
				getContentResolver().delete(MyPractisesContentProvider.CONTENT_URI, "_id=" + practiseIDToDelete, null);
				// Also removes the practise's other repeats, including any that had not yet been
				// looked at.
				getContentResolver().delete(MyRepeatsContentProvider.CONTENT_URI, "ID_TablePractises=" + practiseIDToDelete, null);
			}			

			for(Long repeatIDToDelete : repeatsToDelete)
			{
				getContentResolver().delete(MyRepeatsContentProvider.CONTENT_URI, "_id=" + repeatIDToDelete, null);
			} 

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (progressDialog.isShowing()) progressDialog.dismiss();

			// Datenbank als bereinigt markieren
			isCleaningDB = false;
			// Writes false again; doUpdate already stored false when this task was started.
			mPrefs.edit().putBoolean(KEY_BEREINIGE_DATENBANK, isCleaningDB).commit();
		}
	}

	/**
	 * Back closes an open drawer first. Otherwise it asks for confirmation when the preference is
	 * true or unset, and exits directly when it is false.
	 */
	@Override
	public void onBackPressed()
	{
		// Wenn der Navigation-Drawer geöffnet ist schließen und kein anderes Verhalten starten
		if (isDrawerOpen())
		{
			closeDrawer();
		}
		else if (mPrefs.getBoolean(getString(R.string.pref_show_confirm_dialog_key), true))
		{
			AlertDialog.Builder warning = new AlertDialog.Builder(this);
			warning.setMessage(R.string.confirm_dialog_title);
			warning.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
					// Called from the OK handler, so leaving only happens after the user confirms.
					ActivityLandingpage.super.onBackPressed();         
				}
			});

			// A null listener means Cancel just closes the dialog and the activity stays open.
			warning.setNegativeButton(R.string.btn_Cancel, null);

			warning.show();
		}
		else super.onBackPressed();
	}
	
	@Override
	public void onGoProBannerClicked(View view)
	{
		Intent intent = new Intent(this, BuyPremiumActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * Any view id not listed leaves intent null, so nothing is started.
	 */
	public void onClick(View view)
	{
		Intent intent = null;

		switch (view.getId())
		{
		case R.id.btnNewDay:
			
			intent = new Intent(this, ActivityNewDay.class);
			// CLEAR_TOP reuses an existing instance of the target screen in the back stack and
			// closes the screens above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			break;
			
		case R.id.btnManageTitles:
			
			intent = new Intent(this, ActivityDataManagement.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			break;
			
		case R.id.btnTrainings:
			
			intent = new Intent(this, ActivityTrainings.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			break;
			
		case R.id.btnStatistics:
			
			intent = new Intent(this, ActivityStatistics.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			break;
		}

		if(intent != null)
		{
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	}

	private class FillDB extends AsyncTask<Void, Void, Integer>
	{
		private Context mContext;

		public FillDB(Context mContext)
		{
			this.mContext = mContext;
		}

		@Override
		protected void onPreExecute(){}

		@Override
		protected Integer doInBackground(Void... arg0)
		{
			// The language preference falls back to "de" when unset and decides which language the
			// seeded exercises use.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.mContext);

			// Beim ersten Actvity-start, die Datenbank mit System-Übungen
			// füllen
			Utils.firstFillDB(this.mContext, prefs.getString(getString(R.string.pref_language_selection_key), "de"));
			return null;
		}
	}

	/**
	 * On failure it reports the error and leaves the stored premium state as it was. On success
	 * the user counts as premium only when a premium purchase exists and its payload passes
	 * verifyDeveloperPayload.
	 */
	@Override
	public void checkForPremium(IabResult result, Inventory inventory)
	{
		Log.d("de.dorbedor.lorlario", "Query inventory finished.");

		// Is it a failure?
		if (result.isFailure())
		{
			Utils.complain("Failed to query inventory: " + result, ActivityLandingpage.this);
		}
		else
		{
			Log.d("de.dorbedor.lorlario", "Query inventory was successful.");

			boolean mIsPremium;

			/*
			 * Check for items we own. Notice that for each purchase, we check
			 * the developer payload to see if it's correct! See
			 * verifyDeveloperPayload().
			 */

			// Do we have the premium upgrade?
			Purchase premiumPurchase = inventory.getPurchase("de.dorbedor.lorlario.premium");
			mIsPremium = (premiumPurchase != null && BuyPremiumActivity.verifyDeveloperPayload(premiumPurchase));

			Log.d("de.dorbedor.lorlario", "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));

			// Stored so that showAdsOrBanner, which reads hasPurchasedX, sees the new state.
			AdvancedSettings.setLastUpgradeState(this, mIsPremium);

			// Update the UI
			Log.d("de.dorbedor.lorlario", "Initial inventory query finished; updating UI.");

			// Each call advances the non-premium ad counter again, so a launch that receives
			// inventory results moves it on by two.
			showAdsOrBanner();
		}
	}
}
