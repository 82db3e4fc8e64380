/*
 * Stand-in for GraphView 3.x (com.jjoe64.graphview): not the real library. No registry serves it,
 * so this small replacement was written from this app's calls only (FragmentStatisticsDetail).
 */
package com.jjoe64.graphview;

import android.graphics.Color;

/** Colours, text size and label counts the graph is drawn with. */
public class GraphViewStyle {
	int gridColor = Color.DKGRAY;
	int horizontalLabelsColor = Color.GRAY;
	int verticalLabelsColor = Color.GRAY;
	float textSize = 30f;
	int numHorizontalLabels = 5;
	int numVerticalLabels = 5;

	public void setGridColor(int gridColor) {
		this.gridColor = gridColor;
	}

	/** Colour of the labels along the x axis. */
	public void setHorizontalLabelsColor(int horizontalLabelsColor) {
		this.horizontalLabelsColor = horizontalLabelsColor;
	}

	/** Colour of the labels along the y axis. */
	public void setVerticalLabelsColor(int verticalLabelsColor) {
		this.verticalLabelsColor = verticalLabelsColor;
	}

	/** Label text size in px. */
	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public void setNumHorizontalLabels(int numHorizontalLabels) {
		this.numHorizontalLabels = numHorizontalLabels;
	}

	public void setNumVerticalLabels(int numVerticalLabels) {
		this.numVerticalLabels = numVerticalLabels;
	}
}
