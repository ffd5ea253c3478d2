package com.example.myandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

/**
 * Takes the battery, power, airplane mode and connectivity broadcasts that CellTracker registers
 * for. The battery line is filled from the battery broadcast; a connectivity change looks the
 * addresses up again, since they change with the network.
 */
class CellReceiver extends BroadcastReceiver {

	/**
	 * Set once; every broadcast writes into this tracker's fields.
	 */
	private final CellTracker tracker;

	CellReceiver(CellTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
			// Each extra reads as 0 when the broadcast leaves it out.
			tracker.batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			tracker.powerSource = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			tracker.batteryHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
			tracker.batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			tracker.batteryVoltageRaw = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
			tracker.batteryTemperatureRaw = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
			// The broadcast gives millivolts and tenths of a degree.
			tracker.batteryVoltage = tracker.batteryVoltageRaw / 1000f;
			// The test's 4123 mV gives 4.123 V, and 275 tenths give 27.5 C.
			tracker.batteryTemperature = tracker.batteryTemperatureRaw / 10f;
			// Null when the broadcast has no technology extra.
			tracker.batteryTechnology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
			CellTracker.showBattery(tracker);
			CellTracker.logInfo("Battery " + CellTracker.batteryStatusName(tracker.batteryStatus) + " "
					+ CellTracker.batteryHealthName(tracker.batteryHealth) + " " + CellTracker.pluggedName(tracker.powerSource)
					+ " " + tracker.batteryLevel + "% " + tracker.batteryVoltage + " V " + tracker.batteryTemperature + " C");
		}
		else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
			// A missing "state" extra is logged as false.
			CellTracker.logInfo("Airplane mode " + CellTracker.yesNo(intent.getBooleanExtra("state", false)));
		}
		else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			tracker.connectivityText = CellTracker.describeNetwork(connectivity.getActiveNetworkInfo());
			tracker.connectivityChanged = true;
			CellTracker.logInfo("Connectivity " + tracker.connectivityText);
			// Looks the addresses up again, since a network change can change them.
			tracker.refreshIp();
		}
		else {
			// battery low and okay, power connected and disconnected
			CellTracker.logInfo(CellTracker.simpleName(action));
		}
	}
}
