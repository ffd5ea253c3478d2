package com.example.myandroid;

import android.location.GpsStatus;

/**
 * Hands each NMEA sentence from the GPS to CellTracker.parseNmea.
 */
class NmeaWatcher implements GpsStatus.NmeaListener {

	private final CellTracker tracker;

	NmeaWatcher(CellTracker tracker) {
		this.tracker = tracker;
	}

	public void onNmeaReceived(long timestamp, String nmea) {
		// Only the sentence is passed on; the timestamp is dropped.
		CellTracker.parseNmea(tracker, nmea);
	}
}
