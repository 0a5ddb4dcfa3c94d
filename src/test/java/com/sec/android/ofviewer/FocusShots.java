/*
 * Writes focus-shot JPEG files into the viewer's camera folder and opens SEFViewerActivity on them
 * under Robolectric. shoot draws a depth map whose left half is white and right half black, and
 * hands it, with a plain green near picture and a plain blue far picture, to
 * FocusShotCamera.shoot. open grants storage, builds the activity with the "inputfile" extra and
 * lets the looper settle before returning.
 */
package com.sec.android.ofviewer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.File;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Focus-shot files from the camera's stand-in, and the viewer opened on them. */
final class FocusShots {
    /**
     * The colours the viewer tests expect where the near or the far picture shows.
     */
    static final int NEAR = Color.GREEN, FAR = Color.BLUE;
    static final int WIDTH = 64, HEIGHT = 48;

    private FocusShots() {
    }

    static Bitmap plain(int color) {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Near picture green, far picture blue; the left half is near. */
    static File shoot(String name, int processMode, int focusedArea, String... leftOut) throws IOException {
        Bitmap depth = plain(Color.BLACK);
        Canvas canvas = new Canvas(depth);
        // Clipping to x 0–32 of the 64-wide map makes drawColor paint only the left half white;
        // the right half stays black.
        canvas.clipRect(0, 0, WIDTH / 2, HEIGHT);
        canvas.drawColor(Color.WHITE);
        File file = new File(ViewerStart.cameraFolder(), name);
        // The names in leftOut are passed on; a test leaves out "FocusShot_Map" this way.
        FocusShotCamera.shoot(file, plain(NEAR), plain(FAR), depth, processMode, focusedArea, leftOut);
        return file;
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The viewer on the file, with the storage granted, once its start has settled */
    static ActivityController<SEFViewerActivity> open(File file) throws InterruptedException {
        grantStorage();
        // setup takes the activity through resume; settleLooper then runs the work its start
        // posted.
        ActivityController<SEFViewerActivity> controller = Robolectric.buildActivity(SEFViewerActivity.class,
                new Intent().putExtra("inputfile", file.getPath())).setup();
        ViewerStart.settleLooper();
        return controller;
    }
}
