/*
 * Runs a map screen that samples cell identity, radio signal, GPS, NMEA and battery state, shows
 * each on its own status line, and logs cell snapshots as CSV under a CellTracker folder on
 * external storage. Listener objects built with a reference to this activity are registered by
 * startUpdates and onResume and removed by stopUpdates and onPause. Static show and parse helpers
 * read and write its package-visible fields through a tracker argument. onCreate finds views and
 * services before the map and log files are set up, since everything after uses them. Log files
 * roll to a new file once one passes 5000 rows.
 */
package com.example.myandroid;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.List;

public class CellTracker extends MapActivity {

	/**
	 * Each status line indexes this with its own counter masked by 3, so its last glyph steps
	 * through the four characters and wraps, showing that the line is still being refreshed.
	 */
	static final String[] spinnerChars = {"|", "/", "-", "\\"};

	/**
	 * Each ID is a final field set from the constant Menu.FIRST, so it is a compile-time constant
	 * and can serve as a case label in onOptionsItemSelected; the twelve values must stay
	 * distinct.
	 */
	public final int menuSave = Menu.FIRST;
	public final int menuExit = Menu.FIRST + 1;
	public final int menuMapView = Menu.FIRST + 2;
	public final int menuSatellite = Menu.FIRST + 3;
	public final int menuAutoCenter = Menu.FIRST + 4;
	public final int menuDontCenter = Menu.FIRST + 5;
	public final int menuSmallStep = Menu.FIRST + 6;
	public final int menuLargeStep = Menu.FIRST + 7;
	public final int menuShortTime = Menu.FIRST + 8;
	public final int menuLongTime = Menu.FIRST + 9;
	public final int menuAirplane = Menu.FIRST + 10;
	public final int menuVersion = Menu.FIRST + 11;

	/**
	 * Filled by initialize from Build and the display metrics, and used only in its log lines.
	 */
	private int sdkVersion;
	private String androidRelease;
	private String phoneNumber;
	private int screenWidth, screenHeight;
	private float xdpi, ydpi;
	private float widthInches, heightInches, diagonalInches;

	/**
	 * Chooses between the degree values in cdmaLat/cdmaLon and the raw base station codes, both
	 * for writeCellRow's latitude and longitude columns and for updateSignalDisplay type 2.
	 */
	boolean usingBaseStation;
	/**
	 * showCell turns 0 into a blank, 1 into SW, 2 into NW, 3 into E and any other value into ER.
	 */
	int cellSector;
	int cellSectorCount;
	/**
	 * cdmaLat and cdmaLon are divided by 1e6 before they are shown or written, so 37123456 becomes
	 * 37.123456.
	 */
	int cdmaLat;
	int cdmaLon;
	int cdmaRadioProtocol;

	int batteryStatus;
	/**
	 * Compared with 0 and the BatteryManager plug constants in showBattery; 0 prints as BAT.
	 */
	int powerSource;
	int batteryHealth;
	int batteryVoltageRaw;
	int batteryTemperatureRaw;
	int batteryLevel;
	float batteryVoltage;
	float batteryTemperature;
	String batteryTechnology;

	// MMAP reply values
	int mmapLat;
	int mmapLon;
	int mmapStatus;
	int mmapSequence;

	// GPS position in micro-degrees
	int gpsLatE6;
	int gpsLonE6;

	/**
	 * The platform creates activities through a public constructor with no arguments, so this one
	 * must stay.
	 */
	public CellTracker(){}

