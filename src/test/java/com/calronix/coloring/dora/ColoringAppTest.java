package com.calronix.coloring.dora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ColoringAppTest {
    private static final int SHAPE = 0xFF9CCCFF;

    @Test
    public void launcherOpensThePictureInColorActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ColoringApplication);
        assertNull(ShadowToast.getLatestToast());

        PackageManager pm = app.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ActivityInfo launcher = pm.resolveActivity(main, 0).activityInfo;
        Activity start = Robolectric.buildActivity(
                Class.forName(launcher.name).asSubclass(Activity.class),
                main.setClassName(launcher.packageName, launcher.name)).setup().get();
        assertTrue(start.isFinishing());

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(ColorActivity.class.getName(), pm.resolveActivity(next, 0).activityInfo.name);
        ColorActivity color = Robolectric.buildActivity(ColorActivity.class, next).setup().get();
        ImageView img = color.findViewById(R.id.ImageView01);
        Bitmap shown = shown(color);
        assertEquals(300, shown.getWidth());
        assertEquals(400, shown.getHeight());
        assertEquals(300, img.getWidth());
        assertEquals(400, img.getHeight());
        assertEquals(SHAPE, shown.getPixel(150, 180));
    }

    @Test
    public void pickedColourIsSavedAndOffered() {
        ColorActivity activity = start();
        pick(activity, "Red");
        assertEquals(Color.RED, PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt("color", Color.WHITE));
        activity.findViewById(R.id.pick_color).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ColorPickerDialog);
        assertEquals(1, find(ShadowDialog.getLatestDialog(), "[ Red ]").size());
    }

    @Test
    public void tapFillsTheTouchedRegionToTheEdges() throws Exception {
        ColorActivity activity = start();
        tap(activity, 150, 180);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(SHAPE, shown(activity).getPixel(150, 180));

        pick(activity, "Red");
        tap(activity, 150, 180);
        tap(activity, 150, 180);
        pick(activity, "Green");
        tap(activity, 10, 390);
        Bitmap shown = shown(activity);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 300; x++) {
                boolean inShape = (x - 150) * (x - 150) + (y - 180) * (y - 180) <= 90 * 90;
                assertEquals(x + "," + y, inShape ? Color.RED : 0xFF00A000, shown.getPixel(x, y));
            }
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void tapOnTheShrunkPictureFillsTheRegionUnderTheFinger() throws Exception {
        ColorActivity activity = start();
        pick(activity, "Red");
        // In landscape the picture is shown at 0.8 and 30 px from the left: view point (10, 100)
        // lies beside it, (150, 240) is the picture's (150, 300) below the circle.
        tap(activity, 10, 100);
        assertEquals(Color.WHITE, shown(activity).getPixel(0, 0));
        tap(activity, 150, 240);
        assertEquals(Color.RED, shown(activity).getPixel(150, 300));
        assertEquals(SHAPE, shown(activity).getPixel(150, 180));
    }

    @Test
    public void blackRegionIsNeverFilledFrom() throws Exception {
        ColorActivity activity = start();
        pick(activity, "Black");
        tap(activity, 150, 180);
        pick(activity, "Red");
        tap(activity, 150, 180);
        assertEquals(Color.BLACK, shown(activity).getPixel(150, 180));
        assertEquals(Color.BLACK, shown(activity).getPixel(150, 91));
    }

    private static ColorActivity start() {
        return Robolectric.buildActivity(ColorActivity.class,
                ColorActivity.createIntent(R.drawable.picture)).setup().get();
    }

    private static Bitmap shown(ColorActivity activity) {
        ImageView img = activity.findViewById(R.id.ImageView01);
        return ((BitmapDrawable) img.getDrawable()).getBitmap();
    }

    private static ArrayList<View> find(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    private static void pick(ColorActivity activity, String name) {
        activity.findViewById(R.id.pick_color).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        find(picker, name).get(0).performClick();
        assertFalse(picker.isShowing());
    }

    /** Taps the picture; when a fill starts, waits until its progress dialog closes. */
    private static void tap(ColorActivity activity, int x, int y) throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.ImageView01)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        Dialog progress = ShadowDialog.getLatestDialog();
        if (progress == before) {
            return;
        }
        assertTrue(progress instanceof ProgressDialog);
        long deadline = System.currentTimeMillis() + 60000;
        while (progress.isShowing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progress.isShowing());
    }
}
