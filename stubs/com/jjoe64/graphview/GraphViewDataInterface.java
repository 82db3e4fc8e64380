/*
 * Stand-in for GraphView 3.x (com.jjoe64.graphview): not the real library. No registry serves it,
 * so this small replacement was written from this app's calls only (FragmentStatisticsDetail).
 */
package com.jjoe64.graphview;

/** One data point of a series. */
public interface GraphViewDataInterface {
	double getX();

	double getY();
}
