package com.welnera.bluetoothle.yike;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

/**
 * A stand-in for the scale, a Bluetooth LE device, over Robolectric's Bluetooth shadows; it is not
 * the real scale and runs only under Robolectric. It advertises to LE scans, offers one serial
 * service on connect, and when someone steps on it asks for the user's info with the request
 * frame; once a well-formed user-info frame is written, it notifies the low- and high-frequency
 * impedance frames (command 0x10 here) in 20-byte pieces. It builds its frames itself.
 */
public class ScaleStandIn {

	public static final int UNKNOWN = 0;
	public static final int LIERDA = 1;
	public static final int KERUIER = 2;

	/** false: a connect attempt fails as an out-of-range device's would. */
	public boolean inRange = true;
	/** true: the high-frequency frame goes first. */
	public boolean highFirst;

	private final BluetoothDevice mDevice;
	private final int mModule;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private BluetoothGatt mGatt;
	private BluetoothGattCallback mAppCallback;
	private BluetoothGattCharacteristic mReadCharacteristic;
	private boolean mNotifying;
	private byte[] mImpedanceFrames;
	private int[] mUserInfo;

	public ScaleStandIn(String address, int module) {
		mDevice = ShadowBluetoothDevice.newInstance(address);
		mModule = module;
		shadowOf(mDevice).setGattConnectionInterceptor(this::connect);
	}

	public BluetoothDevice getDevice() {
		return mDevice;
	}

	/** Height, gender and age of the last well-formed user-info frame written to it, or null. */
	public int[] getUserInfo() {
		return mUserInfo;
	}

	/** Found by a running scan and by each one started later. Bluetooth must be on. */
	public void advertise() {
		ScanResult result = new ScanResult(mDevice, null, -60, 0);
		ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
		scanner.addScanResult(result);
		for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
			scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		}
	}

	/** Someone steps on: the request frame goes out, the impedance frames wait for the user's info. */
	public void stepOn(float weight, int mode, float[] lowFrequency, float[] highFrequency) {
		byte[] low = impedanceFrame(0x04, weight, mode, lowFrequency);
		byte[] high = impedanceFrame(0x07, weight, mode, highFrequency);
		mImpedanceFrames = highFirst ? concat(high, low) : concat(low, high);
		notify(frame(new byte[] {0x02}));
	}

	/** The link drops, as when the scale goes out of range. */
	public void drop() {
		shadowOf(mGatt).notifyDisconnection(mDevice.getAddress());
	}

	private void connect(final BluetoothGatt gatt) {
		mGatt = gatt;
		mNotifying = false;
		final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
		mAppCallback = shadowGatt.getGattCallback();
		shadowGatt.setGattCallback(new Link());
		shadowGatt.addDiscoverableService(service());
		mMainHandler.post(() -> {
			if (inRange) {
				shadowGatt.notifyConnection(mDevice.getAddress());
			} else {
				mAppCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
			}
		});
	}

	private BluetoothGattService service() {
		UUID[] uuids = {UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID()};
		if (mModule == LIERDA) {
			uuids = new UUID[] {BleManager.LIERDA_SERVICE_UUID, BleManager.LIERDA_READ_CHARACTERISTIC_UUID,
					BleManager.LIERDA_WRITE_CHARACTERISTIC_UUID};
		} else if (mModule == KERUIER) {
			uuids = new UUID[] {BleManager.KERUIER_SERVICE_UUID, BleManager.KERUIER_READ_CHARACTERISTIC_UUID,
					BleManager.KERUIER_WRITE_CHARACTERISTIC_UUID};
		}
		BluetoothGattService service = new BluetoothGattService(uuids[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
		mReadCharacteristic = new BluetoothGattCharacteristic(uuids[1],
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ);
		mReadCharacteristic.addDescriptor(new BluetoothGattDescriptor(BleManager.CLIENT_CHARACTERISTIC_CONFIG,
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(mReadCharacteristic);
		service.addCharacteristic(new BluetoothGattCharacteristic(uuids[2],
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		return service;
	}

	/** What the app writes: a user-info frame 64 95 06 02, a 2-byte value, height, gender, age, checksum. */
	private void received(byte[] frame) {
		if (frame.length == 10 && frame[3] == 0x02 && Arrays.equals(frame(Arrays.copyOfRange(frame, 3, 9)), frame)) {
			mUserInfo = new int[] {frame[6] & 0xff, frame[7] & 0xff, frame[8] & 0xff};
			if (mImpedanceFrames != null) {
				notify(mImpedanceFrames);
				mImpedanceFrames = null;
			}
		}
	}

	private void notify(byte[] frames) {
		for (int i = 0; i < frames.length; i += 20) {
			final byte[] piece = Arrays.copyOfRange(frames, i, Math.min(i + 20, frames.length));
			mMainHandler.post(() -> {
				if (mNotifying && shadowOf(mGatt).isConnected()) {
					mReadCharacteristic.setValue(piece);
					mAppCallback.onCharacteristicChanged(mGatt, mReadCharacteristic);
				}
			});
		}
	}

	/** 64 95, LEN, the body (command and data), then the XOR of all bytes before it. */
	private static byte[] frame(byte[] body) {
		byte[] frame = new byte[body.length + 4];
		frame[0] = 0x64;
		frame[1] = (byte) 0x95;
		frame[2] = (byte) body.length;
		System.arraycopy(body, 0, frame, 3, body.length);
		for (int i = 0; i < frame.length - 1; i++) {
			frame[frame.length - 1] ^= frame[i];
		}
		return frame;
	}

	private static byte[] impedanceFrame(int type, float weight, int mode, float[] values) {
		ByteBuffer body = ByteBuffer.allocate(7 + 4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
		body.put((byte) 0x10).put((byte) type).putFloat(weight).put((byte) mode);
		for (float value : values) {
			body.putFloat(value);
		}
		return frame(body.array());
	}

	private static byte[] concat(byte[] first, byte[] second) {
		byte[] both = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, both, first.length, second.length);
		return both;
	}

	/** The gatt's callback while linked to this scale: sees what the app writes, passes all on. */
	private class Link extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			mAppCallback.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			mAppCallback.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			mAppCallback.onCharacteristicRead(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			received(characteristic.getValue());
			mAppCallback.onCharacteristicWrite(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			mAppCallback.onCharacteristicChanged(gatt, characteristic);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			mNotifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mAppCallback.onDescriptorWrite(gatt, descriptor, status);
		}
	}
}
