/*
 * Drives the QR code plugin through Cordova's plugin manager under Robolectric. It checks that
 * createQRCode answers a base64 PNG that decodes back to its text, and that a pending startScan
 * call is answered by a decoded camera frame, by the back key, or by a typed code. Setup has
 * already called startScan before each test, so the scan callback is waiting and the capture
 * screen's intent is queued, ready for startedScanScreen to build.
 */
package com.yk.cordova.plugin.qrcode;

import static com.yk.wy.AppTestSupport.awaitResult;
import static com.yk.wy.AppTestSupport.field;
import static com.yk.wy.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.yk.wy.AppTestSupport;
import com.yk.wy.AppTestSupport.JsCallback;
import com.zxing.encoding.EncodingHandler;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CreatQRCodePluginTest {
    private Application app;
    private CordovaPlugin plugin;
    /**
     * Gets the one answer to the startScan call made in setup, so every scan test reads its first
     * result, index 0.
     */
    private JsCallback scanCallback;

    /**
     * Runs before each test, so every test starts with a scan pending and the capture screen's
     * intent queued on the application.
     */
    @Before
    public void startScan() throws Exception {
        app = RuntimeEnvironment.getApplication();
        plugin = AppTestSupport.plugin("CreatQRCodePlugin");
        scanCallback = new JsCallback();
        assertTrue(plugin.execute("startScan", "[]", scanCallback));
    }


    private View view(android.app.Activity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    /**
     * Reads the bitmap's ARGB pixels into ZXing's luminance source and binarizes them; decode
     * throws if no code is found, which fails the test.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /**
     * Takes the next started intent, which must be the capture screen from startScan, and builds
     * that screen through its full lifecycle.
     */
    private MipcaActivityCapture startedScanScreen() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MipcaActivityCapture.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MipcaActivityCapture.class, started).setup().get();
    }

    @Test
    public void createQRCodeAnswersABase64PngOfTheText() throws Exception {
        JsCallback callback = new JsCallback();
        assertTrue(plugin.execute("createQRCode", "[\"门禁 12345\"]", callback));
        byte[] png = Base64.decode(callback.last().getStrMessage(), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(200, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());
        assertEquals("门禁 12345", decode(bitmap));
    }

    @Test
    public void aPreviewFrameWithACodeAnswersTheScanWithItsText() throws Exception {
        MipcaActivityCapture capture = startedScanScreen();
        SurfaceView preview = (SurfaceView) view(capture, "capture_preview");
        // The test plays the surface coming up by calling surfaceCreated on each callback the
        // screen registered; the next assertion shows that this starts the camera preview.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        Camera camera = (Camera) field(capture, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        // The frame must match the preview size the camera reports, so the code is scaled to that
        // size.
        Camera.Size size = camera.getParameters().getPreviewSize();

        // the camera's NV21 frame: the QR code's luminance, then the chroma planes
        Bitmap code = Bitmap.createScaledBitmap(EncodingHandler.createQRCode2("A-0042", 200), size.width, size.height, false);
        // NV21 holds a full-size luminance plane and then half as many chroma bytes, so 640 by 480
        // gives 307200 + 153600 = 460800 bytes; 128 is neutral chroma, so the frame carries no
        // colour.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // The code is black and white, so the pixel's low byte (blue) equals its grey
                // level and serves as luminance.
                frame[y * size.width + x] = (byte) (code.getPixel(x, y) & 0xff);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);

        // Waits, idling the main looper, for the scan's first answer.
        PluginResult result = awaitResult(scanCallback, 0);
        assertEquals("A-0042", result.getStrMessage());
        assertTrue(capture.isFinishing());
    }

    @Test
    public void backOnTheScanScreenAnswersMinusOne() throws Exception {
        MipcaActivityCapture capture = startedScanScreen();
        assertTrue(capture.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("-1", awaitResult(scanCallback, 0).getStrMessage());
        assertTrue(capture.isFinishing());
    }

    @Test
    public void typedCodeIsConfirmedTrimmedOnceTheFieldHasText() throws Exception {
        MipcaActivityCapture capture = startedScanScreen();
        // Tapping the text link opens the manual-entry screen instead of answering the scan.
        view(capture, "capture_tv_input").performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(YKTiaoMaActivity.class.getName(), started.getComponent().getClassName());
        YKTiaoMaActivity tiaoMa = Robolectric.buildActivity(YKTiaoMaActivity.class, started).setup().get();

        View confirm = view(tiaoMa, "saoma_rl_confirm");
        // The confirm control stays unclickable while the field is empty, and setting text alone
        // must enable it.
        assertFalse(confirm.isClickable());
        ((EditText) view(tiaoMa, "saoma_et_in")).setText(" 12345 ");
        assertTrue(confirm.isClickable());
        confirm.performClick();
        // The spaces around the typed code are trimmed before it answers the scan.
        assertEquals("12345", awaitResult(scanCallback, 0).getStrMessage());
        assertTrue(tiaoMa.isFinishing());
    }

    @Test
    public void rightIconTogglesTheTorchAndLeftArrowReturnsToScanning() {
        YKTiaoMaActivity tiaoMa = Robolectric.buildActivity(YKTiaoMaActivity.class).setup().get();
        View torch = view(tiaoMa, "saoma_iv_right");
        torch.performClick();
        // Reads the camera parameters that the screen holds privately; each tap flips the flash
        // between torch and off.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, ((Camera.Parameters) field(tiaoMa, "parameters")).getFlashMode());
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, ((Camera.Parameters) field(tiaoMa, "parameters")).getFlashMode());

        // Drops the capture intent that startScan queued in setup, so the next started activity is
        // the one the left arrow starts.
        shadowOf(app).clearNextStartedActivities();
        view(tiaoMa, "saoma_iv_left").performClick();
        assertEquals(MipcaActivityCapture.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
