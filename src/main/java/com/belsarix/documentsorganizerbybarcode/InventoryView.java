/*
 * Draws and drives the inventory screen: a menu bar across the top, a product list in the middle,
 * a row of action buttons at the bottom and a pop-up menu, all painted over a background logo. The
 * view is the listener for each of these parts, so their callbacks come back here and are
 * forwarded to the activity, the owning dialog or the list. onSizeChanged splits the view into
 * those bands, and onTouchEvent offers each event to the parts in a fixed order. While the list
 * reports a selection, the action buttons switch from adding an item to deleting the selected
 * ones. The activity and dialog are held weakly and attached by InventoryDlg after the layout is
 * inflated.
 */
package com.belsarix.documentsorganizerbybarcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.belsarix.documentsorganizerbybarcode.ui.ConfirmDlg;
import com.belsarix.documentsorganizerbybarcode.ui.Menu;

import java.lang.ref.WeakReference;

public class InventoryView extends View implements ProductsList.ProductListListener, Menu.IRedraw, MenuBar.MenuBarListener, ActionBtns.ActionBtnsListener, ConfirmDlg.ConfirmDlgResultListener, DocItemDlg.DocItemDlgListener {
    /**
     * Id given to Menu.addItem and matched again in onMenuItemSelected.
     */
    public final static int MENU_CLEARINVENTORY = 201;
    private int ACTION1 = 101;
    /**
     * Id of the second action button; onActionClick reads its meaning from _isSelecting, since
     * both label sets reuse it.
     */
    private int ACTION2 = 102;
    /**
     * Ids passed to ConfirmDlg and handed back in actionConfirmed.
     */
    private int DELETE_ACTION = 1;
    private int CLEAR_ACTION = 2;

    private ProductsList _products = new ProductsList();
    private Rect _drawRect = new Rect();

    private MenuBar _menuBar = new MenuBar();

    protected int _backColor = 0xff101010;
    private Paint _paint = new Paint();
    protected Menu _menu = new Menu(this);
    protected boolean _menuVisible = false;
    protected WeakReference<OrganizerActivity> _activity = null;
    protected WeakReference<InventoryDlg> _dlg = null;
    private Rect _tmpRect = new Rect();
    /**
     * Display density, read in set() before pointToPx is first used.
     */
    protected float _scale = 1;
    /**
     * Replaced in set() with 15 points converted to pixels.
     */
    private int _menuBarH = 20;
    private ActionBtns _actions = new ActionBtns();

    /**
     * Mirrors the list's selection mode as reported through onSelection.
     */
    private boolean _isSelecting = false;
    protected Drawable _back = null;
    /**
     * Intrinsic logo size, used only for the aspect ratio in drawBackLogo.
     */
    protected int _backwidth = 0;
    protected int _backheight = 0;