	/**
	 * Timestamp used in data file names. Two files opened within the same second get the same
	 * stamp, so the setup methods add a count until the name is that of no file.
	 */
	private static String timestampNow() {
		// The pattern gives fixed-width digit fields for the date and the time, joined by an
		// underscore.
		return (String) DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis());
	}

	/**
	 * Compares the value with its int truncation: 12.0 is whole and 12.5 is not. Callers use it to
	 * print whole values without a trailing .0.
	 */
	static boolean isWholeNumber(double d) {
		return d == (int)d;
	}

	/**
	 * An unlisted code n falls to the default and prints as "unknown n", so new network types
	 * still show their number. The same text goes into writeCellRow's NetworkType column.
	 */
	static String networkTypeName(int netType) {
		switch (netType){
	    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
	      return "UNKNOWN";
	    case TelephonyManager.NETWORK_TYPE_GPRS:
	      return "GPRS";
	    case TelephonyManager.NETWORK_TYPE_EDGE:
	      return "EDGE";
	    case TelephonyManager.NETWORK_TYPE_CDMA:
	      return "CDMA";
	    case TelephonyManager.NETWORK_TYPE_1xRTT:
	      return "1xRTT";
	    case TelephonyManager.NETWORK_TYPE_EVDO_0:
	      return "EvDo 0";
	    case TelephonyManager.NETWORK_TYPE_EVDO_A:
	      return "EvDo A";
	    case TelephonyManager.NETWORK_TYPE_EVDO_B:
	      return "EvDo B";
	    case TelephonyManager.NETWORK_TYPE_IDEN:
	      return "iDEN";
	    case TelephonyManager.NETWORK_TYPE_UMTS:
	      return "UMTS";
	    case TelephonyManager.NETWORK_TYPE_HSDPA:
	      return "HSDPA";
	    case TelephonyManager.NETWORK_TYPE_HSUPA:
	      return "HSUPA";
	    case TelephonyManager.NETWORK_TYPE_HSPA:
	      return "HSPA";
	    case TelephonyManager.NETWORK_TYPE_HSPAP:
	      return "HSPA+";
	    case TelephonyManager.NETWORK_TYPE_EHRPD:
	      return "eHRPD";
	    case TelephonyManager.NETWORK_TYPE_LTE:
	      return "LTE";
	    default:
	      return "unknown " + netType;
	    }
	}

	/**
	 * Used only in log lines; an unlisted type keeps its number in the text.
	 */
	private static String phoneTypeName(int phoneType) {
		switch (phoneType){
	    case TelephonyManager.PHONE_TYPE_NONE:
	      return "NONE";
	    case TelephonyManager.PHONE_TYPE_GSM:
	    	return "GSM";
	    case TelephonyManager.PHONE_TYPE_CDMA:
	    	return "CDMA";
	    case TelephonyManager.PHONE_TYPE_SIP:
	    	return "SIP";
	    default:
	    	return "Unknown PhoneType " + phoneType;
		}
	}

	/**
	 * The cases are the battery health codes carried by the battery broadcast.
	 */
	static String batteryHealthName(int health) {
		switch (health) {
		case BatteryManager.BATTERY_HEALTH_UNKNOWN:
			return "unknown";
		case BatteryManager.BATTERY_HEALTH_GOOD:
			return "good";
		case BatteryManager.BATTERY_HEALTH_OVERHEAT:
			return "overheat";
		case BatteryManager.BATTERY_HEALTH_DEAD:
			return "dead";
		case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
			return "over voltage";
		case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
			return "failure";
		case BatteryManager.BATTERY_HEALTH_COLD:
			return "cold";
		default:
			return "unknown " + health;
		}
	}

	static String batteryStatusName(int status) {
		switch (status) {
		case BatteryManager.BATTERY_STATUS_UNKNOWN:
			return "unknown";
		case BatteryManager.BATTERY_STATUS_CHARGING:
			return "charging";
		case BatteryManager.BATTERY_STATUS_DISCHARGING:
			return "discharging";
		case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
			return "not_charging";
		case BatteryManager.BATTERY_STATUS_FULL:
			return "full";
		default:
			return "unknown " + status;
		}
	}

	/**
	 * 0 is the plugged value when no charger is attached, matching the BAT case in showBattery.
	 */
	static String pluggedName(int plugged) {
		switch (plugged) {
		case 0:
			return "on BAT";
		case BatteryManager.BATTERY_PLUGGED_AC:
			return "on PWR";
		case BatteryManager.BATTERY_PLUGGED_USB:
			return "on USB";
		default:
			return "unknown " + plugged;
		}
	}

	static String dataStateName(int state) {
		switch (state) {
		case TelephonyManager.DATA_DISCONNECTED:
			return "disconnected";
		case TelephonyManager.DATA_CONNECTING:
			return "connecting";
		case TelephonyManager.DATA_CONNECTED:
			return "connected";
		case TelephonyManager.DATA_SUSPENDED:
			return "suspended";
		default:
			return "unknown " + state;
		}
	}

	static String providerStatusName(int status) {
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
			return "Out of service";
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			return "Temporarily unavailable";
		case LocationProvider.AVAILABLE:
			return "Available";
		default:
			return "unknown " + status;
		}
	}

	// Returns the part after the last '.', or the whole string if there is none
	static String simpleName(String name) {
		int dot = name.lastIndexOf('.');
		if (dot >= 0) {
			name = name.substring(dot + 1);
		}
		return name;
	}

	static String yesNo(boolean value) {
		return value ? "Y" : "N";
	}

	/**
	 * These use the same CellTracker tag as the direct Log calls in this class, so one tag filter
	 * shows every line.
	 */
	static void logDebug(String text) {
		Log.d("CellTracker", text);
	}

	static void logInfo(String text) {
		Log.i("CellTracker", text);
	}

	static void logWarn(String text) {
		Log.w("CellTracker", text);
	}

	static void logError(String text) {
		Log.e("CellTracker", text);
	}

	/**
	 * Reads NMEA ddmm.mmmm or dddmm.mmmm: the digits before the last two in front of the dot are
	 * whole degrees, and the rest are minutes divided by 60. For 4807.038 the dot is at index 4,
	 * degrees are 48 and minutes 07.038, giving 48.1173. Values shorter than four characters,
	 * without a dot after index 2, or with bad digits give 0.0.
	 */
	private static double parseNmeaAngle(String value, String hemisphere) {
		double nmeaAngle = 0.0;
		if (value.length() < 4) {
			return nmeaAngle;
		}
		try {
			int i = value.indexOf(".");
			if (i > 2) {
				nmeaAngle = Integer.parseInt(value.substring(0, i - 2 )) +
						Double.parseDouble(value.substring(i - 2)) / 60.0;
				if (hemisphere.equals("E") || hemisphere.equals("S")) {
					nmeaAngle = -nmeaAngle;
				}
				else if (hemisphere.equals("W") || hemisphere.equals("N")) {
				}
				else {
					Log.e("NmeaAngle", "PARSE ERROR" + hemisphere);
				}
			}
		}
		catch (NumberFormatException e) {
			Log.e("NmeaAngle", "PARSE ERROR" + e);
		}
		return nmeaAngle;
	}

	/**
	 * Returns metres: M passes the number through, and F multiplies it by 12 * 25.4 / 1000, which
	 * is 0.3048, so 100 feet becomes 30.48. Other units are logged and the number is kept as is; a
	 * bad number gives 0.
	 */
	static float parseNmeaHeight(String value, String units) {
		float nmeaHeight = 0;
		try {
			nmeaHeight = Float.parseFloat(value);
			if (units.equals("M")) {
			}
			else if (units.equals("F")) {
				nmeaHeight = (float)(nmeaHeight * 12 * 25.4 / 1000);
			}
			else {
				Log.e("NmeaHeight", "PARSE ERROR" + units);
			}
		}
		catch (NumberFormatException e) {
			Log.e("NmeaHeight", "PARSE ERROR" + e);
			nmeaHeight = 0;
		}
		return nmeaHeight;
	}

	/**
	 * Turns ddmmyy into one integer whose digits read yyyymmdd, by computing (year * 100 + month)
	 * * 100 + day. Inputs shorter than six characters, or with bad digits, give 0.
	 */
	private static int parseNmeaDate(String string) {
		int nmeaDate = 0;
		try {
			if (string.length() >= 6) {
				int day = Integer.parseInt(string.substring(0, 2));
				int month = Integer.parseInt(string.substring(2, 4));
				int year = Integer.parseInt(string.substring(4));
				// Two-digit years above 80 go to the 1900s and the rest to the 2000s. The year is
				// everything after index 4, so a four-digit year is kept unchanged.
				if (year <= 100) {
					if (year > 80) {
						year = year + 1900;
					}
					else {
						year = year + 2000;
					}
				}
				nmeaDate = (year * 100 + month) * 100 + day;
			}
		}
		catch (NumberFormatException e) {
			Log.e("NmeaDate", "PARSE ERROR" + e);
		}
		return nmeaDate;
	}

	/**
	 * Turns hhmmss.ss into milliseconds since midnight. For 123519.25 the parts are 12 h, 35 min
	 * and round(1000 * 19.25) = 19250 ms, giving (12 * 60 + 35) * 60000 + 19250 = 45319250. Short
	 * or bad input gives 0.
	 */
	private static long parseNmeaTime(String nmeaTime) {
		long nmeaMsecs = 0;
		try {
			if (nmeaTime.length() >= 6) {
				int hours = Integer.parseInt(nmeaTime.substring(0, 2));
				int minutes = Integer.parseInt(nmeaTime.substring(2, 4));
				int msecs = (int)(Math.round(1000 * Double.parseDouble(nmeaTime.substring(4))));
				nmeaMsecs = ((hours * (long)60) + minutes) * 60 * 1000 + msecs;
			}
		}
		catch (NumberFormatException e) {
			Log.e("NmeaTime", "PARSE ERROR" + e);
		}
		return nmeaMsecs;
	}

	/**
	 * Splits one sentence on commas, drops the checksum, and dispatches on field 0. Only the GSV
	 * and GGA branches change tracker state: gsvTotal from the satellites-in-view field, and
	 * ggaSatellites from the satellite count of a GGA fix. String.split drops trailing empty
	 * fields, so each branch first checks a minimum field count so that the indexes it reads
	 * exist; shorter sentences are ignored.
	 */
	static void parseNmea(CellTracker tracker, String nmeaSentence) {
		String[] nmeaPart = nmeaSentence.split(",");
		int count = nmeaPart.length;
		if (count != 0) {
			// strip the checksum from the last field
			int star = nmeaPart[count - 1].lastIndexOf("*");
			// Only the last field carries the '*' and the checksum, so "M*47" becomes "M" before
			// it is parsed.
			if (star >= 0) {
				nmeaPart[count - 1] = nmeaPart[count - 1].substring(0, star);
			}
			// A bad number in any field throws out to the catch and ends this sentence; fields
			// already stored keep their new values.
			try {
				if (nmeaPart[0].equals("$GPGSV")) {
					if (count > 19) {
						Integer.parseInt(nmeaPart[1]);
						Integer.parseInt(nmeaPart[2]);
						int inView = Integer.parseInt(nmeaPart[3]);
						if (inView != tracker.gsvTotal) {
							tracker.gsvTotal = inView;
						}
					}
				}
				else if (nmeaPart[0].equals("$GPGSA")) {
					if (count > 17 && Integer.parseInt(nmeaPart[2]) > 1) {
						Float.parseFloat(nmeaPart[15]);
						Float.parseFloat(nmeaPart[16]);
						Float.parseFloat(nmeaPart[17]);
					}
				}
				else if (nmeaPart[0].equals("$GPGGA")) {
					if (count > 12) {
						parseNmeaTime(nmeaPart[1]);
						parseNmeaAngle(nmeaPart[2], nmeaPart[3]);
						parseNmeaAngle(nmeaPart[4], nmeaPart[5]);
						// Field 6 is the GGA fix quality, and 0 means no fix, so the satellite
						// count is read only when there is a fix.
						if (Integer.parseInt(nmeaPart[6]) != 0) {
							int satellites = Integer.parseInt(nmeaPart[7]);
							if (satellites != tracker.ggaSatellites) {
								tracker.ggaSatellites = satellites;
							}
							Float.parseFloat(nmeaPart[8]);
							parseNmeaHeight(nmeaPart[9], nmeaPart[10]);
							parseNmeaHeight(nmeaPart[11], nmeaPart[12]);
						}
					}
				}
				else if (nmeaPart[0].equals("$GPRMC")) {
					if (count > 11) {
						parseNmeaTime(nmeaPart[1]);
						// Status A marks valid RMC data; any other status letter skips the
						// position fields.
						if (nmeaPart[2].equals("A")) {
							parseNmeaAngle(nmeaPart[3], nmeaPart[4]);
							parseNmeaAngle(nmeaPart[5], nmeaPart[6]);
							Float.parseFloat(nmeaPart[7]);
							Float.parseFloat(nmeaPart[8]);
							parseNmeaDate(nmeaPart[9]);
						}
					}
				}
				else {
					// Sentences of other talkers or types are only logged.
					Log.e("NMEA", "UNKNOWN " + nmeaSentence);
				}
			}
			catch (NumberFormatException e) {
				Log.e("NMEA", "FAILED PARSING " + e);
			}
		}
	}

	/**
	 * Returns the text "null" for a missing network, so callers can log the result without a
	 * check.
	 */
	static String describeNetwork(NetworkInfo netInfo) {
		String desc = "null";
		if (netInfo != null) {
			int type = netInfo.getType();
			String typeName = netInfo.getTypeName();
			int subtype = netInfo.getSubtype();
			String subtypeName = netInfo.getSubtypeName();
			desc = "NetType: " + typeName + " (" + type + ") NetSubType: " + subtypeName + " (" + subtype + ")";
		}
		return desc;
	}

	/**
	 * Builds the signal line from the GSM or CDMA fields, as gsmPhone selects, and shows it. It
	 * also keeps the text in signalText so that showEvdo can log both lines together.
	 */
	static void showSignal(CellTracker tracker) {
		String text;
		if (tracker.gsmPhone) {
			text = "GSM ASU " + tracker.gsmAsu + " BER " + tracker.gsmBer;
		}
		else {
			// A trailing space when dBm is above -100 keeps the line width steady: -85 is one
			// character shorter than -105.
			text = "CDMA dBm " + tracker.cdmaDbm + (tracker.cdmaDbm > -100 ? " " : "");
			// cdmaEcio is divided by ten: -80 shows as -8 and -75 as -7.5, and the whole-number
			// case avoids a trailing .0.
			if (isWholeNumber(tracker.cdmaEcio / 10.0)) {
				text += " EcIo " + (int) (tracker.cdmaEcio / 10.0);
			}
			else {
				text += " EcIo " + tracker.cdmaEcio / 10.0;
			}
		}
		// The post-increment with & 3 keeps the index in 0..3 even after the counter overflows to
		// negative, because the mask keeps only the low two bits.
		text += " " + spinnerChars[(tracker.signalSpinnerPos++) & 3];
		tracker.signalView.setText(text);
		tracker.signalText = text;
	}

	/**
	 * Runs only after showSignal has left text in signalText. It logs that text together with the
	 * EvDo line and then clears it, so each signal line is logged once and the EvDo view refreshes
	 * only after a signal update.
	 */
	static void showEvdo(CellTracker tracker) {
		if (!tracker.signalText.equals("")) {
			String text = "EvDo dBm " + tracker.evdoDbm + (tracker.evdoDbm > -100 ? " " : "");
			text += " SNR " + tracker.evdoSnr;
			// EcIo is added only when it is set (not -1) and differs from the CDMA value already
			// on the signal line.
			if (tracker.evdoEcio != -1 && tracker.evdoEcio != tracker.cdmaEcio) {
				text += " EcIo " + tracker.evdoEcio / 10.0;
			}
			text += " " + networkTypeName(tracker.networkType);
			text += " " + spinnerChars[(tracker.evdoSpinnerPos++) & 3];
			tracker.evdoView.setText(text);
			Log.d("CellTracker", tracker.signalText + " " + text);
			tracker.signalText = "";
		}
	}

	/**
	 * When changed is true, rebuilds cellText from the identity fields for the phone type, then
	 * adds a hex cell ID, the sector and the steer side; otherwise the cached text is reused. Each
	 * call adds the cell file's current row count and a spinner, and only changed calls are
	 * logged.
	 */
	static void showCell(CellTracker tracker, boolean changed) {
		int cellId = 0;
		if (changed) {
			String text;
			switch (tracker.phoneType) {
			case TelephonyManager.PHONE_TYPE_NONE:
				text = "NONE no radio!";
				break;
			case TelephonyManager.PHONE_TYPE_GSM:
				text = "GSM " + tracker.gsmPsc + ":" + tracker.gsmLac + ":" + tracker.gsmCid;
				cellId = tracker.gsmCid;
				break;
			case TelephonyManager.PHONE_TYPE_CDMA:
				text = "CDMA " + tracker.cdmaSid + ":" + tracker.cdmaNid + ":" + tracker.cdmaBid
						+ (tracker.cdmaBid < 1000 ? " " : "");
				cellId = tracker.cdmaBid;
				break;
			case TelephonyManager.PHONE_TYPE_SIP:
				text = "SIP";
				break;
			default:
				text = "PhoneType " + tracker.phoneType;
				break;
			}
			String hex;
			// Integer.toHexString(-1) gives FFFFFFFF, so -1 gets its own four-digit form.
			if (cellId == -1) {
				hex = "FFFF";
			}
			else {
				hex = Integer.toHexString(cellId).toUpperCase();
			}
			// Pads to at least four hex digits, so a value 0x1A shows as 001A.
			while (hex.length() < 4) {
				hex = "0" + hex;
			}
			text += " (" + hex + ")";
			switch (tracker.cellSector) {
			case 0:
				text += "   ";
				break;
			case 1:
				text += " SW";
				break;
			case 2:
				text += " NW";
				break;
			case 3:
				text += " E ";
				break;
			default:
				text += " ER";
				break;
			}
			// steerSide -1 shows L, 0 a blank, 1 R and any other value E.
			switch (tracker.steerSide) {
			case -1:
				text += " L";
				break;
			case 0:
				text += "  ";
				break;
			case 1:
				text += " R";
				break;
			default:
				text += " E";
				break;
			}
			tracker.cellText = text;
		}
		String text = tracker.cellText + " (" + tracker.cellFileRows + ")";
		text += " " + spinnerChars[(tracker.cellSpinnerPos++) & 3];
		tracker.cellView.setText(text);
		if (changed) {
			Log.d("CellTracker", text);
		}
	}

	/**
	 * Uses providerLabel when it is set, else the provider name, then the E6 position in degrees:
	 * 37123456 / 1E06 with five decimals shows 37.12346. Altitude is added only when
	 * showGpsDetails is set. The text is kept in gpsText for showSpeed's combined log line.
	 */
	static void showGps(CellTracker tracker) {
		String text = tracker.providerLabel == null ? tracker.provider.toUpperCase() : tracker.providerLabel.toUpperCase();
		text += " " + tracker.latFormat.format(tracker.gpsLatE6 / 1E06) + " " + tracker.lonFormat.format(tracker.gpsLonE6 / 1E06);
		if (tracker.showGpsDetails) {
			text += " " + Math.round(tracker.gpsAltitude);
		}
		text += " " + spinnerChars[(tracker.gpsSpinnerPos++) & 3];
		tracker.gpsView.setText(text);
		tracker.gpsText = text;
	}

	/**
	 * When changed is true, rebuilds the accuracy, speed and bearing text and caches it in
	 * speedText; otherwise the cached text is reused. Satellite counts are added on every call. It
	 * then clears gpsText, so showGps must run first for the combined log line to hold the
	 * position.
	 */
	static void showSpeed(CellTracker tracker, boolean changed) {
		String text;
		if (changed) {
			int range = (int) tracker.accuracy;
			// Range is padded to three columns: accuracy 7.9 truncates to 7 and prints "R 7  ",
			// while 150 prints "R 150".
			text = "R " + range + (range < 100 ? " " : "") + (range < 10 ? " " : "");
			if (tracker.showGpsDetails) {
				text += " vel " + tracker.speedFormat.format(tracker.gpsSpeed);
				int azimuth = (int) tracker.gpsBearing;
				text += " azi " + azimuth + (azimuth < 100 ? " " : "") + (azimuth < 10 ? " " : "");
			}
			tracker.speedText = text;
		}
		else {
			text = tracker.speedText;
		}
		// The satellite part and its spinner appear only when either count is above zero, so the
		// spinner stays still without satellite data.
		if (tracker.trackedSats > 0 || tracker.usedSats > 0) {
			text += " S " + tracker.usedSats + "/" + tracker.trackedSats;
			text += " " + spinnerChars[(tracker.speedSpinnerPos++) & 3];
		}
		tracker.speedView.setText(text);
		// dR, the truncated distanceDelta, goes only into the log line and is not shown.
		String logText = text + " (dR " + (int) tracker.distanceDelta + ")";
		if (changed) {
			Log.w("CellTracker", tracker.gpsText + " " + logText);
		}
		tracker.gpsText = "";
	}

	/**
	 * Starts with the power source, then adds level, voltage, temperature and technology; a whole
	 * temperature such as 31.0 prints as 31.
	 */
	static void showBattery(CellTracker tracker) {
		String text;
		switch (tracker.powerSource) {
		case 0:
			text = "BAT ";
			break;
		case BatteryManager.BATTERY_PLUGGED_AC:
			text = "PWR ";
			break;
		case BatteryManager.BATTERY_PLUGGED_USB:
			text = "USB ";
			break;
		default:
			text = "??? ";
			break;
		}
		text += tracker.batteryLevel + "% " + tracker.batteryVoltage + " V ";
		if (isWholeNumber(tracker.batteryTemperature)) {
			text += (int) tracker.batteryTemperature + " C ";
		}
		else {
			text += tracker.batteryTemperature + " C ";
		}
		text += tracker.batteryTechnology + " " + spinnerChars[(tracker.batterySpinnerPos++) & 3];
		tracker.batteryView.setText(text);
		Log.d("CellTracker", text);
	}

	/**
	 * Starts MmapLookupTask on a new thread only when mnc, lac and cellId are all known (not -1).
	 * Otherwise it sets mmapStatus to -1 and shows it at once, which updateMmapStatus renders as
	 * SEARCHING.
	 */
	static void startMmapLookup(CellTracker tracker, int mcc, int mnc, int lac, int cellId, boolean usingGsm) {
		if (mnc != -1 && lac != -1 && cellId != -1) {
			MmapLookupTask task = new MmapLookupTask(tracker, mcc, mnc, lac, cellId, usingGsm);
			new Thread(task).start();
		}
		else {
			tracker.mmapStatus = -1;
			tracker.updateMmapStatus(tracker.mmapStatus, usingGsm);
		}
	}

	/**
	 * Writes one lookup request with DataOutputStream, which is big-endian and sends each writeUTF
	 * string after a two-byte length. The field order is the wire format: a short major version, a
	 * long, four strings, a minor version byte, two ints, the request type, an empty string, then
	 * cell ID, LAC, MNC and MCC, and two more ints.
	 */
	static void writeMmapRequest(CellTracker tracker, OutputStream stream, int mcc, int mnc, int lac, int cellId,
			boolean usingGsm) throws IOException {
		// Type 3 is sent for GSM cells and 4 otherwise, and the value is kept in the tracker as
		// requestType.
		tracker.requestType = usingGsm ? 3 : 4;
		DataOutputStream out = new DataOutputStream(stream);
		out.writeShort(tracker.protocolMajor);
		out.writeLong(0L);
		out.writeUTF("en");
		out.writeUTF("Galaxy Nexus");
		out.writeUTF("1.0");
		out.writeUTF("Web");
		out.writeByte(tracker.protocolMinor);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(tracker.requestType);
		out.writeUTF("");
		out.writeInt(cellId);
		out.writeInt(lac);
		out.writeInt(mnc);
		out.writeInt(mcc);
		out.writeInt(-1);
		out.writeInt(0);
		// The stream is flushed but not closed, so the caller keeps the stream and is responsible
		// for closing it.
		out.flush();
	}

	/**
	 * Reads a short major version, a byte minor version, then an int status. Only status 0 carries
	 * a body: latitude, longitude and sequence, stored in the mmap fields, then an int and a
	 * string that are read only to consume them. The status is both stored and returned.
	 */
	static int readMmapReply(CellTracker tracker, InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		short major = in.readShort();
		byte minor = in.readByte();
		// A version mismatch is only logged, and parsing goes on with the same layout.
		if (major != tracker.protocolMajor || minor != tracker.protocolMinor) {
			Log.e("CellTracker", "MMAP n1r n2r " + major + " " + minor + " versus "
					+ tracker.protocolMajor + " " + tracker.protocolMinor);
		}
		tracker.mmapStatus = in.readInt();
		if (tracker.mmapStatus == 0) {
			tracker.mmapLat = in.readInt();
			tracker.mmapLon = in.readInt();
			tracker.mmapSequence = in.readInt();
			in.readInt();
			in.readUTF();
		}
		return tracker.mmapStatus;
	}

	/**
	 * Opens a new cell CSV only when none is open. The name comes from the current time, and _2,
	 * _3 and so on are added while the name already exists. The row count is reset, and on success
	 * the header row is written; a failed open leaves cellStream null, so later rows are skipped.
	 */
	private void setupCellFile() {
		if (cellStream == null) {
			Log.d("CellTracker", "in [setupCellFile()]...");
			cellFileName = "cell_data_" + timestampNow() + ".csv";
			if (dataDirectory == null) {
				dataDirectory = ensureDataDirectory();
			}
			File cellFile = new File(dataDirectory, cellFileName);
			// The stamp is read again on each pass, so if the second has changed, the numbered
			// name uses the new stamp.
			for (int n = 2; cellFile.exists(); n++) {
				cellFileName = "cell_data_" + timestampNow() + "_" + n + ".csv";
				cellFile = new File(dataDirectory, cellFileName);
			}
			try {
				cellStream = new FileOutputStream(cellFile);
				Log.d("CellTracker", "Opened: " + dataDirectory + "/" + cellFileName);
			} catch (IOException e) {
			    cellStream = null;
			    Log.e("CellTracker", "File open failed: e " + e);
			}
			cellFileRows = 0;
			if (cellStream != null) {
				StringBuilder buf = new StringBuilder(256);
				// The header must keep the same 32 columns, in the same order, as the rows from
				// writeCellRow; the trailing counts mark the size of each group.
				buf.append("id,source,mUTC"); // 3
				// Only the names of the cell and signal columns change with phone type; every
				// layout has six cell columns and three signal columns.
				switch (phoneType) {
				case TelephonyManager.PHONE_TYPE_CDMA:
					buf.append(",c_dt,SID,NID,BID,Cdma_Lat,Cdma_Lon");
					buf.append(",s_dt,CDMA_dBm,CDMA_ECIO");
					break;
				case TelephonyManager.PHONE_TYPE_GSM:
					buf.append(",c_dt,PSC,LAC,CID,Cdma_Lat,Cdma_Lon");
					buf.append(",s_dt,gsmSignalStrength,gsmBitErrorRate");
					break;
				default:
					buf.append(",c_dt,???,???,???,???,???");
					buf.append(",s_dt,???,???");
					break;
				}
				buf.append(",EvDo_dBm,EvDo_SNR,EvDo_ECIO"); // 3
				buf.append(",lteSignalStrength,lteRsrp,lteRsrq,lteRssnr,lteCqi"); // 5
				buf.append(",n_dt,NetworkType");
				buf.append(",g_dt"); // 1
				buf.append(",Provider,Phone_Lat,Phone_Lon,Phone_Alt");
				buf.append(",Accuracy,Speed,Bearing"); // 3
				buf.append(",UsedSats,TrackedSats");
				buf.append("\n");
				// The header goes through writeCellText, not writeCellRow, so it counts toward
				// neither cellFileRows nor cellRowId.
				writeCellText(buf.toString());
			}
		}
	}

	/**
	 * Same naming and open rules as setupCellFile, but no header is written.
	 */
	private void setupGpsFile() {
		if (gpsStream == null) {
			Log.d("CellTracker", "in [setupGpsFile()]...");
			gpsFileName = "gps_data_" + timestampNow() + ".csv";
			if (dataDirectory == null) {
				dataDirectory = ensureDataDirectory();
			}
			File gpsFile = new File(dataDirectory, gpsFileName);
			for (int n = 2; gpsFile.exists(); n++) {
				gpsFileName = "gps_data_" + timestampNow() + "_" + n + ".csv";
				gpsFile = new File(dataDirectory, gpsFileName);
			}
			try {
				gpsStream = new FileOutputStream(gpsFile);
				Log.d("CellTracker", "Opened: " + dataDirectory + "/" + gpsFileName);
			} catch (IOException e) {
			    gpsStream = null;
			    Log.e("CellTracker", "File open failed: e " + e);
			}
			gpsFileRows = 0;
		}
	}

	/**
	 * Clears the stream only after a successful close. If close throws, the stream is kept, and
	 * setupCellFile will not open a replacement.
	 */
	private void closeCellFile() {
		if (cellStream != null) {
		    try {
		    	cellStream.close();
				Log.d("CellTracker", "Closed: " + dataDirectory + "/" + cellFileName + " with " + cellFileRows + " rows");
				cellStream = null;
		    } catch (IOException e) {
		      Log.e("CellTracker", "File close failed: e " + e);
		    }
		}
	}

	/**
	 * As in closeCellFile, the stream is cleared only when close succeeds.
	 */
	private void closeGpsFile() {
		if (gpsStream != null) {
		    try {
		    	gpsStream.close();
				Log.d("CellTracker", "Closed: " + dataDirectory + "/" + gpsFileName + " with " + gpsFileRows + " rows");
				gpsStream = null;
		    } catch (IOException e) {
		      Log.e("CellTracker", "File close failed: e " + e);
		    }
		}
	}

	/**
	 * On a write failure, the stream is closed and dropped, and later rows are skipped.
	 */
	private void writeCellText(String logLine) {
		if(cellStream != null) {
			// getBytes uses the platform default charset.
			byte [] bytes = logLine.getBytes();
		    try {
		    	cellStream.write(bytes, 0, bytes.length);
		    } catch (IOException e) {
		      Log.e("CellTracker", "File write failed: e " + e);
		      closeCellFile();
		      // closeCellFile keeps the stream when close throws, so it is set to null here as
		      // well.
		      cellStream = null;
		    }
		}
	}

	/**
	 * Builds one 32-column CSV row from the latest cell, signal, EvDo, LTE, network and location
	 * fields, stamped with nowMillis, and appends it; type goes into the source column. The method
	 * is synchronized, and Java locks are reentrant, so cellWriting catches only a nested call on
	 * the same thread.
	 */
	synchronized void writeCellRow(int type) {

		if (cellStream != null) {
			if (cellWriting) {
				Log.e("CellTracker", "ERROR: writeCellRow RE-ENTERED!");
				return;
			}
			cellWriting = true;

			// Each *_dt is how long before nowMillis that source last updated, or 0 if it never
			// has: nowMillis 10500 with lastSignalTime 10000 gives s_dt 500.
			int c_dt = lastCellChangeTime != 0 ? (int)(nowMillis - lastCellChangeTime) : 0;
			int s_dt = lastSignalTime != 0 ? (int)(nowMillis - lastSignalTime) : 0;
			int n_dt = lastNetworkTime != 0 ? (int)(nowMillis - lastNetworkTime) : 0;
			int g_dt = lastGpsTime != 0 ? (int)(nowMillis - lastGpsTime) : 0;

			StringBuilder buf = new StringBuilder(256);

			// cellRowId keeps counting across rolled files, while cellFileRows restarts with each
			// file.
			buf.append(cellRowId + "," + type + "," + nowMillis); // 3

		    switch (phoneType) {
		    	case TelephonyManager.PHONE_TYPE_CDMA:
		    		buf.append("," + c_dt + "," + cdmaSid + "," + cdmaNid + "," + cdmaBid);
		    		// In base-station mode the CDMA position is written in degrees, or -1,-1 when
		    		// either base station code is unset (MAX_VALUE). Otherwise the raw codes are
		    		// written in the latitude and longitude columns.
		    		if (usingBaseStation) {
		    			if (baseStationLatitude == Integer.MAX_VALUE || baseStationLongitude == Integer.MAX_VALUE) {
		    				buf.append(",-1,-1");
		    			}
		    			else {
		    				buf.append("," + cdmaLat/1e6 + "," + cdmaLon/1e6);
		    			}
		    		}
		    		else {
		    			buf.append("," + baseStationLatitude + "," + baseStationLongitude);
		    		}
		    		buf.append("," + s_dt + "," + cdmaDbm + "," + cdmaEcio);
		    		break;
		    	case TelephonyManager.PHONE_TYPE_GSM:
		    		buf.append("," + c_dt + "," + gsmPsc + "," + gsmLac + "," + gsmCid);
		    		buf.append(",-1,-1"); // lat, lon
		    		buf.append("," + s_dt + "," + gsmAsu + "," + gsmBer);
		    		break;
		    	default:
		    		buf.append("," + c_dt + ",0,0,0");
		    		buf.append(",0,0"); // lat, lon
		    		buf.append("," + s_dt + ",0,0");
		    		break;
		    }

		    buf.append("," + evdoDbm + "," + evdoSnr + "," + evdoEcio); // 3

		    // lteRsrp of -1 marks no LTE reading, and then all five LTE columns are written as -1.
		    if (lteRsrp != -1) {
		    	buf.append("," + lteSignalStrength + "," + lteRsrp + "," + lteRsrq + "," + lteRssnr + "," + lteCqi); //5
		    }
		    else {
		    	buf.append(",-1,-1,-1,-1,-1"); //5
		    }
		    buf.append("," + n_dt + "," + networkTypeName(networkType)); //2

		    buf.append("," + g_dt + "," + provider);

		    buf.append("," + gpsLat + "," + gpsLon);
		    // Whole values drop the trailing .0, so 12.0 is written as 12.
		    if (isWholeNumber(gpsAltitude)) {
		    	buf.append("," + (int)gpsAltitude);
		    }
		    else {
		    	buf.append("," + gpsAltitude);
		    }

		    if (isWholeNumber(accuracy)) {
		    	buf.append("," + (int)accuracy);
		    }
		    else {
		    	buf.append("," + accuracy);
		    }
		    buf.append("," + gpsSpeed + "," + gpsBearing);
		    buf.append("," + usedSats + "," + trackedSats);

		    buf.append("\n");

			writeCellText(buf.toString());

			cellRowId++;
			cellFileRows++;
			// After the 5001st row the file is closed and a new one is opened with a fresh header,
			// so each file holds at most 5001 data rows.
			if (cellFileRows > 5000) {
				closeCellFile();
				setupCellFile();
			}

			cellWriting = false;

		}
	}

	/**
	 * Appends logLine exactly as given, so the caller supplies the line ending, and rolls the file
	 * after 5001 rows as writeCellRow does. A write failure closes and drops gpsStream, and rows
	 * are then skipped until setupGpsFile opens a new file.
	 */
	synchronized void writeGpsRow(String logLine) {

		if (gpsStream != null) {
			if (gpsWriting) {
				Log.e("CellTracker", "ERROR: writeGpsRow RE-ENTERED!");
				return;
			}
			gpsWriting = true;

			if (gpsStream != null) {
				byte [] bytes = logLine.getBytes();
			    try {
			    	gpsStream.write(bytes, 0, bytes.length);
			    } catch (IOException e) {
			      Log.e("CellTracker", "File write failed: e " + e);
			      closeGpsFile();
			      gpsStream = null;
			    }
			}

			// gpsRowsTotal counts across files; gpsFileRows drives the roll-over.
			gpsRowsTotal++;
			gpsFileRows++;
			if (gpsFileRows > 5000) {
				closeGpsFile();
				setupGpsFile();
			}

			gpsWriting = false;

		}
	}

	/**
	 * Returns the CellTracker folder at the root of external storage and creates it if needed.
	 * mkdirs returns false both when the folder exists and when it cannot be made, so the File is
	 * returned either way and only a new folder is logged.
	 */
	private File ensureDataDirectory() {
	    if (externalStorage == null) {
	    	externalStorage = Environment.getExternalStorageDirectory();
	    }
		String dataDirName = externalStorage.getAbsolutePath() + "/CellTracker";
		File dataDir = new File(dataDirName);
		if (dataDir.mkdirs()) {
			Log.i("CellTracker", "Made new directory " + dataDirName);
		}
		return dataDir;
	}

	/**
	 * Reads the MCC from the first 3 digits and the MNC from the 2 or 3 digits after them. A bad
	 * number keeps whatever was parsed before the failure.
	 */
	private void parseOperator(String operator) {
		int len = operator.length();
		try {
		  if (len >= 3) {
		    networkMcc = Integer.parseInt(operator.substring(0, 3));
		  }
		  if (len >= 5) {
		    // For 123456 the MNC is 456, and for the five-character 12345 it is 45. Strings of
		    // three or four characters set only the MCC.
		    networkMnc = Integer.parseInt(operator.substring(3));
		  }
		}
		catch (NumberFormatException e) {
			Log.e("parseOperator", "PARSE ERROR" + e);
		}
	}

	/**
	 * Walks every interface and address and returns the first non-loopback address whose text has
	 * a dot, which picks IPv4 over IPv6 forms written with colons. Returns null when none is found
	 * or the interfaces cannot be listed. Each non-loopback candidate is also written into localIp
	 * along the way, and refreshIp then overwrites it with the return value.
	 */
	private String getLocalIp() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		    while (interfaces.hasMoreElements()) {
		        NetworkInterface netif = interfaces.nextElement();
		        Enumeration<InetAddress> addresses = netif.getInetAddresses();
		        while (addresses.hasMoreElements()) {
		            InetAddress inetAddress = addresses.nextElement();
		            if (!inetAddress.isLoopbackAddress()) {
		            	localIp = inetAddress.getHostAddress().toString();
		            	if (localIp.indexOf('.') >= 0) {
			                return localIp;
		            	}
		            }
		        }
		    }
		} catch (SocketException ex) {
		    Log.e("CellTracker", "SockedException in getting local IP " + ex);
		}
		return null;
	}

	/**
	 * Type 1 shows the operator, type 2 shows the base station position or its raw codes, and type
	 * 3 shows LTE. Any other type shows only the spinner.
	 */
	void updateSignalDisplay(int type) {

		String text = "";
		switch (type) {
		case 1:
			// mncFormat pads to three digits, so MNC 26 shows as 026.
			text = "MCC:MNC " + mccFormat.format(networkMcc) + ":" + mncFormat.format(networkMnc) + " " + networkOperatorName;
			break;
		case 2:
			if (usingBaseStation) {
				text = "BASE " + latFormat.format(cdmaLat / 1E6) + " " + lonFormat.format(cdmaLon / 1E6);
			}
			else {
				text = "BAD " + Integer.toHexString(baseStationLatitude).toUpperCase() + " " + Integer.toHexString(baseStationLongitude).toUpperCase();
			}
			break;
		case 3:
			text = "LTE SS " + lteSignalStrength;
			if (lteSignalStrength < 10) {
				text += " ";
			}
			text += " dBm " + lteRsrp;
			if (lteRsrp > -100) {
				text += " ";
			}
			// RSRQ and RSSNR are shown when either is set and RSSNR is not MAX_VALUE.
			if ((lteRsrq != -1 || lteRssnr != -1) && lteRssnr != Integer.MAX_VALUE) {
				text += " " + lteRsrq + " " + lteRssnr;
			}
			text += " CQI " + lteCqi;
			break;
		}

		// All three types share lteView and one spinner counter, so the line shows whichever type
		// was updated last.
		text += " " + spinnerChars[(lteSpinnerPos++) & 3];
		lteView.setText(text);

		// The raw base station codes go only to the log, not to the screen.
		if (type == 2) {
			text += " (" + baseStationLatitude + ", " + baseStationLongitude + ")";
		}
		Log.d("CellTracker", text);
	}

	/**
	 * Looks up the local address on the calling thread and shows it at once. It clears externalIp
	 * so the line does not keep an old value, then starts IpLookupTask on a new thread.
	 */
	final void refreshIp() {
		localIp = getLocalIp();
		if (localIp != null) {
			Log.i("CellTracker", "Local IP " + localIp);
		}
		externalIp = null;
		if (localIp != null) {
			updateIpDisplay();
		}
		Thread thread = new Thread(new IpLookupTask(this));
		thread.start();
	}

	/**
	 * Shows just "IP " when both addresses are null.
	 */
	final void updateIpDisplay() {
		String text = "IP ";
		if (localIp != null) {
			text += localIp;
		}
		if (externalIp != null) {
			text += " " + externalIp;
		}
		ipView.setText(text);
	}

	/**
	 * MapActivity calls these; returning false from isRouteDisplayed reports that no route is
	 * drawn.
	 */
	public boolean isLocationDisplayed() {
		return true;
	}

	public boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Needs both the controller and a target. It animates only when the target differs from the
	 * current center, so repeated calls at the same point do nothing.
	 */
	final void recenterMap() {
		if (mapController != null && mapTarget != null) {
			GeoPoint mapCenter = mobileMap.getMapCenter();
			if (!mapTarget.equals(mapCenter)) {
				mapController.animateTo(mapTarget);
			}
		}
	}

	/**
	 * Set in initialize; the show helpers need onCreate to have run first.
	 */
	TextView cellView = null;
	TextView signalView = null;
	TextView evdoView = null;
	TextView gpsView = null;
	TextView speedView = null;
	private TextView lteView = null;
	private TextView mmapView = null;
	private TextView ipView = null;
	TextView batteryView = null;
	private String defaultMessage = null;
	private String altMessage = null;
	private ViewGroup layoutMain = null;
	private SharedPreferences prefs = null;
	private TelephonyManager telephony = null;
	private boolean phoneListening = false;
	/**
	 * Read from telephony in initialize; it selects the cell header layout, the row layout and the
	 * cell line text.
	 */
	int phoneType = TelephonyManager.PHONE_TYPE_NONE;
	private String networkOperator = "";
	String networkOperatorName = "";
	private String simOperator = "";
	private String simOperatorName = "";
	/**
	 * -1 until parsed. initialize parses the SIM operator into these and copies them to simMcc and
	 * simMnc, then updateNetworkOperator overwrites them with the network operator; a network
	 * string too short for a field leaves the SIM value in that field.
	 */
	int networkMcc = -1;
	int networkMnc = -1;
	private int simMcc = -1;
	int simMnc = -1;
	boolean usingBSL = false;
	boolean gsmPhone = false;
	boolean baseCentered = false;
	boolean usingMap = false;
	boolean usingAGPS = false;
	boolean usingCDMA = false;
	int cdmaSid = 0;
	int cdmaNid = 0;
	int cdmaBid = 0;
	int cdmaCid = 0;
	int cdmaLac = 0;
	int gsmArfcn = 0;
	int steerSide = 0;
	/**
	 * MAX_VALUE marks a base station code that has not been received yet. writeCellRow checks for
	 * it.
	 */
	int baseStationLatitude = Integer.MAX_VALUE;
	int baseStationLongitude = Integer.MAX_VALUE;
	int cdmaDbm = 0;
	/**
	 * Divided by ten wherever it is shown, but written raw to the CSV.
	 */
	int cdmaEcio = 0;
	int gsmPsc = 0;
	int gsmLac = 0; // AKA location area code
	int gsmCid = 0; // AKA cell ID
	private int gsmRssi = 0;
	int gsmLacLast = 0;
	int gsmCidLast = 0;
	int gsmAsu = 0;
	int gsmBer = 0;
	int evdoDbm = 0;
	int evdoEcio = 0;
	int evdoSnr = 0;
	boolean showGpsDetails = false;
	boolean usingEvDoLocateApp = false;
	boolean usingEvDoLogicalStatus = false;
	private String localIp = null;
	String externalIp = null;
	String connectivityText = "";
	boolean connectivityChanged = false;
	private ConnectivityManager connectivity = null;
	/**
	 * -1 means no reading: writeCellRow tests lteRsrp for it, and updateSignalDisplay tests
	 * lteRsrq and lteRssnr.
	 */
	int lteSignalStrength = -1;
	int lteRsrp = -1;
	int lteRsrq = -1;
	int lteRssnr = -1;
	int lteCqi = -1;
	int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;

	/**
	 * Both versions are sent in each lookup request and compared with those in the reply.
	 */
	int protocolMajor = 21;
	int protocolMinor = 27;
	/**
	 * writeMmapRequest overwrites this on every request.
	 */
	int requestType = 4;
	String mmapUrl = "http://www.google.com/glm/mmap";
	String ipUrl = "http://checkip.amazonaws.com/";

	/**
	 * Always five decimals, and the 0 before the point keeps a leading digit, so 0.5 prints as
	 * 0.50000.
	 */
	DecimalFormat latFormat = new DecimalFormat ("##0.00000");
	DecimalFormat lonFormat = new DecimalFormat ("###0.00000");
	DecimalFormat speedFormat = new DecimalFormat ("#0.00");
	DecimalFormat mccFormat = new DecimalFormat ("##0");
	DecimalFormat mncFormat = new DecimalFormat ("000");

	String providerLabel = null;
	String statusLabel = null;
	String detailLabel = null;

	LocationManager locationManager = null;
	private boolean locationListening = false;

	/**
	 * Passed to requestLocationUpdates for both providers and saved in preferences. The menu marks
	 * them with * when they equal 1000 ms, 5000 ms, 4 m or 20 m.
	 */
	private int minTime = 1000; // 1 second
	private float minDistance = 4; // meters
	boolean autoCenter = true;

	/**
	 * Degrees, written to the CSV; the display uses gpsLatE6 and gpsLonE6 instead.
	 */
	double gpsLat = 0.0;
	double gpsLon = 0.0;
	double gpsAltitude = 0.0;

	float accuracy = 0;
	float gpsSpeed = 0;
	float gpsBearing = 0;

	String provider = "none";

	double mmapLatitude = 0.0;
	double mmapLongitude = 0.0;
	double travelDistance = 0.0;
	double distanceDelta = 0.0;

	int mapState = 0;
	int mapZoom = 0;
	int mapFlags = 0;
	boolean satelliteMode = false;

	/**
	 * nowMillis stamps each cell row. A last*Time of 0 means that source has not updated yet, and
	 * writeCellRow then writes a 0 delta.
	 */
	long nowMillis = 0;
	long lastCellChangeTime = 0;
	long lastSignalTime = 0;
	long lastNetworkTime = 0;
	long lastGpsTime = 0;

	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Each registration has its own flag, so start and stop calls can repeat without registering
	 * twice or releasing a wake lock that is not held.
	 */
	private boolean wakeLockHeld = false;
	private boolean gpsStatusRegistered = false;
	private boolean nmeaRegistered = false;

	private File externalStorage = null;
	private File dataDirectory = null;
	private String cellFileName;
	private String gpsFileName;
	/**
	 * Null whenever no file is open; every write path checks this first.
	 */
	FileOutputStream cellStream = null;
	FileOutputStream gpsStream = null;
	private int cellRowId = 0;
	int cellFileRows = 0;
	private int gpsRowsTotal = 0;
	private int gpsFileRows = 0;

	int cellSpinnerPos = 0;
	int signalSpinnerPos = 0;
	int evdoSpinnerPos = 0;
	int gpsSpinnerPos = 0;
	int batterySpinnerPos = 0;
	private int lteSpinnerPos = 0;
	int speedSpinnerPos = 0;
	private int mmapSpinnerPos = 0;

	int minuteStartId = -1;
	int usedSats = 0;
	int trackedSats = 0;
	int minuteStartGps = 0;
	int minuteStartCell = 0;
	int ggaSatellites = 0;
	int gsvTotal = 0;
	/**
	 * Re-entry guards for writeCellRow and writeGpsRow.
	 */
	private boolean cellWriting = false;
	private boolean gpsWriting = false;

	MapView mobileMap = null;
	MapController mapController = null;
	MyLocationOverlay myLocationOverlay = null;
	private boolean locationEnabled = false;
	/**
	 * The point that recenterMap animates to; nothing happens while it is null.
	 */
	GeoPoint mapTarget = null;

	// last texts shown in the status lines, used for combined log lines
	String cellText = "";
	String signalText = "";
	String gpsText = "";
	String speedText = "";

	/**
	 * Created in onCreate, so it posts to the thread that runs onCreate.
	 */
	Handler handler = null;

	/**
	 * Each listener gets this activity when it is built. startUpdates and onResume register them,
	 * stopUpdates and onPause remove them, and exitApp posts exitRunnable.
	 */
	private BroadcastReceiver broadcastReceiver = new CellReceiver(this);
	private PhoneStateListener phoneStateListener = new PhoneStateWatcher(this);
	private LocationListener locationListener = new LocationUpdater(this);
	private GpsStatus.Listener gpsStatusListener = new GpsStatusWatcher(this);
	private GpsStatus.NmeaListener nmeaListener = new NmeaWatcher(this);
	private Runnable exitRunnable = new ExitDelayTask(this);

	/**
	 * Runs only while the overlay exists and is not enabled. It turns on my-location tracking,
	 * queues FirstFixTask for the overlay's first fix, and enables map touch input. stopUpdates
	 * clears locationEnabled, so the next startUpdates runs it again.
	 */
	private void setupOverlay() {
		if (myLocationOverlay != null && !locationEnabled) {
			Log.d("CellTracker", "in [startupOverlay()]...");
			Log.d("CellTracker", "in [initOverlay()]...");

			if (!locationEnabled) {
				myLocationOverlay.enableMyLocation();
				locationEnabled = true;
			}
			myLocationOverlay.runOnFirstFix(new FirstFixTask(this));
			mobileMap.setEnabled(true);
			mobileMap.setClickable(true);

			if (!locationEnabled) {
				myLocationOverlay.enableMyLocation();
				locationEnabled = true;
			}
			mobileMap.setEnabled(true);
			mobileMap.setClickable(true);
		}
	}

	/**
	 * Registers the phone state listener (cell location, data connection, signal strengths),
	 * location updates from the GPS and network providers, and the GPS status and NMEA listeners,
	 * then takes the wake lock and enables the overlay. Each step is guarded by its flag, so a
	 * second call registers nothing twice.
	 */
	final void startUpdates() {
		if (telephony != null && !phoneListening) {
			telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION
					| PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			phoneListening = true;
		}
		if (locationManager != null && !locationListening) {
			// Both providers feed the same listener with the same minTime and minDistance.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, locationListener);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, locationListener);
			locationListening = true;
		}
		if (locationManager != null) {
			if (!gpsStatusRegistered) {
				locationManager.addGpsStatusListener(gpsStatusListener);
				gpsStatusRegistered = true;
			}
			if (!nmeaRegistered) {
				locationManager.addNmeaListener(nmeaListener);
				nmeaRegistered = true;
			}
		}
		if (wakeLock != null && !wakeLockHeld) {
			wakeLock.acquire();
			wakeLockHeld = true;
		}
		setupOverlay();
	}

	/**
	 * Undoes each step of startUpdates that its flag shows as active, and clears that flag so
	 * startUpdates can redo it.
	 */
	final void stopUpdates() {
		if (telephony != null && phoneListening) {
			telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			phoneListening = false;
		}
		if (locationManager != null && locationListening) {
			locationManager.removeUpdates(locationListener);
			locationManager.removeUpdates(locationListener);
			locationListening = false;
		}
		if (locationManager != null) {
			if (gpsStatusRegistered) {
				locationManager.removeGpsStatusListener(gpsStatusListener);
				gpsStatusRegistered = false;
			}
			if (nmeaRegistered) {
				locationManager.removeNmeaListener(nmeaListener);
				nmeaRegistered = false;
			}
		}
		if (wakeLock != null && wakeLockHeld) {
			wakeLockHeld = false;
			wakeLock.release();
		}
		if (myLocationOverlay != null && locationEnabled) {
			locationEnabled = false;
			myLocationOverlay.disableMyLocation();
			mobileMap.setEnabled(false);
			mobileMap.setClickable(false);
		}
	}

	/**
	 * Request settings apply only when updates are requested, so the listener is removed and
	 * registered again with the new values. Nothing changes when locationManager is null.
	 */
	private void setGpsParams(int msecs, float meters) {
		Log.d("CellTracker", "in [setGPSParams()]...");
		if (locationManager != null) {
			if (locationListening) {
				locationManager.removeUpdates(locationListener);
				locationManager.removeUpdates(locationListener);
				locationListening = false;
			}
			minTime = msecs;
			minDistance = meters;
			Log.d("CellTracker", "GPS minDistance " + minDistance + " minTime " + minTime);
			if (!locationListening) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, locationListener);
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, locationListener);
				locationListening = true;
			}
		}
	}

	/**
	 * Status 0 shows the looked-up position and sequence number. Any other status shows its name
	 * (1 NOT FOUND, -1 SEARCHING, -2 TIMEOUT, -3 MALFORMED, -4 PROTOCOL, -5 I/O) or the bare
	 * number, followed by the cell being looked up. usingGsm selects MNC:LAC:CID or SID:NID:BID
	 * for that cell text.
	 */
	void updateMmapStatus(int status, boolean usingGsm) {
		String text = "MMAP ";
		if (status == 0) {
			text = text + latFormat.format(mmapLat/1E6) + " " + lonFormat.format(mmapLon/1E6) + " " + mmapSequence;
		}
		else {
			switch (status) {
			case 1:
				text = text + "NOT FOUND";
				break;
			case 0:
				text = text + "OK";
				break;
			case -1:
				text = text + "SEARCHING";
				break;
			case -2:
				text = text + "TIMEOUT";
				break;
			case -3:
				text = text + "MALFORMED";
				break;
			case -4:
				text = text + "PROTOCOL";
				break;
			case -5:
				text = text + "I/O";
				break;
			default:
				text = text + status;
				break;
			}
			if (usingGsm) {
				text = text + " for " + networkMnc + ":" + gsmLac + ":" + gsmCid;
			}
			else {
				text = text + " for " + cdmaSid + ":" + cdmaNid + ":" + cdmaBid;
			}
		}
		text = text + " " + spinnerChars[(mmapSpinnerPos++) & 3];
		mmapView.setText(text);

		// On success the cell key goes only into the log line, after the screen text has been set.
		if (status == 0) {
			if (usingGsm) {
				text = text + " for " + networkMnc + ":" + gsmLac + ":" + gsmCid;
			}
			else {
				text = text + " for " + cdmaSid + ":" + cdmaNid + ":" + cdmaBid;
			}
		}
		Log.d("CellTracker", text);
	}

	/**
	 * Closes both files and saves preferences first. With a message, it shows a toast and posts
	 * exitRunnable to run ten seconds later on a Handler bound to the calling thread; with null,
	 * it ends the process at once through Runtime.exit(0).
	 */
	final void exitApp(String message) {
		if (cellStream != null) {
			closeCellFile();
		}
		if (gpsStream != null) {
			closeGpsFile();
		}
		savePrefs();
		Log.i("CellTracker", "******************************************** exitApp");
		if (message != null) {
			showToast("Exiting: " + message);
			new Handler().postDelayed(exitRunnable, 10 * 1000);
		}
		else {
		    System.runFinalization();
		    Runtime.getRuntime().exit(0);
		}
	}

	/**
	 * Builds the same items that onPrepareOptionsMenu rebuilds each time the menu opens.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		Log.d("CellTracker", "in [onCreateOptionsMenu()]...");
		addMenuItems(menu);
		return true;
	}

	/**
	 * Each case changes one setting or performs one action and returns true; unknown IDs go to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		Log.d("CellTracker", "Menu Item: ID [" + id + "] selected");
		switch (id) {
		// Closes each open file and starts a new timestamped one; the toast reads the row count
		// before setup resets it. A file that is not open is left alone.
		case menuSave:
			if (cellStream != null) {
				closeCellFile();
				showToast("Saved: " + dataDirectory + "/" + cellFileName + " with " + cellFileRows + " lines");
				setupCellFile();
			}
			if (gpsStream != null) {
				closeGpsFile();
				showToast("Saved: " + dataDirectory + "/" + gpsFileName + " with " + gpsFileRows + " lines");
				setupGpsFile();
			}
			break;

		case menuShortTime:
			setGpsParams(1000, minDistance);
			break;

		case menuLongTime:
			setGpsParams(5000, minDistance);
			break;

		case menuSmallStep:
			setGpsParams(minTime, 4f);
			break;

		case menuLargeStep:
			setGpsParams(minTime, 20f);
			break;

		// Writes the airplane-mode setting on and then off. After each write it sends one bare
		// ACTION_AIRPLANE_MODE_CHANGED broadcast and one that carries the state extra.
		case menuAirplane:
			Log.i("CellTracker", "Turning airplane mode on (" + Settings.System.getString(getContentResolver(), Settings.System.AIRPLANE_MODE_RADIOS) + ")");
			Settings.System.putInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			intent.putExtra("state", true);
			sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
			sendBroadcast(intent);
			Log.i("CellTracker", "Turning airplane mode off");
			Settings.System.putInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
			intent.putExtra("state", false);
			sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
			sendBroadcast(intent);
			Log.i("CellTracker", "Finished toggling airplane mode");
			break;

		case menuAutoCenter:
			autoCenter = true;
			recenterMap();
			break;

		case menuDontCenter:
			autoCenter = false;
			break;

		case menuMapView:
			satelliteMode = false;
			mobileMap.setSatellite(satelliteMode);
			break;

		case menuSatellite:
			satelliteMode = true;
			mobileMap.setSatellite(satelliteMode);
			break;

		// Shows versionName and versionCode from this package's own info; a lookup failure is only
		// logged.
		case menuVersion:
			PackageManager manager = getPackageManager();
			String packageName = getPackageName();
			PackageInfo packageInfo;
			try {
				packageInfo = manager.getPackageInfo(packageName, 0);
				String version = packageInfo.versionName;
				int code = packageInfo.versionCode;
				String versionInfo = "Version " + version + "  (" + code + ")";
				showToast(versionInfo +" release");
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("CellTracker", "Version info not found for " + packageName);
			}
			break;

		// Stops the listeners and releases the wake lock before exitApp(null) ends the process.
		case menuExit:
			Log.d("CellTracker", "EXIT ---- leaving activity...");
			stopUpdates();
			exitApp(null);
			break;

		default:
			Log.e("CellTracker", "Menu: UNKNOWN ID selected: " + id);
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.w("CellTracker", "in [onBackPressed()]...");
	}


	/**
	 * Reads the network operator code and name, parses MCC and MNC into networkMcc and networkMnc,
	 * and refreshes the operator line through updateSignalDisplay type 1. It needs telephony to be
	 * set. A name equal to "Searching for Service" is also shown as a toast.
	 */
	final void updateNetworkOperator() {
		networkOperator = telephony.getNetworkOperator();
		networkOperatorName = telephony.getNetworkOperatorName();
		if (networkOperatorName.equals("Searching for Service")) {
			showToast(networkOperatorName);
		}
		Log.d("CellTracker", "NetworkOperator: " + networkOperator + " NetworkOperatorName: " + networkOperatorName);
		parseOperator(networkOperator);
		Log.d("CellTracker", "Network " + "PhoneType: " + phoneTypeName(phoneType) + " MCC+MNC " + networkMcc + ":" + networkMnc);
		Log.i("CellTracker", "PHONE: " + networkTypeName(telephony.getNetworkType()));
		updateSignalDisplay(1);
	}

	/**
	 * onResume always follows and replaces the bundle values with the saved preferences. The
	 * layout must be set before initialize looks up views, and the map must be set up before
	 * onResume uses mapController.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("CellTracker", "******************************************** onCreate");
		Log.d("CellTracker", "in [onCreate()]... " + savedInstanceState);
		if (savedInstanceState != null) {
			minTime = savedInstanceState.getInt("minTime", 1000); // 1 second
			minDistance = savedInstanceState.getFloat("minDistance", 4); // meters
			mapZoom = savedInstanceState.getInt("zoom", 16);
			satelliteMode = savedInstanceState.getBoolean("satellite", false);
			Log.w("CellTracker", "Restored Preferences: minTime " + minTime + " minDistance " + minDistance
					+ " zoom " + mapZoom + " satellite " + satelliteMode);
		}
		setContentView(R.layout.main);
		layoutMain = (ViewGroup) findViewById(R.id.layout_main);
		prefs = getPreferences(MODE_PRIVATE);
		handler = new Handler();
		initialize();
		setupMapView();

		// initialize has already run, so the phone type is known when the header is chosen.
		if (cellStream == null) {
			setupCellFile();
		}
		if (gpsStream == null) {
			setupGpsFile();
		}

	}

	/**
	 * Adds a MyLocationOverlay to the map's overlay list; setupOverlay and stopUpdates later
	 * switch it on and off.
	 */
	private void setupMapView() {
		Log.d("CellTracker", "in [setupMapView()]...");
		mobileMap = (MapView) findViewById(R.id.mapview);
		mobileMap.setBuiltInZoomControls(true);
		mapController = mobileMap.getController();
		myLocationOverlay = new MyLocationOverlay(this, mobileMap);
		List<Overlay> list = mobileMap.getOverlays();
		list.add(myLocationOverlay);
	}

	/**
	 * The menu is cleared and rebuilt every time it opens, so the * markers show the current
	 * settings.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		Log.d("CellTracker", "in [onPrepareOptionsMenu()]...");
		menu.clear();
		addMenuItems(menu);
		return true;
	}

	private void addMenuItems(Menu menu) {

		// The third argument is the display order, which interleaves the groups: Map View 1, Auto
		// Center 2, Exit 3, Satellite 4, and so on up to Long Time 12.
		menu.add(1, menuExit, 3, "Exit");
		menu.add(1, menuSave, 6, "Save");
		menu.add(1, menuVersion, 7, "Version Info");
		menu.add(1, menuAirplane, 8, "Toggle Airplane Mode");

		menu.add(2, menuMapView, 1, "Map View " + (satelliteMode ? "" : "*"));
		menu.add(2, menuSatellite, 4, "Satellite " + (satelliteMode ? "*" : ""));
		menu.add(3, menuAutoCenter, 2, "Auto Center " + (autoCenter ? "*" : ""));
		menu.add(3, menuDontCenter, 5, "Don't Center " + (autoCenter ? "" : "*"));
		menu.add(4, menuSmallStep, 9, "Small Step 4 m " + (minDistance == 4 ? "*" : ""));
		menu.add(4, menuLargeStep, 10, "Large Step 20 m " + (minDistance == 20 ? "*" : ""));
		menu.add(5, menuShortTime, 11, "Short Time 1 sec " + (minTime == 1000 ? "*" : ""));
		menu.add(5, menuLongTime, 12, "Long Time 5 sec " + (minTime == 5000 ? "*" : ""));
	}

	/**
	 * Reads zoom and satellite mode back from the map, so changes made through the map's own
	 * controls are saved too; it needs mobileMap. commit writes synchronously.
	 */
	private void savePrefs() {
		if (prefs == null) {
			prefs = getPreferences(MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("minTime", minTime);
		editor.putFloat("minDistance", minDistance);
		mapZoom = mobileMap.getZoomLevel();
		editor.putInt("zoom", mapZoom);
		satelliteMode = mobileMap.isSatellite();
		editor.putBoolean("satellite", satelliteMode);
		editor.commit();
		Log.w("CellTracker", "Saved Preferences: minTime " + minTime + " minDistance " + minDistance
				+ " zoom " + mapZoom + " satellite " + satelliteMode);
	}

	void showToast(CharSequence toastText) {
		Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
	}

	/**
	 * Finds the nine status views, gets the telephony, connectivity, location and power services
	 * once each, and builds a screen-dim wake lock that also turns the screen on when taken. It
	 * then reads the phone type and SIM operator, logs device, screen and active network facts,
	 * and finally fills the operator and IP lines, which need the views found above.
	 */
	private void initialize() {
		Log.d("CellTracker", "in [initialize()]...");
		defaultMessage = getString(R.string.default_message);
		cellView = (TextView) findViewById(R.id.txt_message_1);
		signalView = (TextView) findViewById(R.id.txt_message_2);
		evdoView = (TextView) findViewById(R.id.txt_message_3);
		gpsView = (TextView) findViewById(R.id.txt_message_4);
		speedView = (TextView) findViewById(R.id.txt_message_5);
		lteView = (TextView) findViewById(R.id.txt_message_6);
		mmapView = (TextView) findViewById(R.id.txt_message_7);
		ipView = (TextView) findViewById(R.id.txt_message_8);
		batteryView = (TextView) findViewById(R.id.txt_message_9);

		if (telephony == null) {
			telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		}
		if (connectivity == null) {
			connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		}
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		}
		if (powerManager == null) {
			powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		}
		if (wakeLock == null) {
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, "CellTracker");
		}
		if (telephony != null) {
			phoneType = telephony.getPhoneType();
			gsmPhone = (phoneType == TelephonyManager.PHONE_TYPE_GSM);
			simOperator = telephony.getSimOperator();
			simOperatorName = telephony.getSimOperatorName();
			Log.d("CellTracker", "SimOperator: " + simOperator + " SimOperatorName: " + simOperatorName);
			// parseOperator writes networkMcc and networkMnc, so the SIM values are copied out
			// before updateNetworkOperator overwrites them.
			parseOperator(simOperator);
			simMcc = networkMcc;
			simMnc = networkMnc;
			Log.d("CellTracker", "SIM " + "PhoneType: " + phoneTypeName(phoneType) + " MCC+MNC " + networkMcc + ":" + networkMnc);
			sdkVersion = Build.VERSION.SDK_INT;
			androidRelease = Build.VERSION.RELEASE;
			Log.i("CellTracker", "API: " + sdkVersion + " Android: " + androidRelease);
			Log.i("CellTracker", "Model: " + Build.MODEL + " device: " + Build.DEVICE + " product:" + Build.PRODUCT + " board: " + Build.BOARD);
			Log.i("CellTracker", "Brand: " + Build.BRAND + " display: " + Build.DISPLAY + " fingerprint: " + Build.FINGERPRINT + " host: " + Build.HOST);
			phoneNumber = telephony.getLine1Number();
			Log.i("CellTracker", "Phone Number: " + phoneNumber);

			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			screenWidth = displayMetrics.widthPixels;
			screenHeight = displayMetrics.heightPixels;
			xdpi = displayMetrics.xdpi;
			ydpi = displayMetrics.ydpi;
			// Size in inches is pixels over dots per inch: 720 px at 320 dpi is 2.25 in, 1280 px
			// at 320 dpi is 4.0 in, and the diagonal is sqrt(2.25 * 2.25 + 4 * 4), about 4.59 in.
			widthInches = screenWidth / xdpi;
			heightInches = screenHeight / ydpi;
			diagonalInches = (float)Math.sqrt(widthInches * widthInches + heightInches * heightInches);
			Log.i("CellTracker", "Screen  " + screenWidth + " x " + screenHeight +
					" (" + xdpi + " x " + ydpi + " dpi) (" + widthInches + "\" x " + heightInches + "\" -> " + diagonalInches + "\")");


		}
		if (connectivity != null) {
			NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
			if (netInfo == null) {
				Log.e("CellTracker", "netInfo is null");
			}
			else {
				Log.i("CellTracker", "netInfo " + describeNetwork(netInfo));
			}
		}
		updateNetworkOperator();
		refreshIp();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.w("CellTracker", "in [onRestart()]...");
	}

	/**
	 * Reloads the saved settings, applies zoom and satellite mode to the map, reopens any closed
	 * log file, starts the listeners, and registers the one receiver for each battery, power,
	 * airplane and connectivity action.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d("CellTracker", "in [onResume()]...");
		if (prefs == null) {
			prefs = getPreferences(MODE_PRIVATE);
		}
		// startUpdates uses these only if location updates are not already registered.
		minTime = prefs.getInt("minTime", 1000); // 1 second
		minDistance = prefs.getFloat("minDistance", 4); // meters
		mapZoom = prefs.getInt("zoom", 16);
		satelliteMode = prefs.getBoolean("satellite", false);
		Log.w("CellTracker", "Restored Preferences: minTime " + minTime + " minDistance " + minDistance
				+ " zoom " + mapZoom + " satellite " + satelliteMode);
		mapController.setZoom(mapZoom);
		mobileMap.setSatellite(satelliteMode);
		if (cellStream == null) {
			setupCellFile();
		}
		if (gpsStream == null) {
			setupGpsFile();
		}
		startUpdates();
		// ACTION_BATTERY_CHANGED is sticky, so the receiver also gets the latest battery state
		// right after registering.
		registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
		registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_OKAY));
		registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
		registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
		registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
		registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Log files stay open while paused; only the listeners, the wake lock and the receiver are
	 * released.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d("CellTracker", "in [onPause()]...");
		stopUpdates();
		// One unregisterReceiver call removes all seven filters that onResume registered for this
		// receiver.
		unregisterReceiver(broadcastReceiver);
		savePrefs();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.w("CellTracker", "in [onStop()]...");
	}

	@Override
	public void onStart() {
		Log.d("CellTracker", "in [onStart()]...");
		super.onStart();
	}

	/**
	 * Closes the files, then stops updates and saves preferences. savePrefs reads the map, so it
	 * must run while mobileMap is still set.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("CellTracker", "in [onDestroy()]...");
		if (cellStream != null) {
			closeCellFile();
		}
		if (gpsStream != null) {
			closeGpsFile();
		}
		stopUpdates();
		savePrefs();
		Log.i("CellTracker", "******************************************** onDestroy");
	}

}
