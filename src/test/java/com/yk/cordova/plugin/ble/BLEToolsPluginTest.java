/*
 * Robolectric tests of BLEToolsPlugin in which a simulated lock plays the Bluetooth side. setUp
 * clears the static adapter, gets the plugin and registers a UartService binder so the plugin's
 * bindService connects. The main path calls initBle, then startScan with a permission list. It
 * waits for the LE scan callback and feeds in the lock's advertisement. openDoor then gets a fake
 * GATT with the UART service; the test checks the frame written to RX and replies on TX. Each
 * result is a short numeric string or a JSON log.
 */
package com.yk.cordova.plugin.ble;

import static com.yk.wy.AppTestSupport.awaitResult;
import static com.yk.wy.AppTestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.yk.wy.AppTestSupport;
import com.yk.wy.AppTestSupport.JsCallback;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

/** The lock is played through Robolectric's Bluetooth shadows: its advertisement, GATT and reply. */
@RunWith(RobolectricTestRunner.class)
public class BLEToolsPluginTest {
    /**
     * The advertised id bytes 21 11 00 00 00 01, written as hex, give LOCK_NUMBER.
     */
    private static final String LOCK_MAC = "AA:BB:CC:DD:EE:01";
    private static final String LOCK_NUMBER = "211100000001";
    /**
     * 32 hex digits, i.e. 16 key bytes, expected in bytes 3 to 18 of the open frame.
     */
    private static final String CODE_KEY = "00112233445566778899aabbccddeeff";
    /**
     * A JSON array holding one permission; startScan receives it as a string inside its argument
     * array.
     */
    private static final String PERMISSIONS =
            "[{\"Id\":1,\"Number\":\"" + LOCK_NUMBER + "\",\"CodeKey\":\"" + CODE_KEY + "\"}]";

