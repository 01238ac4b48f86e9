// Stands in for the ESC/POS printer library, which no registry here serves.
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HexFormat;

public class EscPosPrinter {

    private final BluetoothConnection connection;
    private final int dpi;

    /**
     * widthMM and charactersPerLine are ignored here, unlike the library, which lays out text with
     * them.
     */
    public EscPosPrinter(BluetoothConnection connection, int dpi, float widthMM, int charactersPerLine) {
        this.connection = connection;
        this.dpi = dpi;
    }

    public void printFormattedText(String text, float feedMM) throws IOException {
        printFormattedText(text, Math.round(feedMM * dpi / 25.4f));
    }

    public void printFormattedText(String text, int feedDots) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String line : text.split("\n")) {
            line = line.replace("[L]", "");
            out.writeBytes(line.startsWith("<img>") ? HexFormat.of().parseHex(line, 5, line.length() - 6) : (line + "\n").getBytes());
        }
        // ESC J n feeds n dots.
        if (feedDots > 0) out.writeBytes(new byte[] {0x1B, 'J', (byte) feedDots});
        connection.write(out.toByteArray());
    }
}
