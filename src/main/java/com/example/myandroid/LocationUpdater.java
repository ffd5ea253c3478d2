package com.example.myandroid;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;

/**
 * Takes the fixes of the GPS and network providers: keeps them in CellTracker's fields, moves the
 * map when it follows the fix, shows them and writes a GPS row and a cell row (source 4).
 */
class LocationUpdater implements LocationListener {

	private final CellTracker tracker;
	/**
	 * Shared by the GPS and network providers, so a step between their fixes is measured too.
	 */
	private Location lastLocation = null;

	LocationUpdater(CellTracker tracker) {
		this.tracker = tracker;
	}

	public void onLocationChanged(Location location) {
		tracker.nowMillis = System.currentTimeMillis();
		tracker.lastGpsTime = tracker.nowMillis;
		tracker.provider = location.getProvider();
		tracker.gpsLat = location.getLatitude();
		tracker.gpsLon = location.getLongitude();
		tracker.gpsAltitude = location.getAltitude();
		tracker.accuracy = location.getAccuracy();
		tracker.gpsSpeed = location.getSpeed();
		tracker.gpsBearing = location.getBearing();
		// Truncates toward zero: 37.5 gives 37500000 and -122.25 gives -122250000.
		tracker.gpsLatE6 = (int) (tracker.gpsLat * 1E6);
		tracker.gpsLonE6 = (int) (tracker.gpsLon * 1E6);
		// The first fix has no previous one to measure from.
		tracker.distanceDelta = lastLocation == null ? 0 : lastLocation.distanceTo(location);
		// Sum of meters between consecutive fixes since this listener was made.
		tracker.travelDistance += tracker.distanceDelta;
		lastLocation = location;

		// Kept current even without auto center, so turning it on later goes to the latest fix.
		tracker.mapTarget = new GeoPoint(tracker.gpsLatE6, tracker.gpsLonE6);
		if (tracker.autoCenter) {
			tracker.recenterMap();
		}
		CellTracker.showGps(tracker);
		CellTracker.showSpeed(tracker, true);
		tracker.writeGpsRow(tracker.nowMillis + "," + tracker.provider + "," + tracker.gpsLat + "," + tracker.gpsLon
				+ "," + tracker.gpsAltitude + "," + tracker.accuracy + "," + tracker.gpsSpeed + "," + tracker.gpsBearing + "\n");
		// Source 4 marks a cell row written for a fix.
		tracker.writeCellRow(4);
		CellTracker.showCell(tracker, false);
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		CellTracker.logInfo("Provider " + provider + " " + CellTracker.providerStatusName(status));
	}

	public void onProviderEnabled(String provider) {
		CellTracker.logInfo("Provider " + provider + " enabled");
	}

	public void onProviderDisabled(String provider) {
		CellTracker.logWarn("Provider " + provider + " disabled");
	}
}
