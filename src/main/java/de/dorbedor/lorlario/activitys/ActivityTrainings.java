/*
 * Shows the training history screen within the navigation drawer layout: onCreate sets up the
 * drawer, ads and action bar, then places a FragmentTrainings in the container, hiding the ad
 * container once a purchase is detected. Fragment changes go through a lazily created transaction
 * that replaceFragment fills and commitTransactions commits and clears, so each replacement runs
 * in a fresh transaction with fade animations.
 */
package de.dorbedor.lorlario.activitys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.lorlario.R;

import de.dorbedor.lorlario.activitys.baseactivities.BaseNavDrawerActivity;
import de.dorbedor.lorlario.ui.FragmentTrainings;
import de.dorbedor.lorlario.utils.AdvancedSettings;

public class ActivityTrainings extends BaseNavDrawerActivity {
	
	private FragmentManager mFragmentManager;
	private FragmentTransaction mFragmentTransaction;
	private String FRAGMENT_TAG = "ViewLogsFragment";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_default);
		setupNavDrawer();
		setupAds();
		
		mFragmentManager = getSupportFragmentManager();
		populateActionBar();
		
		replaceFragment(R.id.fragmentContainer, new FragmentTrainings(), FRAGMENT_TAG);
		
		// Show Ad only if it's the Lite version
        findViewById(R.id.werbungsContainer).setVisibility(AdvancedSettings.hasPurchasedX(this) ? View.GONE : View.VISIBLE);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Reselects drawer entry 2 each time the screen starts, so returning from another screen
		// highlights it again.
		setDrawerSelectedItem(2);
	}
	
	
	@Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the activity when the drawer is closed.
        if (isDrawerOpen()){
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }
	
	private void populateActionBar(){
		ActionBar ab = getSupportActionBar();
		
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		ab.setDisplayShowTitleEnabled(true);
		ab.setTitle(R.string.history);
		ab.setIcon(R.drawable.ic_nav_trainings);
	}
	
	/**
	 * Replaces the fragment based on the FragmentManager and the Layout's id
	 */
	protected void replaceFragment(int id, Fragment f, String tag) {
		ensureTransaction();
		mFragmentTransaction.replace(id, f, tag);
		commitTransactions();
	}
	
	/**
	 * Loads mFragmentTransaction. 
	 * @return the current FragmentTransaction
	 */
	protected FragmentTransaction ensureTransaction() {
	    // Created once and reused until commitTransactions; the fade animations set here apply to
	    // every operation added to it.
	    if (mFragmentTransaction == null) {
	        mFragmentTransaction = mFragmentManager.beginTransaction();
	        mFragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
	    }
	    return mFragmentTransaction;
	}

	/**
	 * Commits mFragmentTransaction if not empty
	 */
	protected void commitTransactions() {
	    // An empty transaction is kept rather than committed; after a commit the field is cleared
	    // because a committed transaction cannot be committed again, and the next
	    // ensureTransaction starts a new one.
	    if (mFragmentTransaction != null && !mFragmentTransaction.isEmpty()) {
	        mFragmentTransaction.commit();
	        mFragmentTransaction = null;
	    }
	}
}
