/*
 * Exercises SweepView on a four-dordefen tour (walk, right turn, walk) inside a Robolectric
 * activity. GL frames are driven by hand through GLThreadStandIn, and every listener callback is
 * logged as text. The tests check the start position and a one-dordefen tour. They also check
 * moving by velocity and by moveToPosition, along with the directions each position offers.
 * Finally they cover autodrive to the end, zoom toggling, and switching to off-screen frame
 * requests and back.
 */
package com.dordefen.sweep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.google.android.gles_jni.GLThreadStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SweepViewTest {
    private SweepView view;
    private GLThreadStandIn gl;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void showATour() throws Exception {
        TemplateManager manager = Tours.templates();
        Template[] templates = {manager.getTemplate(Tours.FORWARD_WALK), manager.getTemplate(Tours.TURN_RIGHT_30),
                manager.getTemplate(Tours.FORWARD_WALK)};
        Sweep sweep = Sweep.createSweep(Tours.photos(4, 64, 48), 1, templates, null, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new SweepView(activity);
        activity.setContentView(view);
        view.layout(0, 0, 320, 240);
        // Each callback is recorded as a string, so tests can search the sequence with contains
        // and indexOf.
        view.setOnSweepViewListener(new SweepView.OnSweepViewListener() {
            @Override
            public void onPositionChanged(int id, int size) {
                heard.add("position " + id + "/" + size);
            }

            @Override
            public void onZoomStateChanged(boolean zoomedIn) {
                heard.add("zoom " + zoomedIn);
            }

            @Override
            public void onAutodriveStateChanged(boolean on) {
                heard.add("autodrive " + on);
            }
        });
        view.setSweep(sweep);
        gl = new GLThreadStandIn(view, 320, 240);
        framesUntil(0);
    }

    private int position() {
        // -1 until the view has a current dordefen.
        return view.m_oCurDordefen == null ? -1 : view.m_oCurDordefen.m_nId;
    }

    @Test
    public void theTourStartsAtItsFirstPosition() {
        assertEquals(0, position());
        assertTrue(heard.toString(), heard.contains("position 0/4"));
    }

    /** Draws frames until the view stands at the position, at most a time limit's worth */
    private void framesUntil(int id) {
        // At most 1500 frames, so a position that is never reached ends the loop and the following
        // assert fails. Three more frames are always drawn after.
        for (int i = 0; i < 1500 && position() != id; i++) gl.frame();
        gl.frames(3);
    }

    @Test
    public void aTourOfOnePositionShowsIt() throws Exception {
        // A null template ends the tour at one dordefen, even though two photos are given.
        view.setSweep(Sweep.createSweep(Tours.photos(2, 64, 48), 1, new Template[] {null}, null, null));
        gl.frames(3);
        assertEquals(0, position());
        // No direction is offered when there is nowhere to go.
        assertArrayEquals(new boolean[] {false, false, false, false}, view.getAvailableDirections());
    }

    @Test
    public void positionsChangeByMoveAndByWalkingAndOfferTheirDirections() {
        // At the start only index 1 is true, for the forward walk to dordefen 1.
        assertArrayEquals(new boolean[] {false, true, false, false}, view.getAvailableDirections());
        // Walks forward at 400 until the view reaches dordefen 1, then stops.
        view.setVelocity(400, 0, 0);
        framesUntil(1);
        view.setVelocity(0, 0, 0);
        assertEquals(1, position());
        assertTrue(heard.toString(), heard.contains("position 1/4"));
        // The next leg turns right; the way back walks.
        assertArrayEquals(new boolean[] {false, false, true, true}, view.getAvailableDirections());

        view.moveToPosition(3, false);
        framesUntil(3);
        assertEquals(3, position());
        // At the last dordefen only index 3, the way back, remains.
        assertArrayEquals(new boolean[] {false, false, false, true}, view.getAvailableDirections());
        // Position 9 lies past the last of four dordefens, and the view stays at 3.
        view.moveToPosition(9, true);
        framesUntil(3);
        assertEquals(3, position());
    }

    @Test
    public void autodriveRunsTheTourToItsEnd() {
        assertTrue(view.hasAutodrive());
        // setAutodrive(true) then runs the tour with no further input.
        view.setAutodriveVelocity(600, 400);
        view.setAutodrive(true);
        assertTrue(view.getAutodrive());
        framesUntil(3);
        gl.frames(5);
        assertEquals(3, position());
        // At the last dordefen, autodrive has switched itself off and is no longer offered.
        assertFalse(view.getAutodrive());
        assertFalse(view.hasAutodrive());
        // An "autodrive false" must come after "autodrive true", and the drive must have passed
        // position 2 on the way.
        assertTrue(heard.toString(), heard.indexOf("autodrive true") < heard.lastIndexOf("autodrive false"));
        assertTrue(heard.toString(), heard.contains("position 2/4"));
    }

    @Test
    public void zoomTogglesTheFieldOfView() {
        float wide = view.m_oCamera.getFov();
        view.setZoomInFov(20);
        // Toggled at the view's centre (160, 120); twelve frames are drawn before the FOV is
        // checked.
        view.toogleZoomLevel(160, 120);
        gl.frames(12);
        // Zoomed in, the camera's FOV equals the 20 set above; toggling again returns to the wide
        // value read at the start.
        assertEquals(20, view.m_oCamera.getFov(), 0.01f);
        assertEquals("zoom true", heard.get(heard.size() - 1));
        view.toogleZoomLevel(160, 120);
        gl.frames(12);
        assertEquals(wide, view.m_oCamera.getFov(), 0.01f);
        assertEquals("zoom false", heard.get(heard.size() - 1));
    }

    @Test
    public void requestedFramesComeOffScreenThenTheViewDrawsAgain() {
        // While frames are requested, the GL view renders only when dirty and getNextFrame returns
        // bitmaps of the requested 64 × 48.
        view.startRequestingFrames(64, 48, 25);
        Bitmap frame = view.getNextFrame();
        assertNotNull(frame);
        assertEquals(48, frame.getHeight());
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, ((GLSurfaceView) view.getChildAt(0)).getRenderMode());
        view.stopRequestingFrames();
        // stopRequestingFrames restores continuous rendering, and walking afterwards still reaches
        // dordefen 1.
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, ((GLSurfaceView) view.getChildAt(0)).getRenderMode());
        view.setVelocity(400, 0, 0);
        framesUntil(1);
        assertEquals(1, position());
    }
}
