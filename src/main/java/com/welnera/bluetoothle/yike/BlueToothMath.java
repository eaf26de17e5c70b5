package com.welnera.bluetoothle.yike;

import java.util.ArrayList;
import java.util.List;

/**
 * The scale's frames, as hex text: "6495", a length byte LEN, LEN bytes (a command byte, then the
 * data), and a checksum byte, the XOR of every byte before it in the frame.
 */
public class BlueToothMath {

	public interface BluetoothParseReadDataListener {
		void readDataRequestInfo();

		void readDataBodyImpedance(String data);
	}

	private static final String FRAME_HEAD = "6495";
	private static final String COMMAND_USER_INFO = "02";

	/**
	 * True when the text is one or more whole frames and nothing more.
	 */
	public static boolean isDataIntact(String data) {
		List<String> frames = splitFrames(data);
		return frames != null && !frames.isEmpty();
	}

	/**
	 * True when every frame's checksum is right.
	 */
	public static boolean isSure(String data) {
		for (String frame : splitFrames(data)) {
			byte[] bytes = StringMath.hexStringToBytes(frame);
			if (xor(bytes, bytes.length - 1) != bytes[bytes.length - 1]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The request frame asks for the user's info; a low- and a high-frequency impedance frame
	 * together are the result. A single impedance frame waits for the other.
	 */
	public static void parseBluetoothData(String data, BluetoothParseReadDataListener listener) {
		List<String> frames = splitFrames(data);
		if (frames.size() == 1 && frames.get(0).startsWith(COMMAND_USER_INFO, 6)) {
			listener.readDataRequestInfo();
		} else if (frames.size() == 2 && frequency(frames.get(0)) * frequency(frames.get(1)) == 2) {
			// Only one low (1) and one high (2) frame give a product of 2.
			listener.readDataBodyImpedance(data);
		}
	}

	/**
	 * The user-info frame: command 02, then the first value in 2 bytes, height, gender and age.
	 */
	public static String getUserInfoForBluetooth(int value, int height, int gender, int age) {
		String frame = String.format("649506%s%04x%02x%02x%02x", COMMAND_USER_INFO, value, height, gender, age);
		byte[] bytes = StringMath.hexStringToBytes(frame);
		return frame + String.format("%02x", xor(bytes, bytes.length) & 0xff);
	}

	/**
	 * The frames of the text, or null when it is not whole frames only.
	 */
	private static List<String> splitFrames(String data) {
		List<String> frames = new ArrayList<String>();
		int start = 0;
		while (start < data.length()) {
			if (!data.startsWith(FRAME_HEAD, start) || data.length() < start + 6) {
				return null;
			}
			int end = start + 2 * (Integer.parseInt(data.substring(start + 4, start + 6), 16) + 4);
			if (end > data.length()) {
				return null;
			}
			frames.add(data.substring(start, end));
			start = end;
		}
		return frames;
	}

	private static byte xor(byte[] bytes, int count) {
		byte x = 0;
		for (int i = 0; i < count; i++) {
			x ^= bytes[i];
		}
		return x;
	}

	/**
	 * 1 for a low-frequency impedance frame (type 03 or 04), 2 for a high one (05 or 07), else 0.
	 */
	private static int frequency(String frame) {
		String type = frame.substring(8, 10);
		if (type.equals("03") || type.equals("04")) {
			return 1;
		}
		return type.equals("05") || type.equals("07") ? 2 : 0;
	}
}
