/*
 * Checks the list screen over DCIM/Camera in external storage. With two shots there, the list
 * holds exactly their names, and tapping shot.jpg starts the viewer with that file's absolute path
 * in the "inputfile" extra. With no shots, a toast reads "No Files in " plus the folder path, and
 * the folder exists afterwards.
 */
package com.sec.android.ofviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SefListActivityTest {

    @Test
    public void listsTheCameraFolderAndOpensTheTappedFile() throws Exception {
        File shot = FocusShots.shoot("shot.jpg", 3, 0);
        FocusShots.shoot("other.jpg", 4, 0);
        SefListActivity list = Robolectric.buildActivity(SefListActivity.class).setup().get();
        ViewerStart.settleLooper();
        // The list is found as the first child of the activity's content frame, not by an id.
        ListView view = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        // Entries are gathered into a set because their order is not checked; the index of
        // shot.jpg is kept for the tap.
        Set<Object> entries = new HashSet<>();
        int at = -1;
        for (int i = 0; i < view.getCount(); i++) {
            entries.add(view.getItemAtPosition(i));
            if ("shot.jpg".equals(view.getItemAtPosition(i))) at = i;
        }
        assertEquals(Set.of("shot.jpg", "other.jpg"), entries);
        // The click passes a null view and uses the same index as both position and id.
        view.performItemClick(null, at, at);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(SEFViewerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(shot.getAbsolutePath(), started.getStringExtra("inputfile"));
    }

    @Test
    public void anEmptyFolderSaysSo() throws Exception {
        Robolectric.buildActivity(SefListActivity.class).setup();
        ViewerStart.settleLooper();
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // The message is compared literally, so it must join the text and the File's path exactly
        // as written here.
        assertEquals("No Files in " + camera, ShadowToast.getTextOfLatestToast());
        assertTrue(camera.isDirectory());
    }
}
