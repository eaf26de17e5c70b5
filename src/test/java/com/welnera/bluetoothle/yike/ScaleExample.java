/*
 * Runs one whole weighing through YKScalesManager against ScaleStandIn and prints every callback,
 * with no assertions; the listener itself connects to the first scale the scan finds. The steps
 * keep this order: Bluetooth on and the scale advertising, listener before init, user info before
 * the scale asks for it, then the scan.
 */
package com.welnera.bluetoothle.yike;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * What an app does with the library, run under Robolectric with the stand-in scale:
 * mvn -B test -Dtest=ScaleExample
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleExample implements BleStateListener {

	private final YKScalesManager mManager = new YKScalesManager();

	@Test
	public void weigh() {
		// The phone's Bluetooth is on and a scale is in range.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ScaleStandIn scale = new ScaleStandIn("C8:FD:19:00:00:01", ScaleStandIn.LIERDA);
		// Advertising needs Bluetooth already on, and a scan started later still finds this
		// result.
		scale.advertise();

		mManager.setBleStateListener(this);
		mManager.init(RuntimeEnvironment.getApplication());
		// Without this, YKScalesManagerTest expects BleFail 2201 instead of the impedance lists.
		mManager.setUserBaseInfo(175, YKScalesManager.SEX_MALE, 30);
		mManager.openBluetoothSetting();
		mManager.startDiscoveryBluetooth();
		// Runs what was posted to the main looper: the found device, and with it the connect the
		// listener starts.
		shadowOf(getMainLooper()).idle();

		// Someone steps on the scale.
		scale.stepOn(72.5f, 3, new float[] {480.5f, 475.25f, 230f, 231.5f, 20.75f, 512f, 498f},
				new float[] {430.5f, 425f, 210.25f, 212f, 18.5f, 470f, 455.5f});
		// Delivers the request frame, the user-info write and the impedance pieces, in mode 3 with
		// seven values per list.
		shadowOf(getMainLooper()).idle();
		mManager.close();
	}

	@Override
	public void unableBleModule() {
		System.out.println("unableBleModule");
	}

	@Override
	public void openBleSettingSuccess() {
		System.out.println("openBleSettingSuccess");
	}

	@Override
	public void openBleSettingCancel() {
		System.out.println("openBleSettingCancel");
	}

	@Override
	public void scanBleScanFound(BluetoothDevice bluetoothDevice) {
		System.out.println("scanBleScanFound " + bluetoothDevice.getAddress());
		// Stops the scan before connecting, which ends in scanBleFinish.
		mManager.cancelDiscoveryBluetooth();
		mManager.connectBluetooth(bluetoothDevice);
	}

	@Override
	public void scanBleFinish() {
		System.out.println("scanBleFinish");
	}

	@Override
	public void BleConnectSuccess(BluetoothDevice bluetoothDevice) {
		System.out.println("BleConnectSuccess " + bluetoothDevice.getAddress());
	}

	@Override
	public void BleConnectFail() {
		System.out.println("BleConnectFail");
	}

	@Override
	public void BleConnectLost() {
		System.out.println("BleConnectLost");
	}

	@Override
	public void BleWeight() {
		System.out.println("BleWeight");
	}

	@Override
	public void BleReadRS(float weight, List<Float> rs04s, List<Float> rs07s) {
		System.out.println("BleReadRS weight " + weight + " low " + rs04s + " high " + rs07s);
	}

	@Override
	public void BleFail(int errorCode) {
		System.out.println("BleFail " + errorCode);
	}
}
