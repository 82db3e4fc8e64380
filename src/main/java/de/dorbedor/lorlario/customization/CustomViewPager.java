package de.dorbedor.lorlario.customization;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager, dessen Wischen zwischen den Seiten abgeschaltet werden kann (siehe
 * ActivityStatistics.setViewPagerSwipable und MySwipeSwitcher).
 */
public class CustomViewPager extends ViewPager {

	private boolean mSwipeable = true;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Abgeschaltet: Touch-Events werden nicht zum Blättern verwendet.
		return mSwipeable && super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Abgeschaltet: Events bleiben bei den Views innerhalb der Seite.
		return mSwipeable && super.onInterceptTouchEvent(ev);
	}

	public void setSwipeable(boolean swipeable) {
		mSwipeable = swipeable;
	}
}
