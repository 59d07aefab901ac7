/*
 * Holds app-wide static display settings on the Application subclass.
 */
package com.appspot.sgbuseslegacy;

import android.app.Application;

public class Common extends Application {
	public static int theme = 0;
	public static final float zoom = 13;
	public static final float labelSize = 13;
}
