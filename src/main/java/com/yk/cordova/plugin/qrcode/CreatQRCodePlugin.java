/*
 * Serves two plugin actions. createQRCode turns the first argument into a 200-pixel QR bitmap,
 * PNG-encodes it and returns it as Base64 text. startScan stores its callback and opens
 * MipcaActivityCapture. The nested QRCodeRv receiver later relays a scan result, typed input or a
 * back signal to that stored callback, so startScan must have run before any such broadcast
 * arrives.
 */
package com.yk.cordova.plugin.qrcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.google.zxing.WriterException;
import com.zxing.encoding.EncodingHandler;

import java.io.ByteArrayOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

public class CreatQRCodePlugin extends CordovaPlugin {

	private Context ctx;
	private Intent intent;
	private static CallbackContext mCallbackContext;
	private String codeContent;

	@Override
	public boolean execute(String action, CordovaArgs args,
			CallbackContext callbackContext) throws JSONException {
		Log.e("TAG", action);
		ctx = cordova.getActivity().getApplicationContext();
		intent = new Intent();
		if (action.equals("createQRCode")) {
			codeContent = args.getString(0);
			String res = createQRCode(codeContent);
			callbackContext.success(res);
			return true;
		}else if (action.equals("startScan")) {
			// The scan screen reports back only by broadcast, not through this call, so startScan
			// returns true without calling success or error.
			// Stored statically so QRCodeRv, created by the system without a plugin reference, can
			// reach the callback of the most recent startScan call.
			mCallbackContext = callbackContext;
			intent = new Intent(ctx, MipcaActivityCapture.class);
			// Required because ctx is the application context, which cannot start an activity
			// without a new task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
			return true;
		} else {
			// Returning false makes Cordova report the action as invalid to JavaScript.
			return false;
		}
	}

	// 生成二维码
	public String createQRCode(String str) {
		int widthAndHeight = 200;
		Bitmap qrCodeBitmap = null;
		// Stays empty if encoding throws WriterException; a null bitmap would instead make the
		// result null.
		String base64Codes = "";
		try {
			qrCodeBitmap = EncodingHandler.createQRCode2(str, widthAndHeight);
			base64Codes = bitmapToBase64(qrCodeBitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return base64Codes;
	}

	/**
	 * bitmap转为base64
	 */
	public String bitmapToBase64(Bitmap bitmap) {

		// Remains null for a null bitmap or any exception while compressing or encoding.
		String result = null;
		ByteArrayOutputStream baos = null;
		try {
			if (bitmap != null) {
				baos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

				baos.flush();
				baos.close();

				// Reading after close is fine, since closing a ByteArrayOutputStream does not
				// discard its bytes.
				byte[] bitmapBytes = baos.toByteArray();
				// DEFAULT wraps the output with line breaks, so the returned string is multi-line.
				result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (baos != null) {
					baos.flush();
					baos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public static class QRCodeRv extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.cordova.plugin.qrcode.result")) {
				PluginResult pr = new PluginResult(PluginResult.Status.OK, intent.getStringExtra("qresult"));
				// Keeping the callback lets several broadcasts, such as input after a back press,
				// reach the same JavaScript callback.
				pr.setKeepCallback(true);
				mCallbackContext.sendPluginResult(pr);
			} else if (intent.getAction().equals("com.cordova.plugin.qrcode.input")){
				PluginResult pr = new PluginResult(PluginResult.Status.OK, intent.getStringExtra("input"));
				pr.setKeepCallback(true);
				mCallbackContext.sendPluginResult(pr);
			} else if (intent.getAction().equals("com.cordova.back")) {
				// The back case reuses OK status, so JavaScript tells it apart only by the value
				// -1.
				PluginResult pr = new PluginResult(PluginResult.Status.OK, "-1");
				pr.setKeepCallback(true);
				mCallbackContext.sendPluginResult(pr);
			}
			
		}
		
	}

}
