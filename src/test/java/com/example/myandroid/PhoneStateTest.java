/*
 * Tests PhoneStateWatcher through cell, signal and data events. It covers a GSM cell's line and
 * row and a repeat that is no change. It covers a CDMA base station converted to degrees, or
 * flagged when out of range. It checks the GSM, LTE, CDMA and EvDo signal lines and the data
 * connection row.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhoneStateTest extends PhoneFixture {

	@Test
	public void gsmCellShowsPaddedIdWritesRowAndSameCellIsNoChange() throws Exception {
		events("phone gsm 31026 Testnet", "cell gsm 1000 26 5");
		// PSC 5, LAC 1000 and CID 26, with the CID also in hex (001A); MNC 26 from 31026 shows as
		// 026.
		assertTrue(line(1), line(1).startsWith("GSM 5:1000:26 (001A)"));
		assertTrue(line(1), line(1).contains("(1)"));
		assertTrue(line(6), line(6).startsWith("MCC:MNC 310:026 Testnet"));
		// The first row has id 0 and source 1.
		assertTrue(lastCellRow(), lastCellRow().startsWith("0,1,"));
		assertTrue(lastCellRow(), lastCellRow().contains(",5,1000,26,-1,-1,"));

		long changeTime = tracker.lastCellChangeTime;
		events("cell gsm 1000 26 5");
		assertEquals(changeTime, tracker.lastCellChangeTime);
		assertTrue(line(1), line(1).contains("(2)"));
	}

	@Test
	public void cdmaBaseStationInDegreesOrBadWhenOutOfRange() throws Exception {
		events("phone cdma 310004 Testnet", "cell cdma 4139 11 3101 538877 -1762330");
		assertTrue(line(1), line(1).startsWith("CDMA 4139:11:3101"));
		// 538877 / 14400 = 37.42201 and -1762330 / 14400 = -122.38403 degrees; the row keeps six
		// decimals.
		assertTrue(line(6), line(6).startsWith("BASE 37.42201 -122.38403"));
		assertTrue(lastCellRow(), lastCellRow().contains(",4139,11,3101,37.422013,-122.384027,"));

		events("cell cdma 4139 11 3102 2000000 100");
		// 2000000 is above 1296000, so the line shows the raw values in hex (1E8480, 64) and the
		// row keeps them unconverted.
		assertTrue(line(6), line(6).startsWith("BAD 1E8480 64"));
		assertTrue(lastCellRow(), lastCellRow().contains(",4139,11,3102,2000000,100,"));
	}

	@Test
	public void gsmAndLteSignalsWithUnknownRssnr() throws Exception {
		events("phone gsm 310260 Testnet", "signal gsm 18 0");
		assertTrue(line(2), line(2).startsWith("GSM ASU 18 BER 0"));
		assertTrue(lastCellRow(), lastCellRow().contains(",18,0,"));

		events("signal lte -75 -95 -10 2147483647 12");
		assertEquals("LTE SS -75  dBm -95  CQI 12", line(6).substring(0, line(6).length() - 2));
	}

	@Test
	public void cdmaSignalWithEvdoAndDataConnection() throws Exception {
		events("phone cdma 310004 Testnet", "data 2 6");
		String[] row = lastCellRow().split(",");
		// Network type 6 is EVDO_A in TelephonyManager; it fills column 21 of a source-3 row.
		assertEquals("3", row[1]);
		assertEquals("EvDo A", row[21]);

		events("signal cdma -95 -85 -80 -60 7");
		// EcIo values -85 and -60 are in tenths of a dB, shown as -8.5 and -6.0.
		assertTrue(line(2), line(2).startsWith("CDMA dBm -95  EcIo -8.5 "));
		assertTrue(line(3), line(3).startsWith("EvDo dBm -80  SNR 7 EcIo -6.0 EvDo A "));
		assertFalse(line(6), line(6).startsWith("LTE"));
	}
}
