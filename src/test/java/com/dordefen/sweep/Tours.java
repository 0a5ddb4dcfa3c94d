/*
 * Gives the tour tests a TemplateManager read from the shipped templates file, generated JPEG
 * photos, and the indexes of the templates the tests use.
 */
package com.dordefen.sweep;

import android.graphics.Color;

import com.sec.android.secvision.sef.TestJpegs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Photos and templates for the tour tests. */
public final class Tours {
    /** The templates file that the build ships (installed on the device's system image). */
    public static final String TEMPLATES = "src/main/system/cameradata/secvision/virtualtour/TransitionTemplates.ttf";

    /**
     * Indexes into the templates file, passed to getTemplate.
     */
    public static final int FORWARD_WALK = 16;
    public static final int TURN_RIGHT_30 = 15;
    public static final int TURN_LEFT_90_HORIZONTAL = 20;

    private Tours() {
    }

    public static TemplateManager templates() throws IOException {
        // The path is relative, so it resolves from the directory the tests run in; the finally
        // closes the stream even when parsing throws.
        InputStream is = new FileInputStream(TEMPLATES);
        try {
            return TemplateManager.createTemplateManager(is);
        } finally {
            is.close();
        }
    }

    /** n photos of width × height, each in its own colours */
    public static byte[][] photos(int n, int width, int height) {
        byte[][] photos = new byte[n][];
        for (int i = 0; i < n; i++) {
            // The colours change by 40 per photo: photo 0 uses rgb(0,100,200) and rgb(200,0,60),
            // photo 1 uses rgb(40,100,200) and rgb(200,40,60), so the photos differ.
            photos[i] = TestJpegs.jpeg(width, height, Color.rgb(40 * i, 100, 200), Color.rgb(200, 40 * i, 60));
        }
        return photos;
    }
}
