/*
 * Integer status codes shared with the JavaScript side, plus id prefix strings for the door lock
 * types.
 */
package com.yk.cordova.plugin.ble;

public class BleConstant {
    public final static String ACTION_GATT_CONNECTED = "ACTION_GATT_CONNECTED";

    public final static int TYPE_DOOR = 0X01;


    /**
     * 蓝牙是否开启：
     * 1>蓝牙被关闭
     * 2>蓝牙打开并初始化
     */
    public static final int BLE_STATUS_NOT_OK = 0;
    public static final int BLE_STATUS_OK = 1;

    public static final int NO_AUTHORITY = 12; //暂无使用权限
    //扫描结束回调
    public static final int DOORLOCK_OPEN_FAIL = 7; //没有扫描到对应门锁


    public static final int NO_PERMISSION = 19;
    /**
     * These match the first two id bytes that BleLock maps to types: 2111 is type 1, 2112 is type
     * 2, 2113 is type 3, 2114 is type 4 and 2115 is type 5.
     */
    public static final String DOOR_LOCK_PERFIX_2111 = "2111";
    public static final String DOOR_LOCK_PERFIX_2112 = "2112";
    public static final String DOOR_LOCK_PERFIX_211A = "211a";
    public static final String DOOR_LOCK_PERFIX_2113 = "2113";
    public static final String DOOR_LOCK_PERFIX_2114 = "2114";
    public static final String DOOR_LOCK_PERFIX_2115 = "2115";


}
