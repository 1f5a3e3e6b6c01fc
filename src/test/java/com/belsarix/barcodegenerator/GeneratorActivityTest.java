/*
 * Drives GeneratorActivity's label sheet through raw touch events and checks what survives an
 * activity restart. tap sends a down/up pair and drains the main looper before the next step.
 * menuItem opens the menu and taps a row, and openFirstLabel returns the edit dialog of the first
 * label. The tests save an edited label, export to PDF, change the layout and clear the sheet, and
 * scroll a sheet taller than a landscape screen.
 */
package com.belsarix.barcodegenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GeneratorActivityTest {

    static void tap(android.view.View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Drains the main looper so that anything the taps queued has run before the caller
        // inspects dialogs or fields.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the menu and taps the row that holds the given item. */
    static void menuItem(BarcodeLabelsView view, int row) {
        tap(view, view.menu.bounds.centerX(), view.menu.bounds.centerY());
        assertTrue(view.toolbarVisible);
        // Taps the vertical middle of the row; with an itemHeight of 40, row 1 is hit at top + 60.
        tap(view, view.toolbar.bounds.centerX(),
                view.toolbar.bounds.top + view.toolbar.itemHeight * row + view.toolbar.itemHeight / 2);
    }

    static AlertDialog openFirstLabel(BarcodeLabelsView view) {
        // A fixed point in pixels that the tests take to lie on the first label.
        tap(view, 180, 190);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("Edit Label", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void editedLabelIsShownAndComesBackAfterRestart() {
        ActivityController<GeneratorActivity> controller =
                Robolectric.buildActivity(GeneratorActivity.class).setup();
        BarcodeLabelsView view = controller.get().labelsView();
        AlertDialog dialog = openFirstLabel(view);
        ((EditText) dialog.findViewById(R.id.name)).setText("Box 1");
        ((EditText) dialog.findViewById(R.id.price)).setText("2.50");
        Spinner type = dialog.findViewById(R.id.type);
        // The Spinner position is the TYPE_ constant, as the check after reload also assumes. The
        // idle lets the selection take effect before the text is set.
        type.setSelection(BarcodeDrawer.TYPE_UPCA);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.barcodeText)).setText("03600029145");
        BarcodeGeneratorView preview = dialog.findViewById(R.id.barcodeGenerator);
        // The eleven digits typed are completed with the UPC-A check digit: the weights 3,1,3,…
        // over 03600029145 sum to 58, giving 2.
        assertEquals("036000291452", preview.getBarcodeString());
        ((LabelColorView) dialog.findViewById(R.id.labelcolor)).setColorType(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying this activity and building a new one shows that the label is read back from
        // storage, not kept in memory.
        controller.pause().stop().destroy();

        view = Robolectric.buildActivity(GeneratorActivity.class).setup().get().labelsView();
        dialog = openFirstLabel(view);
        assertEquals("Box 1", ((EditText) dialog.findViewById(R.id.name)).getText().toString());
        assertEquals("2.50", ((EditText) dialog.findViewById(R.id.price)).getText().toString());
        // The field comes back with the check digit that the preview added, not with the eleven
        // digits typed.
        assertEquals("036000291452",
                ((EditText) dialog.findViewById(R.id.barcodeText)).getText().toString());
        assertEquals(BarcodeDrawer.TYPE_UPCA,
                ((Spinner) dialog.findViewById(R.id.type)).getSelectedItemPosition());
        // The colour chosen by setColorType(1) must come back as the same ARGB value.
        assertEquals(0xFFF3B848, ((LabelColorView) dialog.findViewById(R.id.labelcolor)).getColor());
    }

    @Test
    public void exportWritesPdfAndAsksAViewer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GeneratorActivity activity = Robolectric.buildActivity(GeneratorActivity.class).setup().get();
        menuItem(activity.labelsView(), 0);
        File pdf = new File(Environment.getExternalStorageDirectory(), "labels.pdf");
        // Row 0 exports, writing labels.pdf under external storage.
        assertTrue(pdf.length() > 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        // The viewer gets a content URI from the app's provider instead of a file path; reading it
        // through the content resolver must give as many bytes as the file holds.
        assertEquals("com.belsarix.barcodegenerator.provider", intent.getData().getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(intent.getData())) {
            assertEquals(pdf.length(), in.available());
        }
    }

    @Test
    public void failedExportPutsTheSheetBack() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        BarcodeLabelsView view = Robolectric.buildActivity(GeneratorActivity.class).setup().get().labelsView();
        menuItem(view, 0);
        // With storage removed the export fails, and the private exporting flag, read by
        // reflection, must be false again afterwards.
        assertFalse((Boolean) ReflectionHelpers.getField(view, "exporting"));
    }

    @Test
    public void layoutChangesAndClearEmptiesTheSheet() {
        ActivityController<GeneratorActivity> controller =
                Robolectric.buildActivity(GeneratorActivity.class).setup();
        BarcodeLabelsView view = controller.get().labelsView();
        menuItem(view, 1);
        // After row 1, a tap at (600,190) opens a label dialog. The name Third saved there is then
        // found by a tap at (180,372) once row 1 has been chosen again.
        tap(view, 600, 190);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText("Third");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        menuItem(view, 1);
        tap(view, 180, 372);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Third", ((EditText) dialog.findViewById(R.id.name)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Row 2 clears the sheet; after the restart the label at (180,372) has an empty name, so
        // the clearing was saved.
        menuItem(view, 2);
        controller.pause().stop().destroy();
        view = Robolectric.buildActivity(GeneratorActivity.class).setup().get().labelsView();
        tap(view, 180, 372);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("", ((EditText) dialog.findViewById(R.id.name)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-xhdpi")
    public void sheetScrollsWhenTallerThanTheScreen() {
        BarcodeLabelsView view = Robolectric.buildActivity(GeneratorActivity.class).setup().get().labelsView();
        long t = SystemClock.uptimeMillis();
        // Down at y 600 and a move to 300 with no up: the 300-pixel drag gives a scrollOffset of
        // exactly 300.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 600, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 300, 300, 0));
        assertEquals(300, (int) ReflectionHelpers.getField(view, "scrollOffset"));
    }
}
