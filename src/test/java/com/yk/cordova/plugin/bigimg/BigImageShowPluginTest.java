/*
 * Robolectric tests drive BigImageShowPlugin end to end against a local HttpServer. The server
 * serves two generated PNGs and answers 404 for any other path. showBigImage executes the plugin,
 * catches the YKBigimgShowActivity intent it starts and builds that activity through Robolectric.
 * The tests then inspect the pager, the dot row and the Glide-loaded drawables. They also check
 * taps, pinches and swipes, the long-press save flow and a restart after process death.
 */
package com.yk.cordova.plugin.bigimg;

import static com.yk.wy.AppTestSupport.awaitResult;
import static com.yk.wy.AppTestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.sun.net.httpserver.HttpServer;
import com.yk.cordova.plugin.bigimg.ui.YKBigimgShowActivity;
import com.yk.cordova.plugin.bigimg.ui.YKImgZoomDragImgView;
import com.yk.cordova.plugin.bigimg.ui.YKImgZoomDragViewPager;
import com.yk.wy.AppTestSupport;
import com.yk.wy.AppTestSupport.JsCallback;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BigImageShowPluginTest {
    /**
     * Path to PNG bytes; used both to serve requests and to compare against the saved file.
     */
    private final Map<String, byte[]> images = new HashMap<>();
    private HttpServer server;
    private CordovaPlugin plugin;
    private JsCallback callback;

    /**
     * A solid-colour PNG of a given size, so a page's intrinsic width shows which image Glide
     * loaded.
     */
    private static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Before
    public void serveImages() throws Exception {
        images.put("/a.png", png(40, 30, Color.RED));
        images.put("/b.png", png(50, 20, Color.BLUE));
        // Port 0 makes the system pick a free port, and url() reads it back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = images.get(exchange.getRequestURI().getPath());
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        plugin = AppTestSupport.plugin("BigImageShowPlugin");
        callback = new JsCallback();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The plugin only starts the activity. Robolectric records the intent, and the test builds the
     * activity from it; setup runs it through create, start and resume. idle then runs work posted
     * to the main looper.
     */
    private YKBigimgShowActivity showBigImage(String args) throws Exception {
        assertTrue(plugin.execute("showBigImage", args, callback));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(YKBigimgShowActivity.class.getName(), started.getComponent().getClassName());
        YKBigimgShowActivity activity = Robolectric.buildActivity(YKBigimgShowActivity.class, started).setup().get();
        idle();
        return activity;
    }

    private static View byName(YKBigimgShowActivity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private static YKImgZoomDragImgView page(YKBigimgShowActivity activity, int position) {
        YKBigimgShowActivity.MyPagerAdapter adapter = (YKBigimgShowActivity.MyPagerAdapter)
                ((YKImgZoomDragViewPager) byName(activity, "viewpager")).getAdapter();
        // The adapter's page view carries its ViewHolder as the tag, which holds the zoomable
        // image.
        return ((YKBigimgShowActivity.ViewHolder) adapter.getItem(position).getTag()).ykImgView;
    }

    private static int dotResource(YKBigimgShowActivity activity, int position) {
        ImageView dot = (ImageView) ((LinearLayout) byName(activity, "viewGroup")).getChildAt(position);
        // Identifies which drawable resource the dot's background was created from, to tell
        // selected dots from normal ones.
        return shadowOf(dot.getBackground()).getCreatedFromResId();
    }

    private static int drawable(String name) {
        return RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "drawable", RuntimeEnvironment.getApplication().getPackageName());
    }

    /**
     * First finger down, then a second. The fingers start at (100,100) and (140,140), 56.6 px
     * apart, and move to (60,60) and (180,180), 169.7 px apart. That scales the image by 3 around
     * (120,120).
     */
    private static void pinch(View view) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        at[0].x = 100; at[0].y = 100; at[1].x = 140; at[1].y = 140;
        // The pointer index 1, shifted into the action, marks the second pointer as the one going
        // down.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        at[0].x = 60; at[0].y = 60; at[1].x = 180; at[1].y = 180;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Whether the pager takes a horizontal swipe away from its page. */
    private static boolean takesSwipe(YKImgZoomDragViewPager pager) {
        // A DOWN at x 100 then a MOVE to x 300 is a 200 px horizontal drag, far past the slop, so
        // an unzoomed pager intercepts. The CANCEL clears the pager's drag state for the next
        // call.
        long t = SystemClock.uptimeMillis();
        pager.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        boolean taken = pager.onInterceptTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 100, 0));
        pager.onInterceptTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_CANCEL, 300, 100, 0));
        return taken;
    }

    private static float scale(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // The pinch scales x and y equally, so MSCALE_X alone shows the zoom.
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void viewerOpensOnPosWithADotAPageAndGlideLoadsEachImageAndATapCloses() throws Exception {
        // The args are the start position, a second number equal to the url count, then the urls.
        YKBigimgShowActivity activity = showBigImage("[1, 2, \"" + url("/a.png") + "\", \"" + url("/b.png") + "\"]");
        assertEquals(1, ((YKImgZoomDragViewPager) byName(activity, "viewpager")).getCurrentItem());
        assertEquals(2, ((LinearLayout) byName(activity, "viewGroup")).getChildCount());
        assertEquals(drawable("guid_activity_dot_normal"), dotResource(activity, 0));
        assertEquals(drawable("guid_activity_dot_selected"), dotResource(activity, 1));
        int[] widths = {40, 50};
        for (int i = 0; i < 2; i++) {
            // Glide loads off the main thread and posts the result back, so the test polls up to
            // 500 times, 20 ms apart, idling the looper each time.
            for (int tries = 0; !(page(activity, i).getDrawable() instanceof GlideDrawable) && tries < 500; tries++) {
                Thread.sleep(20);
                idle();
            }
            // Widths 40 and 50 match the generated PNGs, showing each page loaded its own url.
            assertEquals(widths[i], page(activity, i).getDrawable().getIntrinsicWidth());
        }

        // a tap closes the viewer
        long t = SystemClock.uptimeMillis();
        // A DOWN and UP at the same point 50 ms apart never passes the slop, so the touch listener
        // returns false and the view's click handler runs.
        page(activity, 1).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        page(activity, 1).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pinchZoomsAndSelectingAnotherPageMovesTheDotAndResetsTheZoom() throws Exception {
        YKBigimgShowActivity activity = showBigImage("[1, 2, \"" + url("/a.png") + "\", \"" + url("/b.png") + "\"]");
        YKImgZoomDragViewPager pager = (YKImgZoomDragViewPager) byName(activity, "viewpager");
        YKImgZoomDragImgView image = page(activity, 1);
        assertTrue(takesSwipe(pager));
        float before = scale(image);
        pinch(image);
        // The pinch multiplies the scale by 3; "more than twice" leaves room for the starting fit
        // scale.
        assertTrue(scale(image) > before * 2);
        // a zoomed image keeps its drag
        assertFalse(takesSwipe(pager));

        // Moving to page 0 swaps the selected dot and puts page 1's image back to FIT_CENTER.
        pager.setCurrentItem(0);
        idle();
        assertEquals(drawable("guid_activity_dot_selected"), dotResource(activity, 0));
        assertEquals(drawable("guid_activity_dot_normal"), dotResource(activity, 1));
        assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());
    }

    @Test
    public void viewerRecreatedInANewProcessOpens() throws Exception {
        assertTrue(plugin.execute("showBigImage", "[0, 1, \"" + url("/a.png") + "\"]", callback));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // a new process has none of the statics that the plugin's start set
        for (String name : new String[]{"package_name", "resources"}) {
            Field field = YKBigimgShowActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        YKBigimgShowActivity activity = Robolectric.buildActivity(YKBigimgShowActivity.class, started).setup().get();
        // One url gives one dot.
        assertEquals(1, ((LinearLayout) byName(activity, "viewGroup")).getChildCount());
    }

    private PluginResult longPressAndSave(YKBigimgShowActivity activity, int position) throws Exception {
        // a finger held past the long-press time, then lifted, leaves the viewer and its dialog open
        YKImgZoomDragImgView image = page(activity, position);
        // The clock is advanced past the tap and long-press timeouts, so the pending long press
        // fires and opens the save dialog. The UP comes afterwards.
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        image.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, 50, 0));
        idle();
        // The long press consumed the gesture, so lifting the finger does not count as the closing
        // tap.
        assertFalse(activity.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms the save; the test then waits for the callback's result.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return awaitResult(callback, 1);
    }

    @Test
    public void longPressThenConfirmSavesTheImage() throws Exception {
        YKBigimgShowActivity activity = showBigImage("[1, 2, \"" + url("/a.png") + "\", \"" + url("/b.png") + "\"]");
        PluginResult saved = longPressAndSave(activity, 1);
        assertEquals(PluginResult.Status.OK.ordinal(), saved.getStatus());
        assertEquals("保存成功", saved.getStrMessage());
        // The file is named after the url's last path segment, b.png, under an imgs folder in
        // external storage.
        File file = new File(Environment.getExternalStorageDirectory(), "imgs/b.png");
        assertArrayEquals(images.get("/b.png"), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void anImageThatIsNotThereFailsToSave() throws Exception {
        // /gone.png gets a 404, so the download fails and the plugin reports an error.
        YKBigimgShowActivity activity = showBigImage("[0, 1, \"" + url("/gone.png") + "\"]");
        PluginResult failed = longPressAndSave(activity, 0);
        assertEquals(PluginResult.Status.ERROR.ordinal(), failed.getStatus());
        assertEquals("保存失败", failed.getStrMessage());
    }
}
