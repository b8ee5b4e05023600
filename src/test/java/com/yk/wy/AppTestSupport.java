package com.yk.wy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as the launcher does and plays the JS bridge for its plugins. */
public class AppTestSupport {

    /** A callback that keeps what the plugin answers, as the JS side would get it. */
    public static class JsCallback extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();

        public JsCallback() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            synchronized (results) {
                results.add(pluginResult);
            }
        }

        public PluginResult last() {
            synchronized (results) {
                return results.isEmpty() ? null : results.get(results.size() - 1);
            }
        }
    }

    public static MainActivity startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static CordovaWebView webView(CordovaActivity activity) {
        try {
            Field field = CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            return (CordovaWebView) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A private field of a screen, where the test plays a device that the screen holds. */
    public static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The plugin of a config.xml feature, as Cordova's PluginManager creates it. */
    public static CordovaPlugin plugin(String feature) {
        return webView(startApp()).getPluginManager().getPlugin(feature);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the callback has more than count answers, or fails after 10 s. */
    public static PluginResult awaitResult(JsCallback callback, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            synchronized (callback.results) {
                if (callback.results.size() > count) {
                    return callback.results.get(count);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no answer " + (count + 1) + " on the callback");
    }
}
