/*
 * After super.onCreate, the launch page is loaded. The receiver is registered for exactly the two
 * animation actions and stays registered from onCreate until onDestroy.
 */
package com.yk.wy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.yk.cordova.plugin.anim.YKAction;
import com.yk.cordova.plugin.anim.YKLoadAnimation;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: loads the Cordova page and shows or closes the loading animation that
 * LoadAnimationPlugin asks for by broadcast.
 */
public class MainActivity extends CordovaActivity {

    /**
     * Runs on the main thread, so it can show or close the animation dialog directly.
     */
    private final BroadcastReceiver animationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (YKAction.SHOW_ANIMATION.equals(intent.getAction())) {
                YKLoadAnimation.create(MainActivity.this).show();
            } else if (YKAction.CLOSE_ANIMATION.equals(intent.getAction())) {
                YKLoadAnimation.close();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
        IntentFilter filter = new IntentFilter();
        filter.addAction(YKAction.SHOW_ANIMATION);
        filter.addAction(YKAction.CLOSE_ANIMATION);
        // The three-argument registerReceiver with a flag exists from API 33.
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. Older versions take the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(animationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(animationReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Matches the single registration in onCreate; unregistering before super.onDestroy stops
        // broadcasts from arriving at a destroyed activity.
        unregisterReceiver(animationReceiver);
        super.onDestroy();
    }
}
