/*
 * Draws the app's home screen: a background image scaled to fit, a logo, a 2x2 grid of image
 * buttons, and a menu button that toggles a popup menu. init must be called with the activity to
 * load the drawables, set up the buttons and fill the menu. onSizeChanged then computes every
 * bound from the view's drawing rect, and onDraw paints the parts back to front. Touches go first
 * to the open menu, then to the menu button, then to a tap-outside dismiss, then to the grid
 * buttons. Button clicks and menu picks are forwarded to the activity, which is held through a
 * weak reference.
 */
package com.belsarix.documentsorganizerbybarcode;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belsarix.documentsorganizerbybarcode.ui.Menu;
import com.belsarix.documentsorganizerbybarcode.ui.MenuCircleBtn;
import com.belsarix.documentsorganizerbybarcode.ui.PushBtn;
import com.belsarix.documentsorganizerbybarcode.ui.PushImgBtn;

import java.lang.ref.WeakReference;

public class MainView extends View implements PushBtn.ButtonListener, Menu.IRedraw {

    /**
     * MENU_BTN is a compile-time constant, so it can be used here even though it is declared
     * further down.
     */
    protected MenuCircleBtn _menuButton = new MenuCircleBtn(MENU_BTN);
    /**
     * The menu receives this view as its IRedraw callback and reports back through postRedraw and
     * onMenuItemSelected.
     */
    protected Menu _menu = new Menu(this);
    /**
     * Changed only by showMenu and hideMenu; it decides whether onDraw paints the menu and whether
     * the menu sees touches first.
     */
    protected boolean _menuVisible = false;

    /**
     * Stays null until init runs; activity() returns null both then and after the activity has
     * been collected, and every caller checks for that.
     */
    protected WeakReference<OrganizerActivity> _activity = null;

    public MainView(Context context) {
        super(context);
    }

    public MainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init(OrganizerActivity context) {
        _tpaint.setColor(Color.WHITE);

        // The reference must be stored before loadMenu, because loadMenu reads it through
        // activity() and does nothing when it is null.
        _activity = new WeakReference<OrganizerActivity>(context);

        final Resources res = context.getResources();

        _scanBtn.setText("Scan");
        _scanBtn.setListener(this);
        Drawable scan = ResourcesCompat.getDrawable(res, R.drawable.barcode, null);
        _scanBtn.setImage(scan);
        _scanBtn._staysOff = true;

        _editBtn.setText( context.getString(R.string.itemsBtn) );
        _editBtn.setListener(this);
        Drawable list = ResourcesCompat.getDrawable(res, R.drawable.edit, null);
        _editBtn.setImage(list);
        _editBtn._staysOff = true;

        _folderBtn.setText( "Device" );
        _folderBtn.setListener(this);
        Drawable folder = ResourcesCompat.getDrawable(res, R.drawable.browse, null);
        _folderBtn.setImage(folder);
        _folderBtn._staysOff = true;

        _labelsBtn.setText("Labels");
        _labelsBtn.setListener(this);
        Drawable labels = ResourcesCompat.getDrawable(res, R.drawable.labels, null);
        _labelsBtn.setImage(labels);
        _labelsBtn._staysOff = true;

        _menuButton.setText("Menu");
        _menuButton.setListener(this);

        // The menu is filled here, once per init call.
        loadMenu(context);

        _logo = context.getResources().getDrawable(R.drawable.belsarix);
        _logoUp = context.getResources().getDrawable(R.drawable.logo);
        _back = context.getResources().getDrawable(R.drawable.background);

        // Intrinsic sizes are stored for aspect-ratio scaling; if they are still zero when
        // setRecBtnBounds divides by them, it throws and its catch skips the whole layout.
        if (_back != null) {
            _backwidth = _back.getIntrinsicWidth();
            _backheight = _back.getIntrinsicHeight();
        }

        if (_logo != null) {
            _logowidth = _logo.getIntrinsicWidth();
            _logoheight = _logo.getIntrinsicHeight();
        }

        if (_logoUp != null) {
            _logoUpwidth = _logoUp.getIntrinsicWidth();
            _logoUpheight = _logoUp.getIntrinsicHeight();
        }
    }

    public OrganizerActivity activity() {
        if (_activity == null) return null;
        return _activity.get();
    }

