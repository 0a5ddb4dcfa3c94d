/*
 * Drives ResourceManager's decode queue step by step. Background decodes are held in a list
 * instead of running, so each test chooses when they run, when main-thread callbacks are delivered
 * and when the manager loops. The tests cover three cases: a decode cancelled before it runs, a
 * dordefen leaving the ready state while decoding, and an undecodable picture. In each, the second
 * dordefen must still reach STATE_READY.
 */
package com.dordefen.sweep;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ResourceManagerTest {
    /** The decodes handed to the background, run when the test says */
    private final List<Runnable> decodes = new ArrayList<>();
    private final ResourceManager manager = new ResourceManager();
    private Dordefen first;
    private Dordefen second;

    @Before
    public void queueDecodesByHand() throws Exception {
        // AsyncTask work is handed to this list instead of a thread pool, so nothing decodes until
        // step runs it.
        ShadowPausedAsyncTask.overrideExecutor(decodes::add);
        Template walk = Tours.templates().getTemplate(Tours.FORWARD_WALK);
        Sweep sweep = Sweep.createSweep(Tours.photos(3, 64, 48), 1, new Template[] {walk, walk}, null, null);
        first = sweep.m_aVoovios.get(0);
        second = sweep.m_aVoovios.get(1);
        manager.setSweep(sweep);
    }

    /** Runs the waiting decodes and the main thread's callbacks, then the manager's loop */
    private void step() {
        while (!decodes.isEmpty()) decodes.remove(0).run();
        // Delivers the callbacks that finished decodes post to the main looper, before the manager
        // loop looks at the new states.
        shadowOf(Looper.getMainLooper()).idle();
        manager.loop();
    }

    @Test
    public void aDecodeCancelledBeforeItRunsLetsTheNextOneStart() {
        manager.setState(first, Dordefen.STATE_READY);
        manager.loop();
        assertEquals(Dordefen.STATE_DECODING, first.m_nState);
        // Cleared while first is already DECODING and its background work is still waiting in the
        // list, so that work runs only after the clear.
        manager.ClearQueue();
        manager.setState(second, Dordefen.STATE_READY);
        step();
        step();
        assertEquals(Dordefen.STATE_BYTEARRAY, first.m_nState);
        assertEquals(Dordefen.STATE_READY, second.m_nState);
    }

    @Test
    public void anEntryLeftWhileDecodingMakesWayForTheNext() {
        manager.setState(first, Dordefen.STATE_READY);
        manager.setState(second, Dordefen.STATE_READY);
        manager.loop();
        manager.setState(first, Dordefen.STATE_BYTEARRAY);
        manager.loop();
        step();
        step();
        assertEquals(Dordefen.STATE_BYTEARRAY, first.m_nState);
        assertEquals(Dordefen.STATE_READY, second.m_nState);
    }

    @Test
    public void aPictureThatDoesNotDecodeLeavesTheSharedBitmapForTheNext() {
        // Three bytes that are not a picture, so the first decode fails.
        first.m_baImage = new byte[] {1, 2, 3};
        manager.setState(first, Dordefen.STATE_READY);
        manager.setState(second, Dordefen.STATE_READY);
        // Four rounds of decodes, callbacks and loop give the failed decode and the second one
        // time to finish.
        for (int i = 0; i < 4; i++) step();
        assertEquals(Dordefen.STATE_READY, second.m_nState);
        assertEquals(true, second.m_bCreated);
    }
}
