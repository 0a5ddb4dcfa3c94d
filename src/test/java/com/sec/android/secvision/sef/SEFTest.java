/*
 * Tests the SEF container kept after a JPEG's picture bytes. makeSefFile writes a 32×24 picture,
 * keeps its bytes, and adds three keyed entries with their data types, each add returning 1. The
 * tests read entries back by key, replace one in place, and check they survive an EXIF rewrite.
 * They also copy every entry to another JPEG, add an entry whose data file is the target itself,
 * take the first entry's type as the major type, and find audio bytes by offset. Plain, missing
 * and truncated files must give empty or failing answers.
 */
package com.sec.android.secvision.sef;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SEFTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File sef;
    private byte[] picture;

    @Before
    public void makeSefFile() throws IOException {
        sef = TestJpegs.jpegFile(folder.newFile("shot.jpg"), 32, 24);
        picture = Files.readAllBytes(sef.toPath());
        // The order of these three adds is the order listKeyNames must report.
        assertEquals(1, SEF.addSEFData(sef, "FocusShot_1", new byte[] {1, 2, 3}, 1, 1));
        assertEquals(1, SEF.addSEFData(sef, "FocusShot_Meta_Info", new byte[] {4, 5}, 0x840, 1));
        assertEquals(1, SEF.addSEFData(sef, "FocusShot_Map", new byte[] {6}, 1, 1));
    }

    @Test
    public void addedEntriesAreListedInOrderAndRead() throws IOException {
        assertTrue(SEF.isSEFFile(sef));
        assertEquals(3, SEF.getSEFDataCount(sef.getPath()));
        assertArrayEquals(new String[] {"FocusShot_1", "FocusShot_Meta_Info", "FocusShot_Map"},
                SEF.listKeyNames(sef));
        assertArrayEquals(new byte[] {4, 5}, SEF.getSEFData(sef.getPath(), "FocusShot_Meta_Info"));
        assertPictureIntact(sef);
    }

    @Test
    public void replacingAnEntryKeepsItsPlaceAndThePicture() throws IOException {
        // A five-byte replacement for a three-byte entry must keep the key first and leave the
        // later entries readable.
        SEF.addSEFData(sef, "FocusShot_1", new byte[] {9, 9, 9, 9, 9}, 1, 1);
        assertArrayEquals(new String[] {"FocusShot_1", "FocusShot_Meta_Info", "FocusShot_Map"},
                SEF.listKeyNames(sef.getPath()));
        assertArrayEquals(new byte[] {9, 9, 9, 9, 9}, SEF.getSEFData(sef, "FocusShot_1"));
        assertArrayEquals(new byte[] {6}, SEF.getSEFData(sef, "FocusShot_Map"));
        // The first picture.length bytes are still exactly the original JPEG, so entries are
        // stored only after the picture.
        assertArrayEquals(picture, Arrays.copyOf(Files.readAllBytes(sef.toPath()), picture.length));
    }

    @Test
    public void entriesSurviveAnExifEditOfThePicture() throws IOException {
        // saveAttributes rewrites the file with new orientation and make tags, changing the
        // picture's header. The entries must still be found afterwards.
        ExifInterface exif = new ExifInterface(sef.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.setAttribute(ExifInterface.TAG_MAKE, "a camera with a long name");
        exif.saveAttributes();
        assertEquals(6, new ExifInterface(sef.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertArrayEquals(new byte[] {4, 5}, SEF.getSEFData(sef, "FocusShot_Meta_Info"));
        assertArrayEquals(new byte[] {6}, SEF.getSEFData(sef, "FocusShot_Map"));
    }

    @Test
    public void copyAllAppendsEveryEntryToAPlainJpeg() throws IOException {
        File plain = TestJpegs.jpegFile(folder.newFile("out.jpg"), 16, 16);
        // The return value is the number of entries copied, and the target's keys then match the
        // source's in order.
        assertEquals(3, SEF.copyAllSEFData(sef, plain));
        assertArrayEquals(SEF.listKeyNames(sef), SEF.listKeyNames(plain));
        assertArrayEquals(new byte[] {1, 2, 3}, SEF.getSEFData(plain, "FocusShot_1"));
        // The target keeps its own 16-pixel-wide picture.
        assertEquals(16, BitmapFactory.decodeFile(plain.getPath()).getWidth());
    }

    @Test
    public void dataFileMayBeTheTargetItself() throws IOException {
        File target = TestJpegs.jpegFile(folder.newFile("0.jpg"), 8, 8);
        byte[] before = Files.readAllBytes(target.toPath());
        // Data file and target are the same path, so the entry holds the file's bytes as they were
        // before the add.
        assertEquals(1, SEF.addSEFDataFile(target.getPath(), "first", target.getPath(), 1, 1));
        assertArrayEquals(before, SEF.getSEFData(target, "first"));
        // A data file that does not exist makes the add return -1.
        assertEquals(-1, SEF.addSEFDataFile(target.getPath(), "gone", folder.getRoot() + "/none.jpg", 1, 1));
    }

    @Test
    public void majorTypeIsTheFirstEntrysAndAnyTypeIsFound() throws IOException {
        File tour = TestJpegs.jpegFile(folder.newFile("tour.jpg"), 8, 8);
        SEF.addSEFData(tour, "header", new byte[4], 2128, 1);
        SEF.addSEFData(tour, "image", new byte[4], 1, 1);
        // The major type follows the first entry added, here 2128, even though a type-1 entry
        // follows. hasDataType looks at every entry.
        assertEquals(2128, SEF.getMajorDataType(tour.getPath()));
        assertTrue(SEF.hasDataType(tour.getPath(), 1));
        assertFalse(SEF.hasDataType(tour.getPath(), 2160));
        assertEquals(1, SEF.getMajorDataType(sef.getPath()));
    }

    @Test
    public void audioOffsetsPointAtTheAudioBytes() throws IOException {
        byte[] audio = {10, 20, 30, 40, 50, 60};
        SEF.addSEFData(sef, "Sound_Shot", audio, 2160, 1);
        SEF.QdioJPEGData qdio = SEF.checkAudioInJPEG(sef.getPath());
        assertNotNull(qdio);
        byte[] whole = Files.readAllBytes(sef.toPath());
        // The start offset and length index the whole file's bytes directly and cover exactly the
        // audio entry.
        assertArrayEquals(audio, Arrays.copyOfRange(whole, qdio.getStartOffset(0),
                qdio.getStartOffset(0) + qdio.getLength(0)));
        // A path that does not exist gives null rather than an exception.
        assertNull(SEF.checkAudioInJPEG(folder.getRoot() + "/shot.jpg.missing"));
        SEF.addSEFData(sef, "Sound_Shot", audio, 1, 1);
        // Re-adding Sound_Shot with type 1 makes the search give null, so the entry's type, not
        // its key, is what counts.
        assertNull(SEF.checkAudioInJPEG(sef.getPath()));
    }

    @Test
    public void plainMissingAndTruncatedFilesHaveNoEntries() throws IOException {
        File plain = TestJpegs.jpegFile(folder.newFile("plain.jpg"), 8, 8);
        File missing = new File(folder.getRoot(), "missing.jpg");
        // For a plain JPEG and for a path that does not exist, every query gives its empty answer
        // (false, 0, null, -1), and getSEFData throws IOException.
        for (File file : new File[] {plain, missing}) {
            assertFalse(SEF.isSEFFile(file));
            assertEquals(0, SEF.getSEFDataCount(file));
            assertNull(SEF.listKeyNames(file));
            assertEquals(-1, SEF.getMajorDataType(file.getPath()));
            assertNull(SEF.checkAudioInJPEG(file.getPath()));
            assertGetFails(file, "FocusShot_1");
        }
        // Copying from a file with no entries returns -1, as does adding to a missing file.
        assertEquals(-1, SEF.copyAllSEFData(plain, sef));
        assertEquals(-1, SEF.addSEFData(missing, "k", new byte[1], 1, 1));
        assertGetFails(sef, "NoSuchKey");

        // Cut into the directory, then patch the end back on: the directory runs short.
        byte[] whole = Files.readAllBytes(sef.toPath());
        // For a file of length n, the last 20 bytes are saved, the file is cut to n - 30, and
        // those 20 bytes are written at n - 30. The file ends n - 10 long with its tail intact but
        // 10 bytes gone from before it.
        byte[] end = Arrays.copyOfRange(whole, whole.length - 20, whole.length);
        RandomAccessFile cut = new RandomAccessFile(sef, "rw");
        cut.setLength(whole.length - 30);
        cut.seek(whole.length - 30);
        cut.write(end);
        cut.close();
        // The damaged file reports no entries at all rather than a partial list.
        assertEquals(0, SEF.getSEFDataCount(sef));
        assertGetFails(sef, "FocusShot_1");
        assertFalse(SEF.hasDataType(sef.getPath(), 1));
    }

    /**
     * Passes only when getSEFData throws IOException; a normal return fails, and any other
     * exception escapes and errors the test.
     */
    private static void assertGetFails(File file, String key) {
        try {
            SEF.getSEFData(file, key);
            fail("read '" + key + "' from " + file);
        } catch (IOException expected) {
        }
    }

    private void assertPictureIntact(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        // 32×24 is the size makeSefFile gave the picture.
        assertEquals(32, bitmap.getWidth());
        assertEquals(24, bitmap.getHeight());
    }
}
