/*
 * Loads a virtual tour from the file named by the tour property into a Sweep and shows it in a
 * SweepView, laid out at 320x240 on a Robolectric activity. It then walks the view through its
 * public calls in turn: velocity, camera displacement, a position jump, zoom, texture mapping,
 * autodrive, frame requests, and pause, resume and dispose. After each change the GLThreadStandIn,
 * built on the same view and size, is asked for frames before anything is read back. Meanwhile the
 * listener prints the position, zoom and autodrive events that the view reports.
 */
package com.dordefen.examples;

import android.app.Activity;
import android.graphics.Bitmap;

import com.dordefen.sweep.Sweep;
import com.dordefen.sweep.SweepView;
import com.google.android.gles_jni.GLThreadStandIn;
import com.sec.android.secvision.solutions.virtualtour.VirtualTourDataManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * SweepView's example, run under Robolectric:
 * mvn -q test -Dtest=SweepViewExample -Dtour=FILE
 * Shows the virtual tour FILE (one that the libraries' example wrote, say) in a SweepView on an
 * activity, plays the GL thread's part, drives the view's public calls and prints what each
 * returns or reports.
 */
@RunWith(RobolectricTestRunner.class)
public class SweepViewExample {
    /**
     * The view's size in pixels; the same numbers go to layout and to the GLThreadStandIn, so both
     * work with one 320x240 surface.
     */
    private static final int WIDTH = 320, HEIGHT = 240;

    @Test
    public void run() {
        Sweep sweep = new VirtualTourDataManager().decodeSEF(System.getProperty("tour", ""));
        // Stops the run before any view is made when decodeSEF yields no Sweep; the property's
        // default is the empty path.
        if (sweep == null) throw new IllegalArgumentException("-Dtour must name a virtual tour file");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SweepView view = new SweepView(activity);
        activity.setContentView(view);
        // Sets the 320x240 bounds directly, so the view has its size before any frame is asked
        // for.
        view.layout(0, 0, WIDTH, HEIGHT);
        // Each callback prints indented, so the events show under the step printed before them.
        view.setOnSweepViewListener(new SweepView.OnSweepViewListener() {
            @Override
            public void onPositionChanged(int id, int size) {
                System.out.println("  onPositionChanged " + id + " of " + size);
            }

            @Override
            public void onZoomStateChanged(boolean zoomedIn) {
                System.out.println("  onZoomStateChanged " + zoomedIn);
            }

            @Override
            public void onAutodriveStateChanged(boolean on) {
                System.out.println("  onAutodriveStateChanged " + on);
            }
        });
        System.out.println("setSweep: " + sweep.size() + " positions");
        view.setSweep(sweep);
        view.setAutodriveOnStart(-1);
        // Made only once the sweep is set; from here on every frame comes through frames(n) or
        // frame().
        GLThreadStandIn gl = new GLThreadStandIn(view, WIDTH, HEIGHT);
        gl.frames(20);
        System.out.println("getAvailableDirections (left, forward, right, back): "
                + Arrays.toString(view.getAvailableDirections()));

        System.out.println("setVelocity forward, then stopInteraction");
        // A speed of 400 on the first axis only; 60 frames pass before stopInteraction and a zero
        // velocity end the motion.
        view.setVelocity(400, 0, 0);
        gl.frames(60);
        view.stopInteraction();
        view.setVelocity(0, 0, 0);
        gl.frames(20);
        System.out.println("setCameraDisplacements sideways, then back");
        // Moves the camera 20 one way and then 20 back, so the net displacement is zero; only five
        // frames follow.
        view.setCameraDisplacements(0, 0, 20);
        view.setCameraDisplacements(0, 0, -20);
        gl.frames(5);

        System.out.println("moveToPosition 0, with a fade");
        // true asks for the fade, and 40 frames follow before the zoom values are read.
        view.moveToPosition(0, true);
        gl.frames(40);

        System.out.println("getZoomInFov: " + view.getZoomInFov() + ", getAutodriveFov: " + view.getAutodriveFov());
        System.out.println("toogleZoomLevel in, then out");
        // Both zoom toggles aim at the view's centre, (160, 120) for 320x240, and each is followed
        // by 12 frames.
        view.toogleZoomLevel(WIDTH / 2f, HEIGHT / 2f);
        gl.frames(12);
        view.toogleZoomLevel(WIDTH / 2f, HEIGHT / 2f);
        gl.frames(12);

        System.out.println("setTextureMappingParams: vertical mapping");
        view.setTextureMappingParams(SweepView.TEXTURE_MAPPING_VERTICAL, 0, 0, 0, 0, 0);
        System.out.println("hasAutodrive: " + view.hasAutodrive() + "; setAutodrive true");
        view.setAutodriveVelocity(600, 400);
        view.setAutodrive(true);
        // Steps one frame at a time while getAutodrive stays true, capped at 2000 frames so that
        // the run ends even if autodrive never turns itself off.
        for (int i = 0; i < 2000 && view.getAutodrive(); i++) gl.frame();
        System.out.println("getAutodrive: " + view.getAutodrive() + ", getAvailableDirections: "
                + Arrays.toString(view.getAvailableDirections()));

        // Asks for 160x120 frames, half the view in each direction; the 25 is passed as it stands.
        view.startRequestingFrames(160, 120, 25);
        int frames = 0;
        // Counts frames until getNextFrame returns null, with the same 2000 cap as the autodrive
        // loop.
        for (Bitmap frame = view.getNextFrame(); frame != null && frames < 2000; frame = view.getNextFrame()) frames++;
        System.out.println("startRequestingFrames / getNextFrame: " + frames + " frames of 160x120");
        view.stopRequestingFrames();
        gl.frames(5);
        System.out.println("onPause, onResume, dispose");
        // onPause and onResume are called back to back, and five frames run before dispose ends
        // the run.
        view.onPause();
        view.onResume();
        gl.frames(5);
        view.dispose();
    }
}