    /**
     * Ids given to each button's constructor and passed back to onClick to tell the buttons apart.
     */
    private static final int SCAN_BTN = 1;
    private static final int EDIT_BTN = 2;
    private static final int FOLDER_BTN = 3;
    private static final int LABELS_BTN = 4;
    private static final int MENU_BTN = 5;

    /**
     * _drawRect is refreshed from getDrawingRect before each draw and layout; _tmpRect is scratch
     * space reused for every setBounds call.
     */
    protected Rect _drawRect = new Rect();
    protected Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    protected Rect _tmpRect = new Rect();

    /**
     * The width and height fields hold the intrinsic size; X, Y, W and H are the on-screen
     * placement set by setRecBtnBounds.
     */
    protected Drawable _logo = null;
    protected int _logowidth = 0;
    protected int _logoheight = 0;
    protected int _logoX = 0;
    protected int _logoY = 0;
    protected int _logoW = 0;
    protected int _logoH = 0;

    protected Drawable _logoUp = null;
    protected int _logoUpwidth = 0;
    protected int _logoUpheight = 0;
    protected int _logoUpX = 0;
    protected int _logoUpY = 0;
    protected int _logoUpW = 0;
    protected int _logoUpH = 0;

    protected Drawable _back = null;
    protected int _backwidth = 0;
    protected int _backheight = 0;

    protected PushImgBtn _scanBtn = new PushImgBtn(SCAN_BTN);
    protected PushImgBtn _editBtn = new PushImgBtn(EDIT_BTN);
    protected PushImgBtn _folderBtn = new PushImgBtn(FOLDER_BTN);
    protected PushImgBtn _labelsBtn = new PushImgBtn(LABELS_BTN);

    @Override
    protected void onDraw(final Canvas canvas) {
        // The background is drawn first and the menu last, so later items cover earlier ones and
        // the open menu overlays the buttons.
        getDrawingRect(_drawRect);
        drawBackground(canvas);
        drawLogo(canvas);
        _scanBtn.draw(canvas);
        _editBtn.draw(canvas);
        _folderBtn.draw(canvas);
        _labelsBtn.draw(canvas);
        _menuButton.draw(canvas);
        if (_menuVisible) {
            _menu.draw(canvas);
        }
    }

    /**
     * Uses the placement worked out in setRecBtnBounds; any Throwable is swallowed, so a failure
     * skips only the logo.
     */
    protected void drawLogo(Canvas canvas) {
        if (_logo == null) return;
        int left = _logoX;
        int top = _logoY;
        try {
            _logo.setBounds(left, top, left + _logoW, top + _logoH);
            _logo.draw(canvas);
        } catch (Throwable t) {

        }
    }

    protected void drawLogoUp(Canvas canvas) {
        if (_logoUp == null) return;
        int left = _logoUpX;
        int top = _logoUpY;
        try {
            _logoUp.setBounds(left, top, left + _logoUpW, top + _logoUpH);
            _logoUp.draw(canvas);
        } catch (Throwable t) {

        }
    }

    /**
     * Scales the background by the smaller of the two ratios, so it fits inside the view at its
     * top-left corner with its aspect ratio kept. Example: view 1000x2000, image 500x500 gives
     * kw=2 and kh=4, so the width fills and the height becomes 1000.
     */
    protected void drawBackLogo(Canvas canvas) {
        if (_back == null) return;
        int left = _drawRect.left;
        int top = _drawRect.top;
        int width = 0;
        int height = 0;
        final float kw = (float)_drawRect.width() / (float)_backwidth;
        final float kh = (float)_drawRect.height() / (float)_backheight;
        // A smaller kh means the height is the limiting side, so the height is matched and the
        // width is derived from it.
        if (kh < kw) {
            height = _drawRect.height();
            width = _backwidth * height / _backheight;
        } else {
            width = _drawRect.width();
            height = _backheight * width / _backwidth;
        }
        try {
            _back.setBounds(left, top, left + width, top + height);
            _back.draw(canvas);
        } catch (Throwable t) {
        }
    }

