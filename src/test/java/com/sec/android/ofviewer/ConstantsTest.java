/*
 * Pins getRGBCacheId: outfocus gallery with 0 gives slot 1, reverse focus with 1 gives slot 2, and
 * all-in-focus or a second argument of 2 gives 0.
 */
package com.sec.android.ofviewer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConstantsTest {

    @Test
    public void rgbCacheIdPerModeAndRegion() {
        assertEquals(1, Constants.getRGBCacheId(Constants.SS_MODE_OUTFOCUS_GALLERY, 0));
        assertEquals(2, Constants.getRGBCacheId(Constants.SS_MODE_REVERSEFOCUS, 1));
        assertEquals(0, Constants.getRGBCacheId(Constants.SS_MODE_ALLINFOCUS, 0));
        assertEquals(0, Constants.getRGBCacheId(Constants.SS_MODE_ALLINFOCUS, 1));
        assertEquals(0, Constants.getRGBCacheId(Constants.SS_MODE_OUTFOCUS_GALLERY, 2));
    }
}
