/*
 * Checks Sweep.createSweep and what it builds from photos, an orientation and one template per
 * leg, with optional translations and turn angles that override the templates. The tests cover the
 * sweep's size and field of view, the two-way linking of dordefens and transitions, where portals
 * land, refusal of bad input, the node layout and deep copying by clone.
 */
package com.dordefen.sweep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dordefen.voo3d.data.Vector3;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SweepTest {

    /**
     * Three 64 × 48 photos with orientation 1: a forward walk from dordefen 0 to 1, then a right
     * turn from 1 to 2.
     */
    private static Sweep walkThenTurn() throws Exception {
        TemplateManager manager = Tours.templates();
        Template[] templates = {manager.getTemplate(Tours.FORWARD_WALK), manager.getTemplate(Tours.TURN_RIGHT_30)};
        return Sweep.createSweep(Tours.photos(3, 64, 48), 1, templates, null, null);
    }

    @Test
    public void templatesBuildALinkedSweepSizedByItsPhotos() throws Exception {
        Sweep sweep = walkThenTurn();
        // The 64 × 48 photos give a 1024 × 768 sweep, the same 4:3 shape.
        assertEquals(1024, sweep.m_nWidth);
        assertEquals(768, sweep.m_nHeight);
        assertEquals(55.4f, sweep.m_fFOV, 0.1f);
        assertEquals(3, sweep.size());
        assertEquals(Sweep.SWEEP_STATE_COMPLETE, sweep.m_nState);
        assertFalse(sweep.getTransition(0).isRotation());
        assertTrue(sweep.getTransition(1).isRotation());
        for (int i = 0; i < 2; i++) {
            Transition transition = sweep.getTransition(i);
            // Transition i is the source of dordefen i and the destination of dordefen i + 1, so
            // each leg is reachable from both of its ends.
            assertSame(transition, sweep.m_aVoovios.get(i).m_aTransitions[Dordefen.REG_TRANSITION_SRC]);
            assertSame(transition, sweep.m_aVoovios.get(i + 1).m_aTransitions[Dordefen.REG_TRANSITION_DST]);
        }
        // The walk puts the next dordefen 300 ahead: its rear portal stands just in front of that
        // dordefen's own camera, in its own space.
        Dordefen next = sweep.m_aVoovios.get(1);
        Vector3 rear = sweep.getTransition(0).m_aPortals[1][1].m_ptCenter;
        assertEquals(next.m_ptCamPos.x + 0.1f, rear.x, 0.01f);
        assertEquals(0f, rear.z, 0.01f);
    }

    @Test
    public void portraitPhotosKeepTheDefaultHeightAndFov() throws Exception {
        Template walk = Tours.templates().getTemplate(Tours.FORWARD_WALK);
        // Orientation 6 turns the 64 × 48 pictures upright, to 48 × 64.
        Sweep sweep = Sweep.createSweep(Tours.photos(2, 64, 48), 6, new Template[] {walk}, null, null);
        // For upright pictures, the height stays at the default, the width is 512 and the FOV is
        // exactly 50, rather than the 55.4 seen for landscape.
        assertEquals(Sweep.DEFAULT_IMAGE_HEIGHT, sweep.m_nHeight);
        assertEquals(512, sweep.m_nWidth);
        assertEquals(50f, sweep.m_fFOV, 0f);
    }

    @Test
    public void translationsAndTurnAnglesTakePriorityOverTemplates() throws Exception {
        TemplateManager manager = Tours.templates();
        Template[] templates = {manager.getTemplate(Tours.FORWARD_WALK), manager.getTemplate(Tours.TURN_RIGHT_30)};
        // Leg 0 gets a 400-unit move instead of the walk's 300, with a NaN angle. Leg 1 has a null
        // translation and keeps its turn template, but with a 20° angle.
        Vector3[] translations = {new Vector3(400, 0, 0), null};
        float angle = (float) Math.toRadians(20);
        Sweep sweep = Sweep.createSweep(Tours.photos(3, 64, 48), 1, templates, translations, new float[] {Float.NaN, angle});
        assertFalse(sweep.getTransition(0).isRotation());
        Dordefen first = sweep.m_aVoovios.get(0);
        // A portal centre at camera x + 400.1 shows that the translation's 400 replaced the
        // template's distance, with the same 0.1 gap as in the first test.
        assertEquals(first.m_ptCamPos.x + 400.1f, sweep.getTransition(0).m_aPortals[0][1].m_ptCenter.x, 0.01f);
        assertTrue(sweep.getTransition(1).isRotation());
        assertEquals(angle, sweep.getTransition(1).getRotationAngle(), 1e-6f);
    }

    @Test
    public void badInputsAreRefused() throws Exception {
        Template walk = Tours.templates().getTemplate(Tours.FORWARD_WALK);
        // Each case breaks one rule and is matched by a fragment of SweepException's message. The
        // rules are: at least 2 photos, one template per leg (3 photos need 2), a width of at most
        // 2048, and photos of the same size.
        assertRefused(Tours.photos(1, 64, 48), new Template[] {walk}, "at least 2");
        assertRefused(Tours.photos(3, 64, 48), new Template[] {walk}, "Templates");
        assertRefused(Tours.photos(2, 2049, 16), new Template[] {walk}, "2048");
        byte[][] mixed = {Tours.photos(1, 64, 48)[0], Tours.photos(1, 48, 64)[0]};
        assertRefused(mixed, new Template[] {walk}, "same size");
    }

    private static void assertRefused(byte[][] photos, Template[] templates, String why) {
        try {
            Sweep.createSweep(photos, 1, templates, null, null);
            fail("accepted: " + why);
        } catch (SweepException e) {
            // The message doubles as the failure text, so a mismatch shows what was actually said.
            assertTrue(e.getMessage(), e.getMessage().contains(why));
        }
    }

    @Test
    public void nodesInfoFollowsTheTurns() throws Exception {
        Sweep sweep = walkThenTurn();
        ArrayList<Sweep.NodeInfo> nodes = sweep.getNodesInfo();
        assertEquals(3, nodes.size());
        assertEquals(Sweep.NodeInfo.NODE_TYPE_NORMAL, nodes.get(0).m_nType);
        // Node 1 sits at (0, -100) and is marked as the turn, carrying the transition's angle.
        assertEquals(0f, nodes.get(1).m_ptCenter.x, 1e-3f);
        assertEquals(-100f, nodes.get(1).m_ptCenter.y, 1e-3f);
        Sweep.NodeInfo turn = nodes.get(1);
        assertEquals(Sweep.NodeInfo.NODE_TYPE_TURN, turn.m_nType);
        assertEquals(sweep.getTransition(1).getRotationAngle(), turn.m_fAngle, 0f);
        // The last leg leaves along the turned normal.
        float dx = nodes.get(2).m_ptCenter.x - turn.m_ptCenter.x;
        float dy = nodes.get(2).m_ptCenter.y - turn.m_ptCenter.y;
        // The turned leg is also 100 long, and a nonzero dx shows it no longer runs straight along
        // y.
        assertEquals(100f, (float) Math.hypot(dx, dy), 1e-2f);
        assertTrue(Math.abs(dx) > 1f);
    }

    @Test
    public void cloneRelinksEverythingToTheCopy() throws Exception {
        Sweep sweep = walkThenTurn();
        // The copy's transitions must be new objects whose sweep and dordefen references point
        // into the copy, not back into the original, in both directions.
        Sweep copy = sweep.clone();
        assertEquals(sweep.size(), copy.size());
        for (int i = 0; i < 2; i++) {
            Transition transition = copy.getTransition(i);
            assertNotSame(sweep.getTransition(i), transition);
            assertSame(copy, transition.m_oSweep);
            assertSame(copy.m_aVoovios.get(i), transition.m_aVoovios.get(0));
            assertSame(transition, copy.m_aVoovios.get(i + 1).m_aTransitions[1]);
            assertSame(copy, copy.m_aVoovios.get(i).m_oSweep);
        }
        assertEquals(sweep.getTransition(1).isRotation(), copy.getTransition(1).isRotation());
    }
}
