/*
 * Stand-in for the phone's camera (a device, not had here): it writes a focus-shot file the way
 * the camera does, from a near-focused picture, a far-focused picture and a depth picture (light
 * is near). The file is the near picture's JPEG followed by the SEF entries FocusShot_1 (the AF
 * frame, near), FocusShot_2 (the INF frame, far), FocusShot_Map (the depth map, 8 bits a pixel,
 * width/2 × height, 255 near and 0 far) and FocusShot_Meta_Info (the layout of version 1.2 that
 * FocusShotMetaInfo reads).
 */
package com.sec.android.ofviewer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sec.android.secvision.sef.SEF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public final class FocusShotCamera {
    public static final int FOCUS_SHOT_DATA_TYPE = 0x840;
    private static final int AF_FOCAL_CODE = 320, INF_FOCAL_CODE = 40;

    private FocusShotCamera() {
    }

    /**
     * Writes the focus-shot file; processMode (3 refocus or 4 all in focus) and focusedArea (0
     * near, 1 far) are what the meta info stores. Entries named in leftOut are not written.
     */
    public static void shoot(File out, Bitmap near, Bitmap far, Bitmap depth, int processMode, int focusedArea,
                             String... leftOut) throws IOException {
        byte[] picture = jpeg(near);
        Files.write(out.toPath(), picture);
        List<String> skip = Arrays.asList(leftOut);
        int width = near.getWidth(), height = near.getHeight();
        String[] keys = {"FocusShot_1", "FocusShot_2", "FocusShot_Map", "FocusShot_Meta_Info"};
        byte[][] data = {picture, jpeg(far), depthMap(depth, width, height),
                metaInfo(width, height, processMode, focusedArea)};
        for (int i = 0; i < keys.length; i++) {
            if (!skip.contains(keys[i]) && SEF.addSEFData(out, keys[i], data[i], FOCUS_SHOT_DATA_TYPE, 1) != 1) {
                throw new IOException("Can't write " + keys[i] + " into " + out);
            }
        }
    }

    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static byte[] depthMap(Bitmap depth, int width, int height) {
        Bitmap scaled = Bitmap.createScaledBitmap(depth, width / 2, height, true);
        byte[] map = new byte[(width / 2) * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width / 2; x++) {
                int pixel = scaled.getPixel(x, y);
                int light = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
                map[y * (width / 2) + x] = (byte) (light >= 128 ? 255 : 0);
            }
        }
        return map;
    }

    private static byte[] metaInfo(int width, int height, int processMode, int focusedArea) {
        ByteBuffer b = ByteBuffer.allocate(1412).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, 0x4653).putInt(4, 1).putInt(8, 2).putInt(12, 16);
        b.putInt(16, 2).putInt(20, processMode).putInt(24, 0).putInt(28, 1);
        b.putInt(44, width).putInt(48, height);
        b.putInt(384, AF_FOCAL_CODE).putInt(388, INF_FOCAL_CODE);
        b.putInt(1332, 0);
        b.putInt(1400, focusedArea == 0 ? 1 : 0).putInt(1404, focusedArea == 0 ? 0 : 1);
        return b.array();
    }
}
