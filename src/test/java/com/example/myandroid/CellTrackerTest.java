/*
 * Tests CellTracker's start-up, data files and menus. Start shows the operator and addresses and
 * opens one cell file and one GPS file. Save, and a full cell file, each open new files. Menu
 * choices change the location requests and the map view, and they last through pause. The airplane
 * toggle flips the setting and back, and Exit ends a separate process with code 0. Helpers create
 * files under the next few timestamp names, so the tests can check that a new data file takes a
 * free name and leaves existing files untouched.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.location.LocationManager;
import android.location.LocationRequest;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.Menu;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CellTrackerTest extends PhoneFixture {

	@Test
	public void startShowsOperatorAndAddressesAndOpensBothFiles() throws Exception {
		events("phone gsm 310260 Testnet");
		launch();
		assertTrue(line(6), line(6).startsWith("MCC:MNC 310:260 Testnet"));
		assertTrue(line(8), line(8).endsWith(" 127.0.0.1"));
		assertNotNull(tracker.cellStream);
		assertNotNull(tracker.gpsStream);
		// The first row of a cell file is its column header.
		assertTrue(rows(files("cell_data_")[0]).get(0).startsWith("id,source,mUTC,c_dt,PSC,LAC,CID,"));
		assertEquals(1, files("gps_data_").length);
	}

	/**
	 * Makes files under each name that a data file opened in the next ten seconds would take,
	 * beside the files open now.
	 */
	private List<File> takeNextNames() throws Exception {
		List<File> taken = new ArrayList<File>();
		for (String prefix : new String[] {"cell_data_", "gps_data_"}) {
			for (int second = 0; second < 10; second++) {
				// Each name follows the data files' own pattern: prefix, time, .csv, in the folder
				// of the open file, for each of the next ten seconds.
				File file = new File(files(prefix)[0].getParent(),
						prefix + DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis() + second * 1000L) + ".csv");
				// createNewFile fails on a name already in use, such as the open file's own, so
				// that file is neither overwritten nor listed as taken.
				if (file.createNewFile()) {
					Files.write(file.toPath(), Arrays.asList("taken"));
					taken.add(file);
				}
			}
		}
		return taken;
	}

	private void assertStillTaken(List<File> taken) throws Exception {
		for (File file : taken) {
			// Each taken file must still hold only its one marker line, so no new data was written
			// into it.
			assertEquals(file.getName(), Arrays.asList("taken"), rows(file));
		}
	}

	/** The one data file with the prefix that is neither the old one nor a taken one. */
	private File newFile(String prefix, File old, List<File> taken) {
		// The old file and the taken files are removed from the list, and exactly one file must be
		// left.
		List<File> others = new ArrayList<File>(Arrays.asList(files(prefix)));
		others.remove(old);
		others.removeAll(taken);
		assertEquals(others.toString(), 1, others.size());
		return others.get(0);
	}

	@Test
	public void saveKeepsOldFilesAndOpensNewOnes() throws Exception {
		// The cell event writes a source-1 row, and the fix writes a GPS row plus a source-4 cell
		// row. So the old cell file ends with a header and two rows, and the GPS file, which has
		// no header, with one row.
		events("cell gsm 1000 26 5", "fix gps 37.5 -122.25 12.5 8 0 0");
		File cellFile = files("cell_data_")[0];
		File gpsFile = files("gps_data_")[0];
		List<File> taken = takeNextNames();
		events("menu Save", "cell gsm 1000 27 5");
		assertTrue(ShadowToast.showedToast("Saved: " + cellFile.getParent() + "/" + cellFile.getName() + " with 2 lines"));
		assertTrue(ShadowToast.showedToast("Saved: " + gpsFile.getParent() + "/" + gpsFile.getName() + " with 1 lines"));
		assertEquals(3, rows(cellFile).size());
		assertEquals(1, rows(gpsFile).size());
		assertStillTaken(taken);
		// The cell event after Save lands in the new file with id 2, so row ids carry on across
		// files.
		assertTrue(rows(newFile("cell_data_", cellFile, taken)).get(1).startsWith("2,1,"));
		assertEquals(0, rows(newFile("gps_data_", gpsFile, taken)).size());
	}

	@Test
	public void cellFileRollsOverAndRowIdsGoOn() throws Exception {
		launch();
		File cellFile = files("cell_data_")[0];
		List<File> taken = takeNextNames();
		// This makes 5002 writes. Ids 0 to 5000 fill the first file with 5001 rows behind the
		// header, and the write with id 5001 goes to a new file.
		for (int i = 0; i <= 5001; i++) {
			tracker.writeCellRow(2);
		}
		assertEquals(5002, rows(cellFile).size());
		assertStillTaken(taken);
		List<String> newRows = rows(newFile("cell_data_", cellFile, taken));
		// The new file repeats the header.
		assertEquals(rows(cellFile).get(0), newRows.get(0));
		assertTrue(newRows.get(1), newRows.get(1).startsWith("5001,2,"));
	}

	/**
	 * Titles of the checked items, which end with an asterisk, in menu order.
	 */
	private String marked(Menu menu) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().endsWith("*")) {
				titles.add(menu.getItem(i).getTitle().toString());
			}
		}
		return titles.toString();
	}

	/** Both providers hold a request with the time and distance (the map's overlay has its own). */
	private void assertRequest(long millis, float meters) {
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			boolean found = false;
			for (LocationRequest request : Shadows.shadowOf(tracker.locationManager).getLocationRequests(provider)) {
				// found is ORed, so one matching request among several for a provider is enough.
				found |= request.getIntervalMillis() == millis && request.getMinUpdateDistanceMeters() == meters;
			}
			assertTrue(provider + " " + millis + " " + meters, found);
		}
	}

	@Test
	public void timeStepViewAndCenterMenusTakeEffectAndSurvivePause() {
		launch();
		assertEquals("[Map View *, Auto Center *, Small Step 4 m *, Short Time 1 sec *]", marked(phone.options()));
		events("menu Long Time", "menu Large Step", "menu Satellite", "menu Don't Center");
		// Long Time and Large Step give a 5000 ms interval and a 20 m distance.
		assertRequest(5000, 20);
		assertTrue(tracker.mobileMap.isSatellite());
		assertEquals("[Satellite *, Don't Center *, Large Step 20 m *, Long Time 5 sec *]", marked(phone.options()));
		// After resume, the providers must still hold the chosen values, not the defaults.
		events("pause", "resume");
		assertRequest(5000, 20);
		events("menu Short Time", "menu Small Step", "menu Map View", "menu Auto Center");
		assertRequest(1000, 4);
		assertFalse(tracker.mobileMap.isSatellite());
		assertTrue(tracker.autoCenter);
	}

	@Test
	public void airplaneModeGoesOnAndOffWithBroadcasts() {
		launch();
		final ContentResolver resolver = tracker.getContentResolver();
		final List<Integer> settings = new ArrayList<Integer>();
		// The observer records each value the airplane setting takes.
		resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.AIRPLANE_MODE_ON), false,
				new ContentObserver(null) {
					@Override
					public void onChange(boolean selfChange) {
						settings.add(Settings.System.getInt(resolver, Settings.System.AIRPLANE_MODE_ON, -1));
					}
				});
		events("menu Toggle Airplane Mode");
		// The toggle writes 1 and then 0, so the setting ends where it started.
		assertEquals(Arrays.asList(1, 0), settings);
		int logged = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CellTracker")) {
			logged += item.msg.startsWith("Airplane mode ") ? 1 : 0;
		}
		// The whole on-and-off cycle leaves four log lines that start with Airplane mode.
		assertEquals(4, logged);
	}

	@Test
	public void versionInfoShowsManifestVersion() {
		events("menu Version Info");
		assertEquals("Version 1.0  (1) release", ShadowToast.getTextOfLatestToast());
	}

	/** Exit ends the process, so it runs in a launcher of its own. */
	@Test
	public void exitStopsClosesFilesAndEndsWithZero() throws Exception {
		// The child process reads this events file through -Devents. -Dstorage points it at this
		// test's folder, so the files it writes can be read afterwards.
		File events = storage.newFile("events.txt");
		Files.write(events.toPath(), Arrays.asList("cell gsm 1000 26 5", "menu Exit", "cell gsm 1000 27 5"));
		Process launcher = new ProcessBuilder("java", "-Drobolectric.usePreinstrumentedJars=false", "-Drobolectric.logging=stdout",
				"-Devents=" + events, "-Dstorage=" + storage.getRoot(), "-cp", System.getProperty("java.class.path"),
				PhoneLauncher.class.getName()).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child does not block on a full pipe.
		String output = new String(launcher.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(output, 0, launcher.waitFor());
		assertTrue(output, output.contains("> menu Exit"));
		// The cell event after Exit must not run at all.
		assertFalse(output, output.contains("> cell gsm 1000 27 5"));
		// The saved cell file has one row and the GPS file none.
		assertTrue(output, output.contains("with 1 rows"));
		assertTrue(output, output.contains("with 0 rows"));
		assertTrue(output, output.contains("Saved Preferences"));
		// Header plus the one cell row written before Exit.
		assertEquals(2, rows(files("cell_data_")[0]).size());
	}
}
