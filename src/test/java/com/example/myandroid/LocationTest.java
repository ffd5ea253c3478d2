package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.google.android.maps.GeoPoint;

import org.junit.Test;

import java.util.List;

public class LocationTest extends PhoneFixture {

	@Test
	public void fixShowsWritesRowsMovesMapAndSecondFixGivesDistance() throws Exception {
		events("fix gps 37.5 -122.25 12.5 8 0 0");
		assertTrue(line(4), line(4).startsWith("GPS 37.50000 -122.25000"));
		assertTrue(line(5), line(5).startsWith("R 8"));
		List<String> gpsRows = rows(files("gps_data_")[0]);
		// After the time, the columns are provider, latitude, longitude, altitude, accuracy, speed
		// and bearing.
		assertTrue(gpsRows.get(0), gpsRows.get(0).endsWith(",gps,37.5,-122.25,12.5,8.0,0.0,0.0"));
		assertEquals("4", lastCellRow().split(",")[1]);
		// 37.5 and -122.25 as millionths of a degree, truncated to int as LocationUpdater does.
		assertEquals(new GeoPoint(37500000, -122250000), tracker.mobileMap.getMapCenter());

		events("fix gps 37.5 -122.2 12.5 8 0 0");
		float[] meters = new float[1];
		// The first fix added 0, so both the step and the running total must equal the distance
		// between the two fixes.
		Location.distanceBetween(37.5, -122.25, 37.5, -122.2, meters);
		assertEquals(meters[0], tracker.distanceDelta, 0.01);
		assertEquals(meters[0], tracker.travelDistance, 0.01);
		assertEquals(2, rows(files("gps_data_")[0]).size());
	}

	@Test
	public void firstFixCentersMapThatThenFollowsOnlyOnAutoCenter() {
		// Centering is off, yet the first fix still moves the map to it.
		events("menu Don't Center", "fix gps 37.5 -122.25 12.5 8 0 0");
		assertEquals(new GeoPoint(37500000, -122250000), tracker.mobileMap.getMapCenter());
		events("fix gps 37.75 -122.25 12.5 8 0 0");
		// A later fix leaves the map where it was while centering is off.
		assertEquals(new GeoPoint(37500000, -122250000), tracker.mobileMap.getMapCenter());
		events("menu Auto Center");
		// Turning Auto Center back on moves the map to the latest fix.
		assertEquals(new GeoPoint(37750000, -122250000), tracker.mobileMap.getMapCenter());
	}

	@Test
	public void satellitesShowUsedOfInView() {
		events("satellites 5 9");
		// Shown as used over in view.
		assertTrue(line(5), line(5).contains("S 5/9"));
	}

	@Test
	public void nmeaSetsSatelliteCountsAndBadNumberChangesNeither() {
		events("nmea $GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47",
				"nmea $GPGSV,2,1,11,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45*75");
		// GGA field 7 gives the satellites used (08 becomes 8), and GSV field 3 gives the
		// satellites in view (11).
		assertEquals(8, tracker.ggaSatellites);
		assertEquals(11, tracker.gsvTotal);
		// The same sentences with an x in the counts must leave both values as they were.
		events("nmea $GPGGA,123519,4807.038,N,01131.000,E,1,x9,0.9,545.4,M,46.9,M,,*47",
				"nmea $GPGSV,2,1,1x,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45*75");
		assertEquals(8, tracker.ggaSatellites);
		assertEquals(11, tracker.gsvTotal);
	}

	@Test
	public void satelliteViewAndZoomSurvivePauseAndRestart() throws Exception {
		events("menu Satellite");
		tracker.mapController.setZoom(12);
		events("pause", "resume");
		assertTrue(tracker.mobileMap.isSatellite());
		assertEquals(12, tracker.mobileMap.getZoomLevel());

		events("pause");
		// A second launcher on the same storage root reads back the saved settings.
		PhoneLauncher again = new PhoneLauncher();
		again.start(storage.getRoot());
		again.launch();
		again.stop();
		assertTrue(again.tracker.mobileMap.isSatellite());
		assertEquals(12, again.tracker.mobileMap.getZoomLevel());
		// The Satellite menu item is marked in the new launch too.
		assertTrue(again.options().findItem(tracker.menuSatellite).getTitle().toString().endsWith("*"));
	}
}
