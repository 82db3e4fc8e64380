package de.dorbedor.lorlario.activitys;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.astuetz.PagerSlidingTabStrip;
import com.lorlario.R;

import de.dorbedor.lorlario.activitys.baseactivities.BaseNavDrawerActivity;
import de.dorbedor.lorlario.customization.CustomViewPager;
import de.dorbedor.lorlario.customization.StatisticsTabsAdapter;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

/**
 * Statistics screen with tabs; the pages (overview, detail) come from StatisticsTabsAdapter on a
 * CustomViewPager. The fragments show and hide the SmoothProgressBar while they load.
 */
public class ActivityStatistics extends BaseNavDrawerActivity {

	private PagerSlidingTabStrip mTabs;

	private CustomViewPager mViewPager;
	private StatisticsTabsAdapter mTabsAdapter;
	private SmoothProgressBar mSmoothProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistics);

		mSmoothProgressBar = (SmoothProgressBar) findViewById(R.id.smoothProgressBar);

		setupNavDrawer();
		setupAds();
		setupActionBar();
		setupViews();
	}

	private void setupActionBar() {
		ActionBar ab = getSupportActionBar();
		ab.setIcon(R.drawable.ic_nav_statistics);
		ab.setTitle(R.string.statistics);
	}

	private void setupViews() {
		mTabsAdapter = new StatisticsTabsAdapter(getSupportFragmentManager(), this);

		mViewPager = (CustomViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mTabsAdapter);

		mTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		// The strip builds its tabs from the pager's adapter, so it is bound after setAdapter.
		mTabs.setViewPager(mViewPager);
	}

	public SmoothProgressBar getSmoothProgressBar() {
		return mSmoothProgressBar;
	}

	/**
	 * false: swiping stays with the view inside the page (e.g. the graph), true: swiping changes
	 * the tab. Called by MySwipeSwitcher.
	 */
	public void setViewPagerSwipable(boolean isSwipable) {
		mViewPager.setSwipeable(isSwipable);
	}

	@Override
	protected void onStart() {
		super.onStart();
		setDrawerSelectedItem(4);
	}
}
