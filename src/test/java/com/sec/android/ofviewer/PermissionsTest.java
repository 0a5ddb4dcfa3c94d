package com.sec.android.ofviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    private static ActivityController<SEFViewerActivity> start(File file) throws InterruptedException {
        ActivityController<SEFViewerActivity> controller = Robolectric.buildActivity(SEFViewerActivity.class,
                new Intent().putExtra("inputfile", file.getPath())).setup();
        ViewerStart.settleLooper();
        return controller;
    }

    private static String dialogText() {
        StringBuilder texts = new StringBuilder();
        View dialog = ViewerStart.dialogView();
        return dialog == null ? "" : collect(dialog, texts).toString();
    }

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
        SEFViewerActivity viewer = start(file).get();
        assertEquals(11, shadowOf(viewer).getLastRequestedPermission().requestCode);
        assertEquals(null, viewer.findViewById(R.id.front_focus));
        ViewerStart.answerPermissions(viewer, true);
        ViewerStart.settleLooper();
        assertNotNull(viewer.findViewById(R.id.front_focus));
        assertFalse(viewer.isFinishing());

        SEFViewerActivity denied = start(file).get();
        ViewerStart.answerPermissions(denied, false);
        assertTrue(denied.isFinishing());
    }

    @Test
    public void askedBeforeWithNoRationaleTheSettingsDialogShows() throws Exception {
        File file = FocusShots.shoot("shot.jpg", 3, 0);
        ViewerStart.answerPermissions(start(file).get(), false);
        SEFViewerActivity viewer = start(file).get();
        String texts = dialogText();
        assertTrue(texts, texts.contains(viewer.getString(R.string.request_permission)
                .replace("%s", viewer.getString(R.string.app_name))));
        assertTrue(texts, texts.contains(viewer.getString(R.string.settings)));
    }

    @Test
    public void aSecureLockScreenAsksToUnlockFirst() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(true);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        SEFViewerActivity viewer = start(FocusShots.shoot("shot.jpg", 3, 0)).get();
        assertTrue(dialogText().contains(viewer.getString(R.string.request_permission_check_to_unlock_device)));
        assertEquals(null, shadowOf(viewer).getLastRequestedPermission());
    }
}
