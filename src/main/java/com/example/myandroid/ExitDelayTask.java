package com.example.myandroid;

/**
 * Ends the app once the exit message has been shown long enough to read.
 */
class ExitDelayTask implements Runnable {

	private final CellTracker tracker;

	ExitDelayTask(CellTracker tracker) {
		this.tracker = tracker;
	}

	/**
	 * exitApp gets no message here; the message was shown before this task was delayed.
	 */
	public void run() {
		tracker.exitApp(null);
	}
}