    public InventoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Each constructor forces software rendering for this view and then runs the shared set().
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        set(context);
    }

    public InventoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        set(context);
    }

    public InventoryView(Context context) {
        super(context);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        set(context);
    }

    public void setActivity(OrganizerActivity activity)  {
        _activity = null;
        if (activity != null) _activity = new WeakReference<>(activity);
    }

    public void setDialog(InventoryDlg dlg)  {
        _dlg = null;
        if (dlg != null) _dlg = new WeakReference<>(dlg);
    }

    /**
     * Density must be read first, because pointToPx depends on _scale when the menu bar height is
     * computed below.
     */
    private void set(Context context) {
        _scale = (float)context.getResources().getDisplayMetrics().density;
        _products.set(context);
        _products.setListener(this);
        _menuBar.setListener(this);
        _menuBar.set(context);
        // At density 2: 160 * 15 / 72 * 2 ≈ 66.7, truncated to 66 px.
        _menuBarH = (int)pointToPx(15);

        _actions.init();
        _actions.setListener(this);

        _back = context.getResources().getDrawable(R.drawable.back);
        if (_back != null) {
            _backwidth = _back.getIntrinsicWidth();
            _backheight = _back.getIntrinsicHeight();
        }

        loadMenu(context);
        setDefaultActionStrings();
    }

    void setDefaultActionStrings() {
        _actions.setActionClose("Close");

        String action2 = null;
        action2 = "+";
        if (action2 != null) _actions.setAction2(action2, ACTION2);
    }

    /**
     * Selection mode relabels close as "Cancel" and the second button as "-".
     */
    void setSelectActionStrings() {
        _actions.setActionClose("Cancel");

        String action2 = null;
        action2 = "-";
        if (action2 != null) _actions.setAction2(action2, ACTION2);

    }

    public void setInventory(DocInventory inventory) {
        _products.setInventory(inventory);
        postInvalidate();
    }
    @Override
    public void redraw() {
        postInvalidate();
    }

    public void hapticFeedback() {
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    /**
     * Called from InventoryDlg.onStop after saveAll. It releases the list and detaches the menu
     * bar listener.
     */
    public void free() {
        _products.free();
        _menuBar.setListener(null);
    }

    protected void drawBackLogo(Canvas canvas) {
        if (_back == null) return;
        int x = _drawRect.left;
        int y = _drawRect.top;

        int w = 0; int h = 0;

        // scale the logo to fit the view while keeping its aspect ratio
        float r1 = (float)_drawRect.width() / (float)_backwidth;
        float r2 = (float)_drawRect.height() / (float)_backheight;
        // Example: a 1080x1920 view and a 500x500 logo give r1 = 2.16 and r2 = 3.84, so the else
        // branch runs with w = 1080 and h = 500 * 1080 / 500 = 1080. The logo is drawn at the
        // top-left corner.
        if (r2 < r1) {
            h = _drawRect.height();
            w = _backwidth * h / _backheight;
        } else {
            w = _drawRect.width();
            h = _backheight * w / _backwidth;
        }

        try {
            _back.setBounds(x, y, x + w, y + h);
            _back.draw(canvas);
        } catch (Throwable ex) {

        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
       try {
           // Refreshed on every draw so the logo follows the current size.
           getDrawingRect(_drawRect);
           _paint.setStyle(Paint.Style.FILL_AND_STROKE);
           _paint.setColor(_backColor);
           // Later draws paint over earlier ones, so the menu and action buttons stay on top of
           // the list.
           drawBackLogo(canvas);

           _products.draw(canvas);
           _menuBar.draw(canvas);

           if (_menuVisible) _menu.draw(canvas);
           _actions.draw(canvas);
       } catch (Throwable ex) {

       }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        getDrawingRect(_drawRect);

        int minSize = _drawRect.width();
        if (_drawRect.height() < minSize) minSize = _drawRect.height();
        // Example for 1080x1920 with a 66 px bar: actionsH = 135. The bar takes 0–66, the list
        // 66–1785 and the actions 1785–1920.
        int actionsH = minSize / 8;

        _tmpRect.left = _drawRect.left;
        _tmpRect.right = _drawRect.right;
        _tmpRect.top = _drawRect.top;
        _tmpRect.bottom = _tmpRect.top + _menuBarH;
        _menuBar.setBounds(_tmpRect);

        _tmpRect.top = _tmpRect.bottom;
        _tmpRect.bottom = _drawRect.bottom - actionsH;
        _products.setBounds(_tmpRect);

        int delta = (int)pointToPx(3);
        int menuW = (int)((float)_drawRect.width() * 0.65f);
        int menuTop = _drawRect.top + delta + _menuBarH;

        // Continuing the example: delta = 13 and menuW = 702. The menu spans 378..1067
        // horizontally and 79..1907 vertically, right-aligned just below the bar.
        _tmpRect.set(_drawRect.right - menuW, menuTop,  _drawRect.right - delta,  _drawRect.bottom - delta);

        _menu.setBounds(_tmpRect);

        _tmpRect.left = _drawRect.left;
        _tmpRect.right = _drawRect.right;
        _tmpRect.top = _drawRect.bottom - actionsH;
        _tmpRect.bottom = _drawRect.bottom;
        _actions.setBounds(_tmpRect);
        postInvalidate();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {

            // A visible menu gets the event first. A press outside it then only closes the menu,
            // so the tap never reaches the list below.
            if  (_menuVisible && _menu.handleTouchEvent(event)) return true;
            if (hideMenuIfNeeded(event)) return true;

            if (_actions.handleTouchEvent(event)) return true;
            if (_menuBar.handleTouchEvent(event)) return true;
            if (_products.handleTouchEvent(event)) return true;


            return super.onTouchEvent(event);
        } catch (Throwable ex) {

        }
        // Any exception ends here and the event is still reported as handled.
        return true;
    }

    /**
     * Only ACTION_DOWN outside the menu bounds closes the menu; moves, releases and presses inside
     * pass through.
     */
    protected boolean hideMenuIfNeeded(MotionEvent event) {
        if (!_menuVisible) return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                int x = (int) event.getX();
                int y = (int) event.getY();
                if (_menu.isPointInside(x, y)) return false;
                hideMenu();

                return true;
        }

        return false;
    }


    public void prepareMenu() {
        try {
            if (_menu == null) return;
            // Runs on every showMenu, so the clear-inventory item is made visible each time the
            // menu opens.
            _menu.makeItemVisible(MENU_CLEARINVENTORY, true);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private void loadMenu(Context context) {
        try {
            _menu.init(context);

            // The list is emptied before adding, leaving exactly one item even if loadMenu runs
            // again.
            _menu.clearList();
            _menu.addItem("Clear inventory", MENU_CLEARINVENTORY);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public void postRedraw() {
        postInvalidate();
    }

    public void onMenuItemSelected(int item) {
        try {
            hideMenu();
            System.gc();
            // The menu is hidden before the activity is asked to confirm clearing the inventory.
            if (item == MENU_CLEARINVENTORY) {
                activity().askToClearInventory();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public void showMenu() {
        try {
            _menuVisible = true;
            prepareMenu();
            postInvalidate();
        } catch (Throwable ex) {

        }
    }

    public void hideMenu() {
        try {
            _menuVisible = false;
            postInvalidate();
        } catch (Throwable ex) {

        }
    }

    public OrganizerActivity activity() {
        if (_activity == null) return null;
        return _activity.get();
    }

    public InventoryDlg dlg() {
        if (_dlg == null) return null;
        return _dlg.get();
    }

    protected float pointToPx(float value) {
        // Points at 72 per inch are converted to 160-per-inch units and then scaled by density. At
        // density 2, 3 points gives 13.3 px.
        return 160.0f * value / 72.0f * _scale;
    }

    @Override
    public void doredraw() {
        postInvalidate();
    }

    @Override
    public void onSelectMenuItemClick(int item) {
        // Menu bar item 0 closes the dialog and item 4 selects every product; other indices do
        // nothing here.
        if (item == 0) {
            try {
                closeDlg();
            } catch (Throwable ex) {

            }
        } else if (item == 4) {
            try {
                _products.selectAll();
            } catch (Throwable ex) {

            }
        }
    }

    @Override
    public void showMenu(float posx, float posy) {
        try {
            // Tapping the menu button toggles the pop-up; the tap position is not used.
            if (_menuVisible) {
                hideMenu();
            } else {
                showMenu();
            }
        } catch (Throwable ex) {

        }
    }

    @Override
    public void hideMenu(MotionEvent event) {
        try {
            hideMenuIfNeeded(event);
        } catch (Throwable ex) {

        }
    }

    @Override
    public int getMenuIDByListIndex(int index) {
        if (index < 0) return -1;

        // Every index, valid or not, yields -1.
        return -1;
    }

    protected void showEditProduct(DocItem item) {
        OrganizerActivity activity = activity();
        if (activity == null) return;

        // A null item opens DocItemDlg for a new entry. This view is passed as the listener, so
        // confirming returns through onDocItemDialogOK.
        DocItemDlg.show(activity, this, item);
    }

    private void newProduct() {
        try {
            showEditProduct(null);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void openProduct(DocItem item) {
        if (item == null) return;
        try {
            showEditProduct(item);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDocItemDialogOK(DocItem item) {
        // Null or invalid items are dropped without a message.
        if (item == null || !item.isValid()) return;
        OrganizerActivity activity = activity();
        if (activity == null) return;
        if (_products._inventory == null) return;
        try {
            _products._inventory.addItem(item);
            // After adding, the list is re-sorted A–Z, and its column widths and scroll position
            // are reset, because both content and order changed.
            _products._inventory.sortAZ();
            activity.msg("item was added");
            _products.resetWidths();
            _products.initScroll();
            postInvalidate();
        } catch (Throwable ex) {

        }
    }

    private boolean isDigit(String s) {
        if (s == null) return false;
        int len = s.length();
        if (len <= 0) return false;

        for (int i = 0; i < len; ++i) {
            if (!Character.isDigit(s.charAt(i))) return false;
        }

        return true;
    }

    public void saveAll() {
        OrganizerActivity activity = activity();
        if (activity == null) return;
        // Does nothing once the activity is gone; otherwise the activity does the saving.
        activity.save();
    }

    @Override
    public void onActionClick(int actionId) {
        try {
            // the close / cancel action button
            if (actionId == ActionBtns.ACTION_CLOSE) {
                // In selection mode, close cancels the selection instead of dismissing the dialog.
                if (_isSelecting) _products.cancelSelection();
                else closeDlg();
                return;
            }

            if (!_isSelecting) {
                // Outside selection mode the second button starts a new item; inside it, the
                // button asks to delete the selected items.
                if (actionId == ACTION2) {
                    newProduct();
                    return;
                }
            } else {
                if (actionId == ACTION2) {
                    askToDeleteItems();
                    return;
                }

            }
        } catch (Throwable ex) {

        }
    }

    private void closeDlg() {
        try {
            InventoryDlg dlg = dlg();
            if (dlg == null) return;
            // Dismissing leads to InventoryDlg.onStop, which saves and frees this view.
            dlg.dismiss();
        } catch (Throwable ex) {

        }
    }

    @Override
    public void onSelection(boolean selection) {
        try {
            // The list calls this when selection mode starts or ends. Labels and menu bar items
            // are swapped to match.
            _isSelecting = selection;

            if (!_isSelecting) setDefaultActionStrings();
            else setSelectActionStrings();

            // The menu bar keeps its own copy of the flag and rebuilds its items from it.
            _menuBar._isSelecting = _isSelecting;
            _menuBar.loadItems();
            postInvalidate();
        } catch (Throwable ex) {

        }
    }

    protected void askToDeleteItems() {
        try {
            OrganizerActivity activity = activity();
            if (activity == null) return;

            // Deletion happens only if the user confirms, through actionConfirmed with
            // DELETE_ACTION.
            new ConfirmDlg(activity, this, DELETE_ACTION, "Selected items will be removed. Do you want to proceed?").show();
        } catch (Throwable ex) {

        }
    }

    protected void askToClearCounts() {
        try {
            OrganizerActivity activity = activity();
            if (activity == null) return;

            // Routed back through actionConfirmed with CLEAR_ACTION.
            new ConfirmDlg(activity, this, CLEAR_ACTION, "All counts will be set to 0. Do you want to proceed?").show();
        } catch (Throwable ex) {

        }
    }

    @Override
    public void actionConfirmed(int actionId) {
        try {
            // Only DELETE_ACTION is acted on: the selected rows are removed and the view is
            // redrawn.
            if (actionId == DELETE_ACTION) {
                _products.removeSelected();
                postInvalidate();
                return;
            }

        } catch (Throwable ex) {

        }
    }
}
