/*
 * The SurfaceView's callback and onResume both call openCamera, which does nothing while a camera
 * is held. The camera therefore starts once the surface exists and the activity is in front, and
 * onPause releases it. Each preview frame goes to onPreviewFrame. A frame with no code is dropped,
 * and the first decoded text is broadcast within this app before the screen finishes. The input
 * link replaces this screen with YKTiaoMaActivity.
 */
package com.yk.cordova.plugin.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Scan screen: previews the camera and decodes its frames with zxing; a result or the back key
 * is sent to CreatQRCodePlugin.QRCodeRv by broadcast.
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback, View.OnClickListener {
	/**
	 * Static, set in onCreate and read again in onClick. Every layout, view and animation id is
	 * looked up by name through getIdentifier.
	 */
	private static String package_name;
	private static Resources resources;

	private Camera camera;
	private SurfaceHolder surfaceHolder;
	/**
	 * Tracks whether the preview surface is alive, so onResume opens the camera only when
	 * setPreviewDisplay has a surface to draw on.
	 */
	private boolean hasSurface = false;
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		package_name = getPackageName();
		resources = this.getResources();
		setContentView(resources.getIdentifier("mipca_capture", "layout", package_name));
		SurfaceView preview = (SurfaceView) findViewById(resources.getIdentifier("capture_preview", "id", package_name));
		surfaceHolder = preview.getHolder();
		surfaceHolder.addCallback(this);
		findViewById(resources.getIdentifier("capture_tv_input", "id", package_name)).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (hasSurface) {
			openCamera();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Released so YKTiaoMaActivity can open the camera for the torch.
		if (camera != null) {
			// The frame callback is cleared before release so no frame reaches onPreviewFrame from
			// a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void openCamera() {
		// Guards against the double call when surfaceCreated and onResume both run.
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(surfaceHolder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			Log.e("TAG", "camera: " + e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The crop passed to zxing is the whole preview size, so the code may sit anywhere in the
		// frame.
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The Y plane of the NV21 frame is its luminance.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
		Result result;
		try {
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// No code in this frame; the next frame is tried.
			return;
		} finally {
			// In finally, so the reader's state is cleared after both a hit and a miss.
			reader.reset();
		}
		Intent intent = new Intent("com.cordova.plugin.qrcode.result");
		// setPackage keeps the broadcast inside this app.
		intent.setPackage(getPackageName());
		intent.putExtra("qresult", result.getText());
		// Cleared before finish so frames still arriving while the screen closes cannot decode and
		// broadcast again.
		camera.setPreviewCallback(null);
		sendBroadcast(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		// Ids are resolved by name at runtime, so the clicked view is compared against the
		// looked-up id.
		if (v.getId() == resources.getIdentifier("capture_tv_input", "id", package_name)) {
			startActivity(new Intent(this, YKTiaoMaActivity.class));
			finish();
			// Called after startActivity and finish to replace the default transition with the
			// slide animations.
			overridePendingTransition(resources.getIdentifier("push_left_in", "anim", package_name), resources.getIdentifier("push_left_out", "anim", package_name));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 means only the first press acts, not the key's auto-repeats.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent("com.cordova.back");
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
