/*
 * Runs CameraActivity with a shadowed camera and checks how its ScanEngine and overlay respond.
 * start grants the camera, declares a flash, builds the activity and takes its private engine and
 * its overlay. Frames need prepare first: it prepares the engine, sends scanner results to the
 * overlay and releases one semaphore permit per processed frame, which show waits for. The tests
 * cover a refused client, a reported read with its beep, torch and zoom, and validation mode.
 */
package com.belsarix.barcodescansdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.SoundPool;

import com.belsarix.barcodegenerator.BarcodeDrawer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CameraActivityTest {

    private CameraActivity activity;
    private ScanEngine engine;
    private CustomTextureView overlay;
    private final Semaphore framesDone = new Semaphore(0);

    @Before
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Gives the device a camera flash, which the torch test relies on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        engine = ReflectionHelpers.getField(activity, "engine");
        overlay = activity.getCustomTextureView();
    }

    /** Prepares the engine as a host with a licence would, and counts the frames the scanner has done. */
    private Camera prepare() {
        engine.prepare();
        final BarcodeScanner scanner = engine.getScanner();
        scanner.setScanListener(new ScanListener() {
            public void onBarcodeResult(String result, int type, float rotation, boolean noResult) {
                // Results still go to the overlay, so its reporting, beeping and drawing run as
                // well.
                overlay.onBarcodeResult(result, type, rotation, noResult);
                framesDone.release();
            }

            public void refresh() {
                overlay.refresh();
            }
        });
        return ReflectionHelpers.getField(engine, "camera");
    }

    private void show(Camera camera, byte[] frame) throws InterruptedException {
        shadowOf(camera).invokePreviewCallback(frame);
        // One permit arrives per processed frame; a frame not done within 20 seconds fails the
        // test instead of hanging it.
        assertTrue(framesDone.tryAcquire(20, TimeUnit.SECONDS));
    }

    @Test
    public void exampleClientIsRefusedSoNoCameraOpens() {
        // The example client is refused, and no camera is opened.
        assertFalse(activity.setClientID("Example Client", "Example City"));
        assertNull(ReflectionHelpers.getField(engine, "camera"));
    }

    @Test
    public void preparedEngineReportsAPrintedCodeAndBeeps() throws InterruptedException {
        final List<String> reports = new ArrayList<String>();
        overlay.setSDKListener(new BelsarixSDKListener() {
            public String getAction1Text() { return null; }
            public String getAction2Text() { return null; }
            public void onAction1() { }
            public void onAction2() { }
            public void onScanResult(String rawResult, String fullRawData) {
                reports.add(rawResult + " " + fullRawData);
            }
        });
        Camera camera = prepare();
        byte[] empty = BarcodeScannerTest.frame(0, null, 0);
        show(camera, empty);
        show(camera, empty);
        byte[] code = BarcodeScannerTest.frame(BarcodeDrawer.TYPE_EAN13, "5901234123457", 0);
        show(camera, code);
        show(camera, code);
        // Two empty frames and two frames of the code yield exactly one report, the text followed
        // by the EAN-13 type name, so the repeated read is not reported again.
        assertEquals("[5901234123457 EAN-13]", reports.toString());
        // the code is shown once: the decoder has no second form of it
        assertNull(ReflectionHelpers.getField(overlay, "infoText"));
        SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(overlay, "soundPlayer"), "pool");
        // The overlay's sound player and its SoundPool are reached by reflection to confirm that
        // R.raw.beep was played.
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.beep));
    }

    /** The dark pixels of the torch button: its word on either picture. */
    private int torchWordPixels() {
        TorchButton torch = overlay.torchButton;
        // The button is drawn alone into a bitmap the size of the overlay, so its bounds, in
        // overlay coordinates, index the right pixels.
        Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        torch.draw(new Canvas(bitmap));
        int dark = 0;
        for (int y = torch.bounds.top; y < torch.bounds.bottom; y++) {
            for (int x = torch.bounds.left; x < torch.bounds.right; x++) {
                int p = bitmap.getPixel(x, y);
                if (Color.alpha(p) > 200 && Color.red(p) < 80 && Color.green(p) < 80 && Color.blue(p) < 80) {
                    dark++;
                }
            }
        }
        return dark;
    }

    @Test
    public void torchAndZoomSetTheCamera() {
        Camera camera = prepare();
        assertTrue(engine.hasTorch());
        // More than 20 dark pixels both before and after the switch means the word is drawn in
        // either state.
        assertTrue(torchWordPixels() > 20);
        // The first press sets torch mode and the second sets the flash off again.
        overlay.onTorchKey(1);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(torchWordPixels() > 20);
        overlay.onTorchKey(1);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        Camera.Parameters parameters = camera.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "3");
        parameters.set("zoom-ratios", "100,150,200,300");
        camera.setParameters(parameters);
        // 2.2 means ratio 220. Entry 200, at index 2, is both the nearest ratio and the largest
        // not above it, so the zoom becomes 2.
        engine.setZoom(2.2f);
        assertEquals(2, camera.getParameters().getZoom());
    }

    @Test
    public void validationModeDrawsTheTrackedBoxUntilTheCodeIsGone() throws InterruptedException {
        Camera camera = prepare();
        // After action 1, reading this code gives the result text Valid instead of the code.
        activity.onAction1();
        byte[] code = BarcodeScannerTest.frame(BarcodeDrawer.TYPE_EAN13, "4006381333931", 0);
        show(camera, code);
        show(camera, code);
        BarcodeScanner scanner = engine.getScanner();
        assertTrue(scanner.hasResult());
        assertEquals("Valid", scanner.getResultText());
        Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bitmap));
        int green = 0;
        // Samples every second pixel in both directions and counts those whose green exceeds twice
        // their red.
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                int p = bitmap.getPixel(x, y);
                if (Color.alpha(p) > 0 && Color.green(p) > 2 * Color.red(p)) {
                    green++;
                }
            }
        }
        // the box is filled with the colour of a valid read
        assertTrue(green > 1000);
        byte[] empty = BarcodeScannerTest.frame(0, null, 0);
        // Thirty empty frames in a row must clear the scanner's result.
        for (int i = 0; i < 30; i++) {
            show(camera, empty);
        }
        assertFalse(scanner.hasResult());
    }
}