    private Application app;
    private CordovaPlugin plugin;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // a new test gets a new adapter; BLEControlTools keeps the first one it was given
        BLEControlTools.bluetoothAdapter = null;
        plugin = AppTestSupport.plugin("BLEToolsPlugin");
        // the system binds UartService: the test hands over the service that Robolectric creates
        Intent bindIntent = new Intent(app, UartService.class).putExtra("permstr", PERMISSIONS);
        // Built with the same intent the plugin will bind with; the binder from onBind is
        // registered under UartService's component name, so bindService hands it over.
        UartService service = Robolectric.buildService(UartService.class, bindIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UartService.class), service.onBind(bindIntent));
    }

    @After
    public void stopScanning() throws Exception {
        // Stops scanning so a scan started in one test does not carry into the next.
        plugin.execute("stopScan", "[]", new JsCallback());
    }

    private PluginResult execute(String action, String args) throws Exception {
        JsCallback callback = new JsCallback();
        plugin.execute(action, args, callback);
        return callback.last();
    }

    private JsCallback startScan() throws Exception {
        // initBle must answer "6" before a scan can start.
        assertEquals("6", execute("initBle", "[]").getMessage());
        JsCallback scan = new JsCallback();
        assertTrue(plugin.execute("startScan", new JSONArray().put(PERMISSIONS).toString(), scan));
        idle();
        return scan;
    }

    /**
     * The scan starts asynchronously, so this polls the shadow LE scanner up to 200 times, 20 ms
     * apart, about 4 s, for its first callback.
     */
    private ScanCallback awaitScanner() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            Set<ScanCallback> callbacks = shadowOf(BLEControlTools.bluetoothAdapter.getBluetoothLeScanner()).getScanCallbacks();
            if (!callbacks.isEmpty()) {
                return callbacks.iterator().next();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no scan started");
    }

    /** The lock advertises: a flags record, then its manufacturer record with id, x, y, p0 and n. */
    private void advertiseLock(ScanCallback scanner) {
        // Flags record in bytes 0 to 2. Byte 3 is a length of 0x1a, i.e. 26, covering the type
        // byte 0xff and 25 manufacturer bytes. That fills bytes 4 to 29 exactly, for 3 + 1 + 26 =
        // 30 bytes.
        byte[] adv = new byte[30];
        adv[0] = 0x02;
        adv[1] = 0x01;
        adv[2] = 0x06;
        adv[3] = 0x1a;
        adv[4] = (byte) 0xff;
        byte[] id = {0x21, 0x11, 0x00, 0x00, 0x00, 0x01};
        System.arraycopy(id, 0, adv, 5, 6);
        adv[23] = -59;
        adv[24] = 20;
        BluetoothDevice lock = BLEControlTools.bluetoothAdapter.getRemoteDevice(LOCK_MAC);
        // The RSSI of -60 given here later appears in the open log.
        scanner.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(lock, ScanRecord.parseFromBytes(adv), -60, 0));
    }

    @Test
    public void initBleEnablesTheAdapter() throws Exception {
        assertEquals("6", execute("initBle", "[]").getMessage());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void emptyPermissionListAnswersFive() throws Exception {
        execute("initBle", "[]");
        assertEquals("5", execute("startScan", "[\"[]\"]").getMessage());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    /**
     * Scans until the lock is found, then opens the door: the lock offers its UART service,
     * gets the frame written to RX and answers on TX, keeping the link up.
     */
    private JsCallback openDoorAnsweredWith(byte[] answer) throws Exception {
        JsCallback scan = startScan();
        // startScan has bound exactly one service connection.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        advertiseLock(awaitScanner());
        // The first scan result answers "1" once the permitted lock is seen.
        assertEquals("1", awaitResult(scan, 0).getMessage());

        JsCallback open = new JsCallback();
        plugin.execute("openDoor", "[]", open);
        BluetoothDevice lock = BLEControlTools.bluetoothAdapter.getRemoteDevice(LOCK_MAC);
        // openDoor's connection is recorded on the device's shadow. The UART service is added as
        // discoverable before the simulated connect, so service discovery can find it.
        BluetoothGatt gatt = shadowOf(lock).getBluetoothGatts().get(0);
        BluetoothGattService uart = new BluetoothGattService(UartService.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UartService.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UartService.TX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The CCCD descriptor on TX lets the plugin enable notifications.
        tx.addDescriptor(new BluetoothGattDescriptor(UartService.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(rx);
        uart.addCharacteristic(tx);
        shadowOf(gatt).addDiscoverableService(uart);
        shadowOf(lock).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();

        // Expected frame: 0x12, 0x01, a zero byte, the 16 key bytes, then a check byte. The check
        // is the XOR of byte 1 and the key bytes. For this key the 16 bytes XOR to 0x00, so the
        // check byte is 0x01.
        byte[] frame = new byte[20];
        frame[0] = 0x12;
        frame[1] = 0x01;
        byte check = 0x01;
        for (int i = 0; i < 16; i++) {
            frame[3 + i] = (byte) Integer.parseInt(CODE_KEY.substring(2 * i, 2 * i + 2), 16);
            check ^= frame[3 + i];
        }
        frame[19] = check;
        // RX holds the last value the plugin wrote.
        assertArrayEquals(frame, rx.getValue());

        tx.setValue(answer);
        // Calling the plugin's own GATT callback with TX changed delivers the answer as a
        // notification.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
        awaitResult(open, 0);
        return open;
    }

    @Test
    public void permittedLockInRangeAnswersOneAndItsOpenedReplyGivesOk() throws Exception {
        // The reply 12 02 00 02 yields an OK result carrying the log.
        JsCallback open = openDoorAnsweredWith(new byte[]{0x12, 0x02, 0x00, 0x02});
        PluginResult opened = open.results.get(0);
        assertEquals(PluginResult.Status.OK.ordinal(), opened.getStatus());
        JSONObject log = JSONObject.parseObject(opened.getStrMessage());
        assertEquals(LOCK_NUMBER, log.getString("lockId"));
        assertEquals(-60, log.getIntValue("rssi"));
        assertTrue(log.getBooleanValue("success"));
        // past the 4 s keep-lock time, the opened door is not reported as failed
        Thread.sleep(4500);
        idle();
        assertEquals(1, open.results.size());
    }

    @Test
    public void anyOtherReplyGivesError() throws Exception {
        // The reply 12 02 00 01 yields an ERROR whose log has success false.
        PluginResult failed = openDoorAnsweredWith(new byte[]{0x12, 0x02, 0x00, 0x01}).results.get(0);
        assertEquals(PluginResult.Status.ERROR.ordinal(), failed.getStatus());
        assertFalse(JSONObject.parseObject(failed.getStrMessage()).getBooleanValue("success"));
    }

    @Test
    public void noLockInRangeAnswersTwo() throws Exception {
        // No advertisement is fed, so the scan answers "2".
        JsCallback scan = startScan();
        awaitScanner();
        assertEquals("2", awaitResult(scan, 0).getMessage());
    }

    @Test
    public void openDoorWithBluetoothOffShowsTheToast() throws Exception {
        // Without initBle, openDoor does not proceed and shows the toast asking the user to turn
        // on Bluetooth.
        plugin.execute("openDoor", "[]", new JsCallback());
        assertEquals("请开启蓝牙后再试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopScanAnswersSevenAndUnbindsTheService() throws Exception {
        startScan();
        awaitScanner();
        assertEquals("7", execute("stopScan", "[]").getMessage());
        // The one connection startScan bound is unbound again.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void bleoffBroadcastAnswersZero() throws Exception {
        JsCallback scan = startScan();
        // The "bleoff" broadcast, limited to this app, makes the scan callback's latest result
        // "0".
        app.sendBroadcast(new Intent("bleoff").setPackage(app.getPackageName()));
        idle();
        assertEquals("0", scan.last().getMessage());
    }
}
