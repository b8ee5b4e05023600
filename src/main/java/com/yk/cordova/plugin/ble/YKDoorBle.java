/*
 * Opens a BLE door lock through a bound UartService and reports each outcome to an IBleStatus
 * callback. Scan results arrive as broadcasts and go to handlerRefresh, which stores the lock's
 * address and signal strength and looks up its key in the JSON permission list. open_lock and
 * openDoorLock then connect to that address. Once services are discovered, the receiver writes a
 * 20-byte frame holding the key, and the lock's reply decides success or failure. Two Timers guard
 * each attempt, and service_init (run by the constructor when BLE is supported) must come before
 * any call that needs the service.
 */
package com.yk.cordova.plugin.ble;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class YKDoorBle {
    private UartService mService;
    /**
     * Starts as TYPE_NO_DEVICE and is overwritten by the "available" value of each scan result
     * handled while disconnected. The value 1 means the lock can be opened, and both open_lock and
     * openDoorLock branch on it.
     */
    private int doorLockState = UartService.TYPE_NO_DEVICE;

    /**
     * This field and number_adv and rssi_adv are copied from the latest openable scan result;
     * openDoorLock connects to this address.
     */
    private String service_address_lock;
    private int rssi_adv;
    private int rssi_opened;
    private String number_adv ;
    /**
     * The hex key that setNumberKey finds for the scanned lock id. It is read when services are
     * discovered, and it keeps its previous value when no permission entry matches.
     */
    String NumberKey;

    /**
     * Set only when connect returns true, and used only to log the elapsed milliseconds on
     * success.
     */
    private long starTime = 0;
    private long curTime_call = 0;
    /**
     * Time of the last onBleOk report for an openable lock, used to limit those reports to one per
     * second.
     */
    private long sysTime_call;

    /**
     * Holds the result of bindService; exit_data unbinds only while it is true and clears it, so a
     * second call does nothing.
     */
    private boolean isbind;
    public int action;
    /**
     * True from the moment openDoorLock issues a connect until a disconnect or reconnect
     * broadcast, the reset task or the keep-lock timeout clears it. While it is true, scan results
     * are ignored and openDoorLock only logs.
     */
    public boolean CONNECTION_STATE = false;// 当前BLE的连接状态

    private static final boolean STATE_DISCONNECTED = false;
    private static final boolean STATE_CONNECTING = true;

    /**
     * Each Timer is paired with its task. A fresh Timer is built for every schedule, because a
     * cancelled java.util.Timer cannot accept new tasks.
     */
    Timer timer_keeplock = null;// 成功开锁后保护连接
    KeepLockTimerTask keeplockTask;
    Timer timer_reset = null;
    LockResetTask resetTask;
    /**
     * Counts automatic retries after a reconnect broadcast. start_reconnected_lock allows two
     * retries, and a successful open resets the count to 0.
     */
    private int connected_lock_times = 0;// 已重新连接开门次数

    boolean click_lock;

    /**
     * Rebuilt from paramStr on every setNumberKey call.
     */
    private List<BlePermissionModel> blePermissionModelList;
    private String paramStr;

    Context ctx;
    IBleStatus iBleStatus;
    /**
     * Kept so that playmusic can release the pool from the previous success.
     */
    private SoundPool soundPool;

    @SuppressLint("NewApi")
    public YKDoorBle(Context activity, IBleStatus iBleStatus,String paramStr) {
        // The context and callback are always stored. When BLE is unsupported, service_init is
        // skipped, so mService stays null and the methods that check it do nothing.
        this.ctx = activity;
        this.iBleStatus = iBleStatus;
        // 仅在设备支持BLE时初始化服务
        if (BLEControlTools.isSupBle()) {
            service_init(paramStr);
        }
    }

    public void service_init(String paramStr) {
        // The permission string goes to the service as the "permstr" extra and is also kept in
        // paramStr for setNumberKey.
        Intent bindIntent = new Intent(ctx, UartService.class);
        bindIntent.putExtra("permstr",paramStr);
        this.paramStr = paramStr;
        Log.e("TAG","初始化数据");
        // mService is filled only later, in onServiceConnected, so calls made right after
        // construction can still find it null.
        isbind = ctx.bindService(bindIntent, mServiceConnection,
                Context.BIND_AUTO_CREATE);
        // 监听蓝牙服务的广播
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the receiver is registered as not exported, so broadcasts from other
            // apps do not reach it; older platforms use the overload without flags.
            ctx.registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter(),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
        }
    }

    /**
     * Entry point for a tap. With no lock seen, it reports onNoDeviceFind and restarts the scan.
     * While UartService.isConnect is set, it only shows a toast. An openable lock goes to
     * openDoorLock, and any other state restarts the scan.
     */
    public void open_lock() {
        Log.e("BLE","门锁状态 : "+(doorLockState == 1?"可开门":
                "||||||不可开门"));
        click_lock = true;
        if (doorLockState == UartService.TYPE_NO_DEVICE) {
            // 返回一个无设备刷新
            iBleStatus.onNoDeviceFind(BleConstant.TYPE_DOOR);
            // The scan is cancelled first because the startScanTimer wrapper only starts a timer
            // when the service's timer_scan is null.
            autoCancelScanTimer();
            startScanTimer();
        } else if (UartService.isConnect) {
            Toast.makeText(ctx.getApplicationContext(), "正在开门中,请稍候", Toast.LENGTH_SHORT)
                    .show();
        } else if(doorLockState == 1) {
            openDoorLock();
            Toast.makeText(ctx, "正在为您开门", Toast.LENGTH_SHORT).show();
        } else {
            autoCancelScanTimer();
            startScanTimer();
        }
    }

    /**
     * Also run by handler message 4 for automatic retries. It does nothing while CONNECTION_STATE
     * is true, and otherwise acts on the doorLockState of the last scan result.
     */
    public void openDoorLock() {
        if (CONNECTION_STATE) {
            Log.e("BLE", "正在尝试连接设备");
        }else{
            switch (doorLockState) {
                case BleConstant.NO_PERMISSION:
                    Log.e("BLE","NO_PERMISSION,门禁钥匙获取失败");
                    iBleStatus.onNoPermissonKey();
                    Log.e("BLE","TYPE_NO_DEVICE,未查找到设备信息");
                    break;
                case 1:
                    rssi_opened = rssi_adv;
                    // The reset task first runs after 3000 ms and cancels its own timer, so the
                    // 1600 ms period never fires again. If the GATT_CONNECTED broadcast arrives
                    // within those 3 seconds, it cancels the task first.
                    cancelTimer(timer_reset, resetTask);
                    timer_reset = new Timer();
                    resetTask = new LockResetTask();
                    timer_reset.schedule(resetTask, 3000, 1600);
                    if (mService != null) {
                        // Scanning is stopped before connecting. The two device-model checks below
                        // then cancel the scan again for "ALE-TL00", or restart the scan timer for
                        // any model containing "X6Plus".
                        mService.cannelScanTimer();
                        mService.stopScan();// 停止扫描
                        if (Build.MODEL.equals("ALE-TL00")) {
                            autoCancelScanTimer();
                            mService.stopScan();
                        }
                        if (Build.MODEL.contains("X6Plus")) {
                            mService.startScanTimer();
                        }
                        // Set before connect so that scan results arriving during the connect
                        // cannot overwrite doorLockState or the address.
                        CONNECTION_STATE = STATE_CONNECTING;
                        boolean bleGatt = mService.connect(service_address_lock,BleConstant.TYPE_DOOR);
                        Log.e("BLE","连接 bleGatt : "+bleGatt);
                        // Only a true return records the start time and sets
                        // UartService.isConnect, which makes open_lock answer with a toast until
                        // the disconnect broadcast clears it.
                        if (bleGatt) {
                            starTime = System.currentTimeMillis();
                            UartService.isConnect = true;
                        }
                    }
                    break;
                case BleConstant.NO_AUTHORITY:
                    Log.e("BLE","TYPE_NO_AUTHORITY,无开门权限");
                    iBleStatus.onNoAuthority();
                    break;
                case UartService.TYPE_NO_DEVICE:
                    Log.e("BLE","TYPE_NO_DEVICE,未查找到设备信息");
                    break;
            }

        }
    }

    /**
     * These strings must match the actions the service sends exactly. The first entry has no
     * package prefix, unlike the others.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_RECONNECTED_LOCK");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_RECONNECTED_DAOZA");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_OPEN_DAOZA");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_LOCK_DISCOVER");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DAOZA_DISCOVER");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_TEST_SHOWTIME");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION__SERVICES_DISCOVERED_LOCK");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION__SERVICES_DISCOVERED_DAOZA");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_TEST_SHOWDIS");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE_LOCK");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE_DAOZA");
        intentFilter.addAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);// 蓝牙状态变化
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);// WIFI更改
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);// wifi连接状态更改
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        return intentFilter;
    }

    /**
     * Each action is tested by its own if, so one intent runs only the branch whose string
     * matches. The receiver runs on the main thread and shares every field with handlerRefresh.
     */
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        @SuppressLint("NewApi") public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("ACTION_GATT_CONNECTED")) {
                // 连接成功后，关闭3秒的点击计时
                cancelTimer(timer_reset, resetTask);
                Bundle mBundle=intent.getExtras();
                int who = mBundle.getInt("who");
                if (who == BleConstant.TYPE_DOOR) {
                    Log.e("BLE","--------Gatt连接成功,Send 广播Action---------------连接锁成功");

                    // 成功连接门锁后给固定时间保持连接
                    cancelTimer(timer_keeplock, keeplockTask);
                    timer_keeplock = new Timer();
                    keeplockTask = new KeepLockTimerTask();
                    // The keep-lock task fires once after 4000 ms. If the open reply has not
                    // cancelled it and CONNECTION_STATE is still true, handler case 7 disconnects
                    // and reports a failure.
                    timer_keeplock.schedule(keeplockTask, 4000, 2000);
                }
            }
            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_LOCK_DISCOVER")) {
                // The scan extras are passed to the handler as message 1 and are only applied
                // while disconnected.
                Message msg = new Message();
                Bundle bundle = intent.getExtras();
                msg.what = 1;
                msg.setData(bundle);
                handlerRefresh.sendMessage(msg);

            }
            // 蓝牙连接断开的时候 - 走广播修改数据
            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")) {
                Log.e("BLE","蓝牙断开连接");
                // Clearing both flags lets open_lock and scan-result handling work again. The
                // reset timer is cancelled for any device, the keep-lock timer only for the door.
                UartService.isConnect = false;
                cancelTimer(timer_reset, resetTask);
                Bundle mBundle=intent.getExtras();
                int who=mBundle.getInt("who");
                CONNECTION_STATE = STATE_DISCONNECTED;
                if (who == BleConstant.TYPE_DOOR) {
                    cancelTimer(timer_keeplock, keeplockTask);
                }
            }
            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_RECONNECTED_LOCK")) {
                cancelTimer(timer_reset, resetTask);
                cancelTimer(timer_keeplock, keeplockTask);
                //蓝牙未连接上 ：自动重连
                CONNECTION_STATE = STATE_DISCONNECTED;
                start_reconnected_lock();

            }
            if (action.equals("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART")) {
                mService.disconnect();
            }
            // 服务发现完成后写入开门指令
            if (action.equals("com.nordicsemi.nrfUART.ACTION__SERVICES_DISCOVERED_LOCK")) {
                Log.e("BLE","----------------------------------------锁结束扫描服务");
                // Frame layout: three fixed header bytes, key bytes in indexes 3 to 18, and a
                // check byte in index 19. The key must therefore decode to at least 16 bytes.
                byte[] b = new byte[20];
                b[0] = 0x12;
                b[1] = 0x01;
                b[2] = 0x00;
                System.out.println("(((((((((((((((NumberKey");
                byte[] by = UtilTool.hexStringToBytes(NumberKey);

                // 填入钥匙并计算校验位
                if (by != null) {
                    int k = 0;
                    for (int i = 3; i < b.length - 1; i++) {
                        b[i] = by[k];
                        k++;
                    }
                    // The check byte is 0x01 XOR bytes 3 to 18; the header is not included.
                    // All-zero key bytes give 0x01; if only b[3] is 0x10, the result is 0x11.
                    byte temp = 0x01;
                    for (int j = 3; j < b.length - 1; j++) {
                        temp ^= b[j];
                    }
                    b[19] = temp;
                    // The frame is written before TX notification is enabled; the lock's answer
                    // comes back as ACTION_DATA_AVAILABLE_LOCK.
                    mService.writeRXCharacteristic(b);
                    mService.enableTXNotification();
                    Log.e("BLE","----------------------------------------写数据");
                } else {
                    Log.e("BLE","-------------------------NumberKey错误");
                    mService.disconnect();
                }
            }
            if (action.equals("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE_LOCK")) {
                mService.setReconnectedLock_T();
                final byte[] txValue = intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
                // Replies shorter than 4 bytes, or with byte 1 other than 0x02, are ignored.
                // Otherwise byte 3 equal to 0x02 means opened, and any other value is reported as
                // a failure.
                if (txValue.length >= 4) {
                    if (txValue[1] == 0x02) {
                        mService.startScanTimer();
                        // The log records signal strength, lock id, phone model, OS release and
                        // app versionName; a missing package only prints a stack trace and leaves
                        // the version unset.
                        ModelLog mModelLog = new ModelLog();
                        mModelLog.setRssi(rssi_adv);
                        mModelLog.setLockId(number_adv);
                        mModelLog.setPhoneModel(Build.MODEL);
                        mModelLog.setPhoneVersion(Build.VERSION.RELEASE);
                        PackageManager packageManager = ctx.getPackageManager();
                        try {
                            mModelLog.setAppVersion(packageManager.getPackageInfo(ctx.getPackageName(),
                                    PackageManager.GET_CONFIGURATIONS).versionName);
                        } catch (PackageManager.NameNotFoundException e) {

                            e.printStackTrace();
                        }
                        if (txValue[3] == 0x02) {
                            Log.e("BLE","蓝牙开门成功 : "+(System.currentTimeMillis() - starTime));
                            mModelLog.setSuccess(true);
                            iBleStatus.onOpenSuccess(BleConstant.TYPE_DOOR, mModelLog);
                            playmusic();
                            if (click_lock) {
                                click_lock = false;
                            }
                            // Resetting the count gives the next attempt its full two retries.
                            connected_lock_times = 0;
                            // The open is done: the keep-lock timeout must not report it as failed,
                            // and dropping the link resets the connection state.
                            cancelTimer(timer_keeplock, keeplockTask);
                            mService.disconnect();
                        } else {
                            // Unlike the success path, this keeps the link and the keep-lock timer
                            // running.
                            mModelLog.setSuccess(false);
                            iBleStatus.onOpenFail(BleConstant.TYPE_DOOR, mModelLog);
                            Log.e("BLE","开门失败");
                        }
                    }
                }
            }
            // Whatever the barrier reply contains, the link is dropped and scanning restarts.
            if (action.equals("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE_DAOZA")) {
                mService.setReconnectedDaoza_T();
                final byte[] txValue = intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
                if (txValue.length >= 4) {
                    if (txValue[1] == 0x02) {
                    }
                }
                mService.disconnect();
                mService.startScanTimer();
            }
        }
    };

    /**
     * Undoes service_init only once, while isbind is set. unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, so that error is caught and
     * logged.
     */
    public void exit_data() {
        Log.e("fff", "exit_data");
        if (isbind) {
            // 解绑服务
            isbind = false;
            ctx.unbindService(mServiceConnection);
            try {
                ctx.unregisterReceiver(UARTStatusChangeReceiver);
            } catch (Exception e) {
                Log.e("zwf", e.toString());
            }
        }
    }

    /**
     * Does nothing unless both timer and task are non-null. The fields are not nulled, but
     * cancelling an already cancelled Timer or TimerTask has no further effect, so repeat calls
     * are harmless.
     */
    public void cancelTimer(Timer timer, TimerTask task) {
        if (timer != null) {
            if (task != null) {
                task.cancel();
                timer.cancel();
                timer.purge();
            }
        }
    }

    // 开锁后三秒,再次启动扫描
    class LockResetTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's own thread. Cancelling its timer first turns the periodic
            // schedule into a single run.
            cancelTimer(timer_reset, resetTask);
            mService.startScanTimer();
            CONNECTION_STATE = STATE_DISCONNECTED;
        }
    }

    // 开锁后服务连接失败的自动断开连接的保护时间
    class KeepLockTimerTask extends TimerTask {
        @Override
        public void run() {
            // Sends message 7 so that the disconnect and callbacks run on the handler's thread
            // rather than the Timer thread.
            handlerRefresh.sendEmptyMessage(7);
            cancelTimer(timer_keeplock, keeplockTask);
        }
    }

    /**
     * Created with no Looper, so it is bound to the looper of the thread that constructs this
     * object.
     */
    Handler handlerRefresh = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle mBundle;
            switch (msg.what) {
                case 1:// 门禁扫描广播返回
                    mBundle = msg.getData();
                    // Results are ignored while connecting, which keeps doorLockState and the
                    // address fixed for the current attempt.
                    if (CONNECTION_STATE == STATE_DISCONNECTED) {//蓝牙没连接
                        doorLockState = mBundle.getInt("available");
                        if (doorLockState == 1) {
                            number_adv = mBundle.getString("id_hex");
                            rssi_adv = mBundle.getInt("rssi");
                            service_address_lock = mBundle.getString("address");
                            // setNumberKey parses paramStr again for every openable result.
                            setNumberKey(mBundle.getString("id_hex"));
                            curTime_call = System.currentTimeMillis();
                            // Throttle: with results at T, T+400 and T+1100 ms, onBleOk is sent at
                            // T and T+1100, and skipped at T+400.
                            if(curTime_call - sysTime_call > 1000) {
                                sysTime_call = curTime_call;
                                iBleStatus.onBleOk(BleConstant.TYPE_DOOR, rssi_adv);
                            }
                        }else if(doorLockState == BleConstant.NO_AUTHORITY){
                            // No rssi is read in this branch, so the callback gets the strength
                            // stored from an earlier openable result.
                            iBleStatus.onBleOk(BleConstant.TYPE_DOOR, rssi_adv);
                        } else {
                            iBleStatus.onBleNotOk(BleConstant.TYPE_DOOR);
                        }
                    }
                    break;
                case 4:// 自动重连，重新开门
                    Log.e("BLE","msg4 ...重试蓝牙开门");
                    openDoorLock();
                    break;
                case 7:// 连接锁超过规定时间后断开，开门失败
                    // Acts only if the attempt is still marked connecting: it drops the link,
                    // reports failure, clears the state and restarts scanning.
                    if (CONNECTION_STATE) {
                        mService.disconnectC();
                        ModelLog mModelLog = new ModelLog();
                        mModelLog.setRssi(rssi_adv);
                        mModelLog.setLockId(number_adv);
                        mModelLog.setPhoneModel(Build.MODEL);
                        mModelLog.setPhoneVersion(Build.VERSION.RELEASE);
                        PackageManager packageManager = ctx.getPackageManager();
                        try {
                            mModelLog.setAppVersion(packageManager.getPackageInfo(ctx.getPackageName(),
                                    PackageManager.GET_CONFIGURATIONS).versionName);
                        } catch (PackageManager.NameNotFoundException e) {

                            e.printStackTrace();
                        }
                        mModelLog.setSuccess(false);
                        iBleStatus.onOpenFail(BleConstant.TYPE_DOOR, mModelLog);
                        Log.e("BLE","-------------------------------------------5秒后断开连接");
                        CONNECTION_STATE = STATE_DISCONNECTED;
                        mService.startScanTimer();
                    }
                    break;
                case 8:// 道闸连接超时后断开连接
                    // Same as case 7 but reports nothing to iBleStatus.
                    if (CONNECTION_STATE) {
                        mService.disconnectC();
                        Log.e("BLE","-------------------------------------------道闸12秒后超时断开连接");
                        CONNECTION_STATE = STATE_DISCONNECTED;
                        mService.startScanTimer();
                    }
                    break;
            }
        }

    };

    // 服务连接后的处理
    public ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The LocalBinder cast relies on an in-process binding. Until this runs, mService is
            // null.
            mService = ((UartService.LocalBinder) rawBinder).getService();// 获取连接后的服务
            mService.init(ctx);
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
        }
    };

    // 启动自动重连程序
    private void start_reconnected_lock() {
        // With the count at 0 and then 1, two retries are posted. The third reconnect broadcast
        // finds 2, resets the count to 0 and reports failure. If the lock is no longer openable,
        // failure is reported without counting.
        if (connected_lock_times < 2) {
            Log.e("BLE","----------------------------------------正在重新连接:"+(connected_lock_times+1));
            if (doorLockState == 1) {
                // The retry goes through the handler 100 ms later, so openDoorLock runs after the
                // receiver has returned.
                handlerRefresh.sendEmptyMessageDelayed(4, 100);
                connected_lock_times++;
            } else {
                Log.e("BLE","----------------------------------------停止重新连接，请重试");
                mService.startScanTimer();
                ModelLog mModelLog = new ModelLog();
                mModelLog.setRssi(rssi_adv);
                mModelLog.setLockId(number_adv);
                mModelLog.setPhoneModel(Build.MODEL);
                mModelLog.setPhoneVersion(Build.VERSION.RELEASE);
                PackageManager packageManager = ctx.getPackageManager();
                try {
                    mModelLog.setAppVersion(packageManager.getPackageInfo(ctx.getPackageName(),
                            PackageManager.GET_CONFIGURATIONS).versionName);
                } catch (PackageManager.NameNotFoundException e) {

                    e.printStackTrace();
                }
                mModelLog.setSuccess(false);
                iBleStatus.onOpenFail(BleConstant.TYPE_DOOR, mModelLog);
            }
        } else {
            connected_lock_times = 0;
            Log.e("BLE","----------------------------------------重新连接超过次数");
            mService.startScanTimer();
            ModelLog mModelLog = new ModelLog();
            mModelLog.setRssi(rssi_adv);
            mModelLog.setLockId(number_adv);
            mModelLog.setPhoneModel(Build.MODEL);
            mModelLog.setPhoneVersion(Build.VERSION.RELEASE);
            PackageManager packageManager = ctx.getPackageManager();
            try {
                mModelLog.setAppVersion(packageManager.getPackageInfo(ctx.getPackageName(),
                        PackageManager.GET_CONFIGURATIONS).versionName);
            } catch (PackageManager.NameNotFoundException e) {

                e.printStackTrace();
            }
            mModelLog.setSuccess(false);
            iBleStatus.onOpenFail(BleConstant.TYPE_DOOR, mModelLog);
        }
    }

    /**
     * In this class every call passes BleConstant.TYPE_DOOR as the type.
     */
    public interface IBleStatus {
        /**
         * 扫描到门锁信号时回调
         * @param type
         */
        void onBleOk(int type,int rssi);

        /**
         * 扫描到的门锁不可用时回调
         * @param type
         */
        void onBleNotOk(int type);

        /**
         * 此方法为BLE信号未发现
         * @param type
         */
        void onNoDeviceFind(int type);

        /**
         * 此方法为开门指令下发 ，没有权限开门，返回
         */
        void onNoAuthority();

        /**
         * 此方法为开门指令下发，没有权限的Key
         */
        void onNoPermissonKey();

        /**
         * Called when the lock refuses, when the keep-lock timeout expires, when the retries run
         * out, and when a retry finds the lock unavailable.
         */
        void onOpenFail(int type,ModelLog mModelLog);

        void onOpenSuccess(int type, ModelLog mModelLog);

    }

    /**
     * Uses the code key of the first entry whose number equals id_hex exactly. A null list or no
     * match leaves NumberKey unchanged.
     */
    public void setNumberKey(String id_hex){
        blePermissionModelList = JSON.parseArray(paramStr, BlePermissionModel.class);
        if (blePermissionModelList != null) {
            for (int i = 0; i < blePermissionModelList.size(); i++) {
                if (id_hex.equals(blePermissionModelList.get(i)
                        .getNumber())) {
                    NumberKey = blePermissionModelList.get(i).getCodeKey();
                    return;
                }
            }
        }else{
            Log.e("BLE","setNumberKey:list == null");
        }
    }

    /**
     * The null check on timer_scan keeps repeated calls from starting a second scan timer.
     */
    public void startScanTimer(){
        if(mService != null) {
            if (mService.timer_scan == null) {
                mService.startScanTimer();
            }
        }
    }

    /**
     * Full teardown, done only when the service is bound: it clears paramStr, stops the service's
     * timers and scan, cancels both local timers and unbinds through exit_data.
     */
    public void cannelScanTimer(){
        paramStr="";
        if(mService != null){
            mService.cannelScanTimer();
            mService.cannelGetTimer();
            mService.stopScan();
            cancelTimer(timer_reset, resetTask);
            cancelTimer(timer_keeplock, keeplockTask);
            exit_data();
        }
    }
    /**
     * Stops scanning but keeps the binding and the receiver.
     */
    public void autoCancelScanTimer(){
        if(mService != null){
            mService.cannelScanTimer();
            mService.stopScan();
        }
    }

    // 播放音乐
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void playmusic() {
        AudioManager am = (AudioManager) ctx
                .getSystemService(Context.AUDIO_SERVICE);
        int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Uses the music volume as maxStreams; a volume of 0 gives a pool with no streams. A new
        // pool is created on every success, and the one from the previous success is released.
        if (soundPool != null) {
            soundPool.release();
        }
        soundPool = new SoundPool(volume, AudioManager.STREAM_MUSIC, 5);
        // The sound is looked up by name as the raw resource "sound_v"; playback waits for the
        // load-complete listener, because a sample cannot play before it has loaded.
        final int soundId = soundPool.load(ctx.getApplicationContext(), ctx.getResources()
                .getIdentifier("sound_v", "raw", ctx.getPackageName()), 0);
        soundPool
                .setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId,
                                               int status) {
                        // Plays at full left and right volume, priority 0, with no loop and normal
                        // rate.
                        soundPool.play(soundId, 1, 1, 0, 0, 1);
                    }
                });
    }
}