    protected void drawBackground(Canvas canvas) {
        drawBackLogo(canvas);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (_menuVisible) {
            if (_menu.handleTouchEvent(event)) return true;
        }
        if (_menuButton.handleTouchEvent(event,0)) return true;
        if (hideMenuIfNeeded(event)) return true;
        if (_scanBtn.handleTouchEvent(event,0)) return true;
        if (_editBtn.handleTouchEvent(event,0)) return true;
        if (_folderBtn.handleTouchEvent(event,0)) return true;
        if (_labelsBtn.handleTouchEvent(event,0)) return true;
        return super.onTouchEvent(event);
    }

    /**
     * Sizes everything from the view's shorter side. Example for 1080x1920: dpisize=1080,
     * btnsize=385, dist=48, block 818 square at left 131, top 551. The logo is 432 wide; the menu
     * button is a 108 square at (945,27); the menu spans 378..1067 by 162..1812.
     */
    protected void setRecBtnBounds() {
        try {
            getDrawingRect(_drawRect);
            int wd = _drawRect.width();
            int hg = _drawRect.height();
            // Using the shorter side keeps the grid and logos inside the view in both
            // orientations.
            int dpisize = (wd > hg) ? hg : wd;

            _logoW = dpisize * 40 / 100;
            // The height follows the intrinsic aspect ratio of the scaled width.
            _logoH = _logoheight * _logoW / _logowidth;

            _logoUpW = dpisize * 60 / 100;
            _logoUpH = _logoUpheight * _logoUpW / _logoUpwidth;

            int btnsize = (int) ((float) dpisize / (2.8f));
            final int dist = btnsize / 8;
            int totalsize = 2 * btnsize + dist;
            final int allwd = totalsize;
            final int allhg = totalsize;

            // Centres the two-by-two block of buttons plus their gap in the view.
            int left = _drawRect.left + (_drawRect.width() - allwd) / 2;
            int top = _drawRect.top + (_drawRect.height() - allhg) / 2;

            _tmpRect.set(left, top,
                    left + btnsize,
                    top + btnsize);
            _scanBtn.setBounds(_tmpRect);

            _tmpRect.set(left + (btnsize + dist), top,
                    left + (btnsize + dist) + btnsize,
                    top + btnsize);
            _editBtn.setBounds(_tmpRect);

            // Moves down one button plus gap for the second row, resetting left to the block's
            // left edge.
            top += (btnsize + dist);
            left = _drawRect.left + (_drawRect.width() - allwd) / 2;

            _tmpRect.set(left, top,
                    left + btnsize,
                    top + btnsize);
            _folderBtn.setBounds(_tmpRect);

            _tmpRect.set(left + (btnsize + dist), top,
                    left + (btnsize + dist) + btnsize,
                    top + btnsize);
            _labelsBtn.setBounds(_tmpRect);

            final int distFromTop = dpisize / 10;
            _logoUpX = _drawRect.left + (wd - _logoUpW) / 2;
            _logoUpY = _drawRect.top + distFromTop;

            int dist2 = distFromTop / 4;
            if (dist2 < 0) dist2 = 0;

            int mleft = _drawRect.right - (distFromTop + dist2);
            _logoX = _drawRect.left + (wd - _logoW) / 2;
            int mtop = _drawRect.top + dist2;
            // The bottom logo sits a third of distFromTop above the bottom edge.
            _logoY = _drawRect.bottom - distFromTop / 3 - _logoH;
            // The menu button is a square with side distFromTop, inset dist2 from the top and
            // right edges.
            _tmpRect.set(mleft, mtop, mleft + distFromTop, mtop + distFromTop);
            _menuButton.setBounds(_tmpRect);

            // The menu panel is 65% of the short side wide, anchored near the right edge, and
            // starts just below the menu button.
            mleft = _drawRect.right - (int)((float)dpisize * 0.65f);
            mtop = _drawRect.top + dist2 + distFromTop + dist2;
            _tmpRect.set(mleft, mtop, _drawRect.right - dist2 / 2, _drawRect.bottom - distFromTop);
            _menu.setBounds(_tmpRect);

            // Requests a redraw so the new bounds appear without waiting for another invalidation.
            postInvalidate();
        } catch (Throwable t) {

        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        setRecBtnBounds();
    }

    /**
     * Hops to the UI thread through the activity before calling invalidate; if the activity is
     * gone, nothing happens.
     */
    public void postRedrawUI() {
        final Activity activity = activity();
        if (activity == null) return;
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
        } catch (Throwable t) {

        }
    }

