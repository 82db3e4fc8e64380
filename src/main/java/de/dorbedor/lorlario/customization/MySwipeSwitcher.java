package de.dorbedor.lorlario.customization;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lorlario.R;

import de.dorbedor.lorlario.activitys.ActivityStatistics;

// Damit kann bestimmt werden ob zum Wischen der ViewPager oder das im ViewPager
// dargestellte Objekt
// benutzt werden kann. Durch ein View, welches das View im ViewPager
// überlagert, kann das
// Wischen abgefangen werden.
@SuppressLint("ViewConstructor")
public class MySwipeSwitcher extends LinearLayout {
	/**
	 * The constructor casts the context, so it must be an ActivityStatistics or construction
	 * throws ClassCastException.
	 */
	ActivityStatistics mContext;
	boolean mIsViewPagerSwipable;

	// isViewPagerSwipable == true -> ViewPager swipable.
	// isViewPagerSwipable == false -> Objekt im ViewPager swipable.
	public MySwipeSwitcher(Context context, boolean isViewPagerSwipable) {
		super(context);
		mContext = (ActivityStatistics) context;
		mIsViewPagerSwipable = isViewPagerSwipable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		ScrollView scrollViewStatisticsDetail = (ScrollView) mContext
				.findViewById(R.id.scrollViewStatisticsDetail);

		// The scroll view may be absent from the current layout; then only the activity flag is
		// set.
		if (scrollViewStatisticsDetail != null)
			scrollViewStatisticsDetail
					.requestDisallowInterceptTouchEvent(!mIsViewPagerSwipable);

		// Runs on every intercepted event, so the flag is applied again on each touch.
		mContext.setViewPagerSwipable(mIsViewPagerSwipable);
		// true verhindert das Weiterleiten an onTouchEvent.
		return true;
	}
}
