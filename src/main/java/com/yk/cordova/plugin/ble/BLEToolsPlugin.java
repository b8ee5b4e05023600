/*
 * A Cordova plugin that maps JavaScript actions to Bluetooth calls and streams door-lock events
 * back. execute handles initBle, openDoor, startScan and stopScan, and stores the latest
 * CallbackContext in a static field. The YKDoorBle instance is also static: startScan creates it
 * once, and stopScan or a bleoff broadcast to BleBr cancels its timer and drops it. The IBleStatus
 * callbacks and BleBr send each result with keepCallback set, so the callback of the most recent
 * execute call keeps receiving results.
 */
package com.yk.cordova.plugin.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

public class BLEToolsPlugin extends CordovaPlugin implements YKDoorBle.IBleStatus {

	private Context ctx;
	/**
	 * Static so that BleBr, which has no plugin instance, can reach it. Each execute call replaces
	 * it, so events go to the most recent JavaScript call.
	 */
	private static CallbackContext callbackCtx;
	private static YKDoorBle ykDoorBle;
	private String paramStr;
	private Intent intent;
	@Override
	public boolean execute(String action, CordovaArgs args,CallbackContext callbackContext) throws JSONException {
		ctx = this .cordova.getActivity().getApplicationContext();
		callbackCtx = callbackContext;
		intent = new Intent();
		boolean isBLEToolsClass = true;

		Log.e("TAG",action);
		if (action.equals("initBle")) { //初始化
			//初始化蓝牙
			BLEControlTools.initBt(ctx);
			// Answers 6 right after initBt, before Bluetooth has finished turning on.
			callbackContext.success(6);
		}else if (action.equals("openDoor")){ //开锁
			//开门功能
			if (BLEControlTools.isEnable()) {
				// ykDoorBle is set only between a startScan with a non-empty list and the next
				// stopScan or bleoff.
				if (ykDoorBle != null) {
					ykDoorBle.open_lock();
				}else{
					Toast.makeText(ctx,"请确认蓝牙正确打开后再试",Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(ctx,"请开启蓝牙后再试",Toast.LENGTH_LONG).show();
			}
		}else if (action.equals("startScan")){ //开始扫描
			paramStr = args.getString(0);

			Log.e("TAG",paramStr);
			// A null argument or an empty JSON array means there are no keys to scan for: 5 is
			// sent with keepCallback, and execute returns false.
			if (paramStr == null || paramStr.equals("[]")) {
				PluginResult result = new PluginResult(PluginResult.Status.OK,5);
				result.setKeepCallback(true);
				callbackCtx.sendPluginResult(result);
				isBLEToolsClass = false;
			}else{
				// An existing instance is reused, so a new paramStr has no effect until stopScan
				// or bleoff clears the instance.
				if (ykDoorBle == null){
					ykDoorBle = new YKDoorBle(ctx,this,paramStr);
				}
				ykDoorBle.startScanTimer();
			}



		}else if (action.equals("stopScan")){
			//结束扫描
			if (ykDoorBle != null) {
				ykDoorBle.cannelScanTimer();
			}
			// Cleared even when already null, so the next startScan builds a fresh instance from
			// its own parameters.
			ykDoorBle = null;
			// Acknowledges the stop with DOORLOCK_OPEN_FAIL (7) and does not keep the callback.
			callbackContext.success(BleConstant.DOORLOCK_OPEN_FAIL);
		}
		else {
			// Unsupported action
			isBLEToolsClass = false;
		}
		return isBLEToolsClass;
	}

	@Override
	public void onBleOk(int lock_type,int rssi) { //蓝牙已打开时回调

		// BLE_STATUS_OK is 1.
		PluginResult result = new PluginResult(PluginResult.Status.OK,BleConstant.BLE_STATUS_OK);
		result.setKeepCallback(true);
		callbackCtx.sendPluginResult(result);
	}

	@Override
	public void onBleNotOk(int type) { //关闭蓝牙时回调
		PluginResult result = new PluginResult(PluginResult.Status.OK,2);
		result.setKeepCallback(true);
		callbackCtx.sendPluginResult(result);
	}

	@Override
	public void onOpenSuccess(int lockType,ModelLog modeLog) { //开门成功时回调
		// The ModelLog goes to JavaScript as a JSON string. The failure path below uses ERROR
		// status, so its result reaches the JavaScript error callback instead.
		PluginResult result = new PluginResult(PluginResult.Status.OK,JSON.toJSONString(modeLog));
		result.setKeepCallback(true);
		callbackCtx.sendPluginResult(result);
	}

	@Override
	public void onOpenFail(int lockType,ModelLog modelLog) { //开门失败时回调,
		PluginResult result = new PluginResult(PluginResult.Status.ERROR,JSON.toJSONString(modelLog));
		result.setKeepCallback(true);
		callbackCtx.sendPluginResult(result);
	}



	@Override
	public void onNoDeviceFind(int style) { //没有锁时回调
		PluginResult result = new PluginResult(PluginResult.Status.OK,UartService.TYPE_NO_DEVICE);
		result.setKeepCallback(true);
		callbackCtx.sendPluginResult(result);
	}

	@Override
	public void onNoAuthority() { //无开门权限回调
		Log.e("TAG","onNoAuthority");
		// Sends 5, the same value as an empty startScan list and as onNoPermissonKey, so
		// JavaScript receives the same result in all three cases.
		PluginResult result = new PluginResult(PluginResult.Status.OK,5);
		result.setKeepCallback(true);
		callbackCtx.sendPluginResult(result);
	}

	@Override
	public void onNoPermissonKey() {
		Log.e("TAG","onNoPermissonKey");
		PluginResult result = new PluginResult(PluginResult.Status.OK,5);
		result.setKeepCallback(true);
		callbackCtx.sendPluginResult(result);
	}

	/**
	 * Static and without an outer instance, so it reaches the scanner and the callback only
	 * through the static fields.
	 */
	public static class BleBr extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("TAG"," "+intent.getAction());
			// Only the custom "bleoff" action is handled: the scanner is stopped and dropped, then
			// JavaScript gets BLE_STATUS_NOT_OK (0).
			if (intent.getAction().equals("bleoff")){
				if (ykDoorBle != null) {
					ykDoorBle.cannelScanTimer();
					ykDoorBle = null;
				}

				PluginResult result = new PluginResult(PluginResult.Status.OK,BleConstant.BLE_STATUS_NOT_OK);
				result.setKeepCallback(true);
				callbackCtx.sendPluginResult(result);
			}
		}

	}
}
