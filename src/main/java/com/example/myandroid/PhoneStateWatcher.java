/*
 * Turns telephony callbacks into tracker state. Each cell location, signal strength or data
 * connection change is stored in CellTracker's fields, stamped in nowMillis and written as a cell
 * row through writeCellRow with its source code. A cell counts as changed when it differs from the
 * last GSM LAC and CID, or from the stored CDMA SID, NID and BID. A changed cell also refreshes
 * the operator and starts a position lookup for the new cell. Each handler sets nowMillis first,
 * so its row and displays share one time.
 */
package com.example.myandroid;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

/**
 * Takes the cell location, data connection state and signal strength changes that CellTracker
 * listens for, keeps them in its fields, shows them and writes a cell row for each. The row's
 * source column is 1 for a cell, 2 for a signal and 3 for a data connection change.
 */
class PhoneStateWatcher extends PhoneStateListener {

	private final CellTracker tracker;

	PhoneStateWatcher(CellTracker tracker) {
		this.tracker = tracker;
	}

	/**
	 * Base station codes are in quarter arc-seconds: a latitude lies within +-1296000 and a
	 * longitude within +-2592000, and 14400 of them make a degree.
	 */
	@Override
	public void onCellLocationChanged(CellLocation location) {
		// A null location carries no cell, so nothing is stored, shown or written.
		if (location == null) {
			return;
		}
		tracker.nowMillis = System.currentTimeMillis();
		boolean changed = false;
		boolean usingGsm = location instanceof GsmCellLocation;
		if (usingGsm) {
			GsmCellLocation gsmLocation = (GsmCellLocation) location;
			tracker.gsmLac = gsmLocation.getLac();
			tracker.gsmCid = gsmLocation.getCid();
			tracker.gsmPsc = gsmLocation.getPsc();
			// The comparison has to come before the Last fields are overwritten below; done
			// afterwards, it would always be false.
			changed = tracker.gsmLac != tracker.gsmLacLast || tracker.gsmCid != tracker.gsmCidLast;
			tracker.gsmLacLast = tracker.gsmLac;
			tracker.gsmCidLast = tracker.gsmCid;
		}
		else if (location instanceof CdmaCellLocation) {
			CdmaCellLocation cdmaLocation = (CdmaCellLocation) location;
			// CDMA keeps no separate last values, so the stored SID, NID and BID are compared with
			// the new ones before they are replaced.
			changed = cdmaLocation.getSystemId() != tracker.cdmaSid || cdmaLocation.getNetworkId() != tracker.cdmaNid
					|| cdmaLocation.getBaseStationId() != tracker.cdmaBid;
			tracker.cdmaSid = cdmaLocation.getSystemId();
			tracker.cdmaNid = cdmaLocation.getNetworkId();
			tracker.cdmaBid = cdmaLocation.getBaseStationId();
			tracker.baseStationLatitude = cdmaLocation.getBaseStationLatitude();
			tracker.baseStationLongitude = cdmaLocation.getBaseStationLongitude();
			// Integer.MAX_VALUE marks an unknown coordinate, which is left out of both the range
			// check and the degree conversion.
			boolean latKnown = tracker.baseStationLatitude != Integer.MAX_VALUE;
			boolean lonKnown = tracker.baseStationLongitude != Integer.MAX_VALUE;
			// A known coordinate outside its range makes usingBaseStation false, while an unknown
			// one never does; for example, latitude 2000000 is above 1296000, so the flag becomes
			// false.
			tracker.usingBaseStation = !(latKnown && Math.abs(tracker.baseStationLatitude) > 1296000)
					&& !(lonKnown && Math.abs(tracker.baseStationLongitude) > 2592000);
			if (latKnown && lonKnown) {
				// The multiply is done in long because 1296000 times a million overflows int;
				// 538877 * 1000000 / 14400 = 37422013, which is 37.422013 degrees in millionths.
				// If either coordinate is unknown, cdmaLat and cdmaLon keep their earlier values.
				tracker.cdmaLat = (int) (tracker.baseStationLatitude * 1000000L / 14400);
				tracker.cdmaLon = (int) (tracker.baseStationLongitude * 1000000L / 14400);
			}
		}
		if (changed) {
			tracker.lastCellChangeTime = tracker.nowMillis;
			tracker.updateNetworkOperator();
			// The GSM lookup passes MNC, LAC and CID. CDMA passes SID, NID and BID in those same
			// slots, with the network MCC in both cases.
			if (usingGsm) {
				CellTracker.startMmapLookup(tracker, tracker.networkMcc, tracker.networkMnc, tracker.gsmLac, tracker.gsmCid, true);
			}
			else {
				tracker.updateSignalDisplay(2);
				CellTracker.startMmapLookup(tracker, tracker.networkMcc, tracker.cdmaSid, tracker.cdmaNid, tracker.cdmaBid, false);
			}
		}
		// A row is written on every callback, changed or not; changed only decides the lookup and
		// what showCell is told.
		tracker.writeCellRow(1);
		CellTracker.showCell(tracker, changed);
	}

	/**
	 * SDK 35 reports Integer.MAX_VALUE, and older phones -1, for an RSRP it does not have.
	 */
	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		tracker.nowMillis = System.currentTimeMillis();
		tracker.lastSignalTime = tracker.nowMillis;
		tracker.gsmAsu = signalStrength.getGsmSignalStrength();
		tracker.gsmBer = signalStrength.getGsmBitErrorRate();
		tracker.cdmaDbm = signalStrength.getCdmaDbm();
		tracker.cdmaEcio = signalStrength.getCdmaEcio();
		tracker.evdoDbm = signalStrength.getEvdoDbm();
		tracker.evdoEcio = signalStrength.getEvdoEcio();
		tracker.evdoSnr = signalStrength.getEvdoSnr();
		tracker.lteSignalStrength = signalStrength.getLteSignalStrength();
		tracker.lteRsrp = signalStrength.getLteRsrp();
		tracker.lteRsrq = signalStrength.getLteRsrq();
		tracker.lteRssnr = signalStrength.getLteRssnr();
		tracker.lteCqi = signalStrength.getLteCqi();
		CellTracker.showSignal(tracker);
		CellTracker.showEvdo(tracker);
		// Any other value, including a real negative RSRP, calls updateSignalDisplay(3). The GSM,
		// CDMA and EvDo lines are shown whether or not RSRP is known.
		if (tracker.lteRsrp != -1 && tracker.lteRsrp != Integer.MAX_VALUE) {
			tracker.updateSignalDisplay(3);
		}
		tracker.writeCellRow(2);
	}

	@Override
	public void onDataConnectionStateChanged(int state, int networkType) {
		// networkType is kept for later rows; state is only logged.
		tracker.nowMillis = System.currentTimeMillis();
		tracker.lastNetworkTime = tracker.nowMillis;
		tracker.networkType = networkType;
		CellTracker.logInfo("Data connection " + CellTracker.dataStateName(state) + " on "
				+ CellTracker.networkTypeName(networkType));
		tracker.writeCellRow(3);
	}
}
