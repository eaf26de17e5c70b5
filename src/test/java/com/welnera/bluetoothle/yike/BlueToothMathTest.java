/*
 * Checks BlueToothMath's frame splitting, checksums and dispatch on hand-built hex frames, and
 * StringMath's byte-order and float helpers.
 */
package com.welnera.bluetoothle.yike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class BlueToothMathTest {

	/**
	 * The request frame is the head, LEN 01, command 02 and checksum 64^95^01^02 = f2.
	 */
	private static final String REQUEST = "64950102f2";
	// Impedance frames cut to their type byte (04 low, 07 high); parsing reads no checksum.
	private static final String LOW = "649502100400";
	private static final String HIGH = "649502100700";

	@Test
	public void onlyWholeFramesAreIntact() {
		assertTrue(BlueToothMath.isDataIntact(REQUEST));
		assertTrue(BlueToothMath.isDataIntact(LOW + HIGH));
		// LEN 01 needs 2*(1+4) = 10 chars but only 8 are there, so splitting gives null.
		assertFalse(BlueToothMath.isDataIntact("64950102"));
		assertFalse(BlueToothMath.isDataIntact(LOW + "6495021004"));
		// Trailing bytes that don't start with the frame head make the whole text not intact.
		assertFalse(BlueToothMath.isDataIntact(REQUEST + "00"));
	}

	@Test
	public void aWrongChecksumIsNotSure() {
		assertTrue(BlueToothMath.isSure(REQUEST + REQUEST));
		assertFalse(BlueToothMath.isSure(REQUEST + "64950102f3"));
	}

	@Test
	public void parsingWaitsForOneLowAndOneHighFrame() {
		assertEquals("[request]", parse(REQUEST));
		assertEquals("[]", parse(LOW));
		// Two low frames give a frequency product of 1*1, so nothing is heard.
		assertEquals("[]", parse(LOW + LOW));
		// High-then-low also multiplies to 2, and the text is passed on in its own order.
		assertEquals("[" + HIGH + LOW + "]", parse(HIGH + LOW));
	}

	@Test
	public void littleEndianHexIsReadAsAFloat() {
		assertEquals("42c80000", StringMath.calcSmallModeData("0000c842"));
		assertEquals(100f, StringMath.hexStrToFloat("42c80000"), 0f);
		assertEquals("6495ff", StringMath.bytesToHexString(StringMath.hexStringToBytes("6495ff")));
	}

	private static String parse(String data) {
		final List<String> heard = new ArrayList<String>();
		BlueToothMath.parseBluetoothData(data, new BlueToothMath.BluetoothParseReadDataListener() {
			@Override
			public void readDataRequestInfo() {
				heard.add("request");
			}

			@Override
			public void readDataBodyImpedance(String impedance) {
				heard.add(impedance);
			}
		});
		return heard.toString();
	}
}
