/*
 * Feeds BarcodeScanner synthetic camera frames and checks what reaches its ScanListener. frame
 * draws a barcode with the project's own BarcodeDrawer on white, optionally turned, and converts
 * it to a luma buffer shaped like a preview frame. scan configures a fresh scanner, submits the
 * frame twice, waits for both callbacks and stops the worker. The tests cover a plain read, an
 * empty frame, each symbology upright and turned, a listener that throws, and edge tracing at the
 * end of a buffer.
 */
package com.belsarix.barcodescansdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.belsarix.barcodegenerator.BarcodeDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeScannerTest {

    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    /** The grey values of a frame showing the project's own label of this code, turned by degrees. */
    public static byte[] frame(int type, String code, float degrees) {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        if (code != null) {
            BarcodeDrawer drawer = new BarcodeDrawer();
            drawer.setBarcodeType(type);
            // The 380×180 rect is centred on (320,240). Turned by 270 degrees it becomes 180 wide
            // and 380 tall, spanning y 50 to 430, so it stays inside the 640×480 frame.
            drawer.setBounds(new Rect(130, 150, 510, 330));
            drawer.setCode(code);
            // The rotation is applied after the white fill and before draw, so only the barcode
            // turns.
            canvas.rotate(degrees, WIDTH / 2f, HEIGHT / 2f);
            drawer.draw(canvas);
        }
        int[] pixels = new int[WIDTH * HEIGHT];
        bitmap.getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        // Sized as a YUV 4:2:0 frame: 307200 luma bytes for 640×480, followed by 153600 chroma
        // bytes left at zero.
        byte[] luma = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int i = 0; i < pixels.length; ++i) {
            int p = pixels[i];
            // Rec. 601 luma weights scaled by 1000: white gives 255·1000/1000 = 255 and black
            // gives 0, and values above 127 wrap to negative bytes.
            luma[i] = (byte) ((Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000);
        }
        return luma;
    }

    /** Submits the frame twice, as the camera does, and returns the last report: text, then type. */
    static Object[] scan(byte[] frame) throws InterruptedException {
        final Object[] report = new Object[2];
        final CountDownLatch frames = new CountDownLatch(2);
        BarcodeScanner scanner = new BarcodeScanner();
        scanner.configure(35, WIDTH, HEIGHT, 0);
        scanner.setScanListener(new ScanListener() {
            public void onBarcodeResult(String result, int resultType, float frameRotation, boolean noResult) {
                // Only non-null results are stored, so a later frame without a read does not erase
                // an earlier one.
                if (result != null) {
                    report[0] = result;
                    report[1] = resultType;
                }
                // Counts down on every callback, with or without a read, so the latch tracks
                // frames processed.
                frames.countDown();
            }

            public void refresh() {
            }
        });
        scanner.submitFrame(frame, false, 0, 0, 0, 0, 0f, false);
        // the queue holds two frames; the second waits for a free buffer as the camera's next would
        long end = System.currentTimeMillis() + 10000;
        // Retries every 5 ms until the scanner accepts the second frame, and gives up after 10
        // seconds.
        while (!scanner.submitFrame(frame, false, 0, 0, 0, 0, 0f, false) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // The await result is not checked: the report holds whatever arrived within 20 seconds.
        frames.await(20, TimeUnit.SECONDS);
        // Stops the scanner's worker so it does not outlive the call.
        scanner.stopWorker();
        return report;
    }

    static void assertReads(int type, String code, String expected, float degrees) throws InterruptedException {
        Object[] report = scan(frame(type, code, degrees));
        assertEquals(expected, report[0]);
        assertEquals(type, report[1]);
    }

    @Test
    public void frameWithLabelReachesTheListener() throws InterruptedException {
        assertReads(BarcodeDrawer.TYPE_EAN13, "5901234123457", "5901234123457", 0);
    }

    @Test
    public void emptyFrameReportsNothing() throws InterruptedException {
        assertNull(scan(frame(0, null, 0))[0]);
    }

    @Test
    public void eachSymbologyIsReadUprightAndTurned() throws InterruptedException {
        Object[][] cases = {
            {BarcodeDrawer.TYPE_EAN8, "96385074", "96385074"},
            {BarcodeDrawer.TYPE_UPCA, "036000291452", "036000291452"},
            {BarcodeDrawer.TYPE_UPCE, "01234565", "01234565"},
            {BarcodeDrawer.TYPE_CODE128, "Box 12", "Box 12"},
            {BarcodeDrawer.TYPE_CODE39, "BOX-12", "BOX-12"},
            {BarcodeDrawer.TYPE_INTERLEAVED25, "12345670", "12345670"},
            {BarcodeDrawer.TYPE_EAN13, "5901234123457", "5901234123457"},
        };
        for (Object[] c : cases) {
            // Each case is scanned upright and turned by 270 degrees, 14 scans in all, with the
            // code and the angle in any failure message.
            for (float degrees : new float[] {0, 270}) {
                Object[] report = scan(frame((Integer) c[0], (String) c[1], degrees));
                assertEquals(c[1] + " at " + degrees, c[2], report[0]);
                assertEquals(c[1] + " at " + degrees, c[0], report[1]);
            }
        }
    }

    @Test
    public void aFrameThatFailsLeavesTheScannerReading() throws InterruptedException {
        final CountDownLatch frames = new CountDownLatch(2);
        BarcodeScanner scanner = new BarcodeScanner();
        scanner.configure(35, WIDTH, HEIGHT, 0);
        scanner.setScanListener(new ScanListener() {
            public void onBarcodeResult(String result, int resultType, float frameRotation, boolean noResult) {
                frames.countDown();
                // The first callback brings the count to 1 and throws. The latch reaches zero only
                // if the scanner still delivers the callback for the second frame.
                if (frames.getCount() == 1) {
                    throw new IllegalStateException("the first frame fails");
                }
            }

            public void refresh() {
            }
        });
        byte[] frame = frame(0, null, 0);
        scanner.submitFrame(frame, false, 0, 0, 0, 0, 0f, false);
        long end = System.currentTimeMillis() + 10000;
        while (!scanner.submitFrame(frame, false, 0, 0, 0, 0, 0f, false) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue(frames.await(10, TimeUnit.SECONDS));
        scanner.stopWorker();
    }

    @Test
    public void edgeTraceStaysInsideAnExactFrame() {
        // a dark rightmost column, traced down to the last row of a frame that holds only its
        // luminance
        byte[] pixels = new byte[16 * 8];
        java.util.Arrays.fill(pixels, (byte) 255);
        // Index 16·y + 15 is the last pixel of row y, so the dark column is x = 15 in all 8 rows.
        for (int y = 0; y < 8; y++) pixels[16 * y + 15] = 0;
        BarcodeTracker tracker = new BarcodeTracker();
        tracker.setImage(pixels, pixels.length, 16, 16, 8);
        // traceDown is private and is called by reflection. Starting at (15,0), it must stop at
        // (15,7), the last row of the 128 bytes given.
        android.graphics.Point end = ReflectionHelpers.callInstanceMethod(tracker, "traceDown",
                ClassParameter.from(int.class, 15), ClassParameter.from(int.class, 0));
        assertEquals(15, end.x);
        assertEquals(7, end.y);
    }
}
