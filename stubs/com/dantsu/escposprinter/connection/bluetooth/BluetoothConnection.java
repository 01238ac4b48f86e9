// Stands in for the ESC/POS printer library, which no registry here serves.
package com.dantsu.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public class BluetoothConnection {

    private final BluetoothDevice device;
    private BluetoothSocket socket;

    public BluetoothConnection(BluetoothDevice device) {
        this.device = device;
    }

    public void connect() throws IOException {
        // The serial port service, which thermal printers offer.
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        socket.connect();
    }

    /**
     * Writes go straight to the socket here; the library buffers them until send is called.
     */
    public void write(byte[] bytes) throws IOException {
        socket.getOutputStream().write(bytes);
    }

    public void disconnect() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }
}
