// Stands in for the ESC/POS printer library, which no registry here serves.
package com.dantsu.escposprinter.textparser;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dantsu.escposprinter.EscPosPrinter;

import java.util.HexFormat;

public class PrinterTextParserImg {

    // The raster command GS v 0 as hexadecimal: dark pixels print, eight dots a byte.
    public static String bitmapToHexadecimalString(EscPosPrinter printer, Bitmap bitmap, boolean gradient) {
        // The gradient flag is ignored here, unlike the library, which uses it when converting the
        // bitmap.
        int width = bitmap.getWidth(), height = bitmap.getHeight(), rowBytes = (width + 7) / 8;
        byte[] raster = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) >= 128 && Color.luminance(pixel) < 0.5f) raster[y * rowBytes + x / 8] |= 0x80 >> x % 8;
            }
        }
        return String.format("1d763000%02x%02x%02x%02x", rowBytes & 0xFF, rowBytes >> 8, height & 0xFF, height >> 8) + HexFormat.of().formatHex(raster);
    }
}
