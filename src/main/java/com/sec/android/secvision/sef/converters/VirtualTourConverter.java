/*
 * Turns a virtual-tour SEF file into an MP4 by rendering its frames off screen and feeding them to
 * a native encoder. convertToMP4 decodes the file into a Sweep; ProcessShare sizes an off-screen
 * renderer to the sweep's image, initializes the encoder with rotation 90 for a "vertical" aspect
 * and 0 otherwise, and schedules frame capture 100 ms later. Capture runs on the calling thread's
 * Looper, filling Frames_Queue and then clearing isDecoding, while ConvertMP4 removes and encodes
 * frames on a background thread. Its onPostExecute deinitializes the encoder and reports the last
 * encode result, so the natives run as init, one call per frame, deinit.
 */
package com.sec.android.secvision.sef.converters;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.sec.android.secvision.sef.SEFConverter;
import com.sec.android.secvision.solutions.virtualtour.VirtualTourDataManager;
import com.dordefen.sweep.Sweep;
import com.dordefen.sweep.SweepOffScreen;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VirtualTourConverter  {
    public static final String TAG = "VirtualTourConverter";

    private int s32Width = 0;
    private int s32Height = 0;
    /**
     * Frames per second, handed to both the off-screen renderer and the encoder.
     */
    private int s32Frame_Rate = 25;
    private String orientation = null;
    /**
     * Passed to the native init as one of the quality constants below.
     */
    private int s32Quality = HIGH_QUALITY;
    /**
     * Rotation in degrees for the encoder, set by ProcessShare to 90 or 0.
     */
    private int s32Orientation = 0;

    /**
     * Filled by GetFramesFunction on the main thread and drained by ConvertMP4 on its background
     * thread, so it must be a thread-safe queue. Each entry is one frame of width * height * 4
     * bytes.
     */
    Queue<byte []> Frames_Queue =
            new ConcurrentLinkedQueue<byte[]>();

    /**
     * Created in ProcessShare; GetFramesFunction pulls bitmaps from it until it returns null.
     */
    private SweepOffScreen m_oSweepOffScreen;

    /**
     * Only ever set to false, so an instance can convert once. Both the encode loop and
     * onPostExecute test it; volatile, since the encode loop reads it on another thread.
     */
    private volatile boolean isDecoding = true;
    private SEFConverter.OnConvertListener mListener = null;

    static {
        try {
            System.loadLibrary("MP4Converter");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // MP4 convert quality
    public static final int HIGH_QUALITY = 0;
    public static final int MEDIUM_QUALITY = 1;
    public static final int LOW_QUALITY = 2;

    /**
     * Called in the order init, once per frame, deinit, with the same width and height each time;
     * each frame array is width * height * 4 bytes.
     */
    public static native int SNConvert2MP4_init(int width, int height, String outputfile, int rotation, int Quality, int Frame_Rate);
    public static native int SNConvert2MP4(byte[] Frame , int Width , int height);
    public static native int SNConvert2MP4_deinit(int width , int height);


    /**
     * convert virtual tour to mp4
     */
    public void convertToMP4(String srcFilePath,
                             String outFilePath,
                             SEFConverter.OnConvertListener listener) {
        // Kept for the callbacks that run later from the Handler and the ConvertMP4 task.
        mListener = listener;

        VirtualTourDataManager tourData = new VirtualTourDataManager();
        Log.d(TAG, "SweepPlayer inside loadSweepFromFile");
        Sweep oSweep = tourData.decodeSEF(srcFilePath);

        // A null Sweep means the file holds no tour, and the else branch ends the conversion.
        if( oSweep != null ) {
            Log.d(TAG, "This is a VirtualTour File");
            ProcessShare( oSweep , outFilePath );
        }
        else {
            Log.e(TAG, "This is not a VirtualTour File");
            // Nothing is converted, so the listener hears of it at once, with the natives' failure.
            mListener.onConvertCompleted(-1);
        }
    }

    /**
     * Must run on a thread with a Looper, because new Handler() binds to the calling thread's
     * Looper and both frame capture and the encode task are started from it.
     */
    void ProcessShare( Sweep oSweep, String outputFileName ){

        s32Width = oSweep.getImageWidth();
        s32Height = oSweep.getImageHeight();
        orientation = oSweep.getImageAspect();
        // Frame buffers later use these same dimensions: a 1920 x 1080 image gives 1920 * 1080 * 4
        // = 8,294,400 bytes per frame.
        m_oSweepOffScreen = new SweepOffScreen(s32Width , s32Height , s32Frame_Rate);
        m_oSweepOffScreen.setAutodriveVelocity(100.0f, 200.0f);

        m_oSweepOffScreen.setSweep( oSweep );

        // The constant comes first, so a null aspect falls to the horizontal branch.
        if( "vertical".equals(orientation) ){
            s32Orientation = 90;
            Log.d(TAG, "SNConvert2MP4_init for vertical" );
            SNConvert2MP4_init( s32Width, s32Height, outputFileName, s32Orientation, s32Quality, s32Frame_Rate );

        }
        else{
            s32Orientation = 0;
            Log.d(TAG, "SNConvert2MP4_init for horizontal" );
            SNConvert2MP4_init( s32Width, s32Height, outputFileName, s32Orientation, s32Quality, s32Frame_Rate );
        }
        Handler oHandler = new Handler();
        Runnable oRunnable = new Runnable() {
            @Override
            public void run() {
                getSweepFramesUsingSweepOffScreen();
            }
        };
        // The encoder is already initialized when the delayed capture starts.
        oHandler.postDelayed(oRunnable, 100);
    }

    /**
     * Posts capture to the Looper, then starts ConvertMP4 at once, so encoding can begin before
     * any frame exists; the encode loop keeps running until isDecoding turns false.
     */
    private void getSweepFramesUsingSweepOffScreen() {
        long Start = System.nanoTime();

        Handler oHandler = new Handler();
        Runnable GetFrames = new Runnable()
        {
            @Override
            public void run()
            {
                GetFramesFunction();
            }
        };
        // post only queues the capture, so GetFramesFunction runs after this method returns and
        // the first timing covers only the posting.
        oHandler.post(GetFrames);

        long End = System.nanoTime();
        Log.i(TAG, "Time taken for obtaining = " + (float) ((End - Start) / 1e9));

        Start = System.nanoTime();
        new ConvertMP4().execute();
        End = System.nanoTime();
        Log.i(TAG, "Time taken for obtaining = " + (float) ((End - Start) / 1e9));
    }

    private void GetFramesFunction() {
        // One direct buffer is reused for every frame; its capacity must hold the whole bitmap at
        // 4 bytes per pixel.
        ByteBuffer InputBuffer = ByteBuffer.allocateDirect(s32Width * s32Height * 4);
        int count =0;
        Bitmap bmp;
        for (bmp = m_oSweepOffScreen.getNextFrame(); bmp != null; bmp = m_oSweepOffScreen.getNextFrame()) {
            count++;
            Log.i(TAG, "Entering Count 1 = " + count);
            // each queued frame needs its own array, the encoder consumes them later
            byte[] baFrame = new byte[s32Width * s32Height * 4];
            bmp.copyPixelsToBuffer(InputBuffer);
            ((Buffer) InputBuffer).flip();
            // flip sets the limit to the bytes just copied, so get reads exactly baFrame.length
            // bytes; the clear below rewinds for the next bitmap.
            InputBuffer.get(baFrame);
            Frames_Queue.add(baFrame);
            ((Buffer) InputBuffer).clear();

        }
        // Cleared only after the last frame is queued, which lets ConvertMP4 leave its first loop
        // and drain what remains.
        isDecoding = false;
    }

    public class ConvertMP4 extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected Integer doInBackground(
                Void... params) {

            int progressCount = 0;
            Integer result = 0;
            // Each encoded frame raises the count by one, so the listener sees 0 and then the
            // number of frames encoded so far.
            publishProgress(progressCount);
            // encode frames while they are still being produced
            while (isDecoding) {
                // While the queue is empty this loop keeps polling until a frame arrives or
                // decoding ends.
                if(Frames_Queue.peek()!= null) {
                    progressCount++;
                    Log.i(TAG, "Entering Count 2 = " + progressCount);
                    Log.d(TAG, "SNConvert2MP4");
                    // result keeps only the last frame's return value; with no frames it stays 0.
                    result = SNConvert2MP4(Frames_Queue.remove(), s32Width, s32Height);
                    publishProgress(progressCount);
                }
            }

            // drain the remaining frames
            while(Frames_Queue.peek()!= null){
                progressCount++;
                Log.i(TAG, "Entering Count 2 = " + progressCount);
                Log.d(TAG, "SNConvert2MP4");
                result = SNConvert2MP4(Frames_Queue.remove(), s32Width, s32Height);
                publishProgress(progressCount);
            }
            return result;
        }

        protected void onProgressUpdate(Integer... progress) {
            Log.i(TAG, "onProgressUpdate: progress" + progress[0]);
            mListener.onConvertProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Always true here, since doInBackground only gets past its first loop once isDecoding
            // is false.
            if(isDecoding == false){
                Log.d(TAG, "SNConvert2MP4_deinit");
                // Runs on the UI thread after every queued frame has been encoded.
                SNConvert2MP4_deinit( s32Width, s32Height );
                mListener.onConvertCompleted(result);
            }
        }
    }
}
