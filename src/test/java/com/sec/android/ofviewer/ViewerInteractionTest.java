/*
 * Exercises the viewer while its focus engine is busy, holding the engine by taking the
 * ShadowEngine class lock from the test thread or a helper thread. Taps made while the engine is
 * held must leave effectInProgress set and take effect once the lock is released. Pinch and drag
 * must keep the scaled picture within the view's bounds, and a layout at the same size must not
 * move it. A new result must cross-fade through the AnimImageView, and an unmount broadcast must
 * finish the viewer only once its file is gone.
 */
package com.sec.android.ofviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.samsung.app.focusshot.ShadowEngine;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewerInteractionTest {

    /** A tap made while the engine starts: held at its creation until the tap is in. */
    private SEFViewerActivity tapWhileStarting(File file, String tap) throws Exception {
        FocusShots.grantStorage();
        SEFViewerActivity viewer;
        // While this thread holds the lock, engine work on any other thread that synchronizes on
        // ShadowEngine.class waits, so the tap lands before the engine can finish.
        synchronized (ShadowEngine.class) {
            viewer = Robolectric.buildActivity(SEFViewerActivity.class,
                    new Intent().putExtra("inputfile", file.getPath())).setup().get();
            // Idles the main looper in 10 ms steps for as long as effectInProgress stays set,
            // giving up after 20 seconds. Being a do-while, it idles at least once, so the tasks
            // posted by setup run before the tap.
            long end = System.currentTimeMillis() + 20000;
            do {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            } while (viewer.effectInProgress && System.currentTimeMillis() < end);
            // The tap string is a command: "back" and "saveas" take those paths, and any other
            // string is looked up as a view id resource name and clicked.
            if (tap.equals("back")) viewer.onBackPressed();
            else if (tap.equals("saveas")) shadowOf(viewer).clickMenuItem(R.id.menu_save_as);
            else viewer.findViewById(viewer.getResources().getIdentifier(tap, "id", viewer.getPackageName())).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Still inside the lock, the tap must leave the viewer busy, showing its effect has
            // not been carried out yet.
            assertTrue(viewer.effectInProgress);
        }
        // Runs after the lock is released, so the held engine work and the tap's effect can
        // complete.
        ViewerStart.settleLooper();
        return viewer;
    }

    @Test
    public void tapsWhileTheEngineStartsAreReplayed() throws Exception {
        File file = FocusShots.shoot("shot.jpg", 3, 0);
        SEFViewerActivity refocused = tapWhileStarting(file, "rear_focus");
        // After release, the rear-focus tap has taken effect and the busy flag is clear again.
        assertTrue(ViewerStart.isSelected(refocused, "rear_focus", refocused.findViewById(R.id.rear_focus)));
        assertFalse(refocused.effectInProgress);

        SEFViewerActivity allInFocus = tapWhileStarting(file, "all_focus");
        assertTrue(ViewerStart.isSelected(allInFocus, "all_focus", allInFocus.findViewById(R.id.all_focus)));

        tapWhileStarting(file, "saveas");
        // The one save made during start-up sits beside the shot, giving two files.
        assertEquals(2, ViewerStart.cameraFolder().list().length);

        assertTrue(tapWhileStarting(file, "back").isFinishing());
    }

    /** Holds the engine from another thread until released, or for five seconds at most */
    private static Thread holdTheEngine(CountDownLatch release) throws InterruptedException {
        // held is counted down inside the synchronized block, so once held.await() returns, the
        // helper owns the lock before the caller taps.
        CountDownLatch held = new CountDownLatch(1);
        Thread holder = new Thread(() -> {
            synchronized (ShadowEngine.class) {
                held.countDown();
                try {
                    // The five-second cap ends the hold even if release is never counted down, so
                    // a failing test cannot keep the lock forever.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared, then leaves the block and
                    // frees the lock.
                    Thread.currentThread().interrupt();
                }
            }
        });
        holder.start();
        held.await();
        return holder;
    }

    @Test
    public void whileTheEngineRunsTheScreenRespondsAndTapsWait() throws Exception {
        SEFViewerActivity viewer = FocusShots.open(FocusShots.shoot("shot.jpg", 3, 0)).get();
        CountDownLatch release = new CountDownLatch(1);
        holdTheEngine(release);
        // This rear-focus tap is made while the helper holds the lock, and the all-focus tap below
        // comes while it is still running.
        viewer.findViewById(R.id.rear_focus).performClick();
        assertTrue(viewer.effectInProgress);
        viewer.findViewById(R.id.all_focus).performClick();
        release.countDown();
        ViewerStart.settleLooper();
        assertTrue(ViewerStart.isSelected(viewer, "rear_focus", viewer.findViewById(R.id.rear_focus)));

        // All in focus runs off the screen's thread: the tap returns while the engine is held.
        release = new CountDownLatch(1);
        Thread holder = holdTheEngine(release);
        viewer.findViewById(R.id.all_focus).performClick();
        // The holder is still alive because release has not been counted down, so performClick
        // returned without waiting for the lock.
        assertTrue(holder.isAlive());
        assertTrue(viewer.effectInProgress);
        release.countDown();
        ViewerStart.settleLooper();
        assertTrue(ViewerStart.isSelected(viewer, "all_focus", viewer.findViewById(R.id.all_focus)));
        assertFalse(viewer.effectInProgress);
    }

    /**
     * For each axis, the translation must lie between 0 and (view size minus scaled picture size),
     * whichever is lower, with half a pixel of slack. A picture larger than the view may be panned
     * only until an edge meets the view's edge, and a smaller one must sit wholly inside.
     */
    private static void assertInside(ImageView picture) {
        float[] m = new float[9];
        picture.getImageMatrix().getValues(m);
        float width = picture.getDrawable().getIntrinsicWidth() * m[Matrix.MSCALE_X];
        float height = picture.getDrawable().getIntrinsicHeight() * m[Matrix.MSCALE_Y];
        // Each row holds translation, scaled picture size and view size for one axis.
        float[][] axes = {{m[Matrix.MTRANS_X], width, picture.getWidth()}, {m[Matrix.MTRANS_Y], height, picture.getHeight()}};
        for (float[] axis : axes) {
            // Example: a picture scaled to 200 px in a 100 px view gives 100 - 200 = -100, so
            // MTRANS_X must lie in -100..0, or -100.5..0.5 with the slack.
            float low = Math.min(0, axis[2] - axis[1]), high = Math.max(0, axis[2] - axis[1]);
            assertTrue(axis[0] + " in " + low + ".." + high, axis[0] >= low - 0.5f && axis[0] <= high + 0.5f);
        }
    }

    @Test
    public void pinchAndDragKeepThePictureInsideAndResultsCrossFade() throws Exception {
        SEFViewerActivity viewer = FocusShots.open(FocusShots.shoot("shot.jpg", 3, 0)).get();
        ImageView picture = (ImageView) ViewerStart.picture(viewer);
        float[] before = new float[9];
        picture.getImageMatrix().getValues(before);
        ViewerStart.pinch(picture);
        float[] after = new float[9];
        picture.getImageMatrix().getValues(after);
        // The pinch must raise the scale by more than 1.2 times but by no more than 2 times, the
        // tiny excess allowing for float rounding.
        assertTrue(after[Matrix.MSCALE_X] > before[Matrix.MSCALE_X] * 1.2f);
        assertTrue(after[Matrix.MSCALE_X] <= before[Matrix.MSCALE_X] * 2.0001f);
        assertInside(picture);
        ViewerStart.drag(picture);
        assertInside(picture);
        // A layout pass at the same size keeps the zoom and the pan.
        picture.getImageMatrix().getValues(before);
        // forceLayout plus an EXACTLY measure at the view's current size triggers a layout pass
        // without a size change. The matrix must come out exactly equal, with zero tolerance.
        picture.forceLayout();
        picture.measure(View.MeasureSpec.makeMeasureSpec(picture.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(picture.getHeight(), View.MeasureSpec.EXACTLY));
        picture.getImageMatrix().getValues(after);
        assertArrayEquals(before, after, 0f);


        // A new result fades in over the one shown, which fades out.
        AnimImageView anim = viewer.findViewById(R.id.animView);
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        // The result has the same size as the bitmap shown, so only bitmap identity tells them
        // apart in the asserts.
        Bitmap result = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
        anim.setImageBitmap(result);
        // Child 1 holds the outgoing picture, running an AlphaAnimation, and child 2 holds the
        // incoming result.
        ImageView outgoing = (ImageView) anim.getChildAt(1), incoming = (ImageView) anim.getChildAt(2);
        assertEquals(View.VISIBLE, incoming.getVisibility());
        assertSame(result, ((BitmapDrawable) incoming.getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, outgoing.getVisibility());
        assertTrue(outgoing.getAnimation() instanceof AlphaAnimation);
        ViewerStart.settleLooper();
        // Once the looper has run the fade, the incoming layer is hidden, the main picture holds
        // the result and isAnimating is cleared.
        assertEquals(View.GONE, incoming.getVisibility());
        assertSame(result, ((BitmapDrawable) picture.getDrawable()).getBitmap());
        assertFalse(anim.isAnimating);
    }

    @Test
    public void unmountingClosesTheViewerOnlyWhenItsFileIsGone() throws Exception {
        File file = FocusShots.shoot("shot.jpg", 3, 0);
        SEFViewerActivity viewer = FocusShots.open(file).get();
        // The broadcast names the whole external storage root. While the viewer's own file still
        // exists, it stays open.
        Intent unmounted = new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory()));
        viewer.sendBroadcast(unmounted);
        ViewerStart.settleLooper();
        assertFalse(viewer.isFinishing());
        file.delete();
        viewer.sendBroadcast(unmounted);
        ViewerStart.settleLooper();
        assertTrue(viewer.isFinishing());
    }
}
