/*
 * Replacement for SoundShotConverter's native calls (the MP4Converter library, a device library
 * that can't be had here): an MP4 of the input JPEG's picture, with the sound shot's audio bytes
 * as its sound track, written by Mp4Writer. The audio is taken as Mp4Writer.AUDIO (16-bit mono
 * PCM at 16 kHz), and the picture lasts as long as it does. The icon, where its file exists,
 * marks the picture's top left corner.
 */
package com.sec.android.secvision.sef.converters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.sec.android.secvision.sef.SEF;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoundShotConverter.class)
public class ShadowSoundShotConverter {
    private static final int FRAME_RATE = 10;
    private volatile boolean mStopped;

    /** 0 on success, -1 when the input can't be read or the output written, 1 when stopped. */
    @Implementation
    protected int startProcessing(ConverterObject converter) {
        mStopped = false;
        Bitmap picture = BitmapFactory.decodeFile(converter.mInputFilename);
        if (picture == null || converter.mAudioOffset <= 0 || converter.mAudioLength <= 0) {
            return -1;
        }
        try {
            byte[] audio = new byte[converter.mAudioLength];
            RandomAccessFile in = new RandomAccessFile(converter.mInputFilename, "r");
            try {
                in.seek(converter.mAudioOffset);
                in.readFully(audio);
            } finally {
                in.close();
            }
            Bitmap frame = picture.copy(Bitmap.Config.ARGB_8888, true);
            Bitmap icon = converter.mIconFileName == null ? null : BitmapFactory.decodeFile(converter.mIconFileName);
            if (icon != null) {
                new Canvas(frame).drawBitmap(icon, 0, 0, null);
            }
            ByteBuffer rgba = ByteBuffer.allocate(frame.getByteCount());
            frame.copyPixelsToBuffer(rgba);

            Mp4Writer writer = new Mp4Writer(converter.mOutputFilename, frame.getWidth(), frame.getHeight(), 0, 0,
                    FRAME_RATE);
            int samples = Mp4Writer.AUDIO.bytesToFrames(audio.length);
            int frames = Math.max(1, (int) Math.ceil(samples * (double) FRAME_RATE / Mp4Writer.AUDIO.getSampleRate()));
            for (int i = 0; i < frames && !mStopped; i++) {
                writer.addFrame(rgba.array());
            }
            writer.addAudio(audio);
            writer.finish();
            return mStopped ? 1 : 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Stops a startProcessing that is under way; 0. */
    @Implementation
    protected int stopProcessing() {
        mStopped = true;
        return 0;
    }

    /** 0 when the input is a JPEG that carries a sound shot's audio, -1 otherwise. */
    @Implementation
    protected int getInputParamerterAnalysis(String inputFile, int recordingMode, int outputResolution,
                                             int deblockingMode) {
        return BitmapFactory.decodeFile(inputFile) != null && SEF.checkAudioInJPEG(inputFile) != null ? 0 : -1;
    }
}
