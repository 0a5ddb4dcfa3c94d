/*
 * Parses a fixed-layout, little-endian metadata block for a multi-frame focus shot into two plain
 * holder objects, and patches a few fields of that block in place. The constructor reads the block
 * front to back through one stream, so each field's position depends on everything read before it,
 * including a 768-byte skip, a 128-byte name slot and a 126-byte gap present only in older
 * versions. The update methods write straight into the stored byte array at fixed offsets derived
 * from that same layout, and getMetaInfo hands the edited bytes back. The parsed holder fields are
 * not refreshed by those writes.
 */
package com.sec.android.ofviewer;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FocusShotMetaInfo {
    static final String TAG = "FocusShotMetaInfo";

    FirstHeader mHeader1;
    SecondHeader mHeader2;
    /**
     * Holds the caller's array itself, so the update methods change the very bytes the caller
     * passed in.
     */
    private byte[] metaBuffer = null;

    /**
     * Fields must be read in exactly this order, because the stream position is the only thing
     * that locates each one.
     */
    public FocusShotMetaInfo(byte[] metaInfo) {

        // save the meta info buffer as a byte array
        metaBuffer = metaInfo;

        ByteArrayInputStream metaInfoStream = new ByteArrayInputStream(metaInfo);

        mHeader1 = new FirstHeader();

        mHeader2 = new SecondHeader();


        /**
         * First part of meta information.
         * */

        mHeader1.signature = readInt(metaInfoStream);
        mHeader1.ver_major = readInt(metaInfoStream);
        mHeader1.ver_minor = readInt(metaInfoStream);
        mHeader1.header_length = readInt(metaInfoStream);


        /**
         * Second part of the meta information.
         * */

        mHeader2.mNumberOfInputs = readInt(metaInfoStream);
        // Byte offset 20: the 16-byte first header plus the 4-byte input count, which is the
        // offset updateProcessMode writes.
        mHeader2.mProcessMode = readInt(metaInfoStream);
        mHeader2.mAFIdx = readInt(metaInfoStream);
        mHeader2.mINFIdx = readInt(metaInfoStream);
        mHeader2.mRefFrame1 = readInt(metaInfoStream);
        mHeader2.mRefFrame2 = readInt(metaInfoStream);
        mHeader2.mAligned = readInt(metaInfoStream);
        mHeader2.mWidth = readInt(metaInfoStream);
        mHeader2.mHeight = readInt(metaInfoStream);
        mHeader2.mNumberOfFaces = readInt(metaInfoStream);

        // All 6 x 13 ints (312 bytes) are always consumed, whatever mNumberOfFaces says, keeping
        // later fields at fixed offsets.
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 13; j++) {
                mHeader2.mFaceInfo[i][j] = readInt(metaInfoStream);
            }
        }

        mHeader2.mTouch[0] = readInt(metaInfoStream);
        mHeader2.mTouch[1] = readInt(metaInfoStream);

        mHeader2.mPanCode = readInt(metaInfoStream);
        mHeader2.mMacroCode = readInt(metaInfoStream);

        for (int i = 0; i < 6; i++) {
            mHeader2.mFocalCodes[i] = readInt(metaInfoStream);
        }

        for (int i = 0; i < 6; i++) {
            mHeader2.mInputFileNameSize[i] = readInt(metaInfoStream);
        }

        // Skip the input file names (6 x 128 bytes)
        if (metaInfoStream.skip(768) == 0) {
            Log.d(TAG, " Byte cound is negative");
        }

        // Offset 1200: the per-file name sizes end at 432, and the skipped 768 bytes of names
        // follow them.
        mHeader2.mMapNameSize = readInt(metaInfoStream); // Map Name Size

        // readString always consumes a 128-byte slot, so mReturnCode lands at 1332 and mLens at
        // 1336, the offset updateLens writes.
        mHeader2.mMapName = readString(metaInfoStream, mHeader2.mMapNameSize); // Name of the map

        mHeader2.mReturnCode = readInt(metaInfoStream);

        mHeader2.mLens = readInt(metaInfoStream);

        mHeader2.mBloom = readInt(metaInfoStream);

        mHeader2.mBloomthresh = readInt(metaInfoStream);

        mHeader2.mPeakIndex = readInt(metaInfoStream);

        boolean newVersion = false;

        // For example, 1.1 and 0.9 count as old, while 1.2 and 2.0 count as new.
        if ((mHeader1.ver_major > 1) || ((mHeader1.ver_major == 1) && (mHeader1.ver_minor > 1))) {
            newVersion = true;
        }

        if (!newVersion) {
            // Old layouts carry 126 extra bytes after mPeakIndex (offset 1352), which pushes the
            // focus boxes from 1352 to 1478.
            if (metaInfoStream.skip(126) == 0) {
                Log.d(TAG, " Byte cound is negative");
            }
        }

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                mHeader2.mFocusBox[i][j] = readInt(metaInfoStream);
            }
        }

        // Starts at 1478 + 48 = 1526 in old layouts, or 1352 + 48 = 1400 in new ones;
        // updateSelectedBoxes uses the same two offsets.
        for (int i = 0; i < 3; i++) {
            mHeader2.mSelectedFocusBox[i] = readInt(metaInfoStream);
        }
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();

        builder.append("signature " + mHeader1.signature + "\n");
        builder.append("ver_major " + mHeader1.ver_major + "\n");
        builder.append("ver_minor " + mHeader1.ver_minor + "\n");
        builder.append("header_length " + mHeader1.header_length + "\n");
        builder.append("mNumberOfInputs " + mHeader2.mNumberOfInputs + "\n");
        builder.append("mProcessMode " + mHeader2.mProcessMode + "\n");
        builder.append("mAFIdx " + mHeader2.mAFIdx + "\n");
        builder.append("mINFIdx " + mHeader2.mINFIdx + "\n");
        builder.append("mRefFrame1 " + mHeader2.mRefFrame1 + "\n");
        builder.append("mRefFrame2 " + mHeader2.mRefFrame2 + "\n");
        builder.append("mAligned " + mHeader2.mAligned + "\n");
        builder.append("mWidth " + mHeader2.mWidth + "\n");
        builder.append("mHeight " + mHeader2.mHeight + "\n");
        builder.append("mNumberOfFaces " + mHeader2.mNumberOfFaces + "\n");
        builder.append("mPanCode " + mHeader2.mPanCode + "\n");
        builder.append("mMacroCode " + mHeader2.mMacroCode + "\n");
        builder.append("mHeader2.mTouch[0] " + mHeader2.mTouch[0] + "\n");
        builder.append("mHeader2.mTouch[1] " + mHeader2.mTouch[1] + "\n");

        for (int i = 0; i < 6; i++) {
            builder.append("mFocalCodes[" + i + "]" + mHeader2.mFocalCodes[i] + "\n");
        }

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                builder.append("mFocusBox+[" + i + "][" + j + "] " + mHeader2.mFocusBox[i][j] + "\n");
            }
        }

        // Prints at most 6 face rows, and none when the stored count is zero or negative.
        for (int i = 0; i < Math.min(mHeader2.mNumberOfFaces, mHeader2.mFaceInfo.length); i++) {
            for (int j = 0; j < 13; j++) {
                builder.append("mHeader2.mFaceInfo[" + i + "][" + j + "] " + mHeader2.mFaceInfo[i][j] + "\n");
            }
        }

        for (int i = 0; i < 3; i++) {
            builder.append("mHeader2.mSelectedFocusBox[" + i + "]: " + mHeader2.mSelectedFocusBox[i] + "\n");
        }

        builder.append("mMapName " + mHeader2.mMapName + "\n");
        builder.append("mReturnCode " + mHeader2.mReturnCode + "\n");
        builder.append("mLens " + mHeader2.mLens + "\n");
        builder.append("mBloom " + mHeader2.mBloom + "\n");
        builder.append("mBloomthresh " + mHeader2.mBloomthresh + "\n");

        return builder.toString();
    }

    public FirstHeader firstHeader() {
        return mHeader1;
    }

    public SecondHeader secondHeader() {
        return mHeader2;
    }

    /**
     * Reads up to 128 bytes as UTF-8, then skips the rest of the fixed 128-byte slot so the stream
     * is left just past it. If the decoding fails, an empty string is returned.
     */
    public String readString(ByteArrayInputStream arrayInputStream, int mapNameSize) {

        // map name
        int nameSize = Math.max(0, Math.min(mapNameSize, 128));

        byte[] strArray = new byte[nameSize];

        int ret = arrayInputStream.read(strArray, 0, nameSize);

        long retCode = arrayInputStream.skip(128 - nameSize);

        if (ret == -1) {
            Log.d(TAG, " End of file reached ");
        }

        if (retCode == 0) {
            Log.d(TAG, "  Byte count is negative ");
        }

        String st = "";

        try {
            st = new String(strArray, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return st;
    }

    /**
     * Assembles four bytes as a little-endian int. For example, the bytes 01 00 00 00 give 1.
     */
    public int readInt(ByteArrayInputStream metaInfoStream) {

        byte[] b = new byte[4];

        // At the end of the stream read() returns -1, which the cast stores as the byte 0xFF.
        b[0] = (byte) metaInfoStream.read();
        b[1] = (byte) metaInfoStream.read();
        b[2] = (byte) metaInfoStream.read();
        b[3] = (byte) metaInfoStream.read();

        ByteBuffer bb = ByteBuffer.wrap(b);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getInt();
    }

    public short readShort(ByteArrayInputStream metaInfoStream) {

        byte[] b = new byte[2];

        b[0] = (byte) metaInfoStream.read();
        b[1] = (byte) metaInfoStream.read();

        ByteBuffer bb = ByteBuffer.wrap(b);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getShort();
    }

    public static class SecondHeader {
        int mNumberOfInputs;
        int mAFIdx;
        int mINFIdx;
        int mRefFrame1;
        int mRefFrame2;
        int mAligned;
        int mWidth;
        int mHeight;
        int mNumberOfFaces;
        int mFaceInfo[][] = new int[6][13];
        int mTouch[] = new int[2];
        int mPanCode;
        int mMacroCode;
        int mFocalCodes[] = new int[6];
        int mInputFileNameSize[] = new int[6];
        short mPhaseData[][] = new short[21][3];
        int mMapNameSize;
        String mMapName;
        int mReturnCode;
        int mLens;
        int mPeakIndex;
        int mBloom;
        int mBloomthresh;
        int mProcessMode;
        int mFocusBox[][] = new int[3][4];
        int mSelectedFocusBox[] = new int[3];
    }

    public static class FirstHeader {
        int signature;
        int ver_major;
        int ver_minor;
        int header_length;
    }

    /**
     * Method to update process mode
     * @param mode process mode to store
     */

    public void updateProcessMode(int mode) {
        // Encodes the mode as four little-endian bytes and overwrites offset 20, the mProcessMode
        // slot. The value in mHeader2 stays as it was parsed.
        ByteBuffer modeBuffer = ByteBuffer.allocate(4);
        modeBuffer.order(ByteOrder.LITTLE_ENDIAN);
        modeBuffer.putInt(mode);

        byte[] modeArray = new byte[4];
        modeBuffer.flip();
        modeBuffer.get(modeArray);

        metaBuffer[20] = modeArray[0];
        metaBuffer[21] = modeArray[1];
        metaBuffer[22] = modeArray[2];
        metaBuffer[23] = modeArray[3];

    }

    /**
     * Method to update lens
     * @param lens lens value to store
     */

    public void updateLens(int lens) {
        ByteBuffer modeBuffer = ByteBuffer.allocate(4);
        modeBuffer.order(ByteOrder.LITTLE_ENDIAN);
        modeBuffer.putInt(lens);

        byte[] modeArray = new byte[4];
        modeBuffer.flip();
        modeBuffer.get(modeArray);

        // Offset 1336 is the mLens slot, which comes right after mReturnCode at 1332.
        metaBuffer[1336] = modeArray[0];
        metaBuffer[1336 + 1] = modeArray[1];
        metaBuffer[1336 + 2] = modeArray[2];
        metaBuffer[1336 + 3] = modeArray[3];

    }

    /**
     * Method to update the selected focus boxes
     * @param focus array of selected focus boxes; the first two are stored
     */

    public void updateSelectedBoxes(int[] focus) {
        // Only focus[0] and focus[1] are written, so the array needs at least two elements; the
        // third selected box in the buffer is left as it was.
        ByteBuffer modeBuffer = ByteBuffer.allocate(8);
        modeBuffer.order(ByteOrder.LITTLE_ENDIAN);
        modeBuffer.putInt(focus[0]);
        modeBuffer.putInt(focus[1]);

        byte[] modeArray = new byte[8];
        modeBuffer.flip();
        modeBuffer.get(modeArray);

        // 1526 is where the selected boxes start in the old layout; the new layout lacks the
        // 126-byte gap, which gives 1400.
        int index = 1526;

        boolean newVersion = false;

        if ((mHeader1.ver_major > 1) || ((mHeader1.ver_major == 1) && (mHeader1.ver_minor > 1)))
            newVersion = true;

        // Newer versions have no 126-byte gap before the focus boxes
        if (newVersion == true) {
            index = index - 126;
        }

        metaBuffer[index++] = modeArray[0];
        metaBuffer[index++] = modeArray[1];
        metaBuffer[index++] = modeArray[2];
        metaBuffer[index++] = modeArray[3];
        metaBuffer[index++] = modeArray[4];
        metaBuffer[index++] = modeArray[5];
        metaBuffer[index++] = modeArray[6];
        metaBuffer[index++] = modeArray[7];

    }

    /**
     * Returns the array passed to the constructor, including any changes made by the update
     * methods.
     */
    public byte[] getMetaInfo() {
        return metaBuffer;
    }
}
