/*
 * Runs a bound Android service that scans for BLE advertisements, keeps the devices whose parsed
 * ID appears in a permission list, and talks over GATT to one chosen device through a fixed
 * service with a write characteristic and a notifying characteristic. Callers bind with a
 * "permstr" JSON extra and then call init, which registers an adapter-state receiver and starts
 * two timers: one starts scanning once, and the other polls every 500 ms for a lock to report.
 * Scan callbacks decode the raw advertisement into shared fields and record the device in
 * ble_lock, and the poll task reads those records back and broadcasts discovery intents. connect,
 * the GATT callback and close share mBluetoothGatt, mConnectionState and BLE_TYPE. Outcomes reach
 * the rest of the app as broadcast intents, not as return values.
 */
package com.yk.cordova.plugin.ble;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Connection state is kept in static fields (BLE_TYPE, mConnectionState, isConnect), and a single
 * mBluetoothGatt field means only one GATT connection is tracked at a time.
 */
@TargetApi(18)
public class UartService extends Service {
    public static Context cxt;
   
    /**
     * Only one of the two scan callbacks is created, chosen by BLEControlTools.isNewApi(). The
     * same instance must be passed back to stop the scan, so it is kept for the life of the
     * service.
     */
    private BluetoothAdapter.LeScanCallback mOldScanCallback;
   
    public ScanCallback mNewScanCallBack;
    
    /**
     * Each timer/task pair is null when it is not running. startScanTimer checks both for null so
     * it never schedules a pair twice, and the cannel methods set them back to null so they can be
     * recreated.
     */
    public Timer timer_scan;
    Timer timer_getresult;
    public ScanBleDevicesTask scan_task;
    public GetBleDevicesTask getresult_task;

    /**
     * Receivers match these action strings exactly, so changing a value silently disconnects the
     * matching listeners.
     */
    public static final String ACTION_DATA_AVAILABLE_LOCK = "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE_LOCK";
    public static final String ACTION_DATA_AVAILABLE_DAOZA = "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE_DAOZA";
    public static final String EXTRA_DATA = "com.nordicsemi.nrfUART.EXTRA_DATA";
    public final static String ACTION_GATT_LOCK_DISCOVER = "com.nordicsemi.nrfUART.ACTION_GATT_LOCK_DISCOVER";
    public final static String ACTION_GATT_DAOZA_DISCOVER = "com.nordicsemi.nrfUART.ACTION_GATT_DAOZA_DISCOVER";
    public final static String DEVICE_DOES_NOT_SUPPORT_UART = "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";
    public final static String ACTION_GATT_DISCONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_TEST_SHOWTIME = "com.nordicsemi.nrfUART.ACTION_GATT_TEST_SHOWTIME";
    public final static String ACTION_GATT_TEST_SHOWDIS = "com.nordicsemi.nrfUART.ACTION_GATT_TEST_SHOWDIS";
    public final static String ACTION__SERVICES_DISCOVERED_LOCK = "com.nordicsemi.nrfUART.ACTION__SERVICES_DISCOVERED_LOCK";
    public final static String ACTION__SERVICES_DISCOVERED_DAOZA = "com.nordicsemi.nrfUART.ACTION__SERVICES_DISCOVERED_DAOZA";
    public final static String ACTION_GATT_OPEN_LOCK = "com.nordicsemi.nrfUART.ACTION_GATT_OPEN_LOCK";
    public final static String ACTION_GATT_OPEN_DAOZA = "com.nordicsemi.nrfUART.ACTION_GATT_OPEN_DAOZA";
    public final static String ACTION_GATT_RECONNECTED_LOCK = "com.nordicsemi.nrfUART.ACTION_GATT_RECONNECTED_LOCK";
    public final static String ACTION_GATT_RECONNECTED_DAOZA = "com.nordicsemi.nrfUART.ACTION_GATT_RECONNECTED_DAOZA";
    /**
     * Set to true for three seconds by init when Bluetooth is off at startup, then cleared by a
     * background thread.
     */
    public static boolean refuse_openble;
    /**
     * Compared directly against newState in onConnectionStateChange, so these values must stay
     * equal to the platform's disconnected (0) and connected (2) profile states.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 2;
    BluetoothStateListener listener;
    /**
     * When reconnected_lock is false, a type-1 disconnect is reported as
     * ACTION_GATT_RECONNECTED_LOCK. setReconnectedLock_T sets it to true, so the next disconnect
     * is reported as ACTION_GATT_DISCONNECTED and the flag is cleared again.
     */
    boolean reconnected_lock, reconnected_daoza;
    /**
     * Cleared on every disconnect, on close and after each successful characteristic write.
     */
    public static boolean isConnect = false;
    
