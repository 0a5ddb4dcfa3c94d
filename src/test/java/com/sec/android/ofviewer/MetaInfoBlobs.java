/*
 * Writes a little-endian blob at fixed offsets: header ints, six focal codes from 384, a name
 * length and its text from 1200, the lens at 1336, then twelve box ints and three selected-box
 * values from a box offset that depends on the version.
 */
package com.sec.android.ofviewer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Builds focus-shot meta-info blobs in the layout FocusShotMetaInfo reads. */
final class MetaInfoBlobs {
    static final int OLD_BOXES = 1478;
    static final int NEW_BOXES = 1352;

    private MetaInfoBlobs() {
    }

    /** A blob of the given version; the selected focus boxes are {box0, box1, box2}. */
    static byte[] build(int major, int minor, int mode, int lens, int box0, int box1, int box2) {
        // Versions above 1.1 use the new offset: 1.2 and 2.0 give 1352, while 1.0 and 1.1 give
        // 1478.
        boolean newVersion = major > 1 || (major == 1 && minor > 1);
        int boxes = newVersion ? NEW_BOXES : OLD_BOXES;
        // The 60 bytes past the box offset hold the 12 box ints (48 bytes) and the 3 selected
        // values (12 bytes), so the blob ends with the last value.
        ByteBuffer b = ByteBuffer.allocate(boxes + 60).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, 0x46534854).putInt(4, major).putInt(8, minor).putInt(12, 16);
        b.putInt(16, 3).putInt(20, mode).putInt(24, 0).putInt(28, 1).putInt(44, 640).putInt(48, 480);
        for (int i = 0; i < 6; i++) {
            b.putInt(384 + 4 * i, 100 + i);
        }
        b.putInt(1200, 3);
        b.put(1204, (byte) 'm').put(1205, (byte) 'a').put(1206, (byte) 'p');
        b.putInt(1332, 0).putInt(1336, lens);
        for (int i = 0; i < 12; i++) {
            b.putInt(boxes + 4 * i, 10 * i);
        }
        b.putInt(boxes + 48, box0).putInt(boxes + 52, box1).putInt(boxes + 56, box2);
        return b.array();
    }
}
