/*
 * Stand-in for GraphView 3.x (com.jjoe64.graphview): not the real library. No registry serves it,
 * so this small replacement was written from this app's calls only (FragmentStatisticsDetail).
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws a grid with labels and the added series over the viewport: x runs from the viewport's
 * start to start + size (the whole data range while no viewport is set), y from the smallest to
 * the largest y of the data. When scrollable, a horizontal drag moves the viewport.
 */
public abstract class GraphView extends View {

	private final String mTitle;
	private final GraphViewStyle mStyle = new GraphViewStyle();
	private final List<GraphViewSeries> mSeries = new ArrayList<GraphViewSeries>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private CustomLabelFormatter mLabelFormatter;
	private boolean mScrollable;
	private double mViewportStart;
	private double mViewportSize;
	private float mGraphWidth;
	private float mLastTouchX;

	public GraphView(Context context, String title) {
		super(context);
		mTitle = title;
		// Höhe, falls das Layout keine vorgibt
		setMinimumHeight((int) (200 * context.getResources().getDisplayMetrics().density));
	}

	public GraphViewStyle getGraphViewStyle() {
		return mStyle;
	}

	public void setScrollable(boolean scrollable) {
		mScrollable = scrollable;
	}

	public void setCustomLabelFormatter(CustomLabelFormatter customLabelFormatter) {
		mLabelFormatter = customLabelFormatter;
		invalidate();
	}

	public void removeAllSeries() {
		mSeries.clear();
		invalidate();
	}

	public void addSeries(GraphViewSeries series) {
		mSeries.add(series);
		invalidate();
	}

	/** Shows x from start to start + size. */
	public void setViewPort(double start, double size) {
		mViewportStart = start;
		mViewportSize = size;
		invalidate();
	}

	/** Draws one series; x and y hold its points' positions in px. */
	protected abstract void drawSeries(Canvas canvas, float[] x, float[] y, GraphViewSeries.GraphViewSeriesStyle style);

	/** {minX, maxX, minY, maxY} of all series, or null without data. */
	private double[] dataBounds() {
		double[] bounds = null;
		for (GraphViewSeries series : mSeries) {
			for (GraphViewDataInterface value : series.values) {
				if (bounds == null) {
					bounds = new double[] { value.getX(), value.getX(), value.getY(), value.getY() };
				}
				bounds[0] = Math.min(bounds[0], value.getX());
				bounds[1] = Math.max(bounds[1], value.getX());
				bounds[2] = Math.min(bounds[2], value.getY());
				bounds[3] = Math.max(bounds[3], value.getY());
			}
		}
		return bounds;
	}

	private String formatLabel(double value, boolean isValueX) {
		String label = mLabelFormatter == null ? null : mLabelFormatter.formatLabel(value, isValueX);
		if (label == null) {
			NumberFormat format = NumberFormat.getNumberInstance();
			format.setMaximumFractionDigits(2);
			label = format.format(value);
		}
		return label;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		double[] bounds = dataBounds();
		if (bounds == null) {
			bounds = new double[] { 0, 1, 0, 1 };
		}
		double minY = bounds[2];
		double maxY = bounds[3];
		if (maxY == minY) {
			minY -= 1;
			maxY += 1;
		}
		double startX = mViewportSize > 0 ? mViewportStart : bounds[0];
		double sizeX = mViewportSize > 0 ? mViewportSize : Math.max(bounds[1] - bounds[0], 1);
		int numHorizontal = Math.max(mStyle.numHorizontalLabels, 2);
		int numVertical = Math.max(mStyle.numVerticalLabels, 2);
		float textSize = mStyle.textSize;
		float pad = textSize / 2;
		mPaint.setTextSize(textSize);
		mPaint.setStrokeWidth(0);

		// Beschriftungen der y-Achse, die breiteste bestimmt den linken Rand
		String[] verticalLabels = new String[numVertical];
		float labelWidth = 0;
		for (int i = 0; i < numVertical; i++) {
			verticalLabels[i] = formatLabel(maxY - i * (maxY - minY) / (numVertical - 1), false);
			labelWidth = Math.max(labelWidth, mPaint.measureText(verticalLabels[i]));
		}
		boolean hasTitle = mTitle != null && mTitle.length() > 0;
		float left = labelWidth + 2 * pad;
		float right = getWidth() - pad;
		float top = hasTitle ? textSize + 2 * pad : pad;
		float bottom = getHeight() - textSize - 2 * pad;
		float width = right - left;
		float height = bottom - top;
		mGraphWidth = width;

		if (hasTitle) {
			mPaint.setColor(mStyle.horizontalLabelsColor);
			mPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(mTitle, getWidth() / 2f, pad + textSize, mPaint);
		}

		// Waagerechte Gitterlinien mit den y-Beschriftungen
		mPaint.setTextAlign(Paint.Align.RIGHT);
		for (int i = 0; i < numVertical; i++) {
			float y = top + i * height / (numVertical - 1);
			mPaint.setColor(mStyle.gridColor);
			canvas.drawLine(left, y, right, y, mPaint);
			mPaint.setColor(mStyle.verticalLabelsColor);
			canvas.drawText(verticalLabels[i], left - pad, y + textSize / 3, mPaint);
		}

		// Senkrechte Gitterlinien mit den x-Beschriftungen, die letzte endet am rechten Rand
		for (int i = 0; i < numHorizontal; i++) {
			float x = left + i * width / (numHorizontal - 1);
			mPaint.setColor(mStyle.gridColor);
			canvas.drawLine(x, top, x, bottom, mPaint);
			mPaint.setColor(mStyle.horizontalLabelsColor);
			mPaint.setTextAlign(i == numHorizontal - 1 ? Paint.Align.RIGHT : Paint.Align.CENTER);
			canvas.drawText(formatLabel(startX + i * sizeX / (numHorizontal - 1), true), x,
					getHeight() - pad, mPaint);
		}

		// Reihen, links und rechts auf den Graphen beschnitten
		canvas.save();
		canvas.clipRect(left, 0, right, getHeight());
		for (GraphViewSeries series : mSeries) {
			float[] x = new float[series.values.length];
			float[] y = new float[series.values.length];
			for (int i = 0; i < series.values.length; i++) {
				x[i] = left + (float) ((series.values[i].getX() - startX) / sizeX * width);
				y[i] = bottom - (float) ((series.values[i].getY() - minY) / (maxY - minY) * height);
			}
			drawSeries(canvas, x, y, series.style);
		}
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mScrollable || mViewportSize <= 0) {
			return super.onTouchEvent(event);
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE && mGraphWidth > 0) {
			mViewportStart -= (event.getX() - mLastTouchX) * mViewportSize / mGraphWidth;
			// Höchstens so weit, dass der erste oder letzte Punkt noch am Rand steht
			double[] bounds = dataBounds();
			if (bounds != null) {
				mViewportStart = Math.max(bounds[0] - mViewportSize, Math.min(bounds[1], mViewportStart));
			}
			invalidate();
		}
		mLastTouchX = event.getX();
		return true;
	}
}