    private BluetoothGatt mBluetoothGatt;
    /**
     * Filled only by the reflective path in onConnectionStateChange. enableTXNotification and
     * writeRXCharacteristic declare locals with the same names and look the characteristics up
     * again through mBluetoothGatt.getService.
     */
    private BluetoothGattCharacteristic TxChar = null;
    private BluetoothGattCharacteristic RxChar = null;
    private static BluetoothGattService myService = null;
    private static BluetoothGattDescriptor bluetoothGattDescriptor = null;
    /**
     * Written only by the new-API scan callback: true when the latest advertisement matched a
     * permission entry.
     */
    private static boolean isFindDevice = false;
    int times = 0;
    public boolean automatic_open_lock = false, automatic_open_daoza = false;
    /**
     * The standard Client Characteristic Configuration descriptor; writing to it turns
     * notifications on at the peripheral.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * 16-bit UUIDs fff0/fff1/fff4 expanded on the Bluetooth base UUID. Data is written to
     * RX_CHAR_UUID, and notifications from TX_CHAR_UUID carry data back.
     */
    public static final UUID RX_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID RX_CHAR_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID TX_CHAR_UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    /**
     * Rebuilt on every poll as 12 lowercase hex characters from the lock's 6-byte id.
     */
    private static String doorLockNumber = "";
    BleLock doorLock;
    /**
     * Counts poll runs. It wraps back after reaching 10 and paces the "no device" broadcast.
     */
    int getresult_times;
    
    
    public static final int TYPE_NO_DEVICE = 2;
    /**
     * The connect_type of the current connection. Only the value 1 produces lock broadcasts from
     * the GATT callback, and the value is reset to 0 after each disconnect.
     */
    public static int BLE_TYPE = 0;
    
    /**
     * Parsed from permstr in onBind. While it is null or empty, scan results are not recorded and
     * lock_state becomes 19.
     */
    private List<BlePermissionModel> blePermissionModelList;
    private String permstr;
    /**
     * Guards connect: while this is STATE_CONNECTED, connect refuses a second connection.
     */
    public static int mConnectionState = UartService.STATE_DISCONNECTED;

    
    public UartService() {
    	
    }
    
    
    
    /**
     * Stops the scan with whichever callback exists. If the new-API conditions fail (no callback
     * or no scanner), it falls back to stopLeScan, but only when an old-style callback has been
     * created.
     */
    @SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stopScan() {

    	if(BLEControlTools.bluetoothAdapter != null){
    		if (BLEControlTools.isNewApi() && mNewScanCallBack != null && BLEControlTools.bluetoothAdapter.getBluetoothLeScanner() != null)
    			BLEControlTools.bluetoothAdapter.getBluetoothLeScanner().stopScan(mNewScanCallBack);
    		else 
    			if (mOldScanCallback != null)
    				BLEControlTools.bluetoothAdapter.stopLeScan(mOldScanCallback);
    	}
	}
    
    
    /**
     * Adds "who" = BLE_TYPE, read at send time. Callers that reset BLE_TYPE must broadcast first,
     * as onConnectionStateChange does.
     */
    private void sendToBroadcast(String action){
    	
    	final Intent intent = new Intent(action);
    	Bundle bundle = new Bundle();
    	bundle.putInt("who", BLE_TYPE);
    	intent.putExtras(bundle);

        sendBroadcast(intent);
    }

    /**
     * Only a TX characteristic's value is attached as EXTRA_DATA. Any other characteristic is
     * broadcast with no payload, and no "who" extra is added.
     */
    @SuppressLint("NewApi")
    private void broadcastUpdate(final String action,
            final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
        }

