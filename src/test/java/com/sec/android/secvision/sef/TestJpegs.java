/*
 * Builds test JPEGs by painting an ARGB bitmap pixel by pixel, compressing it at quality 95, and
 * optionally writing the bytes to a file. jpegFile is the red-left, blue-right shorthand the other
 * tests use when they need a picture of a given size.
 */
package com.sec.android.secvision.sef;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Makes small JPEG pictures for the tests. */
public final class TestJpegs {
    private TestJpegs() {
    }

    /** A JPEG of width × height: the left half in one colour, the right half in the other. */
    public static byte[] jpeg(int width, int height, int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Columns below width / 2 take the left colour; with width 5, columns 0–1 are left
                // and 2–4 right.
                bitmap.setPixel(x, y, x < width / 2 ? left : right);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    public static File write(File file, byte[] bytes) throws IOException {
        // Overwrites any existing content and returns the same File, so calls can be chained.
        Files.write(file.toPath(), bytes);
        return file;
    }

    public static File jpegFile(File file, int width, int height) throws IOException {
        return write(file, jpeg(width, height, Color.RED, Color.BLUE));
    }
}
