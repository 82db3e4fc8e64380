/*
 * Shows the data-management screen: a navigation drawer plus a tab strip over a swipeable pager.
 * onCreate sets the layout, then the drawer, ads, action bar and tabs. The pages come from
 * DataManagementTabsAdapter, which the tab strip reads through the pager. onStart re-highlights
 * this screen's drawer entry, and back closes an open drawer before leaving.
 */
package de.dorbedor.lorlario.activitys;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.astuetz.PagerSlidingTabStrip;
import com.lorlario.R;

import de.dorbedor.lorlario.activitys.baseactivities.BaseNavDrawerActivity;
import de.dorbedor.lorlario.customization.CustomViewPager;
import de.dorbedor.lorlario.customization.DataManagementTabsAdapter;

public class ActivityDataManagement extends BaseNavDrawerActivity {

	private PagerSlidingTabStrip mTabs;

	private CustomViewPager mViewPager;
	private DataManagementTabsAdapter mTabsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_management);

		mViewPager = (CustomViewPager) findViewById(R.id.pager);

		setupNavDrawer();
		setupAds();
		setupActionBar();
		setupViews(savedInstanceState);
	}

	private void setupActionBar() {
		ActionBar ab = getSupportActionBar();
		ab.setIcon(R.drawable.ic_nav_lists);
		ab.setTitle(R.string.datamanagement);

	}

	/**
	 * The adapter gets the support fragment manager and this activity; savedInstanceState is
	 * accepted but not read here.
	 */
	private void setupViews(Bundle savedInstanceState) {
		mTabsAdapter = new DataManagementTabsAdapter(getSupportFragmentManager(), this);

		mViewPager = (CustomViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mTabsAdapter);

		mTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		// The pager must already have its adapter, because the tab strip builds its tabs from the
		// pager's adapter.
		mTabs.setViewPager(mViewPager);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// store tab in case the activity is recreated due to a rotation
		outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Done in onStart rather than onCreate so the drawer highlight is set again each time the
		// user returns to this screen.
		setDrawerSelectedItem(3);
	}

	@Override
	public void onBackPressed() {
		// close navigation drawer if it is opened on back pressed
		if (isDrawerOpen()) {
			closeDrawer();
		} else {
			super.onBackPressed();
		}
	}
}
