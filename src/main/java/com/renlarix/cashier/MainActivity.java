/*
 * Hosts the Capacitor bridge; the printer plugin is registered before super.onCreate, which builds
 * the bridge.
 */
package com.renlarix.cashier;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(BluetoothPrinterPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
