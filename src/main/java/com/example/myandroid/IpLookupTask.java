package com.example.myandroid;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks the external address up at tracker.ipUrl, which answers it as plain text, off the UI
 * thread, then posts itself to the UI thread through the tracker's handler to show it. A failed
 * lookup is logged and leaves externalIp null.
 */
class IpLookupTask implements Runnable {

	private final CellTracker tracker;

	IpLookupTask(CellTracker tracker) {
		this.tracker = tracker;
	}

	public void run() {
		// The same task runs twice: on a worker thread to fetch, then posted to the main looper to
		// show.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			tracker.updateIpDisplay();
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(tracker.ipUrl).openConnection();
			// 15 seconds each for connect and read, the same as the MMAP lookup.
			connection.setConnectTimeout(MmapLookupTask.TIMEOUT_MILLIS);
			connection.setReadTimeout(MmapLookupTask.TIMEOUT_MILLIS);
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try {
				// Only the first line of the reply is kept; an empty body gives null.
				tracker.externalIp = reader.readLine();
			}
			finally {
				reader.close();
			}
			CellTracker.logInfo("External IP " + tracker.externalIp);
			// Posted only on success; after a failure nothing is shown from here.
			tracker.handler.post(this);
		}
		catch (IOException e) {
			CellTracker.logWarn("External IP lookup failed: " + e);
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
