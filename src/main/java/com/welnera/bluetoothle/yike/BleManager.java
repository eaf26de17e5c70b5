package com.welnera.bluetoothle.yike;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.UUID;

/**
 * The phone's side of Bluetooth: the adapter, the LE scan and the GATT connection. It answers
 * YKScalesManager through its handler: 1 Bluetooth on, 2 Bluetooth off, 4 device found (obj the
 * BluetoothDevice), 5 scan finished.
 */
public class BleManager {

	// The real UUIDs of the scales' two serial modules are not at hand: these are distinct values
	// in Bluetooth's base form that stand in for them.
	public static final UUID LIERDA_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID LIERDA_READ_CHARACTERISTIC_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID LIERDA_WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	public static final UUID KERUIER_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID KERUIER_READ_CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	public static final UUID KERUIER_WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private static final long SCAN_PERIOD = 10000;

	private final Context mContext;
	private final Handler mHandler;
	private final BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	// Set while a scan runs.
	private BluetoothLeScanner mBluetoothLeScanner;
	private int mBlueToothState = 0;

	private final BroadcastReceiver mSettingStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			if (state == BluetoothAdapter.STATE_ON) {
				mHandler.sendEmptyMessage(1);
			} else if (state == BluetoothAdapter.STATE_OFF) {
				mHandler.sendEmptyMessage(2);
			}
		}
	};

	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			mHandler.obtainMessage(4, result.getDevice()).sendToTarget();
		}
	};

	private final Runnable mStopScan = new Runnable() {
		@Override
		public void run() {
			scanBluetooth(false);
		}
	};

	public BleManager(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	public boolean blueToothModuleEnable() {
		return mBluetoothAdapter != null;
	}

	public BluetoothAdapter getBluetoothAdapter() {
		return mBluetoothAdapter;
	}

	public int getBlueToothState() {
		return mBlueToothState;
	}

	public void setBlueToothState(int blueToothState) {
		mBlueToothState = blueToothState;
	}

	public boolean getmBlueToothState() {
		return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
	}

	/**
	 * Asks the user to turn Bluetooth on; the answer comes as the adapter's state broadcast.
	 */
	public void openBluetoothSetting() {
		Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	public BroadcastReceiver getSettingStateReceiver() {
		return mSettingStateReceiver;
	}

	/**
	 * true starts an LE scan that stops by itself after SCAN_PERIOD; false stops a running one.
	 */
	public void scanBluetooth(boolean enable) {
		if (enable && mBluetoothLeScanner == null) {
			mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
			if (mBluetoothLeScanner != null) {
				mHandler.postDelayed(mStopScan, SCAN_PERIOD);
				mBluetoothLeScanner.startScan(mScanCallback);
			}
		} else if (!enable && mBluetoothLeScanner != null) {
			mHandler.removeCallbacks(mStopScan);
			mBluetoothLeScanner.stopScan(mScanCallback);
			mBluetoothLeScanner = null;
			mHandler.sendEmptyMessage(5);
		}
	}

	public void connectBluetooth(BluetoothDevice bluetoothDevice, BluetoothGattCallback callback) {
		mBluetoothGatt = bluetoothDevice.connectGatt(mContext, false, callback);
	}

	public BluetoothGatt getBluetoothGatt() {
		return mBluetoothGatt;
	}

	public void disconnectBluetooth() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}
}
