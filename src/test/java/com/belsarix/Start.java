/*
 * Renders one activity of the apps headlessly so its screen can be looked at. The test grants the
 * permissions the apps request, then builds and resumes the activity chosen on the command line
 * and lets the main looper run. It then draws the window's decor view, and any dialog still
 * showing, into PNG files through save.
 */
package com.belsarix;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the activity named by -Dactivity=... in Robolectric, the host that runs these programs,
 * and saves its window as target/<name>.png, and a dialog that it shows as target/<name>-dialog.png. Run: mvn -B test -Dtest=Start -Dactivity=CLASS
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        // A fully qualified class name; Class.forName fails if no such class exists, and
        // asSubclass throws ClassCastException if it is no Activity.
        String name = System.getProperty("activity");
        // the user allows what the programs ask for
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = Robolectric.buildActivity(
                Class.forName(name).asSubclass(Activity.class)).setup().get();
        // Runs work queued on the main looper during setup, so the saved picture shows the state
        // after it.
        ShadowLooper.idleMainLooper();
        // Keeps the text after the last dot: com.belsarix.barcodegenerator.GeneratorActivity gives
        // target/GeneratorActivity, and a name with no dot is used whole.
        String file = "target/" + name.substring(name.lastIndexOf('.') + 1);
        save(activity.getWindow().getDecorView(), file + ".png");
        System.out.println("Started " + name + ", window saved as " + file + ".png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already have been dismissed, so only one still showing is saved.
        if (dialog != null && dialog.isShowing()) {
            save(dialog.getWindow().getDecorView(), file + "-dialog.png");
            System.out.println("Its dialog saved as " + file + "-dialog.png");
        }
    }

    private static void save(View root, String file) throws Exception {
        // Uses the view's laid-out size; Bitmap.createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect; FileOutputStream fails if
            // the target directory does not exist.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
