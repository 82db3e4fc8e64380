/*
 * Supplies the two tabs of the statistics pager: position 0 shows the overview fragment and
 * position 1 the detail fragment, with matching title strings from resources. Every getItem call
 * constructs a new fragment instance.
 */
package de.dorbedor.lorlario.customization;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorlario.R;

import de.dorbedor.lorlario.ui.FragmentStatisticsDetail;
import de.dorbedor.lorlario.ui.FragmentStatisticsOverview;

public class StatisticsTabsAdapter extends MultiPagerAdapter  {

	private final Context mContext;

	public StatisticsTabsAdapter(FragmentManager fm, Context context) {
		super(fm);
		mContext = context;
	}

	@Override
	public Fragment getItem(int position) {

		// Stays null for positions outside 0 and 1; getCount reports exactly two pages, so only
		// those are requested.
		SherlockFragment fragment = null;
		
		switch (position) {
		case 0:
			// Fragment für die Statisik-Übersicht zurückgeben.
			fragment = new FragmentStatisticsOverview();
			break;
		case 1:
			// Fragment für das Statistik-Detail zurückgeben.
			fragment = new FragmentStatisticsDetail();
			break;
		}
		return fragment;

	}

	@Override
	public int getCount() {
		return 2;

	}

	@Override
	public CharSequence getPageTitle(int position) {


		// Same position mapping as getItem; other positions yield null.
		String pageTitle = null;
		switch (position) {
		case 0:
			pageTitle = mContext.getString(R.string.statistics_overview);
			break;
		case 1:
			pageTitle = mContext.getString(R.string.statistics_detail);
			break;
		}

		return pageTitle;

	}

	/**
	 * damit bei ViewPager auf den Adapter Notify ein update der Fragmente
	 * ausgeführt wird.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
