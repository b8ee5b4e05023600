/*
 * Bridges two JavaScript actions to app-wide broadcasts. "startAnimation" sends the YKAction show
 * action and "stopAnimation" sends the close action, while a static flag blocks a second show
 * until a stop arrives. Actions other than these two are reported back to Cordova as unhandled.
 */
package com.yk.cordova.plugin.anim;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;

public class LoadAnimationPlugin extends CordovaPlugin {
    private Intent intent;
    private Context context;
    CallbackContext mCallbackContext;
    private Dialog mdiaLog;
    /**
     * Static, so it is shared by every instance of the plugin. It is set after a show broadcast
     * and cleared by any stop, even when nothing was showing.
     */
    private static boolean _isLoading = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        boolean isHandleAction = true;
        context = cordova.getActivity().getApplicationContext();
        mCallbackContext = callbackContext;
        Log.e("TAG", action);
        // The action given here is replaced in each branch that sends, and the unhandled branch
        // never sends the intent.
        intent = new Intent("cordova.plugin.action");
        // While a show is active, a repeated "startAnimation" fails this test, reaches the else
        // branch and returns false, so Cordova treats it as an unhandled action.
        if (action.equals("startAnimation") && !_isLoading) {
            intent.setAction(YKAction.SHOW_ANIMATION);
            context.sendBroadcast(intent);
            callbackContext.success("true");
            _isLoading = true;
            callbackContext.success();
        }else if (action.equals("stopAnimation")) {
            intent.setAction(YKAction.CLOSE_ANIMATION);
            context.sendBroadcast(intent);
            _isLoading = false;
            callbackContext.success();
        }else {
            isHandleAction = false;
        }
        return isHandleAction;
    }

}
