/*
 * Checks that SEFConverter.convertToMP4 turns a virtual tour or a sound shot into an MP4, reading
 * the output back with jcodec's MP4 demuxer. The nested Listener records every progress value and
 * the completion code, and await() blocks the test until that code arrives. Files with nothing to
 * convert must complete with 0 and leave no MP4 content. A tour header that holds no tour must
 * complete with -1.
 */
package com.sec.android.secvision.sef.converters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sec.android.secvision.sef.SEF;
import com.sec.android.secvision.sef.SEFConverter;
import com.sec.android.secvision.sef.TestJpegs;
import com.sec.android.secvision.solutions.virtualtour.VirtualTourDataManagerTest;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SEFConverterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Records what the converter reports. */
    static class Listener implements SEFConverter.OnConvertListener {
        /**
         * Progress values in the order they arrive; the tests read the first and last ones.
         */
        final List<Integer> progress = new ArrayList<Integer>();
        /**
         * Stays null until completion; await polls it for that.
         */
        Integer result;

        @Override
        public void onConvertProgress(int value) {
            progress.add(value);
        }

        @Override
        public void onConvertCompleted(int value) {
            result = value;
        }

        /** Lets the main looper and the background work run until the conversion completes. */
        Listener await() throws InterruptedException {
            // Caps the wait at 60 seconds, advancing the looper 100 ms at a time and sleeping 5 ms
            // so other threads get to run.
            long end = System.currentTimeMillis() + 60000;
            while (result == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(5);
            }
            // Failing here, rather than waiting forever, reports a conversion that never
            // completed.
            assertNotNull("completed", result);
            return this;
        }
    }

    private static MP4Demuxer demux(File mp4) throws Exception {
        return MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4));
    }

    @Test
    public void aTourBecomesAVideoOfItsAutodrive() throws Exception {
        File tour = VirtualTourDataManagerTest.encodeTour(folder.getRoot());
        File mp4 = new File(folder.getRoot(), "tour.mp4");
        Listener listener = new Listener();
        SEFConverter.convertToMP4(tour.getPath(), mp4.getPath(), listener);
        listener.await();

        assertEquals(Integer.valueOf(0), listener.result);
        // The last progress value is taken as the frame count, since the demuxed video must hold
        // exactly that many frames. The first value must be 0.
        int frames = listener.progress.get(listener.progress.size() - 1);
        assertTrue(frames > 10);
        assertEquals(0, (int) listener.progress.get(0));
        MP4Demuxer demuxer = demux(mp4);
        assertEquals(frames, demuxer.getVideoTrack().getMeta().getTotalFrames());
        // 64 is the width of the photos encodeTour packs.
        assertEquals(64, demuxer.getVideoTrack().getMeta().getVideoCodecMeta().getSize().getWidth());
    }

    @Test
    public void aSoundShotBecomesAVideoWithItsSound() throws Exception {
        File shot = TestJpegs.jpegFile(folder.newFile("shot.jpg"), 32, 24);
        byte[] audio = new byte[16000];
        // Each byte is i * 7 cut to a byte, so the first audio packet must begin 0, 7, 14 … 49,
        // showing the samples pass through unchanged.
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) (i * 7);
        }
        SEF.addSEFData(shot, "Sound_Shot_000", audio, 2160, 1);
        File mp4 = new File(folder.getRoot(), "shot.mp4");
        Listener listener = new Listener();
        SEFConverter.convertToMP4(shot.getPath(), mp4.getPath(), listener);
        listener.await();

        assertEquals(Integer.valueOf(0), listener.result);
        // A sound shot reports exactly two progress values.
        assertEquals(2, listener.progress.size());
        MP4Demuxer demuxer = demux(mp4);
        // Half a second of 16 kHz 16-bit audio: five frames at 10 a second.
        assertEquals(5, demuxer.getVideoTrack().getMeta().getTotalFrames());
        DemuxerTrack sound = demuxer.getAudioTracks().get(0);
        // Duration is compared within a hundredth of a second.
        assertEquals(0.5, sound.getMeta().getTotalDuration(), 0.01);
        Packet packet = sound.nextFrame();
        byte[] first = new byte[8];
        ByteBuffer data = packet.getData();
        data.get(first);
        assertArrayEquals(new byte[] {0, 7, 14, 21, 28, 35, 42, 49}, first);
    }

    @Test
    public void filesThatCantBeConvertedComplete() throws Exception {
        File empty = TestJpegs.jpegFile(folder.newFile("empty.jpg"), 16, 16);
        // An empty audio entry, a plain JPEG and an entry of an unconvertible type must each
        // complete with 0.
        SEF.addSEFData(empty, "Sound_Shot_000", new byte[0], 2160, 1);
        File plain = TestJpegs.jpegFile(folder.newFile("plain.jpg"), 16, 16);
        File other = TestJpegs.jpegFile(folder.newFile("other.jpg"), 16, 16);
        SEF.addSEFData(other, "FocusShot_1", new byte[4], 1, 1);
        for (File file : new File[] {empty, plain, other}) {
            File mp4 = new File(folder.getRoot(), file.getName() + ".mp4");
            Listener listener = new Listener();
            SEFConverter.convertToMP4(file.getPath(), mp4.getPath(), listener);
            assertEquals(Integer.valueOf(0), listener.await().result);
            // Each leaves either no output file or an empty one.
            assertTrue(!mp4.exists() || mp4.length() == 0);
        }
        // A tour's header that holds no tour completes with the converter's failure.
        File noTour = TestJpegs.jpegFile(folder.newFile("notour.jpg"), 16, 16);
        // The header entry is twenty zero bytes stored under type 2128.
        SEF.addSEFData(noTour, "VirtualTourHeader.bin", new byte[20], 2128, 1);
        Listener listener = new Listener();
        SEFConverter.convertToMP4(noTour.getPath(), new File(folder.getRoot(), "notour.mp4").getPath(), listener);
        assertEquals(Integer.valueOf(-1), listener.await().result);
    }
}
