/*
 * Turns an Android bitmap into the grey bytes that ZXing's readers scan. The constructor reads
 * every ARGB pixel once into a row-major byte array, getRow copies one row out of it, and
 * getMatrix hands out the whole array.
 */
package app.barcode.scanner.common.camera.decode;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * The luminance of a bitmap's pixels, copied when built, so the bitmap may be recycled right
 * after.
 */
public class BitmapLuminanceSource extends LuminanceSource {
    public byte[] luminances;

    public BitmapLuminanceSource(Bitmap bitmap) {
        super(bitmap.getWidth(), bitmap.getHeight());
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        luminances = new byte[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int alpha = (pixel >>> 24) & 0xff;
            int red = (pixel >> 16) & 0xff;
            int green = (pixel >> 8) & 0xff;
            int blue = pixel & 0xff;
            // (R + 2G + B) / 4, over white where the pixel is see-through
            int luminance = (red + 2 * green + blue) / 4;
            // Alpha blends the grey toward 255. For example, a black pixel with alpha 128 gives
            // (0*128 + 255*127)/255 = 127, and a fully transparent pixel always gives 255.
            luminances[i] = (byte) ((luminance * alpha + 255 * (255 - alpha)) / 255);
        }
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        int width = getWidth();
        if (row == null || row.length < width) {
            row = new byte[width];
        }
        // Row y starts at index y*width; for width 640, row 2 starts at 1280. A passed row that is
        // long enough is reused, and any other row is replaced by a new array.
        System.arraycopy(luminances, y * width, row, 0, width);
        return row;
    }

    @Override
    public byte[] getMatrix() {
        // The internal array itself is returned, so writing to it changes what later getRow calls
        // return.
        return luminances;
    }
}
