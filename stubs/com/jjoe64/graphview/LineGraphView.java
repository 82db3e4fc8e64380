/*
 * Stand-in for GraphView 3.x (com.jjoe64.graphview): not the real library. No registry serves it,
 * so this small replacement was written from this app's calls only (FragmentStatisticsDetail).
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

/** Draws each series as a line through its points, and the points themselves when asked. */
public class LineGraphView extends GraphView {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mDrawDataPoints;

	public LineGraphView(Context context, String title) {
		super(context, title);
	}

	public void setDrawDataPoints(boolean drawDataPoints) {
		mDrawDataPoints = drawDataPoints;
		invalidate();
	}

	@Override
	protected void drawSeries(Canvas canvas, float[] x, float[] y, GraphViewSeries.GraphViewSeriesStyle style) {
		mPaint.setColor(style.color);
		mPaint.setStrokeWidth(style.thickness);
		for (int i = 1; i < x.length; i++) {
			canvas.drawLine(x[i - 1], y[i - 1], x[i], y[i], mPaint);
		}
		if (mDrawDataPoints) {
			float radius = Math.max(style.thickness * 1.5f, 4f);
			for (int i = 0; i < x.length; i++) {
				canvas.drawCircle(x[i], y[i], radius, mPaint);
			}
		}
	}
}
