/*
 * Starts the app as the launcher would and checks that the plugin manager holds each config.xml
 * feature as its plugin class, and that the web view loads the launch page. It also drives the
 * loading animation plugin: a start shows a dialog with a running frame animation, a second start
 * returns false, and a stop dismisses the dialog.
 */
package com.yk.wy;

import static com.yk.wy.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;

import com.yk.cordova.plugin.anim.LoadAnimationPlugin;
import com.yk.cordova.plugin.anim.YKLoadAnimation;
import com.yk.cordova.plugin.bigimg.BigImageShowPlugin;
import com.yk.cordova.plugin.ble.BLEToolsPlugin;
import com.yk.cordova.plugin.qrcode.CreatQRCodePlugin;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void appStartsWithTheFeaturesOfConfigXmlAndTheLaunchPage() {
        MainActivity activity = AppTestSupport.startApp();
        PluginManager pluginManager = AppTestSupport.webView(activity).getPluginManager();
        assertTrue(pluginManager.getPlugin("LoadAnimationPlugin") instanceof LoadAnimationPlugin);
        assertTrue(pluginManager.getPlugin("BigImageShowPlugin") instanceof BigImageShowPlugin);
        assertTrue(pluginManager.getPlugin("CreatQRCodePlugin") instanceof CreatQRCodePlugin);
        assertTrue(pluginManager.getPlugin("BLEToolsPlugin") instanceof BLEToolsPlugin);
        // Cordova 10 serves the assets under https://localhost
        assertEquals("https://localhost/index.html", AppTestSupport.webView(activity).getUrl());
    }

    @Test
    public void loadingAnimationShowsOnceAndCloses() throws Exception {
        CordovaPlugin plugin = AppTestSupport.plugin("LoadAnimationPlugin");
        // The looper is idled so that any work the plugin posted to the main thread runs before
        // the checks.
        assertTrue(plugin.execute("startAnimation", "[]", new AppTestSupport.JsCallback()));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog the plugin keeps in a static field must be the one just shown.
        assertSame(YKLoadAnimation.mLoadingDialog, dialog);
        assertTrue(dialog.isShowing());
        // The view's background is a frame animation, and it must already be running.
        assertTrue(((AnimationDrawable) YKLoadAnimation.mshowView.getBackground()).isRunning());

        // a second start while loading is not handled
        assertFalse(plugin.execute("startAnimation", "[]", new AppTestSupport.JsCallback()));

        assertTrue(plugin.execute("stopAnimation", "[]", new AppTestSupport.JsCallback()));
        // The looper is idled again so the dismissal runs before the check.
        idle();
        assertFalse(dialog.isShowing());
    }
}
