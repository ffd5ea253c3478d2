/*
 * Stand-in for the location service of a phone before Android 11, which still serves the GPS
 * status and NMEA listeners that CellTracker registers (SDK 35 refuses them). A Robolectric
 * shadow of LocationManager: it keeps those listeners, answers getGpsStatus with the last
 * satellite list it was sent, and hands the listeners a satellite status or an NMEA sentence.
 */
package com.example.myandroid;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@Implements(LocationManager.class)
public class ShadowLegacyLocationManager extends ShadowLocationManager {

	private final List<GpsStatus.Listener> statusListeners = new ArrayList<GpsStatus.Listener>();
	private final List<GpsStatus.NmeaListener> nmeaListeners = new ArrayList<GpsStatus.NmeaListener>();
	private GnssStatus satellites = new GnssStatus.Builder().build();

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		statusListeners.add(listener);
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		statusListeners.remove(listener);
	}

	@Implementation
	protected boolean addNmeaListener(GpsStatus.NmeaListener listener) {
		nmeaListeners.add(listener);
		return true;
	}

	@Implementation
	protected void removeNmeaListener(GpsStatus.NmeaListener listener) {
		nmeaListeners.remove(listener);
	}

	/**
	 * The status passed in is ignored and a new one returned each time, unlike Android, which
	 * fills in a given status.
	 */
	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		return GpsStatus.create(satellites, 0);
	}

	/** GPS satellites 1 to inView, of which the first used are used in the fix. */
	public void sendSatellites(int used, int inView) {
		GnssStatus.Builder builder = new GnssStatus.Builder();
		for (int i = 0; i < inView; i++) {
			builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30f, 45f, 90f, true, true, i < used,
					false, 0f, false, 0f);
		}
		satellites = builder.build();
		for (GpsStatus.Listener listener : new ArrayList<GpsStatus.Listener>(statusListeners)) {
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		}
	}

	public void sendNmea(String sentence) {
		for (GpsStatus.NmeaListener listener : new ArrayList<GpsStatus.NmeaListener>(nmeaListeners)) {
			listener.onNmeaReceived(System.currentTimeMillis(), sentence);
		}
	}
}
