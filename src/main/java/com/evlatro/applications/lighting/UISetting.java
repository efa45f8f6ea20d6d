/*
 * Holds one app-wide scale factor as a mutable static, starting at 1.0.
 */
package com.evlatro.applications.lighting;

public class UISetting {
	public static float ScaleRatio = 1.0f;
}
