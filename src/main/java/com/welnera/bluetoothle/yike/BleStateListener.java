package com.welnera.bluetoothle.yike;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * What the app hears from YKScalesManager. The app implements it and hands it in with
 * setBleStateListener, before init.
 */
public interface BleStateListener {

	void unableBleModule();

	void openBleSettingSuccess();

	void openBleSettingCancel();

	void scanBleScanFound(BluetoothDevice bluetoothDevice);

	void scanBleFinish();

	void BleConnectSuccess(BluetoothDevice bluetoothDevice);

	void BleConnectFail();

	void BleConnectLost();

	void BleWeight();

	void BleReadRS(float weight, List<Float> rs04s, List<Float> rs07s);

	void BleFail(int errorCode);
}
