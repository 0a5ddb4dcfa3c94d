/*
 * Replacement for VirtualTourConverter's native MP4 calls (the MP4Converter library, a device
 * library that can't be had here): the frames go to Mp4Writer.
 */
package com.sec.android.secvision.sef.converters;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VirtualTourConverter.class)
public class ShadowVirtualTourConverter {
    private static Mp4Writer sWriter;

    /** Opens the output for width × height frames at the frame rate; 0, or -1 when it can't. */
    @Implementation
    protected static synchronized int SNConvert2MP4_init(int width, int height, String outputfile, int rotation,
                                                         int quality, int frameRate) {
        try {
            sWriter = new Mp4Writer(outputfile, width, height, rotation, quality, frameRate);
            return 0;
        } catch (IOException e) {
            sWriter = null;
            return -1;
        }
    }

    /** Encodes one frame of width × height RGBA bytes; 0, or -1 when it can't. */
    @Implementation
    protected static synchronized int SNConvert2MP4(byte[] frame, int width, int height) {
        if (sWriter == null || frame == null || frame.length < width * height * 4) {
            return -1;
        }
        try {
            sWriter.addFrame(frame);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Finishes the file; the number of frames written, or -1 when nothing was open. */
    @Implementation
    protected static synchronized int SNConvert2MP4_deinit(int width, int height) {
        if (sWriter == null) {
            return -1;
        }
        try {
            sWriter.finish();
            return sWriter.frames();
        } catch (IOException e) {
            return -1;
        } finally {
            sWriter = null;
        }
    }
}
