/*
 * Exercises the device browser dialog under Robolectric against a real directory tree that setUp
 * builds fresh for each test: a Docs folder, a 3000-byte big.txt and a 10-byte small.txt. Each
 * test opens the dialog, drives its FolderView by calling its handlers and menu ids directly, and
 * then checks both the listed names and the files on disk. Listing and clipboard jobs run on
 * background threads and post their results to the main looper. So every step that changes the
 * listing is followed by a wait that polls a loading or working flag and then idles the looper
 * before names are read.
 */
package com.belsarix.documentsorganizerbybarcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.belsarix.documentsorganizerbybarcode.browse.Folder;
import com.belsarix.documentsorganizerbybarcode.browse.Item;
import com.belsarix.documentsorganizerbybarcode.ui.ConfirmDlg;
import com.belsarix.documentsorganizerbybarcode.ui.FileConflictDlg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The device browser on real files under /mnt/sdcard, the storage root that CardReader lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FBDlgTest {

    /**
     * Made unique per test with a nanoTime suffix so runs do not meet each other's files; tearDown
     * removes the whole tree.
     */
    private File root;
    private Activity activity;
    private FBDlg dlg;
    private FolderView view;
    /**
     * Collects what the listener's onPathsSelected receives; only the select-mode test reads it.
     */
    private final List<String> picked = new ArrayList<String>();

    /**
     * Writes size zero bytes; only the length matters, so 3000 against 10 sets the order the size
     * sort must give.
     */
    static void write(File file, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    /**
     * Depth first, so children go before their parent, because File.delete does not remove a
     * non-empty directory; listFiles gives null for a plain file, which is then just deleted.
     */
    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /**
     * Runs the tasks queued on the main looper, which is where the background threads' posted
     * results land.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        root = new File("/mnt/sdcard/fbtest" + System.nanoTime());
        assertTrue(root.mkdirs());
        new File(root, "Docs").mkdir();
        write(new File(root, "big.txt"), 3000);
        write(new File(root, "small.txt"), 10);
        // A plain Activity is enough to host the dialog.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        deleteTree(root);
    }

    private void open(boolean selectMode) throws Exception {
        // Only onPathsSelected records anything; the other callbacks are left empty because no
        // test checks them.
        dlg = new FBDlg(activity, new FBListener() {
            public void onPathsSelected(String[] paths) {
                for (String p : paths) picked.add(p);
            }

            public void assignToBarcode(String[] paths) {
            }

            public void onDlgClose(String dir) {
            }
        }, selectMode, "Storage/" + root.getName());
        dlg.show();
        view = dlg.folderView();
        await();
    }

    private Folder folder() {
        return view.folder();
    }

    /** Waits for the folder's listing thread and runs what it posted. */
    static void awaitListing(FolderView view) throws InterruptedException {
        // Polls for at most 500 rounds of 10 ms, five seconds, and idles even after a timeout, so
        // a stuck listing shows as a failed assertion rather than a hang.
        for (int i = 0; i < 500 && view.folder().isLoading(); i++) {
            Thread.sleep(10);
        }
        idle();
    }

    private void await() throws InterruptedException {
        awaitListing(view);
    }

    /**
     * Folder items hold no ".." entry, so these names are shifted by one against the view's rows.
     */
    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < folder().getItemsCount(); i++) {
            names.add(folder().getItem(i)._name);
        }
        return names;
    }

    private int slot(String name) {
        // Maps a folder index to a row: Docs at index 0 is slot 1. A missing name gives indexOf -1
        // and so slot 0, the ".." row.
        return names().indexOf(name) + 1;
    }

    /** A tap on the list row of that slot (0 is ".."). */
    private void tap(int slot) {
        // Calls the view's private openItem directly, so no touch geometry is involved.
        ReflectionHelpers.callInstanceMethod(view, "openItem", ClassParameter.from(int.class, slot));
    }

    private void longPress(String name) {
        // Aims the long press at that row by setting the hit index before onLongTouch runs; the
        // menu actions that follow in the tests act on that item.
        ReflectionHelpers.setField(view, "_hitItem", slot(name));
        ReflectionHelpers.callInstanceMethod(view, "onLongTouch");
    }

    private void enterName(String text) {
        // Takes whatever dialog came last, so this must follow the step that opened the name
        // dialog.
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.editname)).setText(text);
        name.findViewById(R.id.okBtn).performClick();
        idle();
    }

    private void waitForClipboard() throws InterruptedException {
        // Gives the clipboard thread a moment to start, because the loop below stops at once if
        // _working is still false.
        Thread.sleep(50);
        // Idles on each round so that dialogs and updates the thread posts are shown while the job
        // runs; the limit is again five seconds.
        for (int i = 0; i < 500 && ((com.belsarix.documentsorganizerbybarcode.browse.Clipboard)
                ReflectionHelpers.getField(view, "_clip"))._working; i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
        // Waits for any relisting that the finished job started.
        await();
    }

    @Test
    public void browsesFoldersAndGoesBack() throws Exception {
        // With no listener and no start path, the dialog opens at the top level.
        dlg = new FBDlg(activity, null, false, null);
        dlg.show();
        view = dlg.folderView();
        await();
        assertTrue(names().contains("Storage"));
        tap(slot("Storage"));
        await();
        assertTrue(names().contains(root.getName()));
        tap(slot(root.getName()));
        await();
        // Name order lists the folder first, then the files alphabetically.
        assertEquals("[Docs, big.txt, small.txt]", names().toString());
        tap(0);
        await();
        assertTrue(names().contains(root.getName()));
    }

    /**
     * A down and an up at the same point 50 ms apart make a tap; idle then runs what the handlers
     * posted.
     */
    static void touch(android.view.View view, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void menuButtonOpensTheMenuWhoseRowRunsItsJob() throws Exception {
        open(false);
        // The button's drawn rectangle is read so that the tap lands on its centre.
        android.graphics.Rect button = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "_menuButton"), "_rect");
        touch(view, button.centerX(), button.centerY());
        assertTrue((Boolean) ReflectionHelpers.getField(view, "_menuVisible"));
        com.belsarix.documentsorganizerbybarcode.ui.Menu menu = ReflectionHelpers.getField(view, "_menu");
        int row = 0;
        while ((Integer) ReflectionHelpers.getField(menu.getItem(row), "value") != FolderView.MENU_REFRESH) row++;
        android.graphics.Rect bounds = ReflectionHelpers.getField(menu, "bounds");
        int height = ReflectionHelpers.getField(menu, "itemHeight");
        // The file is created after the listing, so only the refresh can bring it into view.
        write(new File(root, "added.txt"), 1);
        // Targets the middle of the found row: with an item height of 40 and row 2, y is
        // bounds.top + 80 + 20.
        touch(view, bounds.centerX(), bounds.top + height * row + height / 2);
        await();
        assertTrue(names().contains("added.txt"));
        assertFalse((Boolean) ReflectionHelpers.getField(view, "_menuVisible"));
    }

    @Test
    public void sortsByNameSizeAndDate() throws Exception {
        // Dates small.txt 100 s in the future so the date sort puts it first, the opposite of name
        // order.
        new File(root, "small.txt").setLastModified(System.currentTimeMillis() + 100000);
        open(false);
        view.onMenuItemSelected(FolderView.MENU_SORT_BY_SIZE);
        await();
        // Sizes ascend after the folder: 10 bytes before 3000.
        assertEquals("[Docs, small.txt, big.txt]", names().toString());
        view.onMenuItemSelected(FolderView.MENU_SORT_BY_DATE);
        await();
        assertTrue(names().indexOf("small.txt") < names().indexOf("big.txt"));
        // Read without waiting: going back to name order is expected to take effect at once.
        view.onSortChanged(0);
        assertEquals("[Docs, big.txt, small.txt]", names().toString());
    }

    @Test
    public void makesFoldersRenamesAndSearches() throws Exception {
        open(false);
        view.onMenuItemSelected(FolderView.MENU_NEW_FOLDER);
        idle();
        // A clash with an existing name gives a toast, and the next enterName works on the dialog
        // that is then latest.
        enterName("Docs");
        assertEquals("Item with such name already exists", ShadowToast.getTextOfLatestToast());
        enterName("Letters");
        await();
        assertTrue(new File(root, "Letters").isDirectory());

        longPress("small.txt");
        view.onMenuItemSelected(FolderView.MENU_RENAME);
        idle();
        enterName("tiny.txt");
        await();
        assertTrue(new File(root, "tiny.txt").exists());
        assertTrue(names().contains("tiny.txt"));

        // a search text may equal a listed name, and a hit folder opens in its own place
        view.onMenuItemSelected(FolderView.MENU_SEARCH);
        idle();
        enterName("Docs");
        // Gives the search time to start, because await returns at once while the loading flag is
        // still unset.
        Thread.sleep(200);
        await();
        assertTrue(names().contains("Docs"));
        tap(slot("Docs"));
        await();
        // The folder path ends in "/" and may hold a doubled slash, so doubled slashes are
        // collapsed before comparing.
        assertEquals(new File(root, "Docs").getPath() + "/", folder().getPath().replace("//", "/"));
    }

    @Test
    public void copiesMovesAndDeletesSelections() throws Exception {
        // A 1-byte file of the same name in Docs makes the paste below clash with the 10-byte
        // small.txt.
        write(new File(root, "Docs/small.txt"), 1);
        open(false);
        longPress("small.txt");
        view.onSelectMenuItemClick(202);
        // After id 202 the folder reports all three listed entries as selected.
        assertEquals(3, folder().getSelectedItemsCount());
        view.onSelectMenuItemClick(201);
        longPress("small.txt");
        view.onSelectMenuItemClick(203);
        tap(slot("Docs"));
        await();
        // Pasting into Docs meets the existing small.txt, and the clipboard thread then asks
        // through a dialog.
        view.onClipMenuItemClick(303);
        // the name exists in Docs: the conflict dialog asks, and overwrite replaces it
        Dialog conflict = conflictDialog();
        assertEquals("A file with this name already exists:",
                ((TextView) conflict.findViewById(R.id.info_text1)).getText().toString());
        assertEquals("small.txt", ((TextView) conflict.findViewById(R.id.info_text2)).getText().toString());
        conflict.findViewById(R.id.overwrite).performClick();
        waitForClipboard();
        // The target now holds the 10 bytes and the source stays, so this job copied.
        assertEquals(10, new File(root, "Docs/small.txt").length());
        assertTrue(new File(root, "small.txt").exists());

        tap(0);
        await();
        longPress("big.txt");
        view.onMenuItemSelected(FolderView.MENU_MOVE);
        tap(slot("Docs"));
        await();
        // After MENU_MOVE the paste id 304 leaves the source gone.
        view.onClipMenuItemClick(304);
        waitForClipboard();
        assertTrue(new File(root, "Docs/big.txt").exists());
        assertFalse(new File(root, "big.txt").exists());

        longPress("big.txt");
        // Id 204 on a selection asks for confirmation first; the removal then finishes off the
        // main thread, hence the sleep before idling.
        view.onSelectMenuItemClick(204);
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof ConfirmDlg);
        confirm.findViewById(R.id.okBtn).performClick();
        Thread.sleep(200);
        idle();
        assertFalse(new File(root, "Docs/big.txt").exists());
    }

    /** Waits for the conflict dialog that the clipboard's thread asks for. */
    private Dialog conflictDialog() throws InterruptedException {
        // Polls for up to two seconds, idling each round so the posted dialog can be created.
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof FileConflictDlg); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof FileConflictDlg);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void moveOntoAFileOfTheSameNameWaitsForTheAnswer() throws Exception {
        write(new File(root, "Docs/small.txt"), 1);
        open(false);
        longPress("small.txt");
        view.onMenuItemSelected(FolderView.MENU_MOVE);
        tap(slot("Docs"));
        await();
        view.onClipMenuItemClick(304);
        Dialog conflict = conflictDialog();
        // a wake without an answer decides nothing
        synchronized (dlg._fileConlictSynch) {
            dlg._fileConlictSynch.notifyAll();
        }
        Thread.sleep(200);
        assertTrue(((com.belsarix.documentsorganizerbybarcode.browse.Clipboard)
                ReflectionHelpers.getField(view, "_clip"))._working);
        conflict.findViewById(R.id.skip).performClick();
        waitForClipboard();
        // Skip leaves both files as they were: the target keeps its 1 byte and the source is not
        // moved.
        assertEquals(1, new File(root, "Docs/small.txt").length());
        assertTrue(new File(root, "small.txt").exists());
    }

    @Test
    public void folderIsCopiedIntoASiblingWhoseNameStartsTheSame() throws Exception {
        // Docs2 begins with the source folder's name; the test checks that the whole tree, down to
        // Inner/a.txt, arrives inside it.
        new File(root, "Docs/Inner").mkdir();
        write(new File(root, "Docs/Inner/a.txt"), 3);
        new File(root, "Docs2").mkdir();
        open(false);
        longPress("Docs");
        view.onSelectMenuItemClick(203);
        tap(slot("Docs2"));
        await();
        view.onClipMenuItemClick(303);
        waitForClipboard();
        assertEquals(3, new File(root, "Docs2/Docs/Inner/a.txt").length());
    }

    @Test
    public void fileThatCannotBeReadIsNotLeftBehindEmpty() throws Exception {
        open(false);
        longPress("small.txt");
        view.onSelectMenuItemClick(203);
        tap(slot("Docs"));
        await();
        // The source vanishes after it was put on the clipboard, so the paste has nothing to read.
        new File(root, "small.txt").delete();
        view.onClipMenuItemClick(303);
        waitForClipboard();
        assertFalse(new File(root, "Docs/small.txt").exists());
    }

    @Test
    public void everyPictureInViewGetsItsThumbnail() throws Exception {
        for (int i = 0; i < 5; i++) {
            write(new File(root, "photo" + i + ".png"), 100);
        }
        open(false);
        // Drawing once on a canvas of the view's size is what requests thumbnails for the rows in
        // view.
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        for (int i = 0; i < 5; i++) {
            // A slot minus one is the folder index again.
            Item photo = folder().getItem(slot("photo" + i + ".png") - 1);
            // Each thumbnail is loaded in the background, so each photo gets up to two seconds.
            for (int k = 0; k < 200 && folder().getTumbnail(photo) == null; k++) {
                Thread.sleep(10);
            }
            assertTrue("photo" + i, folder().getTumbnail(photo) != null);
        }
    }

    @Test
    public void tapOnAMovingListOnlyStopsIt() throws Exception {
        open(false);
        String path = folder().getPath();
        int row = (Integer) ReflectionHelpers.getField(view, "_itemHeight");
        // The middle of the Docs row: the header y plus half a row plus slot times row and gap.
        // With header 50, row 40, gap 4 and slot 1, that is 50 + 20 + 44 = 114.
        int y = (Integer) ReflectionHelpers.getField(view, "_viewHeaderY") + row / 2
                + slot("Docs") * (row + (Integer) ReflectionHelpers.getField(view, "_space"));
        // Setting a velocity and starting the scroll leaves the list moving when the tap arrives.
        ReflectionHelpers.setField(view, "_velocity", 5000);
        ReflectionHelpers.callInstanceMethod(view, "startScroll");
        touch(view, view.getWidth() / 2, y);
        await();
        // The first tap only stops the list, so the path is unchanged; the second one opens Docs.
        assertEquals(path, folder().getPath());
        touch(view, view.getWidth() / 2, y);
        await();
        assertTrue(folder().getPath().endsWith("Docs/"));
    }

    @Test
    public void unzipsSendsAndOpensFiles() throws Exception {
        // The archive holds one file at the top and one under sub/ without an entry for the folder
        // itself.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "pack.zip")))) {
            zip.putNextEntry(new ZipEntry("inner.txt"));
            zip.write("hello".getBytes());
            zip.closeEntry();
            // a file in a folder that the archive does not list on its own
            zip.putNextEntry(new ZipEntry("sub/deep.txt"));
            zip.write("hi".getBytes());
            zip.closeEntry();
        }
        open(false);
        longPress("pack.zip");
        view.onMenuItemSelected(FolderView.MENU_UNZIP);
        await();
        // The archive unpacks into a folder named after it without the extension; 5 and 2 are the
        // byte lengths of "hello" and "hi".
        assertEquals(5, new File(root, "pack/inner.txt").length());
        assertEquals(2, new File(root, "pack/sub/deep.txt").length());

        longPress("small.txt");
        view.onMenuItemSelected(FolderView.MENU_SEND);
        // Send goes through a chooser, and the real send intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Android lets file:// uris like this one leave an app only when it targets an SDK below 24
        assertEquals("file", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertTrue(activity.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.N);
        view.onSelectMenuItemClick(201);

        tap(slot("small.txt"));
        // Tapping a file opens it with a view intent whose content uri comes from the app's
        // provider, with the file's absolute path after "root".
        Intent viewIntent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewIntent.getAction());
        assertEquals("content://com.belsarix.documentsorganizerbybarcode.provider/root"
                + new File(root, "small.txt").getPath(), viewIntent.getData().toString());
    }

    @Test
    public void selectModeHandsOnTheSelectedPaths() throws Exception {
        open(true);
        // With nothing selected, OK shows the no_selection toast and the dialog stays open.
        dlg.onOK();
        idle();
        assertEquals(dlg.getContext().getString(R.string.no_selection), ShadowToast.getTextOfLatestToast());
        assertTrue(dlg.isShowing());
        // In select mode the tap marks the file instead of opening it, and OK then hands its path
        // to the listener and closes the dialog.
        tap(slot("small.txt"));
        dlg.onOK();
        assertEquals("[" + new File(root, "small.txt").getPath() + "]", picked.toString());
        assertFalse(dlg.isShowing());
    }
}