    @Override//ButtonListener interface
    public void onClick(int id) {
        final OrganizerActivity activity = activity();
        if (activity == null) return;
        try {
            if (id == MENU_BTN) {
                if (_menuVisible == true) {
                    hideMenu();
                } else {
                    showMenu();
                }
                return;
            }

            if (activity.funIsOver()) {
                activity.goPro();
                return;
            }

            if (activity.funIsOver2()) {
                activity.goPro();
                return;
            }

            if (id == SCAN_BTN) {
                activity.startScan();
            } else if (id == EDIT_BTN) {
                activity.showInventory();
            } else if (id == FOLDER_BTN) {
                activity.openFB();
            } else if (id == LABELS_BTN) {
                activity.labels();
            }

        } catch (Throwable t) {

        }
    }

    @Override//ButtonListener interface
    public void playClick(int id) {

    }

    /**
     * postInvalidate can be called from any thread, so the menu may request redraws from wherever
     * it runs.
     */
    @Override
    public void redraw() {
        postInvalidate();
    }

    public void doredraw() {
        postInvalidate();
    }


    // =============================================================================================
    // ===========================================================Menu
    // =============================================================================================

    public static final int MENU_ABOUT = 102;
    /**
     * Item ids passed to Menu.addItem and matched in onMenuItemSelected.
     */
    public static final int MENU_CLEARCOUNTS = 103;
    public static final int MENU_CLEARINVENTORY = 104;
    public static final int MENU_MORE = 106;
    public static final int MENU_GOPRO = 110;
    public static final int MENU_AVAILABILITY = 109;
    public static final int MENU_INVENTORYCSV = 112;

    /**
     * Acts only on ACTION_DOWN outside the menu's bounds. It returns true so that touch is
     * consumed and does not also press a grid button.
     */
    protected boolean hideMenuIfNeeded(MotionEvent event) {
        if (_menuVisible == false) { return false; }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            final int x = (int) event.getX();
            final int y = (int) event.getY();
            if (_menu.isPointInside(x, y) == false) {
                hideMenu();
                return true;
            }
        }

        return false;
    }

    /**
     * Runs on each showMenu call. MENU_GOPRO is hidden first and shown again only when an activity
     * exists and its product is not pro, so a missing activity leaves it hidden.
     */
    public void prepareMenu() {
        try {
            if (_menu == null) return;
            _menu.makeItemVisible(MENU_ABOUT, true);
            _menu.makeItemVisible(MENU_MORE, true);
            _menu.makeItemVisible(MENU_GOPRO, false);
            OrganizerActivity activity = activity();
            if (activity == null) return;
            if (activity._productInfo._isPro) return;

            _menu.makeItemVisible(MENU_GOPRO, true);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * clearList runs before the items are added, so calling init again does not duplicate entries.
     */
    private void loadMenu(Context context) {
        try {
            OrganizerActivity activity = activity();
            if (activity == null) return;

            _menu.init(activity);

            _menu.clearList();
            _menu.addItem("Unlock app", MENU_GOPRO);
            _menu.addItem("About", MENU_ABOUT);
            _menu.addItem("Belsarix.com", MENU_MORE);

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    //IRedraw interface
    @Override
    public void postRedraw() {
        postInvalidate();
    }

    //IRedraw interface
    @Override
    public void onMenuItemSelected(int id) {
        // The menu is hidden before the action runs, so it is already closed when another screen
        // or dialog opens. Unknown ids only hide it.
        try {
            hideMenu();

            System.gc();

            switch (id) {
                case MENU_GOPRO:
                    activity().goPro();
                    return;
                case MENU_ABOUT:
                    activity().showAbout();
                    break;
                case MENU_MORE:
                    activity().gotoBelsarix();
                    break;

                case MENU_CLEARINVENTORY:
                    activity().askToClearInventory();
                    return;

            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void showMenu() {
        try {
            // The flag is set before prepareMenu and the redraw, so the next onDraw paints the
            // menu with its item visibility refreshed.
            _menuVisible = true;
            prepareMenu();
            postInvalidate();
        } catch (Throwable t) {

        }
    }

    public void hideMenu() {
        try {
            // Once the flag is cleared, onDraw skips the menu and onTouchEvent no longer passes it
            // events.
            _menuVisible = false;
            postInvalidate();
        } catch (Throwable t) {

        }
    }

}
