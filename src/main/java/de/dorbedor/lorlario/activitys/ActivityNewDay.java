/*
 * Hosts the new-training-day screen: onCreate loads the default layout, wraps it into the
 * navigation drawer, shows ads and sets the action bar title and icon, then adds FragmentNewDay
 * only on a fresh start; onStart checks drawer entry 1, the slot of this class in the drawer's
 * screen list.
 */
package de.dorbedor.lorlario.activitys;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.lorlario.R;

import de.dorbedor.lorlario.activitys.baseactivities.BaseNavDrawerActivity;
import de.dorbedor.lorlario.ui.FragmentNewDay;

/**
 * Shows the running training day in FragmentNewDay inside the navigation drawer layout.
 */
public class ActivityNewDay extends BaseNavDrawerActivity {

	private static final String FRAGMENT_TAG = "NewDayFragment";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_default);
		// Must follow setContentView, since it moves the inflated content into the drawer.
		setupNavDrawer();
		setupAds();

		populateActionBar();

		// After a rotation the FragmentManager restores the fragment itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragmentContainer, new FragmentNewDay(), FRAGMENT_TAG).commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		setDrawerSelectedItem(1);
	}

	private void populateActionBar() {
		ActionBar ab = getSupportActionBar();

		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		ab.setDisplayShowTitleEnabled(true);
		ab.setTitle(R.string.new_training_day);
		ab.setIcon(R.drawable.ic_nav_new_day);
	}
}
