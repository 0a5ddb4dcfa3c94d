/*
 * The start of the focus-shot viewer: the phone and its user, not the app (Robolectric is the
 * phone here). It boots SefListActivity with the files of -Dfolder in DCIM/Camera (each set
 * NAME_near, NAME_far and NAME_depth pictures is shot by FocusShotCamera into NAME.jpg first),
 * on the phone named -Ddevice (its family picks the layout, art and save-as dialog) with the
 * phone's storage permission group, then does
 * the -Dsteps, comma separated, in order:
 *   grant | deny          the user's answer to the storage request
 *   open:NAME             taps the list entry NAME
 *   front_focus | rear_focus | all_focus    taps that button
 *   save | saveas         the menu's Save or Save as
 *   type:TEXT | done      types TEXT as the save-as name; presses the dialog's positive button
 *   cancel                presses the showing dialog's negative button
 *   pinch | drag          a two-finger pinch out, a one-finger drag on the picture
 *   back                  the back key, to the showing dialog if there is one
 *   lock | unmount        a secure lock screen comes on; the storage is unmounted
 * After each step it lets the main looper and the background work settle, prints what the screen
 * shows, and saves a PNG of the screen under target/start/.
 */
package com.sec.android.ofviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewerStart {
    /** The activities on the screen, the top one first */
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    private int mToastsSeen;

    @Test
    public void start() throws Exception {
        if (System.getProperty("device") != null) ShadowBuild.setDevice(System.getProperty("device"));
        File camera = cameraFolder();
        String folder = System.getProperty("folder");
        if (folder != null) loadFolder(new File(folder), camera);
        File out = new File("target/start");
        out.mkdirs();
        PermissionGroupInfo storage = new PermissionGroupInfo();
        storage.name = "android.permission-group.STORAGE";
        storage.packageName = "android";
        storage.nonLocalizedLabel = "Storage";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionGroupInfo(storage);
        mStack.push(Robolectric.buildActivity(SefListActivity.class).setup());
        settle();
        show("start", out, 0);
        String[] steps = System.getProperty("steps", "").split(",");
        for (int i = 0; i < steps.length; i++) {
            if (steps[i].trim().isEmpty()) continue;
            step(steps[i].trim());
            settle();
            show(steps[i].trim(), out, i + 1);
        }
    }

    public static File cameraFolder() {
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        return camera;
    }

    /** Copies the folder's files into the camera folder, shooting each near, far and depth set */
    private static void loadFolder(File folder, File camera) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) throw new IOException("No folder " + folder);
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            int cut = name.lastIndexOf("_near.");
            if (cut > 0) {
                String base = name.substring(0, cut), ext = name.substring(cut + 5);
                FocusShotCamera.shoot(new File(camera, base + ".jpg"), decode(file),
                        decode(new File(folder, base + "_far" + ext)), decode(new File(folder, base + "_depth" + ext)),
                        3, 0);
            } else if (!name.contains("_far.") && !name.contains("_depth.") && file.isFile()) {
                Files.copy(file.toPath(), new File(camera, name).toPath());
            }
        }
    }

    private static Bitmap decode(File file) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) throw new IOException("Not a picture: " + file);
        return bitmap;
    }

    private Activity top() {
        return mStack.peek().get();
    }

    private void step(String step) throws Exception {
        Activity activity = top();
        String argument = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        switch (step.contains(":") ? step.substring(0, step.indexOf(':')) : step) {
            case "grant":
            case "deny":
                answerPermissions(activity, step.equals("grant"));
                break;
            case "open":
                ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
                for (int i = 0; i < list.getCount(); i++) {
                    if (argument.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
                }
                break;
            case "front_focus":
            case "rear_focus":
            case "all_focus":
                int id = activity.getResources().getIdentifier(step, "id", activity.getPackageName());
                activity.findViewById(id).performClick();
                break;
            case "save":
                shadowOf(activity).clickMenuItem(R.id.menu_save);
                break;
            case "saveas":
                shadowOf(activity).clickMenuItem(R.id.menu_save_as);
                break;
            case "type":
                find(dialogView(), EditText.class).setText(argument);
                break;
            case "done":
            case "cancel":
                int button = step.equals("done") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE;
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
                break;
            case "pinch":
                pinch(picture(activity));
                break;
            case "drag":
                drag(picture(activity));
                break;
            case "back":
                if (dialogView() != null) ShadowDialog.getLatestDialog().onBackPressed();
                else activity.onBackPressed();
                break;
            case "lock":
                KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
                shadowOf(keyguard).setKeyguardLocked(true);
                shadowOf(keyguard).setIsKeyguardSecure(true);
                // The activity sends ACTION_SCREEN_OFF itself; on a phone only the system may send
                // it.
                activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
                break;
            case "unmount":
                // Unmounting only renames the camera folder and broadcasts. It sets no storage
                // state, unlike a real unmount, after which Environment.getExternalStorageState
                // reports the storage as unmounted.
                File camera = cameraFolder();
                camera.renameTo(new File(camera.getParentFile(), "Camera.unmounted"));
                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED,
                        Uri.fromFile(Environment.getExternalStorageDirectory())));
                break;
            default:
                throw new IllegalArgumentException("Unknown step " + step);
        }
    }

    /** Answers the activity's storage request as the user does */
    public static void answerPermissions(Activity activity, boolean grant) {
        // Only what the activity asked is answered, as the phone's prompt does.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) return;
        String[] asked = request.requestedPermissions;
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        int[] answers = new int[asked.length];
        Arrays.fill(answers, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The request code is always 11, whatever code the activity gave requestPermissions,
        // whereas the phone returns the activity's own code. On grant, the permissions are granted
        // in the app's shadow before the answer, so checks made in the callback see them.
        activity.onRequestPermissionsResult(11, asked, answers);
    }

    /** The picture's zoomable view */
    public static View picture(Activity activity) {
        return ((ViewGroup) activity.findViewById(R.id.animView)).getChildAt(0);
    }

    public static void pinch(View view) {
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        for (int s = 0; s <= 10; s++) {
            float d = Math.min(cx, 90 + 6 * s) - 2;
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = cx - d; coords[0].y = cy;
            coords[1].x = cx + d; coords[1].y = cy;
            int action = s == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : s == 10 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            if (s == 0) view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * s, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The gesture ends with a one-pointer ACTION_UP at cx - 100, while pointer 0 was last at
        // cx - d (cx - 148 once cx is over 150); a phone reports the lift where the finger last
        // was.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, cx - 100, cy, 0));
    }

    public static void drag(View view) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int s = 1; s <= 10; s++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * s, MotionEvent.ACTION_MOVE, x + 30 * s, y + 30 * s, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + 300, y + 300, 0));
    }

    /**
     * Lets the main looper and the background work run until all is quiet; starts an activity
     * that was asked for, and takes finished ones off the screen, as the phone does.
     */
    public void settle() throws InterruptedException {
        settleLooper();
        while (true) {
            Activity activity = top();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Only starts of SEFViewerActivity are carried out; any other started intent is left
            // unanswered, unlike the phone, which starts whatever activity the intent names.
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(SEFViewerActivity.class.getName())) {
                mStack.peek().pause().stop();
                mStack.push(Robolectric.buildActivity(SEFViewerActivity.class, next).setup());
            } else if (activity.isFinishing() && mStack.size() > 1) {
                mStack.pop().pause().stop().destroy();
                mStack.peek().restart().resume();
            } else {
                break;
            }
            settleLooper();
        }
    }

    /** Runs the main looper until it and the app's worker threads have been quiet a while */
    public static void settleLooper() throws InterruptedException {
        long end = System.currentTimeMillis() + 120000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || workersBusy();
            // Each pass moves the looper's clock 50 ms but sleeps only 10 ms of real time, so
            // timed messages come due about five times faster than the worker threads run. Five
            // quiet passes in a row end the wait, as do two minutes of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(10);
        }
    }

    private static boolean workersBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            Thread.State state = thread.getState();
            if (name.startsWith("Thread-") && thread.isAlive()) return true;
            if (name.startsWith("AsyncTask") && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) return true;
        }
        return false;
    }

    /** Prints what the screen shows and saves it as a PNG */
    private void show(String step, File out, int index) throws IOException {
        Activity activity = top();
        StringBuilder screen = new StringBuilder("== " + index + " " + step + "\n");
        screen.append("activity: ").append(activity.getClass().getSimpleName())
                .append(activity.isFinishing() ? " (closing)" : "").append('\n');
        if (activity instanceof SefListActivity) {
            ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            for (int i = 0; i < list.getCount(); i++) screen.append("  entry: ").append(list.getItemAtPosition(i)).append('\n');
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; mToastsSeen < toasts.size(); mToastsSeen++) {
            screen.append("toast: ").append(toastText(toasts.get(mToastsSeen))).append('\n');
        }
        View dialog = dialogView();
        if (dialog != null) appendTexts(dialog, "dialog: ", screen);
        if (activity instanceof SEFViewerActivity && activity.findViewById(R.id.front_focus) != null) {
            for (String name : new String[] {"front_focus", "rear_focus", "all_focus"}) {
                TextView button = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
                screen.append("button: ").append(button.getText()).append(button.isEnabled() ? "" : " (disabled)")
                        .append(isSelected(activity, name, button) ? " [selected]" : "").append('\n');
            }
        }
        File[] files = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) screen.append("file: ").append(file.getName()).append(' ').append(file.length()).append('\n');
        }
        System.out.print(screen);
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            setDrawingTime(root);
            root.draw(canvas);
            if (dialog != null && dialog.getWidth() > 0) {
                setDrawingTime(dialog);
                canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
                dialog.draw(canvas);
            }
            try (FileOutputStream png = new FileOutputStream(new File(out, String.format("%02d-%s.png", index, step.replaceAll("[^A-Za-z0-9._-]", "-"))))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
        }
    }

    /** Sets the view tree's drawing time to now, as the phone does before each frame, so animations advance */
    private static void setDrawingTime(View root) {
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        if (attachInfo != null) ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
    }

    public static CharSequence toastText(Toast toast) {
        return ReflectionHelpers.getField(Shadow.extract(toast), "text");
    }

    /** The showing dialog's view, or null */
    public static View dialogView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    private static void appendTexts(View view, String prefix, StringBuilder out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append(prefix).append(((TextView) view).getText())
                    .append(view instanceof Button && !view.isEnabled() ? " (disabled)" : "").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) appendTexts(((ViewGroup) view).getChildAt(i), prefix, out);
        }
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether the button shows its selected art: ff for front, rf for rear, aif for all */
    public static boolean isSelected(Activity activity, String button, TextView view) {
        String art = button.equals("front_focus") ? "ff" : button.equals("rear_focus") ? "rf" : "aif";
        Drawable top = view.getCompoundDrawables()[1];
        if (top == null) return false;
        for (String variant : new String[] {"", "_noble", "_tablet", "_zero"}) {
            int id = activity.getResources().getIdentifier(art + "_sel" + variant, "drawable", activity.getPackageName());
            if (top.getConstantState() == activity.getDrawable(id).getConstantState()) return true;
        }
        return false;
    }
}
