/*
 * Supplies the two tabs of the data management pager: position 0 shows the exercise-title list
 * fragment and position 1 the training-title list fragment, each paired with a title string from
 * resources. Every getItem call constructs a new fragment instance.
 */
package de.dorbedor.lorlario.customization;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockListFragment;
import com.lorlario.R;

import de.dorbedor.lorlario.ui.FragmentPractiseTitles;
import de.dorbedor.lorlario.ui.FragmentTrainingTitles;

public class DataManagementTabsAdapter extends MultiPagerAdapter {

	private final Context mContext;

	public DataManagementTabsAdapter(FragmentManager fm, Context context) {
		super(fm);
		mContext = context;
	}

	@Override
	public Fragment getItem(int position) {

		// Stays null for any position other than 0 or 1; getCount limits the pager to those two.
		SherlockListFragment fragment = null;

		switch (position) {
		case 0:
			// Fragment für Übungstitel zurückgeben.
			fragment = new FragmentPractiseTitles();
			break;
		case 1:
			// Fragment für Trainingstitel zurückgeben.
			fragment = new FragmentTrainingTitles();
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
			pageTitle = mContext.getString(R.string.practises);
			break;
		case 1:
			pageTitle = mContext.getString(R.string.trainings);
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
