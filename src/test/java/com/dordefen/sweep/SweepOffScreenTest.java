/*
 * Checks that SweepOffScreen renders a tour frame by frame along its autodrive path. Frames keep
 * the requested size, the current dordefen never goes backwards, and the camera also moves between
 * dordefens rather than only jumping. getNextFrame returns null once the last dordefen is reached.
 * The second test checks that a start with nowhere to go, in a one-dordefen tour or at the last
 * position of a longer one, yields exactly one frame.
 */
package com.dordefen.sweep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SweepOffScreenTest {

    @Test
    public void framesFollowTheAutodrivePathToTheLastDordefenThenStop() throws Exception {
        TemplateManager manager = Tours.templates();
        Template[] templates = {manager.getTemplate(Tours.FORWARD_WALK), manager.getTemplate(Tours.TURN_RIGHT_30)};
        Sweep sweep = Sweep.createSweep(Tours.photos(3, 64, 48), 1, templates, null, null);
        SweepOffScreen offScreen = new SweepOffScreen(64, 48, 25);
        offScreen.setAutodriveVelocity(100.0f, 200.0f);
        offScreen.setSweep(sweep);
        // setSweep places the renderer at the first dordefen before any frame is drawn.
        assertEquals(0, offScreen.m_oCurDordefen.m_nId);

        int frames = 0;
        int lastId = 0;
        float lastX = offScreen.m_oCamera.m_ptPos.x;
        boolean moved = false;
        for (Bitmap frame = offScreen.getNextFrame(); frame != null; frame = offScreen.getNextFrame()) {
            frames++;
            assertEquals(64, frame.getWidth());
            int id = offScreen.m_oCurDordefen.m_nId;
            assertTrue("never goes back", id >= lastId);
            // Set when the camera's x changes while the dordefen stays the same, which shows
            // frames between positions rather than jumps.
            moved |= id == lastId && offScreen.m_oCamera.m_ptPos.x != lastX;
            lastId = id;
            lastX = offScreen.m_oCamera.m_ptPos.x;
            // Bounds the loop, so a path that never ends fails the test instead of hanging it.
            assertTrue("ends", frames < 2000);
        }
        assertTrue(moved);
        assertEquals(2, lastId);
        assertTrue(frames > 10);
        // Once the tour has finished, further calls keep returning null.
        assertNull(offScreen.getNextFrame());

        offScreen.dispose();
        // The sweep's transitions are still there after dispose.
        assertNotNull(sweep.getTransition(1));
    }

    @Test
    public void aStartWithNoWayOnGivesOneFrame() throws Exception {
        Template walk = Tours.templates().getTemplate(Tours.FORWARD_WALK);
        // A tour of one dordefen (a missing template ends it), and the last of a tour of three
        Sweep single = Sweep.createSweep(Tours.photos(2, 64, 48), 1, new Template[] {null}, null, null);
        Sweep three = Sweep.createSweep(Tours.photos(3, 64, 48), 1, new Template[] {walk, walk}, null, null);
        SweepOffScreen offScreen = new SweepOffScreen(64, 48, 25);
        offScreen.setSweep(single);
        assertNotNull(offScreen.getNextFrame());
        assertNull(offScreen.getNextFrame());
        // The second argument starts at dordefen 2, the last of three, where no transition leads
        // on.
        offScreen.setSweep(three, 2);
        assertNotNull(offScreen.getNextFrame());
        assertNull(offScreen.getNextFrame());
        offScreen.dispose();
    }
}
