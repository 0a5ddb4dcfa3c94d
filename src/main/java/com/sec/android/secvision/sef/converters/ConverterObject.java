/*
 * Holds the settings for one conversion. They are filled in through the setters and read directly
 * from the package-private fields by code in the same package. Anything not set keeps Java's
 * default: null for the file names and 0 for the numbers.
 */
package com.sec.android.secvision.sef.converters;

/**
 * What the MP4 encoder is given for one conversion: the input, output and icon files, the output
 * resolution, where the audio lies in the input, and the transcode mode.
 */
public class ConverterObject {
    String mInputFilename;
    String mOutputFilename;
    String mIconFileName;
    int mOutputFileResolution;
    int mAudioOffset;
    int mAudioLength;
    int mTranscodeMode;

    public void setInputFilename(String inputFilename) {
        mInputFilename = inputFilename;
    }

    public void setOutputFilename(String outputFilename) {
        mOutputFilename = outputFilename;
    }

    public void setIconFileName(String iconFileName) {
        mIconFileName = iconFileName;
    }

    public void setOutputFileResolution(int outputFileResolution) {
        mOutputFileResolution = outputFileResolution;
    }

    public void setAudioOffset(int audioOffset) {
        mAudioOffset = audioOffset;
    }

    public void setAudioLength(int audioLength) {
        mAudioLength = audioLength;
    }

    public void setTranscodeMode(int transcodeMode) {
        mTranscodeMode = transcodeMode;
    }
}
