package com.example.myandroid;

import android.location.GpsSatellite;
import android.location.GpsStatus;

/**
 * Counts the satellites in view and those used in the fix at each satellite status, for the
 * speed line.
 */
class GpsStatusWatcher implements GpsStatus.Listener {

	private final CellTracker tracker;

	GpsStatusWatcher(CellTracker tracker) {
		this.tracker = tracker;
	}

	public void onGpsStatusChanged(int event) {
		if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
			// Passing null makes getGpsStatus return a new status object each time.
			GpsStatus status = tracker.locationManager.getGpsStatus(null);
			int tracked = 0;
			int used = 0;
			// Every listed satellite counts as tracked, so used never exceeds tracked.
			for (GpsSatellite satellite : status.getSatellites()) {
				tracked++;
				if (satellite.usedInFix()) {
					used++;
				}
			}
			tracker.trackedSats = tracked;
			tracker.usedSats = used;
			CellTracker.showSpeed(tracker, false);
		}
		else {
			CellTracker.logDebug("GPS status event " + event);
		}
	}
}