        sendBroadcast(intent);
    }
    
    /**
     * Carries discovery results. GetBleDevicesTask sends address "0", id "0" and rssi 0 to mean
     * that no lock was found.
     */
    private void sendToBroadcast(final String action,final String address,int available,String id_hex,int rssi){
    	final Intent intent = new Intent(action);
    	Bundle bundle = new Bundle();
    	bundle.putInt("available", available);
    	bundle.putString("address", address);
    	bundle.putString("id_hex", id_hex);
    	bundle.putInt("rssi", rssi);
    	intent.putExtras(bundle);

        sendBroadcast(intent);
    }
    
    /**
     * Lets an in-process client that bound to the service call its public methods directly.
     */
    public class LocalBinder extends Binder {
        public UartService getService() {
            return UartService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The list is replaced only when permstr is non-empty; otherwise any list from an earlier
        // bind is kept.
        permstr = intent.getStringExtra("permstr");
        if (permstr != null && !permstr.equals(""))
        	blePermissionModelList = JSON.parseArray(permstr, BlePermissionModel.class);
        return mBinder;
    }
    
    @Override
	public boolean onUnbind(Intent intent) {
    	// Releases the GATT connection on unbind. The timers and the receiver stay active until
    	// onDestroy.
    	close();
    	return super.onUnbind(intent);
	}

	/**
	 * Must run before the poll timer fires, because GetBleDevicesTask dereferences ble_lock, which
	 * is created here. Flags and connection state are reset so a new session starts disconnected.
	 */
	public void init(Context context) {
		cxt = context;
		reconnected_lock = false;
		reconnected_daoza = false;
		automatic_open_lock = false;
		automatic_open_daoza = false;
		mConnectionState = STATE_DISCONNECTED;
		listener = new BluetoothStateListener();
		// A fresh BleDevices discards every lock recorded by earlier scans.
		ble_lock = new BleDevices();
		filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);     
		filter.addAction(BluetoothDevice.ACTION_FOUND); 
        registerReceiver(listener, filter);
        
        // Scanning starts here only when the adapter is enabled; otherwise the STATE_ON broadcast
        // seen by BluetoothStateListener calls startScanTimer later.
        if (BLEControlTools.isEnable())
        	startScanTimer();
        else{
        	refuse_openble = true;
        	new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						Thread.sleep(3000);
						refuse_openble = false;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				}
			}).start();
        }
       
       
        // Pre-creates the scan callback for the current API level. ScanBleDevicesTask also creates
        // it on demand if it is still null.
        if (BLEControlTools.isNewApi()){
    		 initNewBleCallBack();
        }
		else
			initOldBleCallBack();
	}
	
	
	/**
	 * Holds discovered locks with their rssi; get_lock_to_open supplies the candidate that the
	 * poll task reports.
	 */
	BleDevices ble_lock;
	private IntentFilter filter;
	
	@SuppressLint("NewApi")
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            
        	Log.e("BLE", "连接远程GATT状态改变: " + (newState == STATE_DISCONNECTED ? "断开" : "连接 " ));
        	
        	if (newState == STATE_DISCONNECTED)
        		isConnect = false;
            // The mConnectionState check makes the connected branch run only once per connection,
            // even if the stack reports connected again.
            if (newState == STATE_CONNECTED && mConnectionState != STATE_CONNECTED) {
            		
            	Log.e("BLE", "-------------------------------------------连接成功");
                mConnectionState = STATE_CONNECTED;
                sendToBroadcast("ACTION_GATT_CONNECTED");
                
                // Attempts to discover services after successful connection.
                if (SDKUtils.isApi24())
                	mBluetoothGatt.discoverServices();
                else {
                	// Build the UART service by reflection instead of discovering it
                	try {
            			// Instead of discovery, builds a primary service holding RX and TX
            			// characteristics (read|write, instance 0) plus a CCCD descriptor on TX.
            			// It then stores it as the GATT's private service list so that
            			// getService(RX_SERVICE_UUID) can find it. If any reflective step throws,
            			// the error is only printed, and later lookups can then find no service.
            			objBleGattService = contorBleGattService.newInstance(gatt.getDevice(), RX_SERVICE_UUID,
            					BluetoothGattService.SERVICE_TYPE_PRIMARY, 0);

            			objBleGattristicRx = contorBleGattristic.newInstance(objBleGattService, RX_CHAR_UUID, 
            					0, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
            			RxChar = (BluetoothGattCharacteristic) objBleGattristicRx;

            			objBleGattristicTx = contorBleGattristic.newInstance(objBleGattService, TX_CHAR_UUID, 
            					0, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
            			TxChar = (BluetoothGattCharacteristic) objBleGattristicTx;

            			objBleGattDesc = contorBleGattDesc.newInstance(TxChar, CCCD, 0, 0);
            			bluetoothGattDescriptor = (BluetoothGattDescriptor) objBleGattDesc;

            			TxChar.addDescriptor(bluetoothGattDescriptor);
            			myService = (BluetoothGattService) objBleGattService;
            			myService.addCharacteristic(RxChar);
            			myService.addCharacteristic(TxChar);

            			List<BluetoothGattService> listServices = new ArrayList<BluetoothGattService>();
            			listServices.add(myService);
            			// Replaces the whole list, so after this the GATT object holds only the
            			// hand-built service.
            			fieldBleGatt.set(mBluetoothGatt, listServices);

            		} catch (Exception e){
            			e.printStackTrace();
            		}
                	
                	
            		// On this path onServicesDiscovered is not triggered by discoverServices, so
            		// the "services discovered" broadcast is sent here, for type 1 only.
            		switch (BLE_TYPE) {
                    case BleConstant.TYPE_DOOR:
                    	sendToBroadcast(ACTION__SERVICES_DISCOVERED_LOCK);
                    	break;
                    }
            	}
            	
            } else if (newState == STATE_DISCONNECTED) {
            	// A disconnect while not connected means the connection attempt itself failed. The
            	// GATT is torn down and the address cleared so the next connect builds a new one,
            	// and the event is reported as ACTION_GATT_RECONNECTED_LOCK for type 1, otherwise
            	// ACTION_GATT_DISCONNECTED.
            	if (mConnectionState != STATE_CONNECTED){
                	String intentAction;
                	Log.e("BLE", "断开_准备重连");
                	intentAction = ACTION_GATT_DISCONNECTED;
                	mConnectionState = UartService.STATE_DISCONNECTED;
                	mBluetoothDeviceAddress = null;
                	disconnect();
                	close();
                	if (BLE_TYPE == BleConstant.TYPE_DOOR)
                		intentAction = ACTION_GATT_RECONNECTED_LOCK;
                	// Sent before BLE_TYPE is reset so that the "who" extra still carries the
                	// connection type.
                	sendToBroadcast(intentAction);
                	BLE_TYPE = 0;
                	return;
                }
            	else
            		times = 0;
            	
                // Disconnect after an established connection: the GATT is closed and, for type 1,
                // reconnected_lock picks the report. For example, false gives
                // ACTION_GATT_RECONNECTED_LOCK, and true gives ACTION_GATT_DISCONNECTED and clears
                // the flag.
                String intentAction;
                intentAction = ACTION_GATT_DISCONNECTED;
                mConnectionState = UartService.STATE_DISCONNECTED;
                
                close();
                
                switch (BLE_TYPE){
                case BleConstant.TYPE_DOOR:
                	if (reconnected_lock == false){
                		Log.e("BLE", "-------------------------------------------锁断开连接_准备重连 : 状态: " + status);
                		intentAction = ACTION_GATT_RECONNECTED_LOCK;
                	}
                	else {
                		isConnect = false;
                		Log.e("BLE", "-------------------------------------------锁断开连接 : 状态:" + status);
                    	reconnected_lock = false;
                	}
                	sendToBroadcast(intentAction);
                	break;
                }
                BLE_TYPE = 0;
            }
        }

        // Counterpart of the reflective broadcast on the discovery path. The status is not
        // checked, so the broadcast is sent even when discovery reports an error.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        	super.onServicesDiscovered(gatt, status);
        	switch (BLE_TYPE) {
            case BleConstant.TYPE_DOOR:
            	sendToBroadcast(ACTION__SERVICES_DISCOVERED_LOCK);
            	break;
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic,
                int status) {
        	Log.e("BLE", "---onServicesDiscovered");
        	if (status == BluetoothGatt.GATT_SUCCESS) {
        		Log.e("qyu", "onCharacteristicRead");
        	}
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
		               BluetoothGattCharacteristic characteristic,
		               int status) {
        	
        	// A successful write clears isConnect, so isConnect is true only before the first
        	// completed write.
        	if (status == BluetoothGatt.GATT_SUCCESS){
        		Log.e("BLE", "----------------------------------------写入成功-");
        		isConnect = false;
        	}
        	else
        		Log.e("BLE", "----------------------------------------写入错误 ：status >  " + status);
            
        };
        
      
        
        // Notifications are forwarded only while BLE_TYPE is 1, with the bytes in EXTRA_DATA via
        // broadcastUpdate.
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic) {
        	Log.e("BLE", "onCharacteristicRead#########：门禁 : " + BLE_TYPE);
        	
        	switch (BLE_TYPE){
	        	case BleConstant.TYPE_DOOR:
	        		broadcastUpdate(ACTION_DATA_AVAILABLE_LOCK, characteristic);
	        		break;
        	}
        }
    };

    /**
     * Non-null only while a GATT opened by connect exists; close clears it, so it also decides
     * whether connect takes the reuse path.
     */
    private String mBluetoothDeviceAddress;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Returns true once a connection attempt has been issued; whether it succeeds arrives later
     * through mGattCallback. BLE_TYPE is set before the address is validated, so a rejected call
     * still changes it.
     */
    @SuppressLint("NewApi")
	public boolean connect(final String address, int connect_type) {
    	boolean ret = false;
    	Log.e("BLE", "开始时间 " + System.currentTimeMillis());
    	if (mConnectionState == STATE_CONNECTED){
    		Log.e("BLE", "设备连接中");
    		return ret;
    	}
    	else
    		BLE_TYPE = connect_type; 
    	
        // "0" is the placeholder address that GetBleDevicesTask broadcasts when nothing is found,
        // so it is refused here.
        if (BLEControlTools.bluetoothAdapter == null || address == null || address.equals("0")) {
            Log.w("BLE", "BluetoothAdapter not initialized or unspecified address.");
            return ret;
        }

        // Previously connected device.  Try to reconnect.
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
        	
            Log.e("BLE", "Trying to use an existing mBluetoothGatt for connection.");
            // On the listed device models, reuse of an existing GATT is refused and false is
            // returned, leaving that GATT untouched.
            if (Build.MODEL.contains("MI_") || Build.MODEL.equals("FRD-AL10"))
            	return ret;
            if (Build.MODEL.contains("FRD-DL00"))
            	return ret;
            if (Build.MODEL.contains("NXT-TL00"))
            	return ret;
            // The address is copied because disconnectC closes the GATT and nulls
            // mBluetoothDeviceAddress. The recursive call then finds no cached GATT and opens a
            // fresh one, and true is returned whatever it returns.
            String c_address = mBluetoothDeviceAddress;
            Log.e("BLE", "清除Gatt");
            disconnectC();
            Log.e("BLE", "开始连接");
            connect(c_address, BLE_TYPE);
            return true;
            
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed MAC address, and that
        // exception is not caught here.
        final BluetoothDevice device = BLEControlTools.bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return ret;
        }
        else
           ret = true;
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        // Note : 当调用connectGatt连接设备的时候就会回调onConnectionStateChange 方法告知你是否连接上设备
        // A GATT from an earlier attempt that is still pending is released before it is replaced.
        close();
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        // Stored so that a later connect to the same address takes the reuse path.
        mBluetoothDeviceAddress = address;

        return ret;
    }

	
	/**
	 * Only requests the disconnect and keeps the GATT open; onConnectionStateChange then does the
	 * teardown and broadcasting.
	 */
	@SuppressLint("NewApi")
    public void disconnect() {
        if (BLEControlTools.bluetoothAdapter == null || mBluetoothGatt == null) {
        	Log.e("BLE", "BluetoothAdapter not initialized");
            return;
        }
        Log.e("BLE", "disconnect");
        
        mBluetoothGatt.disconnect();
    }
	
	/**
	 * Marks the state disconnected before disconnecting, then closes the GATT at once instead of
	 * waiting for the callback.
	 */
	@SuppressLint("NewApi")
    public void disconnectC() {
        if (BLEControlTools.bluetoothAdapter == null || mBluetoothGatt == null) {
        	Log.e("BLE", "BluetoothAdapter not initialized");
            return;
        }
        Log.e("BLE", "disconnectC");
        mConnectionState = STATE_DISCONNECTED;
        mBluetoothGatt.disconnect();
        close();
    }
	
	/**
	 * Call before an intended disconnect so the next lock disconnect is reported as final rather
	 * than as a reconnect.
	 */
	public void setReconnectedLock_T(){
		reconnected_lock = true;
	}
	
	public void setReconnectedDaoza_T(){
		reconnected_daoza = true;
	}
	
	/**
	 * Same request as disconnect, without logging.
	 */
	@SuppressLint("NewApi")
    public void disconnect_dif() {
        if (BLEControlTools.bluetoothAdapter == null || mBluetoothGatt == null) 
            return;
        mBluetoothGatt.disconnect();
    }
    
	@SuppressLint("NewApi")
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (BLEControlTools.bluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }
    
	/**
	 * Releases the GATT and clears the cached address, so the next connect always calls
	 * connectGatt afresh.
	 */
	@SuppressLint("NewApi")
	public void close() {
        if (mBluetoothGatt != null) {
        	Log.e("BLE", "mBluetoothGatt closed");
        	mBluetoothDeviceAddress = null;
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            isConnect = false;
            
        }
    }
	
	/**
	 * Enabling takes two steps: setCharacteristicNotification only enables local delivery, and
	 * writing ENABLE_NOTIFICATION_VALUE to the CCCD makes the peripheral send. The result is true
	 * once the TX characteristic is found, whether or not the descriptor write is issued, because
	 * exceptions in the try block are dropped.
	 */
	@SuppressLint("NewApi")
	public Boolean enableTXNotification() {
		Boolean result = false;
        if (mBluetoothGatt == null) {
        	showMessage("mBluetoothGatt null" + mBluetoothGatt);
        	sendToBroadcast(DEVICE_DOES_NOT_SUPPORT_UART);
            return result;
        }
        
        BluetoothGattService RxService = mBluetoothGatt.getService(RX_SERVICE_UUID);
        if (RxService == null) {
            showMessage("Rx service not found!");
            sendToBroadcast(DEVICE_DOES_NOT_SUPPORT_UART);
            return result;
        }
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(TX_CHAR_UUID);
        if (TxChar == null) {
            showMessage("Tx charateristic not found!");
            sendToBroadcast(DEVICE_DOES_NOT_SUPPORT_UART);
            return result;
        }
        result = true;
        try{
            mBluetoothGatt.setCharacteristicNotification(TxChar,true);
            BluetoothGattDescriptor descriptor  = TxChar.getDescriptor(CCCD);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }catch (Exception e) {
        }
        return result;
	}

	/**
	 * Queues one write of value to the RX characteristic; completion is reported in
	 * onCharacteristicWrite. Android runs one GATT operation at a time, and the boolean returned
	 * by writeCharacteristic is not checked here.
	 */
	@SuppressLint("NewApi")
	public void writeRXCharacteristic(byte[] value) {
		if (mBluetoothGatt == null)
           
            return;
        BluetoothGattService RxService = mBluetoothGatt.getService(RX_SERVICE_UUID);
        if (RxService == null) {
        	sendToBroadcast(DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
        if (RxChar == null) {
        	sendToBroadcast(DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }
        RxChar.setValue(value);
        mBluetoothGatt.writeCharacteristic(RxChar);
	}
	
    
    private void showMessage(String msg) {
        Log.e("BLE", msg);
    }

    @SuppressLint("NewApi")
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getServices();
    }
    
    
    /**
     * lock_state is reset to 2 only while disconnected. The scan task is scheduled once with no
     * period, so scanning starts a single time, while the poll task first runs after 500 ms and
     * then every 500 ms.
     */
    public void startScanTimer(){
    	
    	if (mConnectionState == STATE_DISCONNECTED)
    		lock_state = TYPE_NO_DEVICE;
	    if (timer_scan == null && scan_task == null){  
	    	 timer_scan = new Timer();
	         scan_task = new ScanBleDevicesTask();
	         timer_scan.schedule(scan_task, 0);
	         // The poll counter restarts only when the scan timer is newly created.
	         getresult_times = 0;
	    }
	     
	     
	    if (timer_getresult == null && getresult_task == null){
	    	timer_getresult = new Timer();
	    	getresult_task = new GetBleDevicesTask();
			timer_getresult.schedule(getresult_task, 500,500);
	    }

	}
    
    /**
     * Any scan already running with the same callback is stopped before a new one starts, because
     * starting a scan with a callback that is already registered fails.
     */
    class ScanBleDevicesTask extends TimerTask{
        @SuppressLint("NewApi")
		public void run(){
        	if (BLEControlTools.bluetoothAdapter != null){
        		if (BLEControlTools.isNewApi()){
        			if (BLEControlTools.bluetoothAdapter.getBluetoothLeScanner() != null){
        				if (mNewScanCallBack == null)
        					initNewBleCallBack();
        				else 
        					BLEControlTools.stopBleScanByNewApi(mNewScanCallBack);
        				
        				// A ScanFilter built with no criteria matches every advertisement, so
        				// filtering happens later against the permission list.
        				List<ScanFilter> scanFilters=new ArrayList<ScanFilter>();
        				//将需要过滤的条件添加至filters里面
        				ScanFilter.Builder builder = new ScanFilter.Builder();
        				ScanFilter scanFilter = builder.build();
        				scanFilters.add(scanFilter);
        				BLEControlTools.bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, new ScanSettings.Builder()   
    									.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mNewScanCallBack);
        			}	
        		} else {
        			if (mOldScanCallback == null)
        				initOldBleCallBack();
        			else 
        				BLEControlTools.stopBleScanByOldApi(mOldScanCallback);
        			BLEControlTools.bluetoothAdapter.startLeScan(mOldScanCallback);
        		}
        	}else {
            	Log.e("BLE", "蓝牙适配器为null,正常初始化一般不会出现这个问题");
            	return;
            }
        }
    }
    
    /**
     * Cancels and nulls the scan timer so startScanTimer can recreate it; the BLE scan itself is
     * not stopped here.
     */
    public void cannelScanTimer(){
    	 if (timer_scan != null && scan_task != null){
		    	scan_task.cancel();
		        timer_scan.cancel();
		        timer_scan.purge();
		        scan_task = null;
		        timer_scan = null;
		        
        }
    }
    
    /**
     * Cancels the polling timer and nulls the pair, letting startScanTimer create a new one.
     */
    public void cannelGetTimer(){
    	
    	if (timer_getresult != null && getresult_task != null){
	    	  getresult_task.cancel();
	          timer_getresult.cancel();
	          timer_getresult.purge();
	          getresult_task = null;
	          timer_getresult = null;
        }
    }
    
    /**
     * Each poll reports one lock: lock_state 1 if it has permission, 12 if not. With no lock and
     * no connection, a placeholder is broadcast when the counter has reached 10. From a fresh
     * start that is the 11th run, about 5.5 s in, and every 10 runs (5 s) after that.
     */
    class GetBleDevicesTask extends TimerTask {
    	public void run() {
    		doorLockNumber = "";
    		doorLock = ble_lock.get_lock_to_open();
    		if (doorLock != null){
    			for (int j = 0; j < 6; j++)
    				doorLockNumber += toHex(doorLock.get_id()[j]);
    			// doorLockNumber is always 12 characters because toHex returns two per byte, so
    			// the first four characters are the first two id bytes.
    			if (isMatchDoorLock(doorLockNumber.substring(0, 4))) {
    				if (doorLock.isHasPermission()){
    					lock_state = 1;
	    				sendToBroadcast(ACTION_GATT_LOCK_DISCOVER, doorLock.get_mac(), lock_state, doorLockNumber, (int) doorLock.get_rssi());
    				}
    				else {
    					lock_state = BleConstant.NO_AUTHORITY;
    					sendToBroadcast(ACTION_GATT_LOCK_DISCOVER, doorLock.get_mac(), lock_state, doorLockNumber, (int) doorLock.get_rssi());
    				}
    			}
    		}
    		else {
    			Log.e("BLE", "获取lock为null, 重新获取 ");
    			if (isFindDevice){
    				if (mConnectionState == STATE_CONNECTED)
    		    		getresult_times = 0;
    		    	else {
    		    		if (getresult_times >= 10)
    		    			sendToBroadcast(ACTION_GATT_LOCK_DISCOVER, "0", lock_state, "0", 0);
    		    	}
	    		}
	    		else {
	    			if (mConnectionState == STATE_CONNECTED){
    		    		getresult_times = 0;
	    			}
	    			else {
	    				if (getresult_times >= 10){
		    				Log.e("BLE", "没有查找到设备");
		    				sendToBroadcast(ACTION_GATT_LOCK_DISCOVER, "0", lock_state, "0", 0);
	    				}
	    			}
	    		}
    			
    		}
    		// Wraps the counter so the "no device" broadcast repeats every ten polls instead of on
    		// every poll.
    		if (getresult_times >= 10){
    			getresult_times = 0;
    		}
    		getresult_times++;
    		// Reset after every poll, so a later placeholder broadcast carries 2 unless a scan
    		// callback has set 19 in between.
    		lock_state = TYPE_NO_DEVICE;
    	}
    }


	/**
	 * An exact, case-sensitive comparison. toHex always produces lowercase, so id bytes 0x21 0x1a
	 * give "211a" and match.
	 */
	private boolean isMatchDoorLock(String strId_lock) {
	
		return BleConstant.DOOR_LOCK_PERFIX_2111.equals(strId_lock) || BleConstant.DOOR_LOCK_PERFIX_2112.equals(strId_lock) || 
				BleConstant.DOOR_LOCK_PERFIX_2113.equals(strId_lock) || BleConstant.DOOR_LOCK_PERFIX_2114.equals(strId_lock) || 
				BleConstant.DOOR_LOCK_PERFIX_2115.equals(strId_lock) || BleConstant.DOOR_LOCK_PERFIX_211A.equals(strId_lock);
	}

	/**
	 * Records shorter than 25 bytes are skipped because bytes up to index 24 are read. Each
	 * advertisement overwrites the shared parse fields before they are recorded, and this callback
	 * never sets isFindDevice.
	 */
	@SuppressLint("NewApi")
	private void initOldBleCallBack() {
		if(mOldScanCallback == null)
			mOldScanCallback = new BluetoothAdapter.LeScanCallback() {

				@Override
				public void onLeScan(final BluetoothDevice device, final int rssi,
						byte[] scanRecords) {
					scanRecord = scanRecords;
					if (scanRecord == null || scanRecord.length < 25)
						return;
					
					dealScanResultData();
					if (blePermissionModelList == null || blePermissionModelList.size() == 0){
						lock_state = BleConstant.NO_PERMISSION;
						return;
					}
						
					// The first matching entry records the lock as permitted and returns. A
					// non-match is recorded only at the last index: with three entries and no
					// match, the lock is added as not permitted when i == 2, so each advertisement
					// adds exactly one record.
					for (int i = 0; i < blePermissionModelList.size(); i++){
						if (blePermissionModelList.get(i).getNumber().equals(id_hex)){

							ble_lock.add_lock(id, device.getAddress(), x, y, p0,
									n, true);
							ble_lock.set_rssi(id, rssi);

							return;
						} else {
							if (i == blePermissionModelList.size() - 1){
								ble_lock.add_lock(id, device.getAddress(),
										x, y, p0, n, false);
								ble_lock.set_rssi(id, rssi);
							}
						}
					}
				}
			};
	}
	

	/**
	 * Same flow as the old-style callback, but it also resets isFindDevice for every result and
	 * sets it to true when an entry matches.
	 */
	@SuppressLint("NewApi")
	private void initNewBleCallBack() {
		if (mNewScanCallBack == null){
			mNewScanCallBack = new ScanCallback() {
		      	 @Override
		      	 protected Object clone() throws CloneNotSupportedException {
		      		 return super.clone();
		      	 }
		      	 @Override
		     	 public void onScanResult(int callbackType, ScanResult result) {
		     		 super.onScanResult(callbackType, result);

		     		 if (result.getScanRecord() == null)
		     			 return;
		     		 // getBytes returns the raw advertisement bytes that dealScanResultData
		     		 // indexes by fixed offsets.
		     		 scanRecord = result.getScanRecord().getBytes();
		     		 if (scanRecord == null || scanRecord.length < 25)
		     			 return;
		     		 dealScanResultData();
		     		 if (blePermissionModelList == null || blePermissionModelList.size() == 0){
		     			 lock_state = BleConstant.NO_PERMISSION;
		     			 return;
		     		 }
					
		     		 isFindDevice = false;
		     		 for (int i = 0; i < blePermissionModelList.size(); i++){
		     			 if (blePermissionModelList.get(i).getNumber().equals(id_hex)){
							
		     				 isFindDevice = true;
		     				 ble_lock.add_lock(id, result.getDevice().getAddress(), x, y, p0, n, true);
		     				 ble_lock.set_rssi(id, result.getRssi());
		     				 
		     				 return;
					
							} else {
								if (i == blePermissionModelList.size() - 1){
									ble_lock.add_lock(id, result.getDevice().getAddress(), x, y, p0, n, false);
									ble_lock.set_rssi(id, result.getRssi());
								}
							}
		     		     
		     		}
		     	 }

				@Override
				public void onBatchScanResults(List<ScanResult> results) {
					super.onBatchScanResults(results);
				}
				
				// A failed scan is only logged and no retry is scheduled here, so scanning stays
				// stopped until startScanTimer creates a new scan timer, for example on the next
				// adapter STATE_ON.
				@Override
				public void onScanFailed(int errorCode) {
					super.onScanFailed(errorCode);
					
					Log.e("BLE", "蓝牙扫描失败,onScanFailed");
				}
		    };
		 }
	}
	
	
	
	
	/**
	 * Shared between dealScanResultData and the scan callbacks; every advertisement overwrites
	 * them before they are passed to ble_lock.
	 */
	private byte[] scanRecord;
	private String id_hex;
	private byte[] id;
	private int lock_state;
	private short x, y;
	private double p0, n;
	
	/**
	 * Reads fixed offsets: the id from bytes 5 to 10, and x and y as big-endian signed 16-bit
	 * values from bytes 15-16 and 17-18. For example, 0xFF,0x38 gives 0xFF38, which is -200 as a
	 * short. p0 and n come from signed bytes 23 and 24, so 0xC4 becomes -60.0.
	 */
	private void dealScanResultData() {
		
		id = new byte[6];
 		for (int i = 0; i < id.length; i++) 
 			id[i] = scanRecord[i + 5];
 		
 		// Builds a 12-character lowercase hex id that is compared with the permission entries'
 		// numbers.
 		id_hex = new String();
 		for (int j = 0; j < 6; j++)
 			id_hex += toHex(id[j]);
 		
 		//get x y p0 n 
 		
 		x = (short) (((scanRecord[15] & 0xFF) << 8) | (scanRecord[16] & 0xFF));
		y = (short) (((scanRecord[17] & 0xFF) << 8) | (scanRecord[18] & 0xFF));
		p0 = scanRecord[23];
		n = scanRecord[24];
		
	}
	
	
	/**
	 * Masks the byte to 0 to 255 so negative bytes do not sign-extend, then pads to two digits: -1
	 * gives "ff" and 10 gives "0a".
	 */
	public static String toHex(byte b) {
		String result = Integer.toHexString(b & 0xFF);
		if (result.length() == 1)
			result = '0' + result;
		return result;
	}



	/**
	 * Stops the scan timer when the adapter turns off and restarts it when the adapter turns on.
	 * ACTION_FOUND is registered but not handled.
	 */
	public class BluetoothStateListener extends BroadcastReceiver{  
		  
		  @Override  
		  	public void onReceive(Context context, Intent intent) {  
		  		String action = intent.getAction();  
		  		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {  
		  			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);  
		  			switch (state) {  
		  			case BluetoothAdapter.STATE_OFF:  
			  			// 蓝牙关闭  
			  			cannelScanTimer();
			  			break;  
		  			  
		  			case BluetoothAdapter.STATE_ON:  
			  			// 重启搜索  
			  			startScanTimer();
			  			break;  
		  			}
		  		}
		  	}
	  
	}
	
	/**
	 * Unregisters the receiver, cancels both timers and stops the scan with whichever callback
	 * matches the API level.
	 */
	@Override
    public void onDestroy() {

    	super.onDestroy();
    	// Unregister broadcast listeners
		 if (listener != null)
			 unregisterReceiver(listener);
		// Free all resources
		cannelScanTimer();
		cannelGetTimer();
		if(BLEControlTools.isNewApi())
			BLEControlTools.stopBleScanByNewApi(mNewScanCallBack);
		else
			BLEControlTools.stopBleScanByOldApi(mOldScanCallback);
    }
    
	// Reflection handles used to build the GATT service by hand when discovery is skipped
	private static Class clzBleGatt;
	/**
	 * Reflection handles filled once by the static block. If a lookup fails they stay null, and
	 * the reflective block in onConnectionStateChange then throws and is caught.
	 */
	public static Field fieldBleGatt;
	public static Object objBleGattService;
	private static Class clzBleGattService;
	public static Constructor contorBleGattService;
	private static Class clzBleGattCharistic;
	public static Constructor contorBleGattristic;
	private static Class clzBleGattDesc;
	public static Object objBleGattDesc;
	public static Constructor contorBleGattDesc;
	public static Object objBleGattristicRx;
	public static Object objBleGattristicTx;
		
	static {
		// Opens the GATT's private service list and the hidden constructors with setAccessible,
		// because none of them are public. The parameter lists must match exactly, and the first
		// failed lookup skips all later ones, leaving their handles null.
		if(BLEControlTools.isSupBle()){
			clzBleGatt = BluetoothGatt.class;
			fieldBleGatt = null;
			objBleGattService = null;
		
			try {
				fieldBleGatt = clzBleGatt.getDeclaredField("mServices");
				fieldBleGatt.setAccessible(true);
		
				clzBleGattService = BluetoothGattService.class;
				contorBleGattService = clzBleGattService.getDeclaredConstructor(
								BluetoothDevice.class, UUID.class, int.class,
								int.class);
				contorBleGattService.setAccessible(true);
		
				clzBleGattCharistic = BluetoothGattCharacteristic.class;
				contorBleGattristic = clzBleGattCharistic.getDeclaredConstructor(
								BluetoothGattService.class, UUID.class, int.class,
								int.class, int.class);
				contorBleGattristic.setAccessible(true);
		
				clzBleGattDesc = BluetoothGattDescriptor.class;
				contorBleGattDesc = clzBleGattDesc
				.getDeclaredConstructor(BluetoothGattCharacteristic.class, 
									UUID.class, int.class, int.class);
				contorBleGattDesc.setAccessible(true);
		
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
