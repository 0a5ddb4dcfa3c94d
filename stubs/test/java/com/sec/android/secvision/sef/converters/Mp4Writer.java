/*
 * Replacement for the MP4Converter library's encoder (a device library that can't be had here):
 * writes H.264 video, and optionally a PCM sound track, into an MP4 file with the served encoder
 * org.jcodec. Frames come in as RGBA bytes, turned clockwise by the rotation they are given.
 */
package com.sec.android.secvision.sef.converters;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.encode.H264FixedRateControl;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.ColorUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

class Mp4Writer {
    /** The sound track's format: signed 16-bit little-endian mono PCM at 16 kHz. */
    static final AudioFormat AUDIO = AudioFormat.MONO_S16_LE(16000);
    /** Bits per macroblock for HIGH_QUALITY, MEDIUM_QUALITY and LOW_QUALITY. */
    private static final int[] BITS_PER_MACROBLOCK = {1024, 512, 256};

    private final SeekableByteChannel mChannel;
    private final MP4Muxer mMuxer;
    private final H264Encoder mEncoder;
    private final int mWidth;
    private final int mHeight;
    private final int mRotation;
    private final int mFrameRate;
    private MuxerTrack mVideo;
    private int mFrames;

    Mp4Writer(String outputFile, int width, int height, int rotation, int quality, int frameRate) throws IOException {
        mChannel = NIOUtils.writableChannel(new File(outputFile));
        mMuxer = MP4Muxer.createMP4MuxerToChannel(mChannel);
        mEncoder = new H264Encoder(new H264FixedRateControl(
                BITS_PER_MACROBLOCK[Math.max(0, Math.min(quality, BITS_PER_MACROBLOCK.length - 1))]));
        mWidth = width;
        mHeight = height;
        mRotation = ((rotation % 360) + 360) % 360;
        mFrameRate = frameRate;
    }

    int frames() {
        return mFrames;
    }

    /** Encodes one frame of width × height RGBA bytes */
    void addFrame(byte[] rgba) throws IOException {
        boolean turned = mRotation == 90 || mRotation == 270;
        int outWidth = turned ? mHeight : mWidth;
        int outHeight = turned ? mWidth : mHeight;
        Picture rgb = Picture.create(outWidth, outHeight, ColorSpace.RGB);
        byte[] plane = rgb.getPlaneData(0);
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                int ox = x, oy = y;
                if (mRotation == 90) {
                    ox = mHeight - 1 - y;
                    oy = x;
                } else if (mRotation == 180) {
                    ox = mWidth - 1 - x;
                    oy = mHeight - 1 - y;
                } else if (mRotation == 270) {
                    ox = y;
                    oy = mWidth - 1 - x;
                }
                int src = (y * mWidth + x) * 4;
                int dst = (oy * outWidth + ox) * 3;
                for (int c = 0; c < 3; c++) {
                    plane[dst + c] = (byte) ((rgba[src + c] & 0xff) - 128);
                }
            }
        }
        Picture yuv = Picture.create(outWidth, outHeight, ColorSpace.YUV420J);
        ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J).transform(rgb, yuv);
        if (mVideo == null) {
            mVideo = mMuxer.addVideoTrack(Codec.H264,
                    VideoCodecMeta.createSimpleVideoCodecMeta(new Size(outWidth, outHeight), ColorSpace.YUV420J));
        }
        VideoEncoder.EncodedFrame frame = mEncoder.encodeFrame(yuv, ByteBuffer.allocate(mEncoder.estimateBufferSize(yuv)));
        mVideo.addFrame(Packet.createPacket(frame.getData(), mFrames, mFrameRate, 1, mFrames,
                frame.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
        mFrames++;
    }

    /** Adds a sound track of PCM bytes in the AUDIO format */
    void addAudio(byte[] pcm) throws IOException {
        mMuxer.addPCMAudioTrack(AUDIO).addSamples(ByteBuffer.wrap(pcm));
    }

    void finish() throws IOException {
        try {
            mMuxer.finish();
        } finally {
            mChannel.close();
        }
    }
}
