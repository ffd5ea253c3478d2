package com.example.myandroid;

import android.os.Looper;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Looks a cell's position up at tracker.mmapUrl, off the UI thread, then posts itself to the UI
 * thread through the tracker's handler to show the status. The status is the reply's (0 found,
 * 1 not found), -2 on a timeout, -3 on a malformed URL or a reply that ends early, -4 on an HTTP
 * code other than 200 and -5 on any other I/O error.
 */
class MmapLookupTask implements Runnable {

	/**
	 * Used for connect and read here and by IpLookupTask.
	 */
	static final int TIMEOUT_MILLIS = 15000;

	private final CellTracker tracker;
	private final int mcc;
	private final int mnc;
	private final int lac;
	private final int cellId;
	private final boolean usingGsm;
	/**
	 * Written by the worker run before posting, read by the main-thread run.
	 */
	private int status;

	MmapLookupTask(CellTracker tracker, int mcc, int mnc, int lac, int cellId, boolean usingGsm) {
		this.tracker = tracker;
		this.mcc = mcc;
		this.mnc = mnc;
		this.lac = lac;
		this.cellId = cellId;
		this.usingGsm = usingGsm;
	}

	public void run() {
		// Second run, after the worker posted this task: only shows the status.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			tracker.updateMmapStatus(status, usingGsm);
			return;
		}
		status = lookUp();
		// Set on the worker thread before the display update is posted.
		tracker.mmapStatus = status;
		tracker.handler.post(this);
	}

	private int lookUp() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(tracker.mmapUrl).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestMethod("POST");
			// Needed before getOutputStream for the POST body.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/binary");
			OutputStream out = connection.getOutputStream();
			CellTracker.writeMmapRequest(tracker, out, mcc, mnc, lac, cellId, usingGsm);
			// Closing finishes the request body before the response code is read.
			out.close();
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				CellTracker.logWarn("MMAP HTTP " + code);
				// Any code but 200 gives -4 and the body is not read.
				return -4;
			}
			InputStream in = connection.getInputStream();
			try {
				// The reply's own status, 0 found or 1 not found.
				return CellTracker.readMmapReply(tracker, in);
			}
			finally {
				in.close();
			}
		}
		catch (SocketTimeoutException e) {
			// This and the next two catches are subclasses of IOException, so they must stay ahead
			// of it.
			CellTracker.logWarn("MMAP timeout " + e);
			return -2;
		}
		catch (MalformedURLException e) {
			CellTracker.logError("MMAP bad URL " + e);
			return -3;
		}
		catch (EOFException e) {
			CellTracker.logError("MMAP reply ended early " + e);
			return -3;
		}
		catch (IOException e) {
			CellTracker.logError("MMAP failed " + e);
			return -5;
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
