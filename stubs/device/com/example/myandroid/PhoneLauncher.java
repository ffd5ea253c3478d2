/*
 * Stand-in for the phone that CellTracker runs on. It starts the stand-in lookup server on
 * loopback and points the app at it, gives the phone's external storage to a folder that outlives
 * the run, starts CellTracker in Robolectric and replays a file of device events, one a line,
 * printing the line, the nine status lines and any new toast after each. The events:
 *   phone gsm|cdma <operator numeric> <operator name>   (first: phone type, network and SIM operator)
 *   cell gsm <lac> <cid> <psc>
 *   cell cdma <sid> <nid> <bid> <base lat> <base lon>   (quarter arc-seconds)
 *   signal gsm <asu> <ber>
 *   signal cdma <dbm> <ecio> <evdo dbm> <evdo ecio> <evdo snr>
 *   signal lte <ss> <rsrp> <rsrq> <rssnr> <cqi>
 *   data <state> <network type number>
 *   fix <provider> <lat> <lon> <altitude> <accuracy> <speed> <bearing>
 *   satellites <used> <in view>
 *   nmea <sentence>
 *   battery <status> <plugged> <health> <level> <voltage mV> <temperature in tenths of C> <technology>
 *   broadcast <intent action>
 *   menu <start of an item's title>
 *   pause | resume
 * Run with -Devents=<file> (none: the lines are printed once) and -Dstorage=<folder>.
 */
