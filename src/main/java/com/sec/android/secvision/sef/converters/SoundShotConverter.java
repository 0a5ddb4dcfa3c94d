/*
 * Converts a JPEG that carries an embedded audio clip into an MP4 through the native MP4Converter
 * library. convertToMP4 stores the source, target and listener in fields and starts
 * ConvertMP4Task. On a background thread the task reads the first audio segment's offset and
 * length from the JPEG, fills a ConverterObject with them and fixed icon, resolution and transcode
 * settings, and calls the native startProcessing. Progress and the final result reach the listener
 * through the AsyncTask callbacks on the UI thread; the task reads the fields when it runs, so
 * they must stay unchanged until it completes.
 */
package com.sec.android.secvision.sef.converters;

import android.os.AsyncTask;
import android.util.Log;

import com.sec.android.secvision.sef.SEF;
import com.sec.android.secvision.sef.SEFConverter;

public class SoundShotConverter  {
    public static final String TAG = "SoundShotConverter";
    private static final String SOUND_SHOT_ICON_FILE = "/system/cameradata/secvision/soundshot/sound_shot_icon.png";

    static {
        try {
            // The three native methods below are bound from this library, so it has to load before
            // any of them is called.
            System.loadLibrary("MP4Converter");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public native int startProcessing(ConverterObject converter);
    public native int stopProcessing();
    public native int getInputParamerterAnalysis(String strInputFile, int nRecordingMode, int nOutputResolution, int nDEBlockingMode);

    private String mSrcPath = null;
    private String mTargetPath = null;
    private SEFConverter.OnConvertListener mListener = null;

    /**
     * convert jpeg with audio in to mp4
     */
    public void convertToMP4(String srcFilePath,
                             String outFilePath,
                             SEFConverter.OnConvertListener listener) {
        mSrcPath = srcFilePath;
        mTargetPath = outFilePath;
        mListener = listener;

        long Start = System.nanoTime();
        // execute() only queues the task, so convertToMP4 returns before any conversion happens
        // and the logged time covers just the start.
        new ConvertMP4Task().execute();
        long End = System.nanoTime();
        Log.d(TAG, "Time taken for converting = " + (float) ((End - Start) / 1e9));
    }


    public class ConvertMP4Task extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected Integer doInBackground(
                Void... params) {

            int progressCount = 0;
            ConverterObject converter = new ConverterObject();
            Integer result = 0;
            // Progress 0 is reported before any work; a successful run reports 0 and then 1.
            publishProgress(progressCount++);

            SEF.QdioJPEGData qdioData = SEF.checkAudioInJPEG(mSrcPath);
            // When no audio is found nothing is converted and the task returns its initial 0.
            if (qdioData != null) {
                // Index 0 selects only the first audio segment in the JPEG.
                final int offset = qdioData.getStartOffset(0);
                final int len = qdioData.getLength(0);
                Log.i(TAG, "offset/len = " + offset + "/" + len);
                // A non-positive offset or length ends the task with 0 before any native code
                // runs.
                if (offset <= 0 || len <= 0) {
                    return 0;
                }

                converter.setInputFilename(mSrcPath);
                converter.setOutputFilename(mTargetPath);
                converter.setIconFileName(SOUND_SHOT_ICON_FILE);

                converter.setOutputFileResolution(5);
                converter.setAudioOffset(offset);
                converter.setAudioLength(len);
                converter.setTranscodeMode(1);

                // The listener receives the native return value: 0 on success.
                result = SoundShotConverter.this.startProcessing(converter);
                publishProgress(progressCount++);
            } else {
                Log.e(TAG, "because qdioData is null, the outFilePath of convertToMP4 is null");
            }

            return result;
        }

        protected void onProgressUpdate(Integer... progress) {
            Log.i(TAG, "onProgressUpdate: progress"+ progress[0]);
            // The listener must be non-null; these callbacks run on the UI thread.
            mListener.onConvertProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            mListener.onConvertCompleted(result);
        }
    }
}
