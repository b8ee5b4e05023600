/*
 * Handles the "showBigImage" call from JavaScript. It reads a start index, a count and that many
 * image URLs, then opens the full-screen viewer with itself as the listener for save results. The
 * first result sent to JavaScript keeps the callback open, so the save outcomes the viewer reports
 * later still reach the same JavaScript callback.
 */
package com.yk.cordova.plugin.bigimg;

import android.content.Context;
import android.content.Intent;

import com.yk.cordova.plugin.bigimg.ui.YKBigimgShowActivity;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

public class BigImageShowPlugin extends CordovaPlugin implements YKBigimgShowActivity.IBigImgSaveStatus {
    private Intent intent;
    private Context ctx;
    /**
     * Replaced on every execute call, so save results always go to the callback of the most recent
     * call.
     */
    private CallbackContext callbackCtx;

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        boolean isHandleAction = true;
        ctx = cordova.getActivity().getApplicationContext();
        this.callbackCtx = callbackContext;//回调，把结果返回给js
        intent = new Intent();
        if (action.equals("showBigImage")) {
            // The arguments are laid out as [pos, len, url0 … url(len-1)]. For example, [1, 2,
            // "a", "b"] gives pos 1, and the loop runs i = 2 and 3 to collect ["a", "b"]. A len
            // larger than the number of URLs makes getString throw a JSONException.
            int pos = args.getInt(0);
            int len = args.getInt(1);
            ArrayList<String> imgUrls = new ArrayList<>();
            for (int i = 2; i < len + 2; i++) {
                imgUrls.add(args.getString(i));
            }
            Intent intent = YKBigimgShowActivity.getMyStartIntent(ctx, imgUrls, pos, YKBigimgShowActivity.url_path,this);
            // The application context can start an activity only because getMyStartIntent adds
            // FLAG_ACTIVITY_NEW_TASK.
            ctx.startActivity(intent);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,"");
            // Without keepCallback, Cordova would drop the callback after this result, and later
            // onSaveSucess or onSaveFail results would go nowhere.
            pluginResult.setKeepCallback(true);
            callbackCtx.sendPluginResult(pluginResult);
        } else {
            isHandleAction = false;
        }
        return isHandleAction;
    }

    @Override
    public void onSaveSucess() {
        PluginResult result = new PluginResult(PluginResult.Status.OK,"保存成功");
        result.setKeepCallback(true);
        callbackCtx.sendPluginResult(result);
    }

    @Override
    public void onSaveFail() {
        // The ERROR status routes this message to the JavaScript error callback and not to the
        // success callback.
        PluginResult result = new PluginResult(PluginResult.Status.ERROR,"保存失败");
        result.setKeepCallback(true);
        callbackCtx.sendPluginResult(result);
    }
}
