package com.welnera.bluetoothle.yike;

/**
 * Hex text helpers for the scale's frames.
 */
public class StringMath {

	/**
	 * Lowercase hex, two chars a byte; "" for null or no bytes.
	 */
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		if (bytes != null) {
			for (byte b : bytes) {
				builder.append(String.format("%02x", b & 0xff));
			}
		}
		return builder.toString();
	}

	public static byte[] hexStringToBytes(String hexString) {
		byte[] bytes = new byte[hexString.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	/**
	 * Turns a little-endian hex field big-endian by reversing its byte order.
	 */
	public static String calcSmallModeData(String hexString) {
		StringBuilder builder = new StringBuilder();
		for (int i = hexString.length() - 2; i >= 0; i -= 2) {
			builder.append(hexString, i, i + 2);
		}
		return builder.toString();
	}

	/**
	 * Reads 8 hex chars, big-endian, as an IEEE-754 float.
	 */
	public static float hexStrToFloat(String hexString) {
		return Float.intBitsToFloat((int) Long.parseLong(hexString, 16));
	}
}
