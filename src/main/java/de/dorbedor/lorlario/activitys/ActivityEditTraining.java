/*
 * Shows the exercises of one training day through FragmentEditTraining. onCreate reads the day id
 * and a total-weight update flag from the extras, using the keys defined in ActivityEditPractise,
 * and places the fragment. On the first visit a ShowcaseView tutorial overlay is shown once, and a
 * preference keeps it from showing again. The up button goes through onBackPressed with a fade.
 */
package de.dorbedor.lorlario.activitys;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.github.espiandev.showcaseview.ShowcaseView;
import com.lorlario.R;

import de.dorbedor.lorlario.activitys.baseactivities.BaseAdsActivity;
import de.dorbedor.lorlario.ui.FragmentEditTraining;

public class ActivityEditTraining extends BaseAdsActivity {

	private long dayID;
	private String dayTitle;
	private String dayNote;
	private long dayDate;

	private boolean shouldUpdateTotalWeight;
	private ShowcaseView sv;
	private Display display;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		setContentView(getLayoutInflater().inflate(R.layout.activity_edit_training, null));
		setupAds();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			dayID = extras.getLong(ActivityEditPractise.KEY_DAY_ID);
			// Bundle.getBoolean returns false when the key is absent, so only a return from
			// ActivityEditPractise sets this to true.
			shouldUpdateTotalWeight = extras.getBoolean(ActivityEditPractise.KEY_SHOULD_UPDATE_TOTAL_WEIGHT);

			ActionBar actionBar = getSupportActionBar();
			actionBar.setHomeButtonEnabled(true);

			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setIcon(R.drawable.ic_nav_trainings);

			FragmentEditTraining practisesOfDayFragment = FragmentEditTraining.newInstance(dayID, shouldUpdateTotalWeight);

			changeFragment(practisesOfDayFragment, FragmentEditTraining.TAG, false);

			// The default true shows the tutorial on the first visit. The flag is cleared right
			// away with a synchronous commit, so the tutorial appears only once.
			if (prefs.getBoolean("show_tutorial_training_practises", true)) {
				createTutorial();
				prefs.edit().putBoolean("show_tutorial_training_practises", false).commit();
			}

		}

	}

	private void createTutorial() {
		display = getWindowManager().getDefaultDisplay();

		ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();

		co.hideOnClickOutside = false;

		// The showcase center is placed at 2/5 of the width and 1/5 of the height using integer
		// math, so a 480x800 display gives (192, 160).
		sv = ShowcaseView.insertShowcaseView(display.getWidth() * 2 / 5, display.getHeight() * 1 / 5, this,
				getString(R.string.tut_trainings_practsies_title), getString(R.string.tut_trainings_practsies_content), co);
		// Draws the showcase indicator at half size.
		sv.setShowcaseIndicatorScale(0.5f);

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The default onBackPressed finishes this activity, and the override below replaces
			// the closing animation with a fade.
			onBackPressed();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Replaces whatever is in the placeholder and tags the fragment so it can be found again;
	 * back-stack entry only when isAddToBackStack is true.
	 */
	private void changeFragment(Fragment newFragment, String tag, boolean isAddToBackStack) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Animations apply only to operations added after them, so they are set before replace.
		ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		ft.replace(R.id.placeholder, newFragment, tag);
		if (isAddToBackStack) {
			ft.addToBackStack(null);
		}
		ft.commit();
	}
}
