/*
 * Integer ids for the app's modes, used in settings and request codes.
 */
package com.evlatro.applications.lighting;

public class ModeDefinition
{
	public static final int MODE_SETTING = 0;
	public static final int MODE_LIGHT = 1;
	public static final int MODE_FLASHING = 2;
	public static final int MODE_MULTIPLE = 3;
}
