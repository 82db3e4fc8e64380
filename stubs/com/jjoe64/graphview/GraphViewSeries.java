/*
 * Stand-in for GraphView 3.x (com.jjoe64.graphview): not the real library. No registry serves it,
 * so this small replacement was written from this app's calls only (FragmentStatisticsDetail).
 */
package com.jjoe64.graphview;

/** The data points of one line, with its colour and thickness. */
public class GraphViewSeries {

	public static class GraphViewSeriesStyle {
		final int color;
		/** Line width in px. */
		final int thickness;

		public GraphViewSeriesStyle(int color, int thickness) {
			this.color = color;
			this.thickness = thickness;
		}
	}

	final String description;
	final GraphViewSeriesStyle style;
	/** Sorted by x. */
	final GraphViewDataInterface[] values;

	public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphViewDataInterface[] values) {
		this.description = description;
		this.style = style;
		this.values = values;
	}
}
