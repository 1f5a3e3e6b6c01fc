/*
 * Round-trips DocInventory through the app's private file storage. Each test saves or damages the
 * main file, and reload reads it into a fresh inventory and asserts that load succeeds. The tests
 * cover items with their paths, the code counter and start day, and recovery from a truncated main
 * file.
 */
package com.belsarix.documentsorganizerbybarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocInventoryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private DocInventory reload() {
        DocInventory loaded = new DocInventory();
        assertTrue(loaded.load(context));
        return loaded;
    }

    @Test
    public void savedInventoryLoadsAgainWithItsFiles() {
        DocInventory inventory = new DocInventory();
        inventory._startDay = 1000;
        DocItem item = new DocItem();
        item._name = "Invoice";
        // A fresh inventory hands out 101 first, which is why the item is looked up as "101".
        item._barcode = String.valueOf(inventory.getNextCodeNum());
        item._barcodeType = DocInventory.CODE128;
        item._info = "March";
        DocPath path = new DocPath();
        path._path = "/mnt/sdcard/invoice.pdf";
        item.addPath(path);
        inventory.addItem(item);
        assertTrue(inventory.save(context, DocInventory.MAIN_FILE));

        DocInventory loaded = reload();
        DocItem found = loaded.findProduct("101");
        assertEquals("Invoice", found._name);
        assertEquals("March", found._info);
        assertEquals("/mnt/sdcard/invoice.pdf", found.getDocument(0)._path);
        // The counter is saved: 101 was used, so the loaded inventory hands out 102.
        assertEquals(102, loaded.getNextCodeNum());
        assertEquals(1000, loaded._startDay);
    }

    @Test
    public void emptyInventoryKeepsItsCounterAndStartDay() {
        DocInventory inventory = new DocInventory();
        inventory._startDay = 1000;
        // Uses up 101, so the counter must carry over even with no records at all.
        inventory.getNextCodeNum();
        assertTrue(inventory.save(context, DocInventory.MAIN_FILE));

        DocInventory loaded = reload();
        assertEquals(0, loaded.getNumberOfRecords());
        assertEquals(102, loaded.getNextCodeNum());
        assertEquals(1000, loaded._startDay);
    }

    @Test
    public void damagedInventoryIsReadFromItsBackup() throws Exception {
        DocInventory inventory = new DocInventory();
        DocItem item = new DocItem();
        item._name = "Invoice";
        item._barcode = String.valueOf(inventory.getNextCodeNum());
        inventory.addItem(item);
        assertTrue(inventory.save(context, DocInventory.MAIN_FILE));
        // a good load keeps a backup of what it read
        reload();
        try (java.io.OutputStream out = context.openFileOutput(DocInventory.MAIN_FILE, Context.MODE_PRIVATE)) {
            // Replaces the main file with unterminated XML, so the item can come only from the
            // backup.
            out.write("<inventory lastcode=\"1".getBytes("UTF-8"));
        }

        // load still returns true and finds the item, so a failed parse falls back to the backup
        // instead of failing the load.
        assertEquals("Invoice", reload().findProduct("101")._name);
    }
}
