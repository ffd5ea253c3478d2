/*
 * Checks CellTracker's broadcast handling. A battery broadcast fills the battery line. A
 * connectivity change with the lookup server down clears the old external address. Exit with a
 * message closes both data files, saves preferences and schedules the final exit ten seconds
 * later.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BroadcastTest extends PhoneFixture {

	@Test
	public void batteryBroadcastFillsBatteryLine() {
		// 4123 mV and 275 tenths of a degree show as 4.123 V and 27.5 C, and plugged value 2 shows
		// as USB.
		events("battery 2 2 2 87 4123 275 Li-ion");
		assertTrue(line(9), line(9).startsWith("USB 87% 4.123 V 27.5 C Li-ion "));
	}

	@Test
	public void connectivityChangeDropsOldExternalAddressWhenLookupFails() {
		launch();
		assertTrue(line(8), line(8).endsWith(" 127.0.0.1"));
		phone.server.stop();
		events("broadcast android.net.conn.CONNECTIVITY_CHANGE");
		assertTrue(tracker.connectivityChanged);
		assertTrue(line(8), line(8).startsWith("IP "));
		assertFalse(line(8), line(8).contains("127.0.0.1"));
		assertNull(tracker.externalIp);
	}

	@Test
	public void exitWithMessageClosesFilesSavesSettingsAndLeavesExitPending() {
		launch();
		tracker.exitApp("low battery");
		assertEquals("Exiting: low battery", ShadowToast.getTextOfLatestToast());
		assertNull(tracker.cellStream);
		assertNull(tracker.gpsStream);
		assertTrue(tracker.getPreferences(0).contains("zoom"));
		// The next task on the main looper is the delayed exit, due ten seconds from now.
		assertEquals(SystemClock.uptimeMillis() + 10 * 1000,
				shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
	}
}
