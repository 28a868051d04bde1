/*
 * Callback for touch reports, given point_num with x and y arrays.
 */
package com.alviza.interfaces;

public interface TouchCallback {
	public void onTuch(int point_num, int x[], int y[]);
}
