/*
 * Parses blobs from MetaInfoBlobs in the old layout (1.1) and the new one (1.2), checks the parsed
 * headers, and checks that the update methods write the process mode, lens and selected boxes back
 * into the bytes.
 */
package com.sec.android.ofviewer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FocusShotMetaInfoTest {

    @Test
    public void oldLayoutReadsFieldsAndWritesUpdatesBack() {
        // Version 1.1 uses the old layout, with the boxes at 1478; mode 5, lens 7, selected boxes
        // {1,0,1}.
        byte[] blob = MetaInfoBlobs.build(1, 1, 5, 7, 1, 0, 1);
        FocusShotMetaInfo info = new FocusShotMetaInfo(blob);
        FocusShotMetaInfo.SecondHeader h = info.secondHeader();
        assertEquals(1, info.firstHeader().ver_minor);
        // The builder writes 3 inputs, width 640, focal codes 100 + i (so index 5 is 105), the
        // name "map", and box values 10 × i, so box [2][3] is value 11, which is 110.
        assertEquals(3, h.mNumberOfInputs);
        assertEquals(5, h.mProcessMode);
        assertEquals(640, h.mWidth);
        assertEquals(105, h.mFocalCodes[5]);
        assertEquals("map", h.mMapName);
        assertEquals(7, h.mLens);
        assertEquals(110, h.mFocusBox[2][3]);
        assertEquals(1, h.mSelectedFocusBox[0]);
        assertEquals(0, h.mSelectedFocusBox[1]);

        info.updateProcessMode(6);
        info.updateLens(12);
        info.updateSelectedBoxes(new int[] {0, 1});
        // Parsing getMetaInfo() afresh shows the updates reached the bytes and not only the parsed
        // fields.
        FocusShotMetaInfo again = new FocusShotMetaInfo(info.getMetaInfo());
        assertEquals(6, again.secondHeader().mProcessMode);
        assertEquals(12, again.secondHeader().mLens);
        assertEquals(0, again.secondHeader().mSelectedFocusBox[0]);
        assertEquals(1, again.secondHeader().mSelectedFocusBox[1]);
        assertEquals(1, again.secondHeader().mSelectedFocusBox[2]);
    }

    @Test
    public void newLayoutHasNoGapBeforeTheBoxes() {
        // Version 1.2 uses the new layout, with the boxes at 1352.
        byte[] blob = MetaInfoBlobs.build(1, 2, 4, 9, 0, 1, 0);
        FocusShotMetaInfo info = new FocusShotMetaInfo(blob);
        assertEquals(4, info.secondHeader().mProcessMode);
        assertEquals(110, info.secondHeader().mFocusBox[2][3]);
        assertEquals(1, info.secondHeader().mSelectedFocusBox[1]);

        info.updateSelectedBoxes(new int[] {1, 0});
        info.updateLens(3);
        // The original array is parsed again, so the test relies on the updates writing into the
        // array the info was built from.
        FocusShotMetaInfo again = new FocusShotMetaInfo(blob);
        assertEquals(1, again.secondHeader().mSelectedFocusBox[0]);
        assertEquals(0, again.secondHeader().mSelectedFocusBox[1]);
        assertEquals(110, again.secondHeader().mFocusBox[2][3]);
        assertEquals(3, again.secondHeader().mLens);
    }
}
