/*
 * Shows a screen for typing a code by hand, with a torch toggle. Layouts, views, drawables and
 * animations are all looked up by name through getIdentifier, so the static resources and
 * package_name must be set at the start of onCreate before initView, initEvent or any click.
 * Confirming broadcasts the trimmed text within the app's own package and closes the screen. Two
 * controls return to MipcaActivityCapture, and the torch uses the old Camera API, opened on demand
 * and released in onPause.
 */
package com.yk.cordova.plugin.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class YKTiaoMaActivity extends Activity implements View.OnClickListener {
	//布局控件
	private ImageView img_left, img_right;
	private RelativeLayout rl_in, rl_confirm, rl_er, rl_saoma;
	private MyEditText et_code;
	private TextView tv_confirm;
	private TextView tv_button;
	/**
	 * Stored so onClick can use this activity as the Intent context.
	 */
	private Activity ac;
	/**
	 * Static, so every new instance overwrites these values in onCreate.
	 */
	private static String package_name;
	private static Resources resources;
	
	//相机参数
	private Camera camera;
	private Camera.Parameters parameters;
	
	/**
	 * Tracks whether this screen switched the torch on, and decides which icon img_right shows.
	 */
	private boolean isKaiDeng = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		package_name = getPackageName();
		resources = this.getResources();
		// getIdentifier returns 0 for an unknown name, and setContentView then throws.
		setContentView(resources.getIdentifier("yktiaoma_layout", "layout", package_name));
		ac = this;
		initView();
		initEvent();
		
		// Must come after initEvent, because setOnClickListener makes a view clickable again.
		rl_confirm.setClickable(false);
		et_code.addTextChangedListener(new TextWatcher(){
			 
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before,int count) {
	        	
	        }
	 
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count,int after) {
	        	
	        }
	 
	        @Override
	        public void afterTextChanged(Editable s) {
	            // Clearing the field disables confirm again and restores its disabled look.
	            if(s.length() >= 1){
	            	rl_confirm.setClickable(true);
	            	rl_confirm.setBackgroundResource(resources.getIdentifier("shape_light_50", "drawable", package_name));
	            	tv_confirm.setTextColor(Color.parseColor("#5d9cec"));
	            } else {
	            	rl_confirm.setClickable(false);
	            	rl_confirm.setBackgroundColor(Color.parseColor("#555555"));
	            	tv_confirm.setTextColor(Color.parseColor("#bbbbbb"));
	            }
	        }
	    });
		
	}

	private void initEvent() {
		img_left.setOnClickListener(this);
		img_right.setOnClickListener(this);
		rl_confirm.setOnClickListener(this);
		rl_in.setOnClickListener(this);
		rl_er.setOnClickListener(this);
	}

	private void initView() {
		img_left = (ImageView)findViewById(resources.getIdentifier("saoma_iv_left", "id", package_name));
		img_right = (ImageView)findViewById(resources.getIdentifier("saoma_iv_right", "id", package_name));
		rl_in = (RelativeLayout)findViewById(resources.getIdentifier("saoma_rl_in", "id", package_name));
		rl_confirm = (RelativeLayout)findViewById(resources.getIdentifier("saoma_rl_confirm", "id", package_name));
		rl_er = (RelativeLayout)findViewById(resources.getIdentifier("saomao_rl_er", "id", package_name));
		rl_saoma = (RelativeLayout)findViewById(resources.getIdentifier("saoma_rl_saoma", "id", package_name));
		et_code = (MyEditText)findViewById(resources.getIdentifier("saoma_et_in", "id", package_name));
		tv_confirm = (TextView)findViewById(resources.getIdentifier("saoma_tv_confirm", "id", package_name));
		tv_button = (TextView)findViewById(resources.getIdentifier("tiaoma_tv_button", "id", package_name));
	}
	
	@SuppressWarnings({ "deprecation" })
	@Override
	public void onClick(View v) {
		// Each branch compares the clicked id with a fresh lookup by name.
		if(v.getId() == resources.getIdentifier("saoma_iv_left", "id", package_name)) {//点击左上角的返回按钮
			// NEW_TASK matches how startScan launches the scan screen; this screen then finishes.
			Intent intt = new Intent(ac, MipcaActivityCapture.class);
			intt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intt);
			finish();
			// Called right after finish so the exit uses these slide animations instead of the
			// default ones.
			overridePendingTransition(resources.getIdentifier("push_left_in", "anim", package_name), resources.getIdentifier("push_left_out", "anim", package_name));
		} else if (v.getId() == resources.getIdentifier("saoma_iv_right", "id", package_name)) {
			if(!isKaiDeng) {
				isKaiDeng = true;
				img_right.setBackgroundResource(resources.getIdentifier("saoma_light", "drawable", package_name));
				// Camera.open() takes the first back-facing camera and is reused until onPause
				// releases it.
				if(camera == null){
		            camera = Camera.open();
		        }
		        parameters = camera.getParameters();
		        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		        camera.setParameters(parameters);
			} else {
				 isKaiDeng = false;
				 img_right.setBackgroundResource(resources.getIdentifier("saoma_light_no", "drawable", package_name));
				 // the camera may already have been released in onPause
				 if (camera != null && parameters != null) {
					 parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					 camera.setParameters(parameters);
				 }
			}
		} else if (v.getId() == resources.getIdentifier("saoma_rl_confirm", "id", package_name)) {
			// QRCodeRv relays this action to the startScan callback; setPackage limits delivery to
			// this app.
			Intent intent = new Intent("com.cordova.plugin.qrcode.input");
			intent.setPackage(getPackageName());
			// Trimmed here, so input of only spaces enables confirm yet sends an empty string.
			intent.putExtra("input", et_code.getText().toString().trim());
			sendBroadcast(intent);
			finish();
			overridePendingTransition(resources.getIdentifier("push_left_in", "anim", package_name), resources.getIdentifier("push_left_out", "anim", package_name));
		} else if (v.getId() == resources.getIdentifier("saomao_rl_er", "id", package_name)) {
			// No NEW_TASK flag here, so the scan screen opens in this activity's task.
			Intent intt = new Intent(ac, MipcaActivityCapture.class);
			startActivity(intt);
			finish();
			overridePendingTransition(resources.getIdentifier("push_left_in", "anim", package_name), resources.getIdentifier("push_left_out", "anim", package_name));
		}
	}
	
	@Override
    protected void onPause() {
		super.onPause();
		// The camera is released whenever the screen is paused so the scan activity can open it;
		// that turns the torch off, so the flag and icon show it off too.
		if (camera != null) {
            camera.release();
            camera = null;
            parameters = null;
            isKaiDeng = false;
            img_right.setBackgroundResource(resources.getIdentifier("saoma_light_no", "drawable", package_name));
        }
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Requiring repeat count 0 means holding back finishes only once; any other key returns
		// false and keeps its default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(resources.getIdentifier("push_left_in", "anim", package_name), resources.getIdentifier("push_left_out", "anim", package_name));
			return true;
		}
		return false;
	}

}
