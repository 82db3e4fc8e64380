package de.dorbedor.lorlario.utils;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for buttons that repeat while held: one click on press, the next after
 * initialInterval ms and then one every normalInterval ms until the finger is lifted.
 */
public class RepeatListener implements View.OnTouchListener {

	private final Handler mHandler = new Handler();
	private final int mInitialInterval;
	private final int mNormalInterval;
	private final View.OnClickListener mClickListener;
	private View mDownView;

	private final Runnable mRepeater = new Runnable() {
		@Override
		public void run() {
			mHandler.postDelayed(this, mNormalInterval);
			mClickListener.onClick(mDownView);
		}
	};

	public RepeatListener(int initialInterval, int normalInterval, View.OnClickListener clickListener) {
		mInitialInterval = initialInterval;
		mNormalInterval = normalInterval;
		mClickListener = clickListener;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mHandler.removeCallbacks(mRepeater);
			mDownView = view;
			view.setPressed(true);
			mClickListener.onClick(view);
			mHandler.postDelayed(mRepeater, mInitialInterval);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mHandler.removeCallbacks(mRepeater);
			view.setPressed(false);
			mDownView = null;
			return true;
		}
		return false;
	}
}
