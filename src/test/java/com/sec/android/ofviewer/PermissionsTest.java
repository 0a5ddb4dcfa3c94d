/*
 * Drives SEFViewerActivity's storage-permission flow under Robolectric: the first request and its
 * answer, asking again once a rationale exists, asking only for read when write is held, the
 * settings dialog after a denial with no rationale, and the unlock prompt on a secure locked
 * screen. Unlike FocusShots.open, start grants nothing, so each test sets the permission state
 * before the activity is built. Dialog text is gathered by walking the view tree of the dialog
 * that ViewerStart finds.
 */
package com.sec.android.ofviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    /**
     * Like FocusShots.open but with no grant, so the activity meets whatever permissions the test
     * has set.
     */
    private static ActivityController<SEFViewerActivity> start(File file) throws InterruptedException {
        ActivityController<SEFViewerActivity> controller = Robolectric.buildActivity(SEFViewerActivity.class,
                new Intent().putExtra("inputfile", file.getPath())).setup();
        ViewerStart.settleLooper();
        return controller;
    }

    /**
     * Joins the text of every TextView in the current dialog, each followed by '|', or gives ""
     * when no dialog shows.
     */
    private static String dialogText() {
        StringBuilder texts = new StringBuilder();
        View dialog = ViewerStart.dialogView();
        return dialog == null ? "" : collect(dialog, texts).toString();
    }

    /**
     * Depth first: a view's own text comes before its children's, in child order.
     */
    private static StringBuilder collect(View view, StringBuilder texts) {
        if (view instanceof android.widget.TextView) texts.append(((android.widget.TextView) view).getText()).append('|');
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    @Test
    public void grantingOpensTheViewerAndDenyingClosesIt() throws Exception {
        File file = FocusShots.shoot("shot.jpg", 3, 0);
        SEFViewerActivity denied = start(file).get();
        // The request goes out with code 11, and until it is answered the viewer's layout is
        // absent, so front_focus isn't found.
        assertEquals(11, shadowOf(denied).getLastRequestedPermission().requestCode);
        assertEquals(null, denied.findViewById(R.id.front_focus));
        // A denial makes the activity finish.
        ViewerStart.answerPermissions(denied, false);
        assertTrue(denied.isFinishing());

        // Once denied, the phone has a rationale to show, and the viewer asks again.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        SEFViewerActivity viewer = start(file).get();
        // Once read is granted, settling lets the viewer load the file and show its focus buttons.
        ViewerStart.answerPermissions(viewer, true);
        ViewerStart.settleLooper();
        assertNotNull(viewer.findViewById(R.id.front_focus));
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void withWriteGrantedOnlyReadIsAskedAndItsAnswerOpensTheViewer() throws Exception {
        // Write is granted before start, so the request lists read alone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SEFViewerActivity viewer = start(FocusShots.shoot("shot.jpg", 3, 0)).get();
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(viewer).getLastRequestedPermission().requestedPermissions);
        ViewerStart.answerPermissions(viewer, true);
        ViewerStart.settleLooper();
        assertNotNull(viewer.findViewById(R.id.front_focus));
    }

    @Test
    public void askedBeforeWithNoRationaleTheSettingsDialogShows() throws Exception {
        File file = FocusShots.shoot("shot.jpg", 3, 0);
        // The first start is denied, so on the second start the app has asked before; with no
        // rationale set, it shows its own dialog with a settings button instead of a system
        // request.
        ViewerStart.answerPermissions(start(file).get(), false);
        SEFViewerActivity viewer = start(file).get();
        String texts = dialogText();
        // request_permission has a %s for the app's name, and the same substitution builds the
        // text the dialog must contain.
        assertTrue(texts, texts.contains(viewer.getString(R.string.request_permission)
                .replace("%s", viewer.getString(R.string.app_name))));
        assertTrue(texts, texts.contains(viewer.getString(R.string.settings)));
        // The app's name stands out in full.
        Spanned message = (Spanned) ((TextView) ViewerStart.dialogView().findViewById(R.id.runtime_permission_string)).getText();
        // [0] throws if the message has no TypefaceSpan, which fails the test.
        TypefaceSpan span = message.getSpans(0, message.length(), TypefaceSpan.class)[0];
        String name = viewer.getString(R.string.app_name);
        assertEquals(name, message.subSequence(message.getSpanStart(span), message.getSpanEnd(span)).toString());
    }

    @Test
    public void aSecureLockScreenAsksToUnlockFirst() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.KEYGUARD_SERVICE);
        // Locked and secure together make the viewer ask for an unlock and request no permission,
        // so the last requested permission stays null.
        shadowOf(keyguard).setKeyguardLocked(true);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        SEFViewerActivity viewer = start(FocusShots.shoot("shot.jpg", 3, 0)).get();
        assertTrue(dialogText().contains(viewer.getString(R.string.request_permission_check_to_unlock_device)));
        assertEquals(null, shadowOf(viewer).getLastRequestedPermission());
    }
}
