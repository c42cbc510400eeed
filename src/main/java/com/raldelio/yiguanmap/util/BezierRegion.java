/*
 * Tests whether a touch point falls inside a closed polygon.
 */
package com.raldelio.yiguanmap.util;

import java.util.ArrayList;

/**
 * 区域点击判断.
 */
public class BezierRegion {

	/**
	 * 点 (x, y) 是否在由 (xs[i], ys[i]) 依次连成的闭合轮廓内（射线法，奇偶规则）.
	 */
	public static boolean hitTest(float x, float y, ArrayList<Double> xs, ArrayList<Double> ys) {
		boolean inside = false;
		int n = xs.size();
		for (int i = 0, j = n - 1; i < n; j = i++) {
			double xi = xs.get(i), yi = ys.get(i), xj = xs.get(j), yj = ys.get(j);
			// The half-open test skips horizontal edges, so yj - yi is never zero in the division.
			if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi)
				inside = !inside;
		}
		return inside;
	}
}
