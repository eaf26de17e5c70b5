/*
 * Manages one Bluetooth LE scale session on top of BleManager: it checks and enables the adapter,
 * scans, connects, finds the scale's GATT service, and reassembles notified bytes into hex frames
 * for BlueToothMath to parse. GATT callbacks do not call the listener directly. They post numbered
 * messages to MyHandler, and sendTypeMessage then updates BleManager's numeric state and calls
 * BleStateListener. Callers must call init first, then openBluetoothSetting so the state becomes
 * 1, which startDiscoveryBluetooth requires. setUserBaseInfo must be called before the scale asks
 * for user data. The weight and the two impedance lists are fields shared between the parsing
 * callback and message 10.
 */
package com.welnera.bluetoothle.yike;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class YKScalesManager {

	/**
	 * Set by init; close and openBluetoothSetting use it to register and unregister the adapter
	 * state receiver.
	 */
	private Context mContext ;
	private BleStateListener bleStateListener;
	private BleManager mBleManager;
	/**
	 * Hex text built up across notifications until BlueToothMath reports a complete frame; it is
	 * emptied after each request or impedance frame is handled.
	 */
	private String mBluetoothReadData = "";
	/**
	 * Both characteristics are assigned in onServicesDiscovered; writeCharacteristicData needs
	 * writeCharacteristic to be set first.
	 */
	private BluetoothGattCharacteristic readCharacteristic;
	private BluetoothGattCharacteristic writeCharacteristic;
	//基础数据
	private int mHeight;
	/**
	 * A value of 0 in any of these three fields means no user info was given, and the scale's
	 * request is then answered with ERROR_CODE_NOT_HAS_INFO.
	 */
	private int mGender;
	private int mAge;
	//结果数据
	private List<Float> mRS04s;
	/**
	 * Per-frequency resistance values from the frames typed 04/03 and 07/05; five values, or seven
	 * when the frame carries RE1 and RE2.
	 */
	private List<Float> mRS07s;
	private float mWeight;
	//返回码
	public final static int ERROR_CODE_NOT_HAS_INFO = 2201;//未传递身高，性别，年龄
	public final static int ERROR_CODE_NOT_SHHC_MACHINE = 2202;//非支持的设备

	/**
	 * 销毁蓝牙
	 */
	public void close(){
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
		// The exception is ignored so close still stops scanning and disconnects even if
		// openBluetoothSetting was never called.
		try {
			mContext.unregisterReceiver(mBleManager.getSettingStateReceiver());
		} catch (IllegalArgumentException e) {
		}
		cancelDiscoveryBluetooth();
		disconnectBluetooth();
	}
	/**
	 * 初始化管理器
	 */
	public void init(Context context){
		this.mContext = context;
		// mHandler is passed in so BleManager can post the same message codes (1, 2, 4, 5) that
		// sendTypeMessage handles.
		mBleManager = new BleManager(mContext,mHandler);
		if (!mBleManager.blueToothModuleEnable() && bleStateListener != null) {
			bleStateListener.unableBleModule();
		}
	}

	/**
	 * 设置蓝牙状态监听
	 */
	public void setBleStateListener(BleStateListener bleStateListener){
		this.bleStateListener = bleStateListener;
	}

	/**
	 * 检测蓝牙并用于连接
	 */
	public void openBluetoothSetting(){
		// If the adapter is already on, success is reported at once and state 1 is set. Otherwise
		// BleManager asks the user, and the result comes back later as message 1 or 2.
		if (mBleManager.getBluetoothAdapter().isEnabled()) {
			mBleManager.setBlueToothState(1);
			if (bleStateListener != null) {
				bleStateListener.openBleSettingSuccess();
			}
		}else {
			mBleManager.openBluetoothSetting();
		}
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		try {
			mContext.registerReceiver(mBleManager.getSettingStateReceiver(),filter);
		} catch (IllegalArgumentException e) {
		}
	}

	/**
	 * Scanning starts only in state 1, so openBluetoothSetting must have reported success first;
	 * in any other state this call does nothing. Found devices and scan end arrive as messages 4
	 * and 5.
	 */
	public void startDiscoveryBluetooth(){
		if (mBleManager.getBlueToothState() == 1) {
			mBleManager.scanBluetooth(true);
		}
	}

	public void cancelDiscoveryBluetooth(){
		mBleManager.scanBluetooth(false);
	}

	public boolean getmBlueToothState(){
		return mBleManager.getmBlueToothState();
	}


	/**
	 * A readable characteristic gets a one-time read. A notifying one only has notifications
	 * enabled locally; no descriptor is written here, unlike setNotificationCharacteristic.
	 */
	public void readData(BluetoothGattCharacteristic customCharacteristic) {
		int charaProp = customCharacteristic.getProperties();
		if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
			mBleManager.getBluetoothGatt().readCharacteristic(customCharacteristic);
		}
		if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
			mBleManager.getBluetoothGatt().setCharacteristicNotification(customCharacteristic,true);
		}
	}


	public void connectBluetooth(final BluetoothDevice bluetoothDevice) {
		if (mBleManager.getBluetoothAdapter().isEnabled()) {
			// Every callback below runs on a Binder thread. Listener-facing work is posted through
			// sendMessage so that it runs on mHandler's thread.
			mBleManager.connectBluetooth(bluetoothDevice, new BluetoothGattCallback() {
			    @Override
			    public void onConnectionStateChange(BluetoothGatt gatt, int status,
			            int newState) {
			        if (newState == BluetoothProfile.STATE_CONNECTED) {
			        	// Reports the connection (state 6) before service discovery; the
			        	// characteristics are not ready until onServicesDiscovered runs.
			        	sendMessage(6, bluetoothDevice);
			            mBleManager.getBluetoothGatt().discoverServices();
			        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			        	// A drop after a connection (state 6), after the weight request (9) or
			        	// after a result (10) is reported as a lost link (8). A drop in any other
			        	// state counts as a failed connect (7).
			        	if (mBleManager.getBlueToothState() == 6 || 
			        			mBleManager.getBlueToothState() == 9 || 
			        			mBleManager.getBlueToothState() == 10) {
			        		sendMessage(8);
						}else {
							sendMessage(7);
						}
			        }
			    }
			    @Override
			    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			    	// The first service family is tried, then the second. A device with neither is
			    	// disconnected and reported with ERROR_CODE_NOT_SHHC_MACHINE through message
			    	// 104.
			    	BluetoothGattService service = gatt.getService(BleManager.LIERDA_SERVICE_UUID);
			        if (service != null) {
			        	readCharacteristic = service.getCharacteristic(BleManager.LIERDA_READ_CHARACTERISTIC_UUID);
		            	setNotificationCharacteristic(readCharacteristic);
		            	writeCharacteristic = service.getCharacteristic(BleManager.LIERDA_WRITE_CHARACTERISTIC_UUID);
					}else {
						service = gatt.getService(BleManager.KERUIER_SERVICE_UUID);
						if (service != null) {
			        		readCharacteristic = service.getCharacteristic(BleManager.KERUIER_READ_CHARACTERISTIC_UUID);
			            	setNotificationCharacteristic(readCharacteristic);
			            	writeCharacteristic = service.getCharacteristic(BleManager.KERUIER_WRITE_CHARACTERISTIC_UUID);
						}else {
							disconnectBluetooth();
							sendMessage(104, ERROR_CODE_NOT_SHHC_MACHINE);
						}
					}
			    }
			    @Override
			    public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, 
			    		int status) {
			    }
			    @Override
			    public void onCharacteristicWrite(BluetoothGatt gatt,
			            BluetoothGattCharacteristic characteristic, int status) {
			        super.onCharacteristicWrite(gatt, characteristic, status);
			    }
			    @Override
			    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			    	// Each notification adds its bytes as hex text to the buffer, because one
			    	// frame can span several notifications.
			    	byte[] datas = characteristic.getValue();
			    	String readMessage = StringMath.bytesToHexString(datas);
			    	mBluetoothReadData+=readMessage;
			    	if (mBluetoothReadData != null &&  mBluetoothReadData.contains("6495")) {
			    		// Drops any text before the first marker. For example, "00aa6495..."
			    		// becomes "6495...".
			    		mBluetoothReadData = mBluetoothReadData.substring(mBluetoothReadData.indexOf("6495"), mBluetoothReadData.length());
			    		// If the short request frame appears anywhere, the buffer is replaced by
			    		// it alone, so anything else in the buffer is dropped.
			    		if (mBluetoothReadData.indexOf("64950102f2")>=0) {
			    			mBluetoothReadData = "64950102f2";
						}
					}
					// Parsing starts only when BlueToothMath accepts the buffer as intact and
					// verified. Otherwise the text stays buffered for the next notification.
					if (BlueToothMath.isDataIntact(mBluetoothReadData) && BlueToothMath.isSure(mBluetoothReadData) ) {
						BlueToothMath.parseBluetoothData(mBluetoothReadData, new BlueToothMath.BluetoothParseReadDataListener() {
							@Override
							public void readDataRequestInfo() {
								sendMessage(9);
								if (mHeight != 0 && mGender != 0 && mAge != 0) {
									// Sends height, gender and age back to the scale as a hex
									// string. Old results are cleared so that message 10 can only
									// fire after both new impedance frames arrive.
									String userBaseInfoData = BlueToothMath.getUserInfoForBluetooth(2266, mHeight, mGender, mAge);
									writeCharacteristicData(userBaseInfoData);
									//发送数据后清理数据
									mBluetoothReadData = "";
									mRS04s = null;
									mRS07s = null;
									mWeight = 0;
								}else {
									mBluetoothReadData = "";
									sendMessage(104, ERROR_CODE_NOT_HAS_INFO);
								}
							}
							
							@Override
							public void readDataBodyImpedance(final String data) {
								mBluetoothReadData = "";
								String hz04Data = "";
								String hz07Data = "";
								// The data holds two frames. The last marker splits them, and the
								// last frame's type byte (hex chars 8 to 10) decides which part is
								// the low-frequency frame and which is the high-frequency one.
								String cData = data.substring(data.lastIndexOf("6495"),data.length());
								String thisHzType = cData.substring(8, 10);
				//				04,03低频，07,05高频
								if (thisHzType.equals("04")||thisHzType.equals("03")) {
									hz04Data = cData;
									cData = data.substring(0, data.lastIndexOf("6495"));
									hz07Data = cData;
								}else if (thisHzType.equals("07")||thisHzType.equals("05")) {
									hz07Data = cData;
									cData = data.substring(0, data.lastIndexOf("6495"));
									hz04Data = cData;
								}
								//解析低频数据
								
								int hz04Length = Integer.parseInt(hz04Data.substring(4, 6), 16);
								String hz04Payload = hz04Data.substring(8, 10 + (hz04Length*2 - 2));
								
								// Payload chars 2 to 10 are four bytes. calcSmallModeData turns
								// them into the hex that hexStrToFloat reads as the weight. The
								// weight is stored before the mode check, so it is kept even when
								// a mode leads to an early return.
								mWeight = StringMath.hexStrToFloat(StringMath.calcSmallModeData(hz04Payload.substring(2, 10)));
								
								// The mode byte sits at payload chars 10 to 12. Modes 0 and 1, and
								// any unknown mode, return without any result being sent.
								int hz04Mode = Integer.parseInt(hz04Payload.substring(10, 12), 16);
								//电阻模式0生电阻1(/R=E1)2(/R=E2)3(/R=E1+E2)
								if (hz04Mode == 0) {
									return;
								}else if (1 == hz04Mode) {
									return;
								}else if (2 == hz04Mode) {
									// Five 4-byte resistances at payload chars 12 to 52. A payload
									// of 26 bytes (52 chars) holds exactly these.
									float RS1 = StringMath.hexStrToFloat(StringMath.calcSmallModeData(hz04Payload.substring(12, 20)));
									float RS2 = StringMath.hexStrToFloat(StringMath.calcSmallModeData(hz04Payload.substring(20, 28)));
									float RS3 = StringMath.hexStrToFloat(StringMath.calcSmallModeData(hz04Payload.substring(28, 36)));
									float RS4 = StringMath.hexStrToFloat(StringMath.calcSmallModeData(hz04Payload.substring(36, 44)));
									float RS5 = StringMath.hexStrToFloat(StringMath.calcSmallModeData(hz04Payload.substring(44, 52)));
									mRS04s = new ArrayList<Float>();
									mRS04s.add(RS1);
									mRS04s.add(RS2);
									mRS04s.add(RS3);
									mRS04s.add(RS4);
									mRS04s.add(RS5);
								}else if (3 == hz04Mode) {
									float RS1 = StringMath.hexStrToFloat(StringMath.calcSmallModeData(hz04Payload.substring(12, 20)));
									float RS2 = StringMath.hexStrToFloat(StringMath.calcSmallModeData(hz04Payload.substring(20, 28)));
									float RS3 = StringMath.hexStrToFloat(StringMath.calcSmallModeData(hz04Payload.substring(28, 36)));
									float RS4 = StringMath.hexStrToFloat(StringMath.calcSmallModeData(hz04Payload.substring(36, 44)));
									float RS5 = StringMath.hexStrToFloat(StringMath.calcSmallModeData(hz04Payload.substring(44, 52)));
									mRS04s = new ArrayList<Float>();
									mRS04s.add(RS1);
									mRS04s.add(RS2);
									mRS04s.add(RS3);
									mRS04s.add(RS4);
									mRS04s.add(RS5);
									// RE1 and RE2 need payload chars 52 to 68. When the payload is
									// shorter, substring throws and the catch leaves the list at
									// five values. With L = 26, for example, only five values are
									// kept.
									try {
										float RE1 = StringMath.hexStrToFloat(StringMath.calcSmallModeData(hz04Payload.substring(52, 60)));
										float RE2 = StringMath.hexStrToFloat(StringMath.calcSmallModeData(hz04Payload.substring(60, 68)));
										mRS04s.add(RE1);
										mRS04s.add(RE2);
									} catch (Exception e) {
									}
								}else {
									return;
								}
								//解析高频数据
								int hz07Length = Integer.parseInt(hz07Data.substring(4, 6), 16);
								String hz07Payload = hz07Data.substring(8, 10 + (hz07Length*2 - 2));
								
								int hz07Mode = Integer.parseInt(hz07Payload.substring(10, 12), 16);
								//电阻模式0生电阻1(/R=E1)2(/R=E2)3(/R=E1+E2)
								if (hz07Mode == 0) {
									return;
								}else if (1 == hz07Mode) {
									return;
								}else if (2 == hz07Mode) {
									float RS1 = StringMath.hexStrToFloat(StringMath.calcSmallModeData(hz07Payload.substring(12, 20)));
									float RS2 = StringMath.hexStrToFloat(StringMath.calcSmallModeData(hz07Payload.substring(20, 28)));
									float RS3 = StringMath.hexStrToFloat(StringMath.calcSmallModeData(hz07Payload.substring(28, 36)));
									float RS4 = StringMath.hexStrToFloat(StringMath.calcSmallModeData(hz07Payload.substring(36, 44)));
									float RS5 = StringMath.hexStrToFloat(StringMath.calcSmallModeData(hz07Payload.substring(44, 52)));
									mRS07s = new ArrayList<Float>();
									mRS07s.add(RS1);
									mRS07s.add(RS2);
									mRS07s.add(RS3);
									mRS07s.add(RS4);
									mRS07s.add(RS5);
								}else if (3 == hz07Mode) {
									float RS1 = StringMath.hexStrToFloat(StringMath.calcSmallModeData(hz07Payload.substring(12, 20)));
									float RS2 = StringMath.hexStrToFloat(StringMath.calcSmallModeData(hz07Payload.substring(20, 28)));
									float RS3 = StringMath.hexStrToFloat(StringMath.calcSmallModeData(hz07Payload.substring(28, 36)));
									float RS4 = StringMath.hexStrToFloat(StringMath.calcSmallModeData(hz07Payload.substring(36, 44)));
									float RS5 = StringMath.hexStrToFloat(StringMath.calcSmallModeData(hz07Payload.substring(44, 52)));
									mRS07s = new ArrayList<Float>();
									mRS07s.add(RS1);
									mRS07s.add(RS2);
									mRS07s.add(RS3);
									mRS07s.add(RS4);
									mRS07s.add(RS5);
									// This catch works the same way as the low-frequency one: the
									// list keeps five values when the payload ends before char 68.
									try {
										float RE1 = StringMath.hexStrToFloat(StringMath.calcSmallModeData(hz07Payload.substring(52, 60)));
										float RE2 = StringMath.hexStrToFloat(StringMath.calcSmallModeData(hz07Payload.substring(60, 68)));
										mRS07s.add(RE1);
										mRS07s.add(RE2);
									} catch (Exception e) {
									}
								}else {
									return;
								}
								// The result is published only when both lists exist and the
								// weight is nonzero. An early return in either mode branch
								// therefore sends nothing.
								if (mRS04s != null && mRS07s != null && mWeight != 0 ) {
									sendMessage(10);
								}
							}
						});
					}
			    }
			    @Override
			    public void onDescriptorRead(BluetoothGatt gatt,
			            BluetoothGattDescriptor descriptor, int status) {
			        super.onDescriptorRead(gatt, descriptor, status);
			    }
			    @Override
			    public void onDescriptorWrite(BluetoothGatt gatt,
			            BluetoothGattDescriptor descriptor, int status) {
			        super.onDescriptorWrite(gatt, descriptor, status);
			    }
			    @Override
			    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			        super.onReliableWriteCompleted(gatt, status);
			    }
			    @Override
			    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			        super.onReadRemoteRssi(gatt, rssi, status);
			    }
			});
		}
	}

	public void disconnectBluetooth(){
		mBleManager.disconnectBluetooth();
	}


	/**
	 * 在connect之前传入用户基础数据
	 */
	public void setUserBaseInfo(int height, int gender, int age){
		this.mHeight = height;
		this.mGender = gender;
		this.mAge = age;
	}

	private void setNotificationCharacteristic(
			BluetoothGattCharacteristic characteristic) {
		// Notifications need both the local flag and a write of ENABLE_NOTIFICATION_VALUE to the
		// client configuration descriptor; the local flag alone does not make the scale send data.
		mBleManager.getBluetoothGatt().setCharacteristicNotification(characteristic, true);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleManager.CLIENT_CHARACTERISTIC_CONFIG);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBleManager.getBluetoothGatt().writeDescriptor(descriptor);
	}

	public void writeCharacteristicData(String writeData){
		// The argument must be hex text. It is converted to raw bytes before the write.
		byte[] b = StringMath.hexStringToBytes(writeData);
		writeCharacteristic.setValue(b);
		mBleManager.getBluetoothGatt().writeCharacteristic(writeCharacteristic);
	}


	/**
	 * Created with Handler's no-argument constructor when the manager is built. It is bound to
	 * that thread's Looper, so the manager must be built on a thread that has one.
	 */
	public MyHandler mHandler = new MyHandler(this);
	static class MyHandler extends Handler {
		/**
		 * A weak reference lets queued messages outlive a discarded manager without keeping it
		 * alive. Messages that arrive after the manager is collected are dropped in handleMessage.
		 */
		private final WeakReference<YKScalesManager> mYKScalesManager;
		public MyHandler(YKScalesManager mYKScalesManager) {
			this.mYKScalesManager = new WeakReference<YKScalesManager>(mYKScalesManager);
		}
		@Override
		public void handleMessage(Message msg) {
			YKScalesManager ykScalesManager=mYKScalesManager.get();
			if (ykScalesManager!=null) {
				ykScalesManager.sendTypeMessage(msg.what, msg.obj);
			}
		}
	}

	/**
	 * Maps each message code to a BleManager state and a listener call. Codes 4, 5 and 104 only
	 * notify; they do not change the state. Codes not listed are ignored.
	 */
	private void sendTypeMessage(int what, Object obj){
		switch (what) {
		case 1:
			mBleManager.setBlueToothState(1);
			if (bleStateListener != null) {
				bleStateListener.openBleSettingSuccess();
			}
			break;
		case 2:
			mBleManager.setBlueToothState(0);
			if (bleStateListener != null) {
				bleStateListener.openBleSettingCancel();
			}
			break;
		case 4:
			BluetoothDevice bluetoothDevice = (BluetoothDevice) obj;
			if (bleStateListener != null) {
				bleStateListener.scanBleScanFound(bluetoothDevice);
			}
			break;
		case 5:
			if (bleStateListener != null) {
				bleStateListener.scanBleFinish();
			}
			break;
		case 6:
			mBleManager.setBlueToothState(6);
			BluetoothDevice connectedDevice = (BluetoothDevice) obj;
			if (bleStateListener != null) {
				bleStateListener.BleConnectSuccess(connectedDevice);
			}
			break;
		case 7:
			mBleManager.setBlueToothState(7);
			if (bleStateListener != null) {
				bleStateListener.BleConnectFail();
			}
			break;
		case 8:
			mBleManager.setBlueToothState(8);
			if (bleStateListener != null) {
				bleStateListener.BleConnectLost();
			}
			break;
		case 9:
			mBleManager.setBlueToothState(9);
			if (bleStateListener != null) {
				bleStateListener.BleWeight();
			}
			break;
		case 10:
			mBleManager.setBlueToothState(10);
			if (bleStateListener != null) {
				// This reads the shared result fields when the message is handled, not when it was
				// posted.
				bleStateListener.BleReadRS(mWeight,mRS04s,mRS07s);
			}
			break;
		case 104:
			// The error code was boxed into msg.obj by sendMessage(int, int) and is unboxed here.
			int errorCode = (Integer) obj;
			if (bleStateListener != null) {
				bleStateListener.BleFail(errorCode);
			}
			break;

		default:
			break;
		}
	}

	private void sendMessage(int what){
		Message message = new Message();
		message.what = what;
		mHandler.sendMessage(message);
	}

	private void sendMessage(int what, Object obj){
		Message message = new Message();
		message.what = what;
		message.obj = obj;
		mHandler.sendMessage(message);
	}

	/**
	 * The int is autoboxed into msg.obj as an Integer, which case 104 casts back.
	 */
	private void sendMessage(int what, int errorCode){
		Message message = new Message();
		message.what = what;
		message.obj = errorCode;
		mHandler.sendMessage(message);
	}


	/**
	 * Gender codes for setUserBaseInfo; 0 is treated as not set.
	 */
	public final static int SEX_MALE = 1;//男

	public final static int SEX_FEMALE = 2;//女

}