package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PhoneLauncher {

	static final int[] LINE_IDS = {R.id.txt_message_1, R.id.txt_message_2, R.id.txt_message_3, R.id.txt_message_4,
			R.id.txt_message_5, R.id.txt_message_6, R.id.txt_message_7, R.id.txt_message_8, R.id.txt_message_9};

	LookupServer server;
	ActivityController<CellTracker> controller;
	CellTracker tracker;
	private final Set<Thread> knownThreads = new HashSet<Thread>();
	private int toastsSeen = 0;

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(PhoneLauncher.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		File storage = new File(System.getProperty("storage", "target/storage"));
		start(storage);
		String events = System.getProperty("events", "");
		if (events.length() == 0) {
			launch();
			print();
		}
		else {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(events), "UTF-8"));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				int hash = line.indexOf('#');
				line = (hash >= 0 ? line.substring(0, hash) : line).trim();
				if (line.length() > 0) {
					System.out.println("> " + line);
					event(line);
					print();
				}
			}
			reader.close();
		}
		System.out.println("Data files in " + new File(storage, "CellTracker").getAbsolutePath());
		stop();
	}

	/** Starts the lookup server and gives the phone its storage; the activity starts at launch. */
	public void start(File storage) throws Exception {
		server = new LookupServer(new File("stubs/cells.csv"));
		storage.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(storage.getAbsoluteFile().toPath());
		knownThreads.addAll(Thread.getAllStackTraces().keySet());
	}

	public void stop() {
		server.stop();
	}

	public void launch() {
		if (tracker == null) {
			controller = Robolectric.buildActivity(CellTracker.class);
			tracker = controller.get();
			tracker.mmapUrl = server.url("/glm/mmap");
			tracker.ipUrl = server.url("/ip");
			controller.setup();
			settle();
		}
	}

	private ShadowTelephonyManager telephony() {
		Context context = tracker != null ? tracker : RuntimeEnvironment.getApplication();
		return shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
	}

	private static int number(String[] word, int index) {
		return Integer.parseInt(word[index]);
	}

	/**
	 * Applies one event line to the phone a second after the one before, then lets the app's
	 * threads and main looper finish.
	 */
	public void event(String line) {
		String[] word = line.trim().split("\\s+");
		String kind = word[0];
		if (kind.equals("phone")) {
			ShadowTelephonyManager phone = telephony();
			phone.setPhoneType(word[1].equals("cdma") ? TelephonyManager.PHONE_TYPE_CDMA : TelephonyManager.PHONE_TYPE_GSM);
			phone.setNetworkOperator(word[2]);
			phone.setSimOperator(word[2]);
			String name = line.trim().split("\\s+", 4)[3];
			phone.setNetworkOperatorName(name);
			phone.setSimOperatorName(name);
			return;
		}
		launch();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Application application = RuntimeEnvironment.getApplication();
		if (kind.equals("cell") && word[1].equals("gsm")) {
			GsmCellLocation location = new GsmCellLocation();
			location.setLacAndCid(number(word, 2), number(word, 3));
			location.setPsc(number(word, 4));
			telephony().setCellLocation(location);
		}
		else if (kind.equals("cell")) {
			CdmaCellLocation location = new CdmaCellLocation();
			location.setCellLocationData(number(word, 4), number(word, 5), number(word, 6), number(word, 2), number(word, 3));
			telephony().setCellLocation(location);
		}
		else if (kind.equals("signal")) {
			CellSignalStrengthCdma cdma = new CellSignalStrengthCdma();
			CellSignalStrengthGsm gsm = new CellSignalStrengthGsm();
			CellSignalStrengthLte lte = new CellSignalStrengthLte();
			if (word[1].equals("gsm")) {
				// The phone reports the RSSI in dBm, from which the ASU is (dBm + 113) / 2.
				gsm = new CellSignalStrengthGsm(2 * number(word, 2) - 113, number(word, 3), Integer.MAX_VALUE);
			}
			else if (word[1].equals("cdma")) {
				cdma = new CellSignalStrengthCdma(number(word, 2), number(word, 3), number(word, 4), number(word, 5), number(word, 6));
			}
			else {
				lte = new CellSignalStrengthLte(number(word, 2), number(word, 3), number(word, 4), number(word, 5), number(word, 6),
						Integer.MAX_VALUE);
			}
			telephony().setSignalStrength(new SignalStrength(cdma, gsm, new CellSignalStrengthWcdma(),
					new CellSignalStrengthTdscdma(), lte, new CellSignalStrengthNr()));
		}
		else if (kind.equals("data")) {
			telephony().setDataState(number(word, 1));
			telephony().getListener().onDataConnectionStateChanged(number(word, 1), number(word, 2));
		}
		else if (kind.equals("fix")) {
			Location location = new Location(word[1]);
			location.setLatitude(Double.parseDouble(word[2]));
			location.setLongitude(Double.parseDouble(word[3]));
			location.setAltitude(Double.parseDouble(word[4]));
			location.setAccuracy(Float.parseFloat(word[5]));
			location.setSpeed(Float.parseFloat(word[6]));
			location.setBearing(Float.parseFloat(word[7]));
			location.setTime(System.currentTimeMillis());
			location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(tracker.locationManager).simulateLocation(location);
		}
		else if (kind.equals("satellites")) {
			locationShadow().sendSatellites(number(word, 1), number(word, 2));
		}
		else if (kind.equals("nmea")) {
			locationShadow().sendNmea(word[1]);
		}
		else if (kind.equals("battery")) {
			Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
			intent.putExtra(BatteryManager.EXTRA_STATUS, number(word, 1));
			intent.putExtra(BatteryManager.EXTRA_PLUGGED, number(word, 2));
			intent.putExtra(BatteryManager.EXTRA_HEALTH, number(word, 3));
			intent.putExtra(BatteryManager.EXTRA_LEVEL, number(word, 4));
			intent.putExtra(BatteryManager.EXTRA_VOLTAGE, number(word, 5));
			intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, number(word, 6));
			intent.putExtra(BatteryManager.EXTRA_TECHNOLOGY, word[7]);
			application.sendStickyBroadcast(intent);
		}
		else if (kind.equals("broadcast")) {
			application.sendBroadcast(new Intent(word[1]));
		}
		else if (kind.equals("menu")) {
			menu(line.trim().substring(4).trim());
		}
		else if (kind.equals("pause")) {
			controller.pause();
		}
		else if (kind.equals("resume")) {
			controller.resume();
		}
		else {
			throw new IllegalArgumentException("Unknown event: " + line);
		}
		settle();
	}

	ShadowLegacyLocationManager locationShadow() {
		return (ShadowLegacyLocationManager) Shadow.extract(tracker.locationManager);
	}

	/** The activity's own options menu, as it shows when opened. */
	public Menu options() {
		Menu menu = new RoboMenu(tracker);
		tracker.onCreateOptionsMenu(menu);
		tracker.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Selects the first item of the options menu whose title starts so. */
	public void menu(String title) {
		Menu menu = options();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().startsWith(title)) {
				tracker.onOptionsItemSelected(item);
				return;
			}
		}
		throw new IllegalArgumentException("No menu item " + title);
	}

	/** Waits for the threads the app started, and runs what they posted, until all is still. */
	public void settle() {
		boolean busy = true;
		while (busy) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (!knownThreads.contains(thread) && thread.getName().startsWith("Thread-")) {
					try {
						thread.join(2 * MmapLookupTask.TIMEOUT_MILLIS);
					}
					catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					knownThreads.add(thread);
					busy = true;
				}
			}
			// A thread that ended before it was seen has posted its work already.
			busy |= !shadowOf(Looper.getMainLooper()).isIdle();
		}
	}

	public String line(int number) {
		return ((TextView) tracker.findViewById(LINE_IDS[number - 1])).getText().toString();
	}

	private void print() {
		if (tracker == null) {
			return;
		}
		for (int i = 1; i <= 9; i++) {
			System.out.println(i + " " + line(i));
		}
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
		}
	}
}
