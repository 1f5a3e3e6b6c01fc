package com.belsarix.documentsorganizerbybarcode;

import android.app.Dialog;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public class InventoryDlg extends Dialog {
    /**
     * Held weakly; after onCreate hands the activity to the view this field is cleared.
     */
    protected WeakReference<OrganizerActivity> _activity = null;
    private DocInventory _inventory = null;

    public InventoryDlg(OrganizerActivity activity, DocInventory inventory) {
        super(activity,R.style.FullHeightDialog);
        if (activity != null)  _activity = new WeakReference<>(activity);
        _inventory = inventory;
    }

    public InventoryView inventoryView() {
        return (InventoryView)findViewById(R.id.inventory);
    }

    /**
     * On stop the view writes the inventory out and then releases it; any failure here is
     * printed, so the dialog still stops. A failed save is told by the activity.
     */
    protected void onStop ()  {
        try {
            InventoryView view = inventoryView();
            view.saveAll();
            view.free();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        try {
            setContentView(R.layout.inventory);
            InventoryView view = inventoryView();
            view.setInventory(_inventory);
            view.setActivity(activity());
            view.setDialog(this);
            // From here on activity() returns null, and the view holds the only remaining
            // reference.
            _activity = null;
        } catch (Throwable ex) {

        }

    }

    public OrganizerActivity activity() {
        if (_activity == null) return null;
        return _activity.get();
    }
}
