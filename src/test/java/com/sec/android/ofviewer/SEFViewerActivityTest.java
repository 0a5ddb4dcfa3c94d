/*
 * Exercises SEFViewerActivity on files from FocusShots: the cover and stored choice on opening,
 * rejecting files that aren't focus shots, switching between rear, all and front focus with the
 * preview cache, and saving the choice back into the file. Checks read the ImageView's bitmap at a
 * fraction of its width and at mid-height, and compare colours channel by channel with room for
 * JPEG loss. The private fields isFocusShotEngineInitialized and rgbCache are read by reflection.
 * With the depth map from FocusShots, 0.25 falls in the white left half and 0.75 in the black
 * right half.
 */
package com.sec.android.ofviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.app.focusshot.Engine;
import com.sec.android.secvision.sef.SEF;
import com.sec.android.secvision.sef.TestJpegs;

import java.io.File;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SEFViewerActivityTest {

    private static ImageView picture(SEFViewerActivity viewer) {
        return (ImageView) ViewerStart.picture(viewer);
    }

    /** The colour the viewer shows at the given fraction of the picture's width */
    private static int shown(SEFViewerActivity viewer, float x) {
        Bitmap bitmap = ((BitmapDrawable) picture(viewer).getDrawable()).getBitmap();
        // For a 64-wide bitmap, 0.25 reads column 16 and 0.75 column 48; the OR forces full alpha,
        // so only RGB counts.
        return bitmap.getPixel((int) (x * bitmap.getWidth()), bitmap.getHeight() / 2) | 0xFF000000;
    }

    /** JPEG keeps colours only about right */
    private static void assertColor(int expected, int actual) {
        // Compares the blue, green and red bytes in turn, each allowed to differ by 12; with green
        // expected at 0xFF, a read of 0xF5 (10 off) passes.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(Integer.toHexString(actual), (expected >> shift) & 0xff, (actual >> shift) & 0xff, 12);
        }
    }

    private static boolean selected(SEFViewerActivity viewer, String button, int id) {
        return ViewerStart.isSelected(viewer, button, (TextView) viewer.findViewById(id));
    }

    private static void tap(SEFViewerActivity viewer, int id) throws InterruptedException {
        viewer.findViewById(id).performClick();
        ViewerStart.settleLooper();
    }

    @Test
    public void openingShowsTheCoverAndSelectsTheStoredChoice() throws Exception {
        // Process mode 3 with 1 as the focused area; opening must select rear focus, not front,
        // and the cover shows the near colour at 0.75.
        File file = FocusShots.shoot("rear.jpg", 3, 1);
        SEFViewerActivity viewer = FocusShots.open(file).get();
        assertFalse(viewer.isFinishing());
        assertColor(FocusShots.NEAR, shown(viewer, 0.75f));
        assertTrue(selected(viewer, "rear_focus", R.id.rear_focus));
        assertFalse(selected(viewer, "front_focus", R.id.front_focus));
        assertTrue(viewer.findViewById(R.id.all_focus).isEnabled());
        assertTrue((Boolean) ReflectionHelpers.getField(viewer, "isFocusShotEngineInitialized"));
    }

    @Test
    public void filesThatAreNoFocusShotsCloseWithAToast() throws Exception {
        File plain = TestJpegs.jpegFile(new File(ViewerStart.cameraFolder(), "plain.jpg"), FocusShots.WIDTH, FocusShots.HEIGHT);
        File noMap = FocusShots.shoot("nomap.jpg", 3, 0, "FocusShot_Map");
        for (File file : new File[] {plain, noMap}) {
            // Clears the toast from the previous file, so the check sees only this file's toast.
            ShadowToast.reset();
            SEFViewerActivity viewer = FocusShots.open(file).get();
            assertTrue(file.getName(), viewer.isFinishing());
            assertEquals(viewer.getString(R.string.invalid_sef_file), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void eachChoiceShowsItsPreviewAndASecondVisitUsesTheCache() throws Exception {
        SEFViewerActivity viewer = FocusShots.open(FocusShots.shoot("shot.jpg", 3, 0)).get();
        tap(viewer, R.id.rear_focus);
        assertColor(FocusShots.FAR, shown(viewer, 0.25f));
        assertColor(FocusShots.FAR, shown(viewer, 0.75f));
        assertTrue(selected(viewer, "rear_focus", R.id.rear_focus));
        // Keeps the array that the rear preview left in cache slot 2, so the later tap can be
        // checked to reuse that same object.
        int[] rearPreview = ((int[][]) ReflectionHelpers.getField(viewer, "rgbCache"))[2];

        tap(viewer, R.id.all_focus);
        // All focus shows near in the white left half and far in the black right half.
        assertColor(FocusShots.NEAR, shown(viewer, 0.25f));
        assertColor(FocusShots.FAR, shown(viewer, 0.75f));
        assertTrue(selected(viewer, "all_focus", R.id.all_focus));

        tap(viewer, R.id.front_focus);
        assertColor(FocusShots.NEAR, shown(viewer, 0.75f));
        // The one already shown: nothing happens.
        Bitmap before = ((BitmapDrawable) picture(viewer).getDrawable()).getBitmap();
        // Tapping the choice already shown leaves the very same bitmap in place.
        tap(viewer, R.id.front_focus);
        assertSame(before, ((BitmapDrawable) picture(viewer).getDrawable()).getBitmap());

        tap(viewer, R.id.rear_focus);
        // assertSame shows the second visit to rear used the cached array and didn't rebuild it.
        assertSame(rearPreview, ((int[][]) ReflectionHelpers.getField(viewer, "rgbCache"))[2]);
        assertColor(FocusShots.FAR, shown(viewer, 0.25f));
    }

    @Test
    public void saveRewritesTheFileWithTheChoiceAndKeepsItsEntriesAndOrientation() throws Exception {
        File file = FocusShots.shoot("shot.jpg", 3, 0);
        ExifInterface exif = new ExifInterface(file.getPath());
        // In EXIF, 3 is ORIENTATION_ROTATE_180; it is set before opening so the save can be
        // checked to keep it.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "3");
        exif.saveAttributes();
        ActivityController<SEFViewerActivity> controller = FocusShots.open(file);
        SEFViewerActivity viewer = controller.get();
        tap(viewer, R.id.rear_focus);
        // Saving makes the viewer finish; the controller then takes it through pause, stop and
        // destroy before the file is read back.
        shadowOf(viewer).clickMenuItem(R.id.menu_save);
        ViewerStart.settleLooper();
        assertTrue(viewer.isFinishing());
        controller.pause().stop().destroy();

        // The file keeps its four entries, in this order.
        assertArrayEquals(new String[] {"FocusShot_1", "FocusShot_2", "FocusShot_Map", "FocusShot_Meta_Info"},
                SEF.listKeyNames(file));
        assertEquals(3, new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertEquals(FocusShots.WIDTH, saved.getWidth());
        // The saved cover is now the rear choice: far even at the left quarter, inside the near
        // half.
        assertColor(FocusShots.FAR, saved.getPixel(FocusShots.WIDTH / 4, FocusShots.HEIGHT / 2));
        FocusShotMetaInfo info = new FocusShotMetaInfo(SEF.getSEFData(file, "FocusShot_Meta_Info"));
        assertEquals(3, info.secondHeader().mProcessMode);
        // Selected box 1 is set, and mLens holds Engine.getKernelSize for the 48 × 64 picture,
        // height first.
        assertEquals(1, info.secondHeader().mSelectedFocusBox[1]);
        assertEquals(Engine.getKernelSize(FocusShots.HEIGHT, FocusShots.WIDTH), info.secondHeader().mLens);

        // Opened again, the saved file selects rear focus from its stored choice.
        SEFViewerActivity again = FocusShots.open(file).get();
        assertTrue(selected(again, "rear_focus", R.id.rear_focus));
    }
}
