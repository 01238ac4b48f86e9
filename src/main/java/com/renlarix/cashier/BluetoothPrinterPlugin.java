/*
 * Exposes two Capacitor calls to the web layer for thermal receipt printing over classic
 * Bluetooth: list reports bonded printers, and print sends base64 image strips to one of them.
 * Both calls first pass through permissionReady, and if a permission request is needed they are
 * resumed by connectPermissionResult. Printing runs on a single background thread, and the
 * printing flag lets only one job be queued or running at a time. The flag is cleared only when
 * the job ends, whether it succeeds or fails.
 */
package com.renlarix.cashier;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(
    name = "BluetoothPrinter",
    permissions = {
        @Permission(alias = "connect", strings = {Manifest.permission.BLUETOOTH_CONNECT})
    }
)
public class BluetoothPrinterPlugin extends Plugin {

    // A single-thread executor keeps the blocking Bluetooth connect and write calls off the thread
    // that handles plugin calls.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    // Set in print before the job is queued and cleared in the job's finally block, so a second
    // print call is rejected instead of waiting in the queue.
    private final AtomicBoolean printing = new AtomicBoolean(false);

    // Returns true below Android 12 (S), where BLUETOOTH_CONNECT is not a runtime permission, or
    // once it is granted. Otherwise it starts a request and returns false, so the caller must stop
    // and wait to be re-entered from connectPermissionResult.
    private boolean permissionReady(final PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPermissionState("connect") != PermissionState.GRANTED) {
            requestPermissionForAlias("connect", call, "connectPermissionResult");
            return false;
        }
        return true;
    }

    @PermissionCallback
    private void connectPermissionResult(final PluginCall call) {
        if (getPermissionState("connect") != PermissionState.GRANTED) {
            call.reject("يلزم السماح بالوصول إلى الأجهزة القريبة للطباعة عبر Bluetooth");
            return;
        }
        // Dispatches on the original method name, so any call other than "list" is treated as
        // print, which checks the permission again before running.
        if ("list".equals(call.getMethodName())) {
            list(call);
        } else {
            print(call);
        }
    }

    // Each failure throws with a user-facing message that callers pass straight to reject.
    private BluetoothAdapter adapter() throws Exception {
        BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter value = manager == null ? null : manager.getAdapter();
        if (value == null) throw new Exception("هذا الجهاز لا يدعم Bluetooth");
        if (!value.isEnabled()) throw new Exception("شغّل Bluetooth من إعدادات الجهاز");
        return value;
    }

    @PluginMethod
    public void list(final PluginCall call) {
        if (!permissionReady(call)) return;
        try {
            JSArray values = new JSArray();
            for (BluetoothDevice device : adapter().getBondedDevices()) {
                // Skips devices reported as Low Energy only, so classic and dual-mode bonded
                // devices are listed; a device with no name is listed under its address.
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) continue;
                JSObject item = new JSObject();
                item.put("name", device.getName() == null ? device.getAddress() : device.getName());
                item.put("address", device.getAddress());
                values.put(item);
            }
            JSObject result = new JSObject();
            result.put("printers", values);
            call.resolve(result);
        } catch (Exception error) {
            call.reject(error.getMessage());
        }
    }

    @PluginMethod
    public void print(final PluginCall call) {
        if (!permissionReady(call)) return;
        final String address = call.getString("address", "");
        final int width = call.getInt("width", 576);
        final JSArray images = call.getArray("images");
        // Accepts only a well-formed address, 1 to 400 images and a width of exactly 384 or 576
        // dots; the width defaults to 576 when it is omitted.
        if (!BluetoothAdapter.checkBluetoothAddress(address) || images == null || images.length() == 0 || images.length() > 400 || (width != 384 && width != 576)) {
            call.reject("بيانات الطباعة غير صحيحة");
            return;
        }
        if (!printing.compareAndSet(false, true)) {
            call.reject("الطابعة مشغولة؛ انتظر انتهاء الطباعة الحالية");
            return;
        }
        worker.execute(() -> {
            BluetoothConnection connection = null;
            try {
                BluetoothAdapter bluetooth = adapter();
                BluetoothDevice target = null;
                // Looks only among already bonded devices; this code never runs discovery or
                // pairing.
                for (BluetoothDevice device : bluetooth.getBondedDevices()) {
                    if (address.equals(device.getAddress())) {
                        target = device;
                        break;
                    }
                }
                if (target == null) throw new Exception("الطابعة غير مقترنة؛ اربطها من إعدادات Bluetooth في أندرويد");

                connection = new BluetoothConnection(target);
                connection.connect();
                // 203 dpi; printable width in mm derived from the width in dots
                EscPosPrinter printer = new EscPosPrinter(connection, 203, width * 25.4f / 203f, width == 384 ? 32 : 48);
                for (int index = 0; index < images.length(); index++) {
                    String encoded = images.getString(index);
                    // Checks the encoded length before decoding; 1,500,000 base64 characters
                    // decode to at most about 1,125,000 bytes.
                    if (encoded.length() > 1_500_000) throw new Exception("صورة الطباعة أكبر من الحد المسموح");
                    byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bitmap == null) throw new Exception("تعذر قراءة صورة الفاتورة");
                    try {
                        // Each strip must be exactly the printer width and at most 256 rows tall,
                        // so a long receipt has to arrive as several strips; recycle runs even
                        // when the size check throws.
                        if (bitmap.getWidth() != width || bitmap.getHeight() > 256) throw new Exception("حجم صورة الفاتورة غير صحيح");
                        String hex = PrinterTextParserImg.bitmapToHexadecimalString(printer, bitmap, false);
                        printer.printFormattedText("[L]<img>" + hex + "</img>\n", 0);
                    } finally {
                        bitmap.recycle();
                    }
                }
                // Adds a final empty line with an 8 mm paper feed after the last strip.
                printer.printFormattedText("[L]\n", 8f);
                call.resolve();
            } catch (Exception error) {
                call.reject("تعذرت الطباعة؛ تحقق من اتصال الطابعة والورق. لا تُعِد البيع، أعد الطباعة من الفواتير. " + (error.getMessage() == null ? "" : error.getMessage()));
            } finally {
                // Disconnecting and clearing the flag in finally means a failed job never leaves
                // the printer marked busy.
                if (connection != null) connection.disconnect();
                printing.set(false);
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Drops queued jobs and interrupts a running one before the plugin is torn down.
        worker.shutdownNow();
        super.handleOnDestroy();
    }
}
