/*
 * Stand-in for ShowcaseView (com.github.espiandev.showcaseview): not the real library. No registry
 * serves it, so this small replacement was written from this app's calls only. It lays a dim
 * overlay with a title, a text and an OK button over the activity's window, marks a point, a view
 * or an action bar item with a circle and removes itself when OK is tapped.
 */
package com.github.espiandev.showcaseview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ShowcaseView extends RelativeLayout implements View.OnClickListener {

	/** Type for insertShowcaseViewWithType: the action bar's home (the id is not used). */
	public static final int ITEM_ACTION_HOME = 0;
	/** Type for insertShowcaseViewWithType: an action bar item, found by its id. */
	public static final int ITEM_ACTION_ITEM = 3;

	/** Radius of the circle at indicator scale 1, in dp. */
	private static final float RADIUS_DP = 94f;
	/** Distance of a corner mark from the window's edges, in dp (about half an action bar). */
	private static final float CORNER_DP = 28f;

	public static class ConfigOptions {
		/** true: a tap outside the circle hides the showcase as well. */
		public boolean hideOnClickOutside = false;
	}

	public interface OnShowcaseEventListener {
		void onShowcaseViewHide(ShowcaseView showcaseView);

		void onShowcaseViewShow(ShowcaseView showcaseView);
	}

	private final Activity mActivity;
	private final ConfigOptions mOptions;
	private final float mDensity;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final LinearLayout mTextBlock;
	private OnShowcaseEventListener mListener;
	private float mScale = 1f;
	private boolean mTextAtTop = false;

	// Was markiert wird: ein fester Punkt, eine View oder ein Action-Bar-Eintrag (Typ und Id)
	private float mPointX;
	private float mPointY;
	private View mTargetView;
	private boolean mHasTargetView;
	private int mItemType = -1;
	private int mItemId;

	private ShowcaseView(Activity activity, String title, String text, ConfigOptions options) {
		super(activity);
		mActivity = activity;
		mOptions = options;
		mDensity = activity.getResources().getDisplayMetrics().density;
		int margin = (int) (16 * mDensity);

		Button ok = new Button(activity);
		ok.setId(android.R.id.button1);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(this);
		LayoutParams okParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		okParams.addRule(ALIGN_PARENT_BOTTOM);
		okParams.addRule(ALIGN_PARENT_RIGHT);
		okParams.setMargins(margin, margin, margin, margin);
		addView(ok, okParams);

		mTextBlock = new LinearLayout(activity);
		mTextBlock.setOrientation(LinearLayout.VERTICAL);
		mTextBlock.setPadding(margin, margin, margin, margin);
		TextView txtTitle = new TextView(activity);
		txtTitle.setText(title);
		txtTitle.setTextColor(Color.WHITE);
		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
		mTextBlock.addView(txtTitle);
		TextView txtText = new TextView(activity);
		txtText.setText(text);
		txtText.setTextColor(Color.WHITE);
		txtText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mTextBlock.addView(txtText);
		addView(mTextBlock, textParams());

		// Taps must not reach the screen below
		setClickable(true);
	}

	public static ShowcaseView insertShowcaseView(float x, float y, Activity activity, String title,
			String text, ConfigOptions options) {
		ShowcaseView sv = new ShowcaseView(activity, title, text, options);
		sv.mPointX = x;
		sv.mPointY = y;
		return insert(sv, activity);
	}

	public static ShowcaseView insertShowcaseView(View view, Activity activity, String title,
			String text, ConfigOptions options) {
		ShowcaseView sv = new ShowcaseView(activity, title, text, options);
		sv.mTargetView = view;
		sv.mHasTargetView = true;
		return insert(sv, activity);
	}

	public static ShowcaseView insertShowcaseViewWithType(int type, int itemId, Activity activity,
			String title, String text, ConfigOptions options) {
		ShowcaseView sv = new ShowcaseView(activity, title, text, options);
		sv.mItemType = type;
		sv.mItemId = itemId;
		return insert(sv, activity);
	}

	private static ShowcaseView insert(ShowcaseView sv, Activity activity) {
		((ViewGroup) activity.getWindow().getDecorView()).addView(sv,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		sv.show();
		return sv;
	}

	public void setShowcaseIndicatorScale(float scale) {
		mScale = scale;
		invalidate();
	}

	public void setOnShowcaseEventListener(OnShowcaseEventListener listener) {
		mListener = listener;
	}

	public void show() {
		setVisibility(VISIBLE);
		if (mListener != null) {
			mListener.onShowcaseViewShow(this);
		}
	}

	private void hide() {
		setVisibility(GONE);
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
		if (mListener != null) {
			mListener.onShowcaseViewHide(this);
		}
	}

	/** The OK button. */
	@Override
	public void onClick(View v) {
		hide();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mOptions.hideOnClickOutside && event.getAction() == MotionEvent.ACTION_UP) {
			PointF p = findShowcasePoint();
			if (p == null || Math.hypot(event.getX() - p.x, event.getY() - p.y) > radius()) {
				// Nicht mitten im Touch-Dispatch aus dem Fenster entfernen
				post(new Runnable() {
					@Override
					public void run() {
						hide();
					}
				});
			}
		}
		return true;
	}

	private float radius() {
		return RADIUS_DP * mDensity * mScale;
	}

	/**
	 * Where the circle goes, in this view's coordinates, or null to mark nothing. A view or action
	 * item that is missing or not laid out yet gives null or the top-left/top-right corner.
	 */
	private PointF findShowcasePoint() {
		View target = mTargetView;
		if (mItemType == ITEM_ACTION_HOME) {
			target = mActivity.findViewById(android.R.id.home);
		} else if (mItemType == ITEM_ACTION_ITEM) {
			target = mActivity.findViewById(mItemId);
		}
		if (target != null && target.isShown() && target.getWidth() > 0) {
			int[] targetPos = new int[2];
			int[] ownPos = new int[2];
			target.getLocationInWindow(targetPos);
			getLocationInWindow(ownPos);
			return new PointF(targetPos[0] - ownPos[0] + target.getWidth() / 2f,
					targetPos[1] - ownPos[1] + target.getHeight() / 2f);
		}
		float corner = CORNER_DP * mDensity;
		if (mItemType == ITEM_ACTION_HOME) {
			return new PointF(corner, corner);
		} else if (mItemType == ITEM_ACTION_ITEM) {
			return new PointF(getWidth() - corner, corner);
		} else if (mHasTargetView) {
			return null;
		}
		return new PointF(mPointX, mPointY);
	}

	private LayoutParams textParams() {
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		if (mTextAtTop) {
			params.addRule(ALIGN_PARENT_TOP);
		} else {
			params.addRule(ABOVE, android.R.id.button1);
		}
		return params;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Der Text steht in der Hälfte, in der der Kreis nicht ist
		PointF p = findShowcasePoint();
		final boolean textAtTop = p != null && p.y > getHeight() / 2f;
		if (textAtTop != mTextAtTop) {
			mTextAtTop = textAtTop;
			post(new Runnable() {
				@Override
				public void run() {
					mTextBlock.setLayoutParams(textParams());
				}
			});
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(0xcc000000);
		PointF p = findShowcasePoint();
		if (p != null) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(0x44ffffff);
			canvas.drawCircle(p.x, p.y, radius(), mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(3 * mDensity);
			mPaint.setColor(Color.WHITE);
			canvas.drawCircle(p.x, p.y, radius(), mPaint);
		}
		super.dispatchDraw(canvas);
	}
}
