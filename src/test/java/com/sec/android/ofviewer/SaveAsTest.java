/*
 * Drives the viewer's save-as menu item under Robolectric. The first test checks that a plain save
 * writes a second JPEG, named by date and time, into the camera folder, shows a toast and keeps
 * the viewer open. The second test sets the device name to "kfamily", after which save-as asks for
 * a name instead. That name field strips bad characters, caps length at 50, disables the positive
 * button on blank input and refuses a name already taken. Each step settles the main looper before
 * it looks at toasts, the dialog or files.
 */
package com.sec.android.ofviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveAsTest {

    @Test
    public void saveAsWritesATimestampedJpegBesideTheFile() throws Exception {
        File file = FocusShots.shoot("shot.jpg", 3, 0);
        SEFViewerActivity viewer = FocusShots.open(file).get();
        shadowOf(viewer).clickMenuItem(R.id.menu_save_as);
        ViewerStart.settleLooper();
        String[] names = ViewerStart.cameraFolder().list();
        // Digits sort ahead of letters, so after sorting the timestamped name is names[0] and
        // shot.jpg is names[1]. The count of 2 means nothing else was written.
        Arrays.sort(names);
        assertEquals(2, names.length);
        assertTrue(names[0], Pattern.matches("\\d{8}_\\d{6}\\.jpg", names[0]));
        assertEquals(viewer.getString(R.string.picture_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void theNameDialogRefusesBadNames() throws Exception {
        // With this device name, save-as opens a name dialog. Without it, as in the first test,
        // the copy is written at once.
        ShadowBuild.setDevice("kfamily");
        // A taken.jpg placed beside the shot is what the duplicate-name step later runs into.
        FocusShots.shoot("taken.jpg", 3, 0);
        SEFViewerActivity viewer = FocusShots.open(FocusShots.shoot("shot.jpg", 3, 0)).get();
        shadowOf(viewer).clickMenuItem(R.id.menu_save_as);
        ViewerStart.settleLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = ViewerStart.find(ViewerStart.dialogView(), EditText.class);
        assertTrue(Pattern.matches("\\d{8}_\\d{6}", name.getText()));

        // Bad characters are removed as they are set, so "a/b:c" keeps "abc" and a toast names the
        // problem. A string of nothing but the sun symbol ends up empty the same way.
        name.setText("a/b:c");
        assertEquals("abc", name.getText().toString());
        assertEquals(viewer.getString(R.string.invalid_character), ShadowToast.getTextOfLatestToast());
        // Clearing the toast first means the next check cannot pass on the toast left from this
        // step.
        ShadowToast.reset();
        name.setText("sun\u2600");
        assertEquals("", name.getText().toString());
        assertEquals(viewer.getString(R.string.invalid_character), ShadowToast.getTextOfLatestToast());

        // Sixty characters are cut to fifty, and the toast is the max-length message with 50
        // formatted into it.
        name.setText("x".repeat(60));
        assertEquals(50, name.getText().length());
        assertEquals(String.format(viewer.getString(R.string.edit_text_max_length), 50), ShadowToast.getTextOfLatestToast());

        // A name made only of spaces counts as empty, so the positive button is disabled.
        name.setText("  ");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        // Clashing with taken.jpg gives the already-exists toast and leaves the dialog open for
        // another try.
        name.setText("taken");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ViewerStart.settleLooper();
        assertEquals(viewer.getString(R.string.file_name_already_exits), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // A free name closes the dialog and writes a non-empty mine.jpg into the camera folder.
        name.setText("mine");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ViewerStart.settleLooper();
        assertFalse(dialog.isShowing());
        assertTrue(new File(ViewerStart.cameraFolder(), "mine.jpg").length() > 0);
    }
}
