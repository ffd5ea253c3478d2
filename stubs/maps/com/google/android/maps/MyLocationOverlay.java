/*
 * Stand-in for the Google Maps add-on's MyLocationOverlay: follows the GPS provider of the
 * LocationManager while enabled, keeps the last fix and runs the first-fix task on a thread of
 * its own when the first fix comes.
 */
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class MyLocationOverlay extends Overlay implements LocationListener {

	private final LocationManager locationManager;
	private Location lastFix = null;
	private Runnable firstFixTask = null;

	public MyLocationOverlay(Context context, MapView mapView) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public synchronized boolean enableMyLocation() {
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		return true;
	}

	public synchronized void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	/**
	 * Only one task waits here and a later call replaces it, unlike the add-on, which queues them.
	 */
	public synchronized boolean runOnFirstFix(Runnable task) {
		if (lastFix != null) {
			new Thread(task).start();
			return true;
		}
		firstFixTask = task;
		return false;
	}

	public synchronized GeoPoint getMyLocation() {
		if (lastFix == null) {
			return null;
		}
		return new GeoPoint((int) (lastFix.getLatitude() * 1E6), (int) (lastFix.getLongitude() * 1E6));
	}

	public synchronized void onLocationChanged(Location location) {
		lastFix = location;
		if (firstFixTask != null) {
			new Thread(firstFixTask).start();
			firstFixTask = null;
		}
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}
