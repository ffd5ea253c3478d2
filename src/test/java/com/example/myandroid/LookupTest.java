package com.example.myandroid;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LookupTest extends PhoneFixture {

	@Test
	public void cellsInTableShowPositionAndSequenceOthersNotFound() {
		events("phone gsm 310260 Testnet", "cell gsm 1000 26 5");
		assertTrue(line(7), line(7).startsWith("MMAP 37.42200 -122.08400 1 "));
		events("cell gsm 1000 4711 7");
		// The number after the coordinates goes from 1 to 2 with the second found cell.
		assertTrue(line(7), line(7).startsWith("MMAP 37.42950 -122.07100 2 "));
		events("cell gsm 1001 999 7");
		assertTrue(line(7), line(7).startsWith("MMAP NOT FOUND for 260:1001:999 "));
	}

	@Test
	public void cdmaCellIsLookedUpBySidNidAndBid() {
		// For CDMA, the lookup key is SID 4139, NID 11 and BID 3101.
		events("phone cdma 310004 Testnet", "cell cdma 4139 11 3101 538877 -1762330");
		assertTrue(line(7), line(7).startsWith("MMAP 40.71280 -74.00600 1 "));
	}

	@Test
	public void failedLookupsShowTheirStatus() {
		events("phone gsm 310260 Testnet");
		launch();
		tracker.mmapUrl = phone.server.url("/none");
		events("cell gsm 1000 26 5");
		assertTrue(line(7), line(7).startsWith("MMAP PROTOCOL for 260:1000:26 "));
		tracker.mmapUrl = "nowhere";
		events("cell gsm 1000 27 5");
		// "nowhere" has no protocol, so new URL throws MalformedURLException.
		assertTrue(line(7), line(7).startsWith("MMAP MALFORMED for 260:1000:27 "));
		tracker.mmapUrl = phone.server.url("/glm/mmap");
		phone.server.stop();
		events("cell gsm 1000 28 5");
		// With the server stopped, the connection fails with a plain I/O error.
		assertTrue(line(7), line(7).startsWith("MMAP I/O for 260:1000:28 "));
	}

	@Test
	public void unknownMncSearchesWithoutLookup() {
		events("phone gsm 310 Testnet", "cell gsm 1000 26 5");
		// The operator code 310 has no MNC, which shows as -1.
		assertTrue(line(7), line(7).startsWith("MMAP SEARCHING for -1:1000:26 "));
	}
}
