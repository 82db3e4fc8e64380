package de.dorbedor.lorlario.customization;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Gemeinsame Basis der Tab-Adapter (DataManagementTabsAdapter, StatisticsTabsAdapter).
 * FragmentStatePagerAdapter entfernt bei POSITION_NONE das alte Fragment und holt über getItem
 * ein neues, so dass notifyDataSetChanged die Fragmente wirklich neu erzeugt.
 */
public abstract class MultiPagerAdapter extends FragmentStatePagerAdapter {

	public MultiPagerAdapter(FragmentManager fm) {
		super(fm);
	}
}
