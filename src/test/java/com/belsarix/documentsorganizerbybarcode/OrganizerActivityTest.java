/*
 * Drives OrganizerActivity under Robolectric with native graphics the way a user would: it taps
 * home-screen buttons at their drawn rectangles, fills dialogs and feeds the shadow camera preview
 * frames of generated barcodes. Tests begin with start(), which accepts the EULA when it shows.
 * restart() destroys and rebuilds the activity, so tests can check what the inventory, labels and
 * start counters keep across starts. setUp grants camera and storage permissions, marks storage as
 * mounted and writes a 100-byte scan.pdf for the browser tests. Documents added through
 * addDocument take numbers from getNextBarcode, the first "101" and the next "102".
 */
package com.belsarix.documentsorganizerbybarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.belsarix.barcodegenerator.BarcodeDrawer;
import com.belsarix.barcodegenerator.BarcodeGeneratorView;
import com.belsarix.barcodescansdk.BarcodeScannerTest;
import com.belsarix.barcodescansdk.ScanEngine;
import com.belsarix.documentsorganizerbybarcode.billing.Store;
import com.belsarix.documentsorganizerbybarcode.ui.ConfirmDlg;
import com.belsarix.documentsorganizerbybarcode.ui.PushBtn;
import com.belsarix.documentsorganizerbybarcode.ui.RateDlg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The organizer driven from its home screen, as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrganizerActivityTest {

    /** The id of the inventory's "+" action, which is "-" while selecting. */
    private static final int ADD = 102;
    /**
     * Kept so that restart can pause, stop and destroy the same activity before building a new
     * one.
     */
    private ActivityController<OrganizerActivity> controller;
    private OrganizerActivity activity;
    private File root;

    @Before
    public void setUp() throws Exception {
        // The permissions are granted on the application shadow before any activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Set mounted for every test because the label test switches storage to removed.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        root = new File("/mnt/sdcard/orgtest" + System.nanoTime());
        assertTrue(root.mkdirs());
        FBDlgTest.write(new File(root, "scan.pdf"), 100);
    }

    @After
    public void tearDown() {
        // purchased is a static field that paidUserHasNoTrialLimit sets to true, so it is put back
        // after each test.
        ReflectionHelpers.setStaticField(Store.class, "purchased", false);
        FBDlgTest.deleteTree(root);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the organizer; on a first start the EULA is agreed to. */
    private void start() {
        // Clears the recorded dialogs so that latest() and the EULA check see only dialogs from
        // this start.
        ShadowDialog.reset();
        controller = Robolectric.buildActivity(OrganizerActivity.class).setup();
        activity = controller.get();
        idle();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        // The EULA shows only until it has been agreed to, so on later starts the latest alert
        // dialog is null or no longer showing.
        if (eula != null && eula.isShowing()) {
            eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    private void restart() {
        controller.pause().stop().destroy();
        start();
    }

    private MainView home() {
        return (MainView) activity.findViewById(R.id.mainview);
    }

    private static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Taps one of the home screen's buttons: _scanBtn, _editBtn, _folderBtn, _labelsBtn, _menuButton. */
    private void tapHome(String button) {
        // Reads the button's rectangle from the home view and taps its centre, so the tap goes
        // through the view's own hit testing.
        PushBtn btn = ReflectionHelpers.getField(home(), button);
        android.graphics.Rect r = ReflectionHelpers.getField(btn, "_rect");
        touch(home(), r.centerX(), r.centerY());
    }

    private Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    private void confirm() {
        Dialog confirm = latest();
        // Asserts the kind of dialog first, so this must run right after the step that asks for
        // confirmation.
        assertTrue(confirm instanceof ConfirmDlg);
        confirm.findViewById(R.id.okBtn).performClick();
        idle();
    }

    /** The drawn colour near the view's lower right corner, inside its bounds. */
    private static int cornerPixel(View view) {
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        // Reads the pixel two in from the right and bottom edges, which stays inside the bitmap.
        return drawn.getPixel(view.getWidth() - 2, view.getHeight() - 2);
    }

    private DocInventory inventory() {
        return ReflectionHelpers.getField(activity, "_inventory");
    }

    /** A document in the inventory, numbered as a new one is. */
    private DocItem addDocument(String name) {
        DocItem item = new DocItem();
        item._name = name;
        // Takes the number the way a new document does, so the numbering carries on from here.
        item._barcode = activity.getNextBarcode();
        inventory().addItem(item);
        return item;
    }

    /** Fills the open document dialog and presses Ok. */
    private void fillDocument(String name, String info) {
        // Assumes the latest alert dialog is the document dialog, with its name and info fields.
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dlg.findViewById(R.id.name)).setText(name);
        ((EditText) dlg.findViewById(R.id.info)).setText(info);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void eulaOnTheFirstStartOnly() {
        controller = Robolectric.buildActivity(OrganizerActivity.class).setup();
        idle();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        // Declining the EULA finishes the activity.
        eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(controller.get().isFinishing());

        start();
        assertFalse(activity.isFinishing());
        // Cleared before the rebuild, so a dialog found afterwards can come only from the new
        // start, where the agreement is already kept.
        ShadowDialog.reset();
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(OrganizerActivity.class).setup();
        idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again == null || !again.isShowing());
    }

    @Test
    public void itemsAreAddedEditedLinkedAndKeptAfterARestart() throws Exception {
        start();
        tapHome("_editBtn");
        InventoryDlg items = (InventoryDlg) latest();
        InventoryView view = items.inventoryView();
        // Two adds take numbers 101 and 102.
        view.onActionClick(ADD);
        fillDocument("Invoice", "March");
        view.onActionClick(ADD);
        fillDocument("Contract", "");
        assertEquals("Invoice", inventory().findProduct("101")._name);
        assertEquals("Contract", inventory().findProduct("102")._name);

        // edit: type and barcode with the live preview, and a file linked through the browser
        view.openProduct(inventory().findProduct("101"));
        idle();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        Spinner type = (Spinner) dlg.findViewById(R.id.type);
        // Spinner position 0 is the type stored as EAN_13, as the later assertion on _barcodeType
        // shows.
        type.setSelection(0);
        idle();
        BarcodeGeneratorView preview = (BarcodeGeneratorView) dlg.findViewById(R.id.barcodeGenerator);
        ((EditText) dlg.findViewById(R.id.barcodeText)).setText("5901234123457");
        idle();
        assertEquals("5901234123457", preview.getBarcodeString());
        FilesListView files = (FilesListView) dlg.findViewById(R.id.filelist);
        files.onFilesAdd();
        idle();
        FBDlg browser = (FBDlg) latest();
        // Close and OK stand dark on the light bar
        int bar = cornerPixel(browser.actionsView());
        // The sampled bar pixel must be fully opaque with a red channel above 0xCC, that is light.
        assertTrue(Color.alpha(bar) == 0xFF && Color.red(bar) > 0xCC);
        FolderView folder = browser.folderView();
        // Loads the test root directly instead of walking there from the top level.
        folder.loadFiles(root.getPath());
        FBDlgTest.awaitListing(folder);
        // Row 1 is scan.pdf, the only entry in the root, because row 0 is "..".
        ReflectionHelpers.callInstanceMethod(folder, "selectItem",
                ReflectionHelpers.ClassParameter.from(int.class, 1));
        browser.onOK();
        idle();
        String pdf = new File(root, "scan.pdf").getPath();
        // Opening the linked file starts a view intent with the pdf mime type, and its uri reads
        // back all 100 bytes.
        files.onFileItemSelected(0, pdf);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        try (java.io.InputStream in = activity.getContentResolver().openInputStream(open.getData())) {
            assertEquals(100, in.available());
        }
        // Saving stores the new barcode, so the document is then found by that number and no
        // longer by 101.
        fillDocument("Invoice 3", "April");

        DocItem edited = inventory().findProduct("5901234123457");
        assertEquals("April", edited._info);
        assertEquals(DocInventory.EAN_13, edited._barcodeType);
        assertEquals(pdf, edited.getDocument(0)._path);

        restart();
        assertEquals("Invoice 3", inventory().findProduct("5901234123457")._name);
        assertEquals(pdf, inventory().findProduct("5901234123457").getDocument(0)._path);
        // After the restart numbering resumes at 103, past both numbers given out before.
        assertEquals("103", activity.getNextBarcode());
    }

    @Test
    public void filesAreUnlinkedAndItemsDeletedAfterConfirming() {
        start();
        DocPath path = new DocPath();
        path._path = "/mnt/sdcard/a.pdf";
        // The linked path needs no real file on disk.
        addDocument("Invoice").addPath(path);
        addDocument("Other");

        tapHome("_editBtn");
        InventoryView view = ((InventoryDlg) latest()).inventoryView();
        view.openProduct(inventory().findProduct("101"));
        idle();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        FilesListView files = (FilesListView) dlg.findViewById(R.id.filelist);
        // the dark names stand on the list's light background
        assertEquals(0xFFEDEDEE, cornerPixel(files));
        // Removal asks for confirmation, and the unlink is kept only once the document dialog's Ok
        // is pressed.
        files.onFileItemRemove(0, "/mnt/sdcard/a.pdf");
        idle();
        confirm();
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, inventory().findProduct("101").getDocumentsCount());

        // Switches the list into selection mode through its private handler; with the selection
        // menu id 4 and then the action that shows "-", both records are deleted after confirming.
        ReflectionHelpers.callInstanceMethod(view, "onSelection",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        view.onSelectMenuItemClick(4);
        view.onActionClick(ADD);
        idle();
        confirm();
        assertEquals(0, inventory().getNumberOfRecords());
    }

    @Test
    public void linkedFilesListKeepsItsRowsWhereItIsPlaced() {
        start();
        final String[] opened = new String[1];
        // The files list is used on its own here, without a dialog, with a listener that records
        // what selecting reports.
        final FilesList list = new FilesList();
        list.init(activity);
        list.setListener(new FilesList.FileListListener() {
            public void postRedraw() {
            }

            public void onFileItemSelected(int itemId, String path) {
                opened[0] = list.getSelectedItem()._path;
            }

            public void onFileItemRemove(int itemId, String path) {
            }

            public void onFilesAdd() {
            }
        });
        list.addItem("/mnt/sdcard/a.pdf");
        list.addItem("/mnt/sdcard/b.pdf");
        list.setSelection(1, false);
        // setSelection(1, false) reports the first added path, a.pdf.
        assertEquals("/mnt/sdcard/a.pdf", opened[0]);

        // placed below other content, the first file's icon and remove button stand in its row
        list.setBounds(new android.graphics.Rect(0, 200, 600, 200));
        int row = ReflectionHelpers.getField(list, "_itemHeight");
        int radius = (Integer) ReflectionHelpers.getField(list, "_imageSpace") / 3;
        Bitmap drawn = Bitmap.createBitmap(600, 200 + 3 * row, Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(drawn));
        int icon = drawn.getPixel(row / 2 + list.getIconWidth() / 2, 200 + row + row / 2);
        assertTrue(Integer.toHexString(icon), Color.alpha(icon) > 0);
        // The remove button is sampled near the right edge, half a radius below the row's middle,
        // and must be opaque and light red.
        int button = drawn.getPixel(600 - row / 2, 200 + row + row / 2 + radius / 2);
        assertTrue(Integer.toHexString(button), Color.alpha(button) > 0 && Color.red(button) > 0xCC);
    }

    @Test
    public void scannedDocumentsLongNameWrapsInsideItsBox() {
        start();
        DetailsDrawer details = new DetailsDrawer();
        details.init(activity);
        String name = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
        details.setDetails(name);
        details.mustDraw(true);
        android.graphics.Rect box = new android.graphics.Rect(0, 0, 300, 600);
        // Draws the details into a 300 by 600 box; the width fixes how many letters fit on a line.
        details.drawCustomInfo(new Canvas(Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888)), box, -1, -1);
        int slot = (int) details.pointToPx(12);
        // The usable width is 300 minus a margin of 300 / 20 on each side, 270. If "W" measured 20
        // px, 13.5 would fit; floor gives 13 per line, and 60 letters then take ceil(60 / 13) = 5
        // lines, so the expected height is 5 line slots.
        float perLine = (300 - 2 * (300 / 20)) / details._paint.measureText("W");
        int lines = (int) Math.ceil(name.length() / Math.floor(perLine));
        assertEquals(lines * slot, (int) details._tmpRectF.height());
    }

    @Test
    public void documentWithoutANameIsNotAdded() {
        start();
        tapHome("_editBtn");
        ((InventoryDlg) latest()).inventoryView().onActionClick(ADD);
        // With an empty name, pressing Ok adds nothing.
        fillDocument("", "");
        assertEquals(0, inventory().getNumberOfRecords());
    }

    @Test
    public void inventoryIsClearedFromTheMenu() {
        start();
        addDocument("Invoice");
        tapHome("_editBtn");
        InventoryView view = ((InventoryDlg) latest()).inventoryView();
        // Clearing asks for confirmation first; the empty inventory is then also checked after a
        // restart.
        view.onMenuItemSelected(InventoryView.MENU_CLEARINVENTORY);
        idle();
        confirm();
        assertEquals(0, inventory().getNumberOfRecords());
        restart();
        assertEquals(0, inventory().getNumberOfRecords());
    }

    /** Shows a frame with this code to the camera twice and runs what the result posts. */
    private void scan(int type, String code) throws Exception {
        // The engine's camera is taken by reflection so frames can be pushed into its preview
        // callback.
        ScanEngine engine = ReflectionHelpers.getField(activity, "_engine");
        Camera camera = ReflectionHelpers.getField(engine, "camera");
        byte[] frame = BarcodeScannerTest.frame(type, code, 0);
        Dialog before = latest();
        // Sends up to ten frames 300 ms apart and stops once a new dialog appears. If none
        // appears, it returns quietly and the caller's assertions fail.
        for (int i = 0; i < 10 && latest() == before; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(300);
            idle();
        }
    }

    @Test
    public void scanningAKnownCodeOpensItsDocumentAndAnUnknownOneOffersANewDocument() throws Exception {
        start();
        DocItem item = new DocItem();
        item._name = "Invoice";
        item._barcode = "5901234123457";
        item._barcodeType = DocInventory.EAN_13;
        inventory().addItem(item);

        tapHome("_scanBtn");
        // The scan button shows the camera view, and back then hides it again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera).getVisibility());
        scan(BarcodeDrawer.TYPE_EAN13, "5901234123457");
        // A known code opens that document's dialog, and the details drawing is switched on.
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invoice", ((EditText) dlg.findViewById(R.id.name)).getText().toString());
        DetailsDrawer details = ReflectionHelpers.getField(activity, "_details");
        assertTrue((Boolean) ReflectionHelpers.getField(details, "_mustDraw"));
        dlg.dismiss();

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, activity.findViewById(R.id.camera).getVisibility());
        tapHome("_scanBtn");
        // An unknown code opens a new document dialog with the scanned text filled in, and its
        // Code 39 type is kept on saving.
        scan(BarcodeDrawer.TYPE_CODE39, "BOX-12");
        dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("BOX-12", ((EditText) dlg.findViewById(R.id.barcodeText)).getText().toString());
        fillDocument("Box", "");
        assertEquals(DocInventory.CODE39, inventory().findProduct("BOX-12")._barcodeType);
    }

    @Test
    public void cameraReadsAgainOnceTheDocumentDialogCloses() throws Exception {
        start();
        addDocument("Invoice");
        tapHome("_scanBtn");
        scan(BarcodeDrawer.TYPE_CODE128, "101");
        // The dialog is cancelled and the focus returning to the activity is delivered by hand;
        // the next frame must then be read again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        controller.windowFocusChanged(true);
        scan(BarcodeDrawer.TYPE_CODE39, "BOX-12");
        assertEquals("BOX-12", ((EditText) latest().findViewById(R.id.barcodeText)).getText().toString());
        // a document needs a name
        fillDocument("", "");
        assertNull(inventory().findProduct("BOX-12"));
    }

    /** Selects scan.pdf in the device browser and assigns it to the barcode scanned next. */
    private void assignScanPdf() throws Exception {
        tapHome("_folderBtn");
        FBDlg browser = (FBDlg) latest();
        FolderView folder = browser.folderView();
        folder.loadFiles(root.getPath());
        FBDlgTest.awaitListing(folder);
        // Row 1 is scan.pdf, the only entry in the root; the long press aims at it before the
        // assign menu item.
        ReflectionHelpers.setField(folder, "_hitItem", 1);
        ReflectionHelpers.callInstanceMethod(folder, "onLongTouch");
        // Assigning closes the browser; the files wait for the next scanned barcode.
        folder.onMenuItemSelected(FolderView.MENU_ASSIGN);
        idle();
        assertFalse(browser.isShowing());
    }

    @Test
    public void browserAssignsSelectedFilesToAScannedBarcode() throws Exception {
        start();
        assignScanPdf();
        scan(BarcodeDrawer.TYPE_CODE128, "Box 12");
        fillDocument("Box", "");
        DocItem box = inventory().findProduct("Box 12");
        assertEquals(new File(root, "scan.pdf").getPath(), box.getDocument(0)._path);
    }

    @Test
    public void filesAssignedToAKnownDocumentJoinItsFiles() throws Exception {
        start();
        DocPath path = new DocPath();
        path._path = "/mnt/sdcard/a.pdf";
        addDocument("Invoice").addPath(path);
        assignScanPdf();
        // The scan of the known 101 opens its dialog, which is dismissed without Ok. The restart
        // shows the file was kept anyway, after the existing one.
        scan(BarcodeDrawer.TYPE_CODE128, "101");
        assertEquals("Invoice", ((EditText) latest().findViewById(R.id.name)).getText().toString());
        latest().dismiss();
        restart();
        DocItem invoice = inventory().findProduct("101");
        assertEquals(2, invoice.getDocumentsCount());
        assertEquals(new File(root, "scan.pdf").getPath(), invoice.getDocument(1)._path);
    }

    @Test
    public void labelIsFilledFromAPickedItemExportedClearedAndKept() throws Exception {
        start();
        addDocument("Invoice");
        tapHome("_labelsBtn");
        LabelsDlg labels = (LabelsDlg) latest();
        SimpleBarcodeLabelsView view = labels.labelsView();
        // Aims at the first label; the picker's item 0 is Invoice, the only document.
        ReflectionHelpers.setField(view, "_hitItem", 0);
        view.showLabelEditDlg();
        idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker).clickOnItem(0);
        idle();
        SimpleLabelDrawer first = ((SimpleLabelDrawer[]) ReflectionHelpers.getField(view, "_labels"))[0];
        assertEquals("Invoice", first.productName());
        assertEquals("101", first.barcode());

        view.onMenuItemSelected(SimpleBarcodeLabelsView.MENU_PDF);
        idle();
        // The export records the path of the last pdf it wrote, and that file must not be empty.
        File pdf = new File(((PdfManager) ReflectionHelpers.getField(view, "_pdfManager"))._lastPdfFile);
        assertTrue(pdf.length() > 0);
        // without storage the export fails and the page goes back on the screen
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
        view.onMenuItemSelected(SimpleBarcodeLabelsView.MENU_PDF);
        assertFalse((Boolean) ReflectionHelpers.getField(view, "_isPDF"));

        // zoomed in, the page scrolls with an upward swipe, and further zoom steps keep the place
        final float[] factor = {1.5f};
        // Subclasses the detector so onScale sees a chosen factor; the factor sits in an array so
        // it can be changed later.
        android.view.ScaleGestureDetector pinch = new android.view.ScaleGestureDetector(activity, view) {
            @Override
            public float getScaleFactor() {
                return factor[0];
            }
        };
        view.onScale(pinch);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 900, 0));
        // A move from y 900 to 800 is a 100 px upward swipe, read back as _scrollY 100.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 300, 800, 0));
        assertEquals(100, (int) ReflectionHelpers.getField(view, "_scrollY"));
        // Cancel ends the gesture before the next zoom steps.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_CANCEL, 300, 800, 0));
        factor[0] = 1.1f;
        view.onScale(pinch);
        view.onScale(pinch);
        int scrolled = ReflectionHelpers.getField(view, "_scrollY");
        // 100 scaled by 1.1 twice is 121; the range also allows 120 for truncation.
        assertTrue("scrolled " + scrolled, scrolled >= 120 && scrolled <= 121);

        labels.dismiss();
        // The filled label is kept across the restart; clearing it after confirming empties the
        // drawer read after the restart.
        restart();
        tapHome("_labelsBtn");
        view = ((LabelsDlg) latest()).labelsView();
        first = ((SimpleLabelDrawer[]) ReflectionHelpers.getField(view, "_labels"))[0];
        assertEquals("Invoice", first.productName());
        view.onMenuItemSelected(SimpleBarcodeLabelsView.MENU_CLEAR);
        idle();
        confirm();
        assertTrue(first.isEmpty());
    }

    @Test
    public void unlockAnswersUnpaidAndTheTrialEndsAfterFiveDays() {
        start();
        home().onMenuItemSelected(MainView.MENU_GOPRO);
        idle();
        GoProDialog offer = (GoProDialog) latest();
        // Buying is not available in the test, so it only shows a toast and the product stays
        // unpaid.
        offer.findViewById(R.id.buybtn).performClick();
        idle();
        assertEquals("Buying is not available here", ShadowToast.getTextOfLatestToast());
        assertFalse(activity._productInfo._isPro);

        tapHome("_editBtn");
        assertTrue(latest() instanceof InventoryDlg);
        // Moving the start day back six days runs past the five-day trial, and after that each
        // feature button opens the offer instead.
        inventory()._startDay -= 6;
        for (String button : new String[] {"_scanBtn", "_editBtn", "_folderBtn", "_labelsBtn"}) {
            // Cleared before each tap so latest() can only be that tap's dialog.
            ShadowDialog.reset();
            tapHome(button);
            assertTrue(button, latest() instanceof GoProDialog);
        }
    }

    @Test
    public void paidUserHasNoTrialLimit() {
        // Set before start so the activity sees the purchase when it starts.
        ReflectionHelpers.setStaticField(Store.class, "purchased", true);
        start();
        assertTrue(activity._productInfo._isPro);
        inventory()._startDay -= 6;
        assertFalse(activity.funIsOver());
    }

    @Test
    public void aboutAndTheMakersSiteOpenFromTheMenu() {
        start();
        tapHome("_menuButton");
        assertTrue((Boolean) ReflectionHelpers.getField(home(), "_menuVisible"));
        home().onMenuItemSelected(MainView.MENU_ABOUT);
        idle();
        assertTrue(latest() instanceof AboutDlg);
        // The more item starts a view intent for the maker's site.
        home().onMenuItemSelected(MainView.MENU_MORE);
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.belsarix.com", site.getDataString());
    }

    @Test
    public void popupAndRatingPromptComeAtTheirStarts() {
        // Counting starts: start() is the first. The restart at 986 is the second and shows no
        // popup, the one at 988 the third, which shows it. The two after are the fourth and fifth,
        // and the fifth brings the rating prompt. After "never", five more starts show no rating
        // prompt.
        start();
        restart();
        assertFalse(latest() instanceof PopupDlg);
        restart();
        assertTrue(latest() instanceof PopupDlg);
        restart();
        restart();
        RateDlg rate = (RateDlg) latest();
        rate.findViewById(R.id.neverbtn).performClick();
        for (int i = 0; i < 5; i++) {
            restart();
            assertFalse(latest() instanceof RateDlg);
        }
    }
}
