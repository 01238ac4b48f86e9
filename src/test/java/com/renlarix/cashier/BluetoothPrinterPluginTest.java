/*
 * Drives BluetoothPrinterPlugin through the Capacitor bridge under Robolectric. Each test posts a
 * JSON message to the WebView's androidBridge interface, then polls the last evaluated JavaScript
 * for the reply that carries its callback id. start() fakes the WebView package, grants
 * BLUETOOTH_CONNECT and bonds three devices before building MainActivity. Bytes sent to the
 * printer are read from the output sink of the socket Robolectric lends, and compared as hex.
 */
package com.renlarix.cashier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.bluetooth.BluetoothDevice.*;
import static android.content.pm.PackageManager.*;

import android.bluetooth.*;
import android.content.pm.PackageInfo;
import android.graphics.*;
import android.os.Looper;
import android.util.Base64;
import android.webkit.*;

import com.getcapacitor.MessageHandler;

import java.io.*;
import java.util.*;
import java.util.concurrent.Callable;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothPrinterPluginTest.NoServiceWorkers.class)
public class BluetoothPrinterPluginTest {

    // Robolectric has no WebView provider for the service worker controller.
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    private static final String PRINTER = "00:11:22:33:44:55";
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    private MainActivity activity;
    private InputStream printed;
    private int callbackId;

    @Before
    public void start() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Granted up front; listAnswering revokes it to force a request.
        application.grantPermissions(BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Classic, unnamed dual-mode and LE devices show which types list keeps and how a missing
        // name appears.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(List.of(device(PRINTER, "Printer", DEVICE_TYPE_CLASSIC),
            device("00:11:22:33:44:66", null, DEVICE_TYPE_DUAL), device("00:11:22:33:44:77", "Band", DEVICE_TYPE_LE))));
        // What the plugin writes to the one socket that Robolectric lends every device.
        printed = shadowOf(adapter.getRemoteDevice(PRINTER).createRfcommSocketToServiceRecord(null)).getOutputStreamSink();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static BluetoothDevice device(String address, String name, int type) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        return device;
    }

    private static <T> T await(Callable<T> value) throws Exception {
        // At most 500 rounds with a 10 ms sleep after each null result, about five seconds in all;
        // each round idles the main looper so tasks posted there run.
        for (int round = 0; round < 500; round++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            if (result != null) return result;
        }
        throw new AssertionError("no answer");
    }

    // Sends the web side's message; reply waits for what the bridge hands back.
    private String send(String method, String options) {
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"BluetoothPrinter\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // Options go in unescaped, so they must already be JSON; the fragment ends with the
        // closing quote, so callback 1 never matches the reply to callback 10.
        return "\"callbackId\":\"" + callbackId + "\"";
    }

    private String reply(String callback) throws Exception {
        return await(() -> {
            String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            return script != null && script.contains(callback) ? script : null;
        });
    }

    private String listAnswering(int result) throws Exception {
        // Denying makes the plugin ask; a grant is recorded in the shadow before the result
        // arrives, so a later permission check agrees with it.
        application.denyPermissions(BLUETOOTH_CONNECT);
        String callback = send("list", "{}");
        ShadowActivity.PermissionsRequest request = await(() -> shadowOf(activity).getLastRequestedPermission());
        assertArrayEquals(new String[] {BLUETOOTH_CONNECT}, request.requestedPermissions);
        if (result == PERMISSION_GRANTED) application.grantPermissions(BLUETOOTH_CONNECT);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        return reply(callback);
    }

    private String print(String address, int width, String... strips) throws Exception {
        // String.join puts "," between strips, so strips A and B become ["A","B"].
        return reply(send("print", "{\"address\":\"" + address + "\",\"width\":" + width + ",\"images\":[\"" + String.join("\",\"", strips) + "\"]}"));
    }

    // A white strip whose last dot is dark, as a Base64 PNG.
    private static String strip(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // The bottom-right dot is the only dark one, so it alone sets a raster bit.
        bitmap.setPixel(width - 1, height - 1, Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps line breaks out of the Base64, which goes inside a JSON string.
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void listsBondedClassicAndDualModeDevices() throws Exception {
        // The LE-only device is left out, and the unnamed dual-mode one is listed under its
        // address.
        assertTrue(reply(send("list", "{}")).contains("\"printers\":[{\"name\":\"Printer\",\"address\":\"" + PRINTER
            + "\"},{\"name\":\"00:11:22:33:44:66\",\"address\":\"00:11:22:33:44:66\"}]"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the adapter off, list answers with an error instead of devices.
        assertTrue(reply(send("list", "{}")).contains("شغّل Bluetooth"));
    }

    @Test
    public void listWaitsForNearbyDevicesPermission() throws Exception {
        assertTrue(listAnswering(PERMISSION_DENIED).contains("يلزم السماح"));
        // A fresh activity has no recorded request, so the await in listAnswering cannot return
        // the first call's stale request and its old code.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(listAnswering(PERMISSION_GRANTED).contains("\"success\":true"));
    }

    @Test
    public void printsTheStripsInOrderThenFeeds() throws Exception {
        // Width 384 gives 48 bytes a row, hex 30 00; the dot at x 383 sets bit 0x80 >> 7, so each
        // strip ends in 01, after 47 zeros for one row and 95 for two.
        assertTrue(print(PRINTER, 384, strip(384, 1), strip(384, 2)).contains("\"success\":true"));
        // GS v 0 with 48 bytes a row, each strip's dark dot, then a line and ESC J 64 (8 mm).
        assertEquals("1d76300030000100" + "00".repeat(47) + "011d76300030000200" + "00".repeat(95) + "010a1b4a40",
            HexFormat.of().formatHex(printed.readNBytes(printed.available())));
    }

    @Test
    public void rejectedPrintsSendNothingAndLeaveThePrinterFree() throws Exception {
        String strip = strip(576, 1);
        // Width 500, an unpaired address and a 576-wide strip sent with width 384 each fail with
        // their own message, and available() then shows nothing was written.
        assertTrue(print(PRINTER, 500, strip).contains("بيانات الطباعة"));
        assertTrue(print("00:11:22:33:44:99", 576, strip).contains("الطابعة غير مقترنة"));
        assertTrue(print(PRINTER, 384, strip).contains("حجم صورة"));
        assertEquals(0, printed.available());
        // A printer opens a new socket for each job.
        ShadowBluetoothDevice.reset();
        assertTrue(print(PRINTER, 576, strip).contains("\"success\":true"));
    }
}
