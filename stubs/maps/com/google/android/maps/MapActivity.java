/*
 * Stand-in for the Google Maps add-on's MapActivity, which the phone's system image provides and
 * which cannot be had here. An ordinary Activity that map activities extend.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();

	protected abstract boolean isLocationDisplayed();
}
