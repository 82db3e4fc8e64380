package de.dorbedor.lorlario.activitys.baseactivities;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.lorlario.R;

import de.dorbedor.lorlario.activitys.ActivityDataManagement;
import de.dorbedor.lorlario.activitys.ActivityLandingpage;
import de.dorbedor.lorlario.activitys.ActivityNewDay;
import de.dorbedor.lorlario.activitys.ActivityPreferences;
import de.dorbedor.lorlario.activitys.ActivityStatistics;
import de.dorbedor.lorlario.activitys.ActivityTrainings;
import de.dorbedor.lorlario.utils.Utils;

/**
 * Base of the screens with the navigation drawer. setupNavDrawer() (after setContentView) puts the
 * content view into a DrawerLayout together with a list of R.array.nav_drawer_items; the entries
 * are in the order of SCREENS. The action bar's home button opens and closes the drawer.
 */
public class BaseNavDrawerActivity extends BaseAdsActivity {
	// Reihenfolge wie R.array.nav_drawer_items und setDrawerSelectedItem(int)
	private static final Class<?>[] SCREENS = {
			ActivityLandingpage.class,		// 0
			ActivityNewDay.class,			// 1
			ActivityTrainings.class,		// 2 Verlauf
			ActivityDataManagement.class,	// 3
			ActivityStatistics.class,		// 4
			ActivityPreferences.class };	// 5 Einstellungen (ohne Action: ab Honeycomb die Header)

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private int mSelectedItem = -1;

	protected void setupNavDrawer() {
		// android.R.id.content is the content parent with and without the native action bar
		ViewGroup contentParent = (ViewGroup) findViewById(android.R.id.content);
		View content = contentParent.getChildAt(0);
		contentParent.removeView(content);

		mDrawerLayout = new DrawerLayout(this);
		mDrawerLayout.addView(content, new DrawerLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mDrawerList = new ListView(this);
		mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		int itemLayout = Utils.isHoneycombOrHigher() ? android.R.layout.simple_list_item_activated_1
				: android.R.layout.simple_list_item_1;
		mDrawerList.setAdapter(new ArrayAdapter<String>(this, itemLayout,
				getResources().getStringArray(R.array.nav_drawer_items)));

		// Fester Hintergrund in der Hintergrundfarbe des Themes, damit die Liste lesbar ist
		TypedValue background = new TypedValue();
		getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
		if (background.type >= TypedValue.TYPE_FIRST_COLOR_INT && background.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			mDrawerList.setBackgroundColor(background.data);
		} else if (background.resourceId != 0) {
			mDrawerList.setBackgroundResource(background.resourceId);
		}

		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				closeDrawer();
				if (position != mSelectedItem) {
					startScreen(position);
				}
			}
		});

		int drawerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240,
				getResources().getDisplayMetrics());
		mDrawerLayout.addView(mDrawerList, new DrawerLayout.LayoutParams(
				drawerWidth, ViewGroup.LayoutParams.MATCH_PARENT, GravityCompat.START));

		// Die Fragmente blenden ihre Menüeinträge bei offenem Drawer aus
		mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				supportInvalidateOptionsMenu();
			}
		});

		contentParent.addView(mDrawerLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		if (mSelectedItem >= 0) {
			mDrawerList.setItemChecked(mSelectedItem, true);
		}

		getSupportActionBar().setHomeButtonEnabled(true);
	}

	private void startScreen(int position) {
		if (position < 0 || position >= SCREENS.length) {
			return;
		}
		Intent intent = new Intent(this, SCREENS[position]);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && mDrawerLayout != null) {
			if (isDrawerOpen()) {
				closeDrawer();
			} else {
				mDrawerLayout.openDrawer(mDrawerList);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Back closes an open drawer first and leaves the screen only when the drawer is closed.
	 */
	@Override
	public void onBackPressed() {
		if (isDrawerOpen()) {
			closeDrawer();
		} else {
			super.onBackPressed();
		}
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mDrawerList);
	}

	public void closeDrawer() {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mDrawerList);
		}
	}

	/**
	 * Marks the entry of the current screen; picking it again only closes the drawer.
	 */
	public void setDrawerSelectedItem(int position) {
		mSelectedItem = position;
		if (mDrawerList != null) {
			mDrawerList.setItemChecked(position, true);
		}
	}
}
