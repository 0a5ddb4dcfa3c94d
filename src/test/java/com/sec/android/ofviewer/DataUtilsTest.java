/*
 * Checks DataUtils's image helpers: copying ARGB previews into upright order for each EXIF
 * orientation with full alpha, reading a JPEG's size and EXIF rotation, and decoding it scaled and
 * turned. It also checks how device families follow Build's device name, that the permission
 * dialog is remembered, and that a path with no media entry gives -1. Runs under Robolectric, so
 * files live in the app's cache dir and the device name is set through ShadowBuild.
 */
package com.sec.android.ofviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DataUtilsTest {

    @Test
    public void previewsAreTurnedUprightAndOpaque() {
        // 3 × 2: a b c / d e f
        int[] src = {1, 2, 3, 4, 5, 6};
        // dst holds width × height entries and is reused by all four calls, each of which must
        // fill all six.
        int[] dst = new int[6];
        DataUtils.copyRGBArray(src, dst, 3, 2, ExifInterface.ORIENTATION_NORMAL);
        assertArrayEquals(opaque(1, 2, 3, 4, 5, 6), dst);
        DataUtils.copyRGBArray(src, dst, 3, 2, ExifInterface.ORIENTATION_ROTATE_180);
        // Half a turn reverses the whole sequence.
        assertArrayEquals(opaque(6, 5, 4, 3, 2, 1), dst);
        // Turned clockwise, 2 wide and 3 high: d a / e b / f c
        DataUtils.copyRGBArray(src, dst, 3, 2, ExifInterface.ORIENTATION_ROTATE_90);
        assertArrayEquals(opaque(4, 1, 5, 2, 6, 3), dst);
        // Turned anticlockwise: c f / b e / a d
        DataUtils.copyRGBArray(src, dst, 3, 2, ExifInterface.ORIENTATION_ROTATE_270);
        assertArrayEquals(opaque(3, 6, 2, 5, 1, 4), dst);
    }

    /**
     * copyRGBArray makes every pixel opaque, so the expected values get the alpha byte too; each
     * call gets a fresh varargs array, so the in-place change touches nothing else.
     */
    private static int[] opaque(int... values) {
        for (int i = 0; i < values.length; i++) values[i] |= 0xFF000000;
        return values;
    }

    @Test
    public void theCoverIsScaledAndTurnedAsItsExifSays() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cover.jpg");
        // An 80 × 40 red JPEG at quality 90 carries no orientation tag, so its rotation reads 0.
        Bitmap picture = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertArrayEquals(new int[] {80, 40}, DataUtils.getDimensions(file.getPath()));
        assertEquals(0, DataUtils.getImageRotation(file.getPath()));
        ExifInterface exif = new ExifInterface(file.getPath());
        // In EXIF, 6 is ORIENTATION_ROTATE_90, a quarter turn clockwise.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        assertEquals(6, DataUtils.getImageRotation(file.getPath()));
        // Asked for 40 × 20, the 80 × 40 picture is halved and then turned by the tag, so it comes
        // out 20 wide and 40 high.
        Bitmap cover = DataUtils.decodeFile(file.getPath(), 40, 20);
        assertEquals(20, cover.getWidth());
        assertEquals(40, cover.getHeight());
    }

    @Test
    public void theFamilyComesFromTheDevicesName() {
        // "robolectric" matches none of the family checks; "zerophone" matches the zero family and
        // not the K family.
        ShadowBuild.setDevice("robolectric");
        assertFalse(DataUtils.isKFamily() || DataUtils.isZeroFamily() || DataUtils.isTabletFamily()
                || DataUtils.isNobleFamily() || DataUtils.isValleyFamily() || DataUtils.isHeroFamily()
                || DataUtils.isDeltaModels());
        ShadowBuild.setDevice("zerophone");
        assertTrue(DataUtils.isZeroFamily());
        assertFalse(DataUtils.isKFamily());
    }

    @Test
    public void thePermissionRequestIsRememberedAndNoMediaEntryGivesMinusOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The first call gives false and records that the dialog was shown, so the second gives
        // true.
        assertFalse(DataUtils.hasPermissionDialogShown(activity));
        assertTrue(DataUtils.hasPermissionDialogShown(activity));
        // A path with no media entry gives -1.
        assertEquals(-1, DataUtils.getDateTaken(activity, "/sdcard/none.jpg"));
    }
}
