/*
 * Builds the two kinds of file that the SEF libraries write and turns each into MP4. The folder's
 * JPEGs are sorted and copied under numbered names into out/tour-images. They are then joined by
 * one forward-walk template per gap and encoded into out/tour.jpg. A copy of the first JPEG gets a
 * generated tone added as SEF data and becomes out/soundshot.jpg. convert hands each file to
 * SEFConverter and pumps the Robolectric main looper until the converter reports completion or two
 * minutes pass.
 */
package com.sec.android.secvision.examples;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dordefen.sweep.Template;
import com.dordefen.sweep.TemplateManager;
import com.sec.android.secvision.sef.SEF;
import com.sec.android.secvision.sef.SEFConverter;
import com.sec.android.secvision.solutions.virtualtour.VirtualTourDataManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SEF and virtual-tour libraries' example, run under Robolectric:
 * mvn -q test -Dtest=LibrariesExample -Dimages=FOLDER [-Dout=target/example]
 * Makes a virtual tour of FOLDER's JPEGs (forward walks between them, in name order) and a sound
 * shot of the first one (half a second of a 440 Hz tone, 16-bit mono PCM at 16 kHz), converts
 * both to MP4 and prints what the converter reports and the files written.
 */
@RunWith(RobolectricTestRunner.class)
public class LibrariesExample {
    /**
     * Read with a plain FileInputStream, so this path must exist on the machine that runs the
     * test.
     */
    private static final String TEMPLATES = "/system/cameradata/secvision/virtualtour/TransitionTemplates.ttf";
    /**
     * The template id looked up in that file for every transition.
     */
    private static final int FORWARD_WALK = 16;

    @Test
    public void run() throws Exception {
        // listFiles gives null when the path is not a readable folder, such as the empty default;
        // the suffix test is lower-cased, so .JPG counts but .jpeg does not.
        File[] jpegs = new File(System.getProperty("images", "")).listFiles((dir, name) -> name.toLowerCase().endsWith(".jpg"));
        if (jpegs == null || jpegs.length < 2) {
            throw new IllegalArgumentException("-Dimages must name a folder with two or more JPEGs");
        }
        // Sorting the Files orders them by path, which within one folder is name order; the tour
        // follows this order.
        Arrays.sort(jpegs);
        File out = new File(System.getProperty("out", "target/example"));
        File work = new File(out, "tour-images");
        work.mkdirs();
        for (int i = 0; i < jpegs.length; i++) {
            // The copies are named 0.jpg, 1.jpg and so on by sorted position; REPLACE_EXISTING
            // lets a later run overwrite them.
            Files.copy(jpegs[i].toPath(), new File(work, i + ".jpg").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        // n images make n - 1 transitions, one per consecutive pair: five JPEGs need four
        // templates.
        Template[] templates = new Template[jpegs.length - 1];
        InputStream is = new FileInputStream(TEMPLATES);
        // Every slot holds the same Template object, and every slot is null when the file has no
        // template 16.
        Arrays.fill(templates, TemplateManager.createTemplateManager(is).getTemplate(FORWARD_WALK));
        is.close();
        File tour = new File(out, "tour.jpg");
        int encoded = new VirtualTourDataManager().encodeSEF(tour.getPath(), work.getPath(), jpegs.length, templates,
                null, null, null);
        System.out.println("encodeSEF " + tour + ": " + encoded);
        convert(tour, new File(out, "tour.mp4"));

        File shot = new File(out, "soundshot.jpg");
        Files.copy(jpegs[0].toPath(), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // 16000 bytes are 8000 16-bit samples, which is half a second at 16 kHz.
        byte[] tone = new byte[16000];
        for (int i = 0; i < tone.length / 2; i++) {
            // Sample i lies at i/16000 seconds: for i = 10 the phase is 0.275 cycles, and 8000 *
            // sin(1.728) gives about 7901, well inside a short's range.
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            // Low byte first, then high byte, so the PCM is little-endian; the arithmetic shift
            // keeps the sign in the high byte.
            tone[2 * i] = (byte) sample;
            tone[2 * i + 1] = (byte) (sample >> 8);
        }
        SEF.addSEFData(shot, "Sound_Shot_000", tone, 2160, 1);
        convert(shot, new File(out, "soundshot.mp4"));

        // The tour-images folder is listed along with the files.
        for (File file : out.listFiles()) {
            System.out.println(file + " " + file.length() + " bytes");
        }
    }

    private static void convert(File source, File mp4) throws InterruptedException {
        // A one-slot array lets the anonymous listener hand its value back; it stays null until
        // onConvertCompleted runs.
        final Integer[] result = new Integer[1];
        SEFConverter.convertToMP4(source.getPath(), mp4.getPath(), new SEFConverter.OnConvertListener() {
            @Override
            public void onConvertProgress(int progress) {
                System.out.println("  progress " + progress);
            }

            @Override
            public void onConvertCompleted(int value) {
                result[0] = value;
            }
        });
        long end = System.currentTimeMillis() + 120000;
        // Waits at most 120 seconds; each turn advances the paused main looper's clock by 100 ms,
        // running what was posted to it, then sleeps 5 ms of real time for other threads.
        while (result[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        // Prints null when the deadline passed without a completion.
        System.out.println("convertToMP4 " + source.getName() + " -> " + mp4.getName() + ": " + result[0]);
    }
}
