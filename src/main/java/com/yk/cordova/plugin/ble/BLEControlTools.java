/*
 * Keeps one process-wide BluetoothAdapter in static state and wraps enabling, disabling, enable
 * requests and stopping LE scans. initBt stores the context, fetches the default adapter once and
 * turns Bluetooth on, while getBtAdapter fetches the adapter lazily without enabling it. openBle,
 * closeBle and isEnable read the static adapter directly, so they rely on one of those two having
 * run first. The stop-scan methods call initBt themselves while the adapter is still null.
 */
package com.yk.cordova.plugin.ble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BLEControlTools {
    /**
     * Null until initBt or getBtAdapter runs on API 18 or higher.
     */
    public static BluetoothAdapter bluetoothAdapter;
    private static Context mContext;

    private BLEControlTools() {

    }

    /**
     * Holder idiom: the JVM creates btapp on the first getInstance call, lazily and once. The
     * instance carries no state, because every member is static.
     */
    private static class BtAppHoder {
        public static final BLEControlTools btapp = new BLEControlTools();
    }

    public static BLEControlTools getInstance() {
        return BtAppHoder.btapp;
    }

    public static BluetoothAdapter getBtAdapter() {
        // The class lock makes the null check and the assignment atomic with initBt, so the
        // default adapter is fetched once even when threads race.
        synchronized (BLEControlTools.class) {
            if (bluetoothAdapter == null && isSupBle()) {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
        }
        return bluetoothAdapter;
    }

    public static void initBt(Context context) {
        mContext = context;
        synchronized (BLEControlTools.class) {
            if (isSupBle()) {
                if (bluetoothAdapter == null) {
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                }
                openBle();
            }
        }
    }

    /**
     * 版本是否支持蓝牙
     *
     * @return
     */
    public static boolean isSupBle() {
        // JELLY_BEAN_MR2 is API 18, the first level with the LeScanCallback scan API.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * 版本是否5.0以上
     *
     * @return
     */
    public static boolean isNewApi() {
        // LOLLIPOP is API 21, where BluetoothLeScanner and ScanCallback appear.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * 请求打开蓝牙
     *
     * @param activity
     * @param requestCode
     */
    public static void checkBtEnable(Activity activity, int requestCode) {
        // No request is made when Bluetooth is already on. The user's answer reaches the
        // activity's onActivityResult with requestCode.
        if (!isEnable() && isSupBle()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * 是否打开蓝牙
     *
     * @return
     */
    public static boolean isEnable() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled() && isSupBle();
    }

    //---------------------------------------------------------

    // API Level 18 and above
    @SuppressLint("NewApi")
    public static void stopBleScanByOldApi(BluetoothAdapter.LeScanCallback lescanCallback) {
        checkIfNull();
        if (lescanCallback != null) {
            bluetoothAdapter.stopLeScan(lescanCallback);
        }
    }

    // API Level 21 and above
    @SuppressLint("NewApi")
    public static void stopBleScanByNewApi(ScanCallback lescanCallback) {
        checkIfNull();
        // getBluetoothLeScanner returns null while Bluetooth is off, so stopScan is skipped in
        // that state.
        if (lescanCallback != null && bluetoothAdapter.getBluetoothLeScanner() != null) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(lescanCallback);
        }
    }

    //--------------------------------------------------------------

    private static void checkIfNull() {
        if (bluetoothAdapter == null) {
            // Uses whatever context the last initBt call stored; initBt also enables Bluetooth as
            // a side effect.
            initBt(mContext);
        }
    }

    /**
     * 打开蓝牙
     *
     * @return
     */
    public static boolean openBle() {
        // Enabling is asynchronous: true means the request started, not that Bluetooth is already
        // on.
        return bluetoothAdapter.enable();
    }

    /**
     * 关闭蓝牙
     */
    public static void closeBle() {
        bluetoothAdapter.disable();
    }

}
