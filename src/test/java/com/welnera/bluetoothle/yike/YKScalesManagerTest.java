/*
 * Drives YKScalesManager end to end under Robolectric, with ScaleStandIn as the scale. A proxy
 * listener writes each callback into mHeard as its name and arguments, so tests compare one
 * string. Callbacks arrive as messages on the main looper, so each step is followed by idle()
 * before the record is read. The helpers start and connect bring the manager to Bluetooth on, and
 * then to a linked scale, before each test's own steps.
 */
package com.welnera.bluetoothle.yike;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YKScalesManagerTest {

	/**
	 * Five values per list, so each frame holds 1+1+4+1+20 = 27 body bytes, 31 with head, LEN and
	 * checksum, and ScaleStandIn notifies the pair as 20, 20, 20 and 2 byte pieces.
	 */
	private static final float[] LOW = {480.5f, 475f, 230f, 231.5f, 20.75f};
	private static final float[] HIGH = {430.5f, 425f, 210.25f, 212f, 18.5f};

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final YKScalesManager mManager = new YKScalesManager();
	private final List<String> mHeard = new ArrayList<String>();

	@Before
	public void listen() {
		mManager.setBleStateListener((BleStateListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {BleStateListener.class}, (proxy, method, args) -> {
					// A callback from another thread gets a suffix, so it fails any comparison
					// against the expected record.
					mHeard.add(method.getName() + (args == null ? "" : Arrays.toString(args))
							+ (Looper.myLooper() == getMainLooper() ? "" : " off the main thread"));
					return null;
				}));
	}

	@Test
	public void initWithoutBluetoothIsHeard() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// With Bluetooth unsupported, unableBleModule is the only callback expected.
		mManager.init(mApp);
		assertEquals("[unableBleModule]", mHeard.toString());
	}

	@Test
	public void openingBluetoothAsksTheUserAndHearsTheAdapter() {
		mManager.init(mApp);
		mManager.openBluetoothSetting();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(mApp).getNextStartedActivity().getAction());
		assertFalse(mManager.getmBlueToothState());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		assertTrue(mManager.getmBlueToothState());
		adapterTurns(BluetoothAdapter.STATE_ON);
		adapterTurns(BluetoothAdapter.STATE_OFF);
		// The adapter is still on in the shadow, so this second request is heard as success
		// without a broadcast.
		mManager.openBluetoothSetting();
		assertEquals("[openBleSettingSuccess, openBleSettingCancel, openBleSettingSuccess]", mHeard.toString());
	}

	@Test
	public void scanFindsTheScaleOnceBluetoothIsOnAndEnds() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		mManager.init(mApp);
		new ScaleStandIn("C8:FD:19:00:00:01", ScaleStandIn.LIERDA).advertise();
		mManager.startDiscoveryBluetooth();
		idle();
		// A scan started before openBluetoothSetting reports nothing.
		assertEquals("[]", mHeard.toString());
		mManager.openBluetoothSetting();
		mManager.startDiscoveryBluetooth();
		idle();
		// idle() runs only what is due now; the 10-second stop scheduled with SCAN_PERIOD needs
		// the clock moved.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
		mManager.startDiscoveryBluetooth();
		mManager.cancelDiscoveryBluetooth();
		idle();
		// The second scan finds the same advertised device again, and the cancel ends it.
		assertEquals("[openBleSettingSuccess, scanBleScanFound[XX:XX:XX:XX:00:01], scanBleFinish, "
				+ "scanBleScanFound[XX:XX:XX:XX:00:01], scanBleFinish]", mHeard.toString());
	}

	@Test
	public void connectingTurnsNotificationsOn() {
		ScaleStandIn scale = connect(ScaleStandIn.LIERDA);
		assertEquals("BleConnectSuccess[XX:XX:XX:XX:00:01]", last());
		// The last write on the link must be the notification-enable value.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt(scale)).getLatestWrittenBytes());
		mManager.disconnectBluetooth();
		assertTrue(shadowOf(gatt(scale)).isClosed());
	}

	@Test
	public void aDropIsLostAfterConnectingAndFailedBeforeAndAnUnknownDeviceIsRefused() {
		connect(ScaleStandIn.KERUIER).drop();
		idle();
		assertEquals("BleConnectLost", last());
		ScaleStandIn far = new ScaleStandIn("C8:FD:19:00:00:02", ScaleStandIn.KERUIER);
		far.inRange = false;
		// A ScaleStandIn with inRange false answers with status 133 and a disconnected state,
		// which is heard as a failure, not a loss.
		mManager.connectBluetooth(far.getDevice());
		idle();
		assertEquals("BleConnectFail", last());
		ScaleStandIn unknown = connect(ScaleStandIn.UNKNOWN);
		// Random service UUIDs match neither module, giving BleFail 2202 and a closed gatt.
		assertEquals("BleFail[2202]", last());
		assertTrue(shadowOf(gatt(unknown)).isClosed());
	}

	@Test
	public void aWeighingHandsOverTheUserAndGivesWeightAndBothLists() throws InterruptedException {
		mManager.setUserBaseInfo(175, YKScalesManager.SEX_FEMALE, 30);
		ScaleStandIn scale = connect(ScaleStandIn.LIERDA);
		scale.stepOn(72.5f, 2, LOW, HIGH);
		idle();
		// SEX_FEMALE reaches the scale as 2 in the user-info frame.
		assertArrayEquals(new int[] {175, 2, 30}, scale.getUserInfo());
		// Index 0 is openBleSettingSuccess from start(), so the window holds connect, weight and
		// result.
		assertEquals("[BleConnectSuccess[XX:XX:XX:XX:00:01], BleWeight, BleReadRS[72.5, "
				+ Arrays.toString(LOW) + ", " + Arrays.toString(HIGH) + "]]", mHeard.subList(1, 4).toString());
		// A phone hands notifications over on a Bluetooth thread, yet the app hears them on its own.
		BluetoothGattCharacteristic request = new BluetoothGattCharacteristic(BleManager.LIERDA_READ_CHARACTERISTIC_UUID, 0, 0);
		request.setValue(StringMath.hexStringToBytes("64950102f2"));
		// Calls the app's gatt callback directly from a new thread, bypassing ScaleStandIn's
		// main-looper posting.
		Thread bluetooth = new Thread(() -> shadowOf(gatt(scale)).getGattCallback().onCharacteristicChanged(gatt(scale), request));
		bluetooth.start();
		bluetooth.join();
		idle();
		// The request frame is heard as BleWeight with no suffix, so it reached the listener on
		// the main thread.
		assertEquals("BleWeight", last());
	}

	@Test
	public void mode3GivesFiveOrSevenValuesInEitherOrderAndMode1Nothing() {
		mManager.setUserBaseInfo(175, YKScalesManager.SEX_MALE, 30);
		ScaleStandIn scale = connect(ScaleStandIn.LIERDA);
		scale.stepOn(60f, 3, new float[] {1, 2, 3, 4, 5, 6, 7}, new float[] {8, 9, 10, 11, 12, 13, 14});
		idle();
		assertEquals("BleReadRS[60.0, [1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0], [8.0, 9.0, 10.0, 11.0, 12.0, 13.0, 14.0]]", last());
		scale.highFirst = true;
		// High-first frames still come out as the low list, then the high list.
		scale.stepOn(61f, 3, LOW, HIGH);
		idle();
		assertEquals("BleReadRS[61.0, " + Arrays.toString(LOW) + ", " + Arrays.toString(HIGH) + "]", last());
		scale.stepOn(62f, 1, LOW, HIGH);
		idle();
		// In mode 1 the last callback is BleWeight, with no BleReadRS after it.
		assertEquals("BleWeight", last());
	}

	@Test
	public void withoutUserInfoNothingIsWritten() {
		ScaleStandIn scale = connect(ScaleStandIn.LIERDA);
		scale.stepOn(72.5f, 2, LOW, HIGH);
		idle();
		assertNull(scale.getUserInfo());
		// Past openBleSettingSuccess and BleConnectSuccess, the scale's request gives BleWeight
		// and, with no user info set, BleFail 2201.
		assertEquals("[BleWeight, BleFail[2201]]", mHeard.subList(2, mHeard.size()).toString());
	}

	@Test
	public void readDataReadsTheScalesCharacteristic() {
		ScaleStandIn scale = connect(ScaleStandIn.LIERDA);
		scale.stepOn(72.5f, 2, LOW, HIGH);
		idle();
		mManager.readData(gatt(scale).getService(BleManager.LIERDA_SERVICE_UUID)
				.getCharacteristic(BleManager.LIERDA_READ_CHARACTERISTIC_UUID));
		// The read returns the value last set on that characteristic: the request frame notified
		// when the scale was stepped on.
		assertEquals("64950102f2", StringMath.bytesToHexString(shadowOf(gatt(scale)).getLatestReadBytes()));
	}

	@Test
	public void closeStopsTheScanDisconnectsAndUnregisters() {
		ScaleStandIn scale = new ScaleStandIn("C8:FD:19:00:00:01", ScaleStandIn.LIERDA);
		start();
		mManager.startDiscoveryBluetooth();
		mManager.connectBluetooth(scale.getDevice());
		idle();
		mManager.close();
		idle();
		assertTrue(mHeard.contains("scanBleFinish"));
		assertTrue(shadowOf(gatt(scale)).isClosed());
		assertTrue(shadowOf(mApp).getRegisteredReceivers().isEmpty());
		YKScalesManager neverOpened = new YKScalesManager();
		neverOpened.init(mApp);
		// A manager that was only inited must close without throwing.
		neverOpened.close();
	}

	private void start() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		mManager.init(mApp);
		// Bluetooth on, then openBluetoothSetting, which scans need before they report.
		mManager.openBluetoothSetting();
	}

	private ScaleStandIn connect(int module) {
		start();
		ScaleStandIn scale = new ScaleStandIn("C8:FD:19:00:00:01", module);
		mManager.connectBluetooth(scale.getDevice());
		// Delivers the posted connection and what follows from it before the caller asserts.
		idle();
		return scale;
	}

	private void adapterTurns(int state) {
		mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
		idle();
	}

	private static BluetoothGatt gatt(ScaleStandIn scale) {
		return shadowOf(scale.getDevice()).getBluetoothGatts().get(0);
	}

	private static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	private String last() {
		return mHeard.get(mHeard.size() - 1);
	}
}
