/*
 * Stand-in for GraphView 3.x (com.jjoe64.graphview): not the real library. No registry serves it,
 * so this small replacement was written from this app's calls only (FragmentStatisticsDetail).
 */
package com.jjoe64.graphview;

/** Makes the text of an axis label; a null result falls back to the plain number. */
public interface CustomLabelFormatter {
	String formatLabel(double value, boolean isValueX);
}
