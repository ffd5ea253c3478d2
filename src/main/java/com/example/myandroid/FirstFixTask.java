package com.example.myandroid;

import android.os.Looper;

/**
 * Centers the map on the first fix. The location overlay runs it off the UI thread, so it posts
 * itself to the UI thread through the tracker's handler and does its work there.
 */
class FirstFixTask implements Runnable {

	private final CellTracker tracker;

	FirstFixTask(CellTracker tracker) {
		this.tracker = tracker;
	}

	public void run() {
		// Off the UI thread it posts itself and returns; the second run, on the main looper, does
		// the work.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			tracker.handler.post(this);
			return;
		}
		tracker.mapTarget = tracker.myLocationOverlay.getMyLocation();
		CellTracker.logInfo("First fix " + tracker.mapTarget);
		// Centers on the first fix even when auto center is off.
		tracker.recenterMap();
	}
}
