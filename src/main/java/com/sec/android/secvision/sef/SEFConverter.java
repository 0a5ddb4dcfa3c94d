package com.sec.android.secvision.sef;

import android.util.Log;

import com.sec.android.secvision.sef.converters.SoundShotConverter;
import com.sec.android.secvision.sef.converters.VirtualTourConverter;

/**
 * convert from SEF to mp4
 */
public class SEFConverter {
    private static final String TAG = "SEFConverter";

    public interface OnConvertListener {
        public void onConvertProgress(int progress);
        public void onConvertCompleted(int result);
    }

    /**
     * convert from SEF to mp4
     */
    public static void convertToMP4(String srcFilePath,
                                    String outFilePath,
                                    OnConvertListener listener) {
        // The numeric major data type picks the converter: 2128 a virtual tour, 2160 a sound shot.
        int type = SEF.getMajorDataType(srcFilePath);

        switch (type) {
            // virtual tour
            case 2128:
                // Returns right away; this converter calls the listener later, from its own tasks,
                // or at once with -1 when the file holds no tour.
                new VirtualTourConverter()
                        .convertToMP4(srcFilePath, outFilePath, listener);
                break;

            case 2160:
                new SoundShotConverter().convertToMP4(srcFilePath, outFilePath, listener);
                break;

            default:
                Log.e(TAG, "This type of file is not yet supported. type=" + type);
                // Unsupported types finish at once with result 0, on the calling thread.
                listener.onConvertCompleted(0);
                break;
        }
    }

}
