/*
 * Round-trips a virtual tour through the SEF container. encodeTour, also used by the converter
 * test, writes the photos from Tours.photos into an images folder, then has
 * VirtualTourDataManager.encodeSEF pack them with three templates into tour.jpg. Decoding must
 * give back a four-image sweep whose transitions match those templates. A file without a tour, or
 * with its header's byte 3 overwritten, must decode to null.
 */
package com.sec.android.secvision.solutions.virtualtour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dordefen.sweep.Sweep;
import com.dordefen.sweep.Template;
import com.dordefen.sweep.TemplateManager;
import com.dordefen.sweep.Tours;
import com.sec.android.secvision.sef.SEF;
import com.sec.android.secvision.sef.TestJpegs;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VirtualTourDataManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A tour of a forward walk, a 30 degree right turn and a 90 degree left turn. */
    public static File encodeTour(File root) throws Exception {
        File images = new File(root, "images");
        images.mkdirs();
        byte[][] photos = Tours.photos(4, 64, 48);
        for (int i = 0; i < photos.length; i++) {
            // Files are named by index, 0.jpg upward, in the order the photos were made.
            TestJpegs.write(new File(images, i + ".jpg"), photos[i]);
        }
        TemplateManager manager = Tours.templates();
        Template[] templates = {manager.getTemplate(Tours.FORWARD_WALK), manager.getTemplate(Tours.TURN_RIGHT_30),
                manager.getTemplate(Tours.TURN_LEFT_90_HORIZONTAL)};
        File tour = new File(root, "tour.jpg");
        // encodeSEF returns 1 on success. The 4 passed here matches the number of photos written,
        // and the last three arguments are null.
        assertEquals(1, new VirtualTourDataManager().encodeSEF(tour.getPath(), images.getPath(), 4, templates,
                null, null, null));
        return tour;
    }

    @Test
    public void encodedTourDecodesToTheSameSweep() throws Exception {
        File tour = encodeTour(folder.getRoot());
        // Encoding deletes the images folder it read from.
        assertFalse(new File(folder.getRoot(), "images").exists());
        assertEquals(2128, SEF.getMajorDataType(tour.getPath()));
        // The tour file holds five entries, its first being type 2128.
        assertEquals(5, SEF.getSEFDataCount(tour));

        Sweep sweep = new VirtualTourDataManager().decodeSEF(tour.getPath());
        assertNotNull(sweep);
        assertEquals(4, sweep.size());
        // The forward walk has no rotation, the right turn gives a positive angle and the left
        // turn a negative one.
        assertFalse(sweep.getTransition(0).isRotation());
        assertTrue(sweep.getTransition(1).getRotationAngle() > 0);
        assertTrue(sweep.getTransition(2).getRotationAngle() < 0);
        assertEquals(64, sweep.getImageWidth());
    }

    @Test
    public void aFileThatIsNoTourGivesNull() throws Exception {
        File plain = TestJpegs.jpegFile(folder.newFile("plain.jpg"), 16, 16);
        assertNull(new VirtualTourDataManager().decodeSEF(plain.getPath()));
        SEF.addSEFData(plain, "FocusShot_1", new byte[8], 1, 1);
        assertNull(new VirtualTourDataManager().decodeSEF(plain.getPath()));
    }

    @Test
    public void aHeaderThatClaimsMoreImagesThanTheFileHoldsGivesNull() throws Exception {
        File tour = encodeTour(folder.getRoot());
        byte[] header = SEF.getSEFData(tour, SEF.listKeyNames(tour)[0]);
        // Byte 3 of the first entry's data is set to 9 and stored back under the same key and
        // type. decodeSEF must then give null rather than a sweep.
        header[3] = 9;
        SEF.addSEFData(tour, SEF.listKeyNames(tour)[0], header, 2128, 1);
        assertNull(new VirtualTourDataManager().decodeSEF(tour.getPath()));
    }
}
