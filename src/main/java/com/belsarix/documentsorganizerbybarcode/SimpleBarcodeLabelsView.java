/*
 * A custom Android view that shows a scrollable, pinch-zoomable page of 50 barcode labels laid out
 * in a grid of four per row, with a pop-up menu for PDF export, clearing, an about screen and one
 * more action passed to the activity. Touches go to the menu and menu bar first, then to the pinch
 * detector and the drag/fling logic. A tap on a label asks the activity for a document item, which
 * comes back through onDocItemSelected and is written into that label. setControlsBounds lays out
 * every label from the current size and zoom, and it has to run again after any change of size,
 * zoom or _isPDF. PDF export sets _isPDF so that getDrawingRect and the layout use a fixed page,
 * draws into a PdfDocument, writes it to external storage and then goes back to the screen layout.
 * Label contents are stored in and read from the activity's preferences through savePrefs and
 * loadPrefs.
 */
package com.belsarix.documentsorganizerbybarcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Scroller;
import android.widget.Toast;

import com.belsarix.barcodegenerator.BarcodeDrawer;
import com.belsarix.documentsorganizerbybarcode.ui.ConfirmDlg;
import com.belsarix.documentsorganizerbybarcode.ui.Menu;
import com.belsarix.documentsorganizerbybarcode.ui.MenuCircleBtn;
import com.belsarix.documentsorganizerbybarcode.ui.PushBtn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The view is its own listener for the menu button, the menu, the menu bar, the confirm dialog,
 * the pinch detector and item selection, so every callback from these arrives in this class and
 * changes the shared fields below.
 */
public class SimpleBarcodeLabelsView extends View
    implements PushBtn.ButtonListener, Menu.IRedraw, MenuBar.MenuBarListener, ConfirmDlg.ConfirmDlgResultListener, ScaleGestureDetector.OnScaleGestureListener, OrganizerActivity.GetItemListener {

    /**
     * Menu item ids. loadMenu registers them, prepareMenu makes them visible, and
     * onMenuItemSelected dispatches on them.
     */
    public static final int MENU_PDF   = 102;
    public static final int MENU_CLEAR = 103;
    public static final int MENU_ABOUT = 105;
    public static final int MENU_MORE  = 106;

    /**
     * Action id given to the ConfirmDlg in askToClear and matched in actionConfirmed, so only this
     * confirmation clears the page.
     */
    public static final int CLEAR_ACTION = 200;

    /**
     * MENU_BTN is a compile-time constant, so it is already set here even though it is declared
     * further down. onClick matches this id.
     */
    protected MenuCircleBtn      _menuButton = new MenuCircleBtn(MENU_BTN);

    private static final int MENU_BTN = 5;

    /**
     * Preference key prefixes. savePrefs and loadPrefs add the label index to each one, so label 3
     * uses NAME3, BARCODE3, TYPE3 and COLOR3. COUNT is a single key that holds the number of saved
     * labels.
     */
    private static final String KEY_COUNT = "COUNT";
    private static final String KEY_NAME = "NAME";
    private static final String KEY_BARCODE = "BARCODE";
    private static final String KEY_BARCODETYPE = "TYPE";
    private static final String KEY_COLOR = "COLOR";

    /**
     * The pop-up menu is drawn and receives touches only while _menuVisible is true. Its bounds
     * come from setControlsBounds.
     */
    protected Menu _menu = new Menu(this);

    protected boolean            _menuVisible = false;

    /**
     * _drawRect is refilled from getDrawingRect before drawing, hit testing and layout, so it
     * follows the current mode. _tmpRect is scratch space shared by several methods.
     */
    protected Rect   _drawRect   = new Rect();
    protected float  _scale      = 1.0f;
    protected Paint  _paint      = new Paint();
    protected Rect   _tmpRect    = new Rect();

    /**
     * The fixed set of label drawers created in createLabels. Their bounds are in unscrolled
     * content coordinates, and drawing and hit testing apply the scroll offsets.
     */
    private   SimpleLabelDrawer [] _labels  = null;
    private   SimpleLabelDrawer    _label   = new SimpleLabelDrawer();
    private   float                _labelWidth  = 10;
    private   float                _labelHeight = 10;
    /**
     * Index of the label under the finger during a press, or -1. It drives the highlight and is
     * compared on ACTION_UP. _hitItem keeps the tapped index until the activity answers.
     */
    private   int                  _selection = -1;
    private   int                  _hitItem   = -1;
    /**
     * The name, barcode and type most recently applied by onDocItemSelected.
     */
    private   String               _prevName = null;
    private   String               _prevBarcode = null;
    private   int                  _prevBarcodeType = 0;
    private   int                  _prevColor       = Color.WHITE;
    /**
     * Page size handed to PdfDocument pages. Only initPage sets it.
     */
    private   Rect                 _bounds = new Rect();

    /**
     * Page margins, read only by getDrawingRect in PDF mode.
     */
    protected int          _pageMarginX    = 3;
    protected int          _pageMarginY    = 3;
    protected int          _pageMarginLeft = 2;

    /**
     * Switches getDrawingRect, setControlsBounds, drawLabels and onDraw between the screen layout
     * and the fixed PDF page.
     */
    private   boolean            _isPDF         = false;  //if true export to pdf

    /**
     * Stays null when the PdfManager constructor throws, and doPDFexport then refuses to export.
     * Its _lastPdfFile holds the path of the file written last.
     */
    private   PdfManager         _pdfManager    = null;
    private   PDFExportListener  _pdfListener   = null;

    /**
     * Weak references, so the view does not keep the dialog or the activity reachable. dlg() and
     * activity() return null once either one is collected.
     */
    protected WeakReference<LabelsDlg>     _dlg      = null;
    protected WeakReference<OrganizerActivity>  _activity = null;

    /**
     * Size of the label page in pixels after zoom. _offsetTop is the space above the page, which
     * is at least the menu bar height. _addY is padding that centres a short page vertically.
     */
    private   int                _labelsHeight  = 0;
    private   int                _labelsWidth   = 0;
    private   int                _offsetTop     = 0;
    private   int                _addY          = 0;

    //scrolling
    private   int                _scrollY       = 0;
    /**
     * Upper bounds used when scrollTo clamps. setControlsBounds recomputes them, and they are 0
     * when the page fits.
     */
    protected int _maxScrollY = 0;
    private   int                _scrollX       = 0;
    protected int _maxScrollX = 0;

    /**
     * Obtained on the first touch and recycled on ACTION_UP and ACTION_CANCEL, so each gesture
     * starts a new one.
     */
    protected VelocityTracker    _velocityTracker = null;
    protected Scroller           _scroller    = null;
    protected boolean            _isScrolling = false;
    /**
     * Movement in pixels that turns a press into a drag. set() derives it from 7 points.
     */
    protected int                _scrollDelta = 20;
    /**
     * Scroll offsets captured at ACTION_DOWN. A drag adds the finger travel to these rather than
     * to the live offsets.
     */
    protected int                _startScrollY = 0;
    protected int                _startScrollX = 0;

    /**
     * Cap passed to computeCurrentVelocity. set() starts it at 3, and setControlsBounds replaces
     * it with four view heights per second.
     */
    protected float              _maxVelocity = 10;
    /**
     * Vertical finger velocity with its sign flipped, so moving the finger up gives a positive
     * value that scrolls the content down. startScroll uses it for the fling.
     */
    protected int                _velocity = 0;

    /**
     * Daemon timer that drives the fling. It exists only between startTimer and stopTimer.
     */
    private   Timer              _timer = null;

    /**
     * Finger position at ACTION_DOWN. ACTION_MOVE does not update it, so drag distances are
     * measured from the start of the press.
     */
    private   int                _oldY = 0;
    private   int                _oldX = 0;

    private   boolean            _verticalLayout = false;

    /**
     * Background drawable and its intrinsic size, used by drawBackLogo to keep its aspect ratio.
     */
    protected Drawable        _back = null;   //background image
    protected int             _backwidth = 0;
    protected int             _backheight = 0;

    /**
     * Height of the menu bar strip at the top of the view. set() replaces it with 15 points in
     * pixels.
     */
    private int _menuBarH       = 20;
    private MenuBar           _menuBar    = new MenuBar();

    /**
     * Pinch zoom. onScale keeps it between 1 and 2, and the layout ignores it in PDF mode.
     */
    private float _scaleFactor = 1.0f;
    /** The zoom that the scroll offsets were laid out at. */
    private float _layoutScale = 1.0f;
    private ScaleGestureDetector _scaleDetector;
    /** Runs the fling's steps on the UI thread, attached or not, so the fling ends its timer. */
    private Handler _uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Timer task that steps the fling on the UI thread, which also handles touches. Exceptions are
     * swallowed so a failing step does not propagate.
     */
    class TimeScrollWorker extends TimerTask {

        public TimeScrollWorker() {
            super();
        }

        @Override
        public void run() {
            // The TimerTask runs on the timer's own thread. Posting moves onTimerScroll onto the
            // main looper, so the scroller and the scroll fields are only touched on the thread
            // that also handles touches.
            _uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        onTimerScroll();
                    } catch (Throwable th ) {
                    }
                }
            });
        }
    }


    public SimpleBarcodeLabelsView(Context context) {
        super(context);
        set(context);
    }


    public SimpleBarcodeLabelsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        set(context);
    }


    public SimpleBarcodeLabelsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        set(context);
    }

    private void set(Context context) {
        // Density must be read first, because pointToPx multiplies by _scale and the next lines
        // depend on it.
        _scale          = context.getResources().getDisplayMetrics().density;
        _scaleDetector = new ScaleGestureDetector(context, this);
        // For example, at density 2: 7 × 160 / 72 ≈ 15.56, and doubled that gives about 31 pixels
        // before a press becomes a drag.
        _scrollDelta = (int)pointToPx(7.0f);
        _menuBar.setListener(this);
        _menuBar.set(context);
        _menuBarH = (int)pointToPx(15.0f);

        // Temporary cap. It holds until the first setControlsBounds sets it from the view height.
        _maxVelocity = 3.0f;
        _scroller = new Scroller(context);

        _paint.setColor(Color.WHITE);
        _paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // The labels must exist before any layout runs, since setControlsBounds and drawLabels
        // index _labels without a null check on the array.
        createLabels();

        _menuButton.setText("Menu");
        _menuButton.setListener(this);

        // The intrinsic size is cached only when the drawable loads. drawBackLogo returns early
        // when _back is null.
        _back = context.getResources().getDrawable(R.drawable.back);
        if (_back != null) {
            _backwidth  = _back.getIntrinsicWidth();
            _backheight = _back.getIntrinsicHeight();
        }

        loadMenu(context);

        //check for PDF lib...
        try {
            // If the constructor throws, the view still works on screen, and _pdfManager stays
            // null so that PDF export is refused.
            _pdfManager = new PdfManager();
        } catch (Throwable th) {
            _pdfManager = null;
        }
    }


    /**
     * Passing null clears the reference, and activity() then returns null.
     */
    public void setActivity(OrganizerActivity activity) {
        _activity = null;
        if (activity != null)
            _activity = new WeakReference<OrganizerActivity>(activity);
    }


    public OrganizerActivity activity() {
        if (_activity == null)
            return null;

        return _activity.get();
    }


    public void setDlg(LabelsDlg dlg) {
        _dlg = null;
        if (dlg != null)
            _dlg = new WeakReference<LabelsDlg>(dlg);
    }


    public LabelsDlg dlg() {
        if (_dlg == null)
            return null;

        return _dlg.get();
    }


    public void setPDFExportListener(PDFExportListener listener) {
        _pdfListener = listener;
    }


    /**
     * Page size in PDF units. getDrawingRect uses the same width and height when it lays out the
     * page margins.
     */
    private void initPage() {
        _bounds.set(0, 0, 595, 842);
    }

    /**
     * On screen this gives the View's own drawing rect. In PDF mode it returns the page minus the
     * margins: left 3+2 = 5, top 3, right 595−(3+4) = 588, bottom 842−6 = 836, so the label page
     * is 583 wide and 833 high.
     */
    @Override
    public void getDrawingRect(Rect outRect) {
        if (!_isPDF) {
            super.getDrawingRect(outRect);
            return;
        }

        if (outRect == null)
            return;

        outRect.set(_pageMarginX + _pageMarginLeft,    //left
                    _pageMarginY,                      //top
                    595 - (_pageMarginX+_pageMarginLeft * 2),  //right
                    842 - 2*_pageMarginY);
    }

    /**
     * Always creates 50 cleared drawers. savePrefs stores all of them and loadPrefs fills them by
     * index.
     */
    private void createLabels() {
        _labels = new SimpleLabelDrawer[50];
        int count = _labels.length;
        for (int i = 0; i < count; ++i) {
            SimpleLabelDrawer label = new SimpleLabelDrawer();
            label.clear();
            _labels[i] = label;
        }
    }


    /**
     * Draws the labels with the scroll offsets subtracted, a highlight on the pressed label, and
     * then grid lines at the label pitch. The caller must have filled _drawRect first.
     */
    protected void drawLabels(Canvas canvas) {
        SimpleLabelDrawer label;
        int      clipCount = 0;

        // Screen y where the vertical grid lines stop: the bottom of the page after centring
        // padding and scroll.
        int bottom = _drawRect.top + _offsetTop + _labelsHeight + _addY - _scrollY;

        // On screen, drawing is clipped below the menu bar so scrolled labels do not paint over
        // it. The saved count is restored at the end.
        if (!_isPDF) {
            clipCount = canvas.save();
            _tmpRect.left   = _drawRect.left;
            _tmpRect.right  = _drawRect.right;
            _tmpRect.top    = _drawRect.top + _menuBarH;
            _tmpRect.bottom = _drawRect.bottom;
            canvas.clipRect(_tmpRect);
        }

        int h = _drawRect.height();
        int w = _drawRect.width();

        // This matches setControlsBounds, where offset is _labelsWidth/80 and _labelsWidth is the
        // width times the zoom, so the grid lines fall on the label edges.
        int offset = w/80;

        if (!_isPDF) {
            offset   = (int)(w * _scaleFactor)/80;
        }

        int count = _labels.length;

        // Bottom of the page in unscrolled coordinates. Labels below it are skipped. For a
        // 1000×1600 view the 13th row lies past it, so only 48 labels are drawn.
        int viewBottom = _drawRect.top + _offsetTop + _labelsHeight + _addY;

        for (int i = 0; i < count; ++i) {
            label = _labels[i];
            //draw only labels inside the page
            if (label.getBottom() <= viewBottom) {
                label.draw(canvas, _scrollX, _scrollY);
                // The selected label's content bounds are shifted by the scroll to screen
                // coordinates before the overlay is painted.
                if (_selection == i) {
                    _tmpRect.set(label.getBounds());
                    _tmpRect.top -= _scrollY;
                    _tmpRect.bottom -= _scrollY;
                    _tmpRect.left -= _scrollX;
                    _tmpRect.right -= _scrollX;
                    _paint.setColor(0x332222AA);
                    canvas.drawRect(_tmpRect, _paint);
                }
            }
        }

        _paint.setColor(0x44000000);
        _paint.setStrokeWidth(1.0f);

        // Horizontal lines start at the top of the first row and repeat every _labelHeight down to
        // the bottom of the view.
        float p = (float)(_drawRect.top + offset + _offsetTop + _addY - _scrollY);
        float k = _drawRect.top + h;

        while (p < k) {
            canvas.drawLine(_drawRect.left,
                            p,
                            _drawRect.right,
                            p,
                            _paint);
            p += _labelHeight;
        }

        // Vertical lines start at the left edge of the first column and repeat every _labelWidth
        // across the view, each running from the top of the page to bottom.
        p = (float)(_drawRect.left + offset - _scrollX);
        k = _drawRect.left + w;

        while (p < k) {
            canvas.drawLine(p,
                            _drawRect.top + _offsetTop + _addY - _scrollY,
                            p,
                            bottom,
                            _paint);
            p += _labelWidth;
        }

        if (!_isPDF)
            canvas.restoreToCount(clipCount);
    }

    /**
     * Scales the background image to fit inside _drawRect with its aspect ratio kept, anchored at
     * the top-left corner.
     */
    protected void drawBackLogo(Canvas canvas) {
        if (_back == null)
            return;

        int left   = _drawRect.left;
        int top    = _drawRect.top;

        int height = 0;
        int width  = 0;

        float kw = (float)_drawRect.width()  / (float)_backwidth;
        float kh = (float)_drawRect.height() / (float)_backheight;

        // The smaller ratio decides which side fills. For a 1000×1600 rect and a 500×500 image, kw
        // = 2 and kh = 3.2, so the width fills and the image is 1000×1000.
        if (kh < kw) {
            height = _drawRect.height();
            width  = _backwidth * height / _backheight;
        } else {
            width = _drawRect.width();
            height = _backheight * width / _backwidth;
        }

        // Drawing errors are ignored, so a bad background does not stop the labels from being
        // drawn.
        try {
            _back.setBounds(left, top, left + width, top + height);
            _back.draw(canvas);
        } catch (Throwable th) {}
    }

    protected void drawBackground(Canvas canvas) {
        drawBackLogo(canvas);
    }

    /**
     * _drawRect is refreshed before anything else, so drawLabels sees the current mode. In PDF
     * mode the background and the menu bar are left out.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        getDrawingRect(_drawRect);
        if (canvas == null)
            return;

        if (!_isPDF) {
            drawBackground(canvas);
        }

        drawLabels(canvas);

        if (!_isPDF)
            _menuBar.draw(canvas);


        if (_menuVisible)
            _menu.draw(canvas);
    }

    /**
     * Order matters here. The open menu gets the event first, then the menu bar, then a press
     * outside the open menu closes it. Only after that does the event reach the pinch detector and
     * the drag and tap logic.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (_menuVisible) {
                if (_menu.handleTouchEvent(event) == true)
                    return true;
            }

            if (_menuBar.handleTouchEvent(event) == true)
                return true;

            // A press outside the open menu only closes the menu and is consumed, so it cannot
            // also select a label.
            if (hideMenuIfNeeded(event) == true)
                return true;

            if (_scaleDetector != null) {
                _scaleDetector.onTouchEvent(event);
            }

            // Each event is added, so that on a drag the velocity reflects the whole gesture since
            // ACTION_DOWN.
            if (_velocityTracker == null) {
                _velocityTracker = VelocityTracker.obtain();
            }
            _velocityTracker.addMovement(event);

            int action = event.getActionMasked();
            int y      = (int)event.getY();
            int x      = (int)event.getX();

            switch(action) {
                // A cancelled gesture drops the selection and the drag state without opening the
                // editor or starting a fling.
                case MotionEvent.ACTION_CANCEL  :
                    _selection     = -1;
                    _isScrolling   = false;
                    if (_velocityTracker != null) {
                        _velocityTracker.recycle();
                        _velocityTracker = null;
                    }
                    postInvalidate();
                    return true;
                case MotionEvent.ACTION_DOWN    :
                    // The scroll offsets are added to convert from screen to content coordinates,
                    // which is how the label bounds are stored.
                    _selection = hit(x + _scrollX, y + _scrollY);
                    _isScrolling   = false;
                    _oldY          = y;
                    _oldX          = x;
                    // A press inside the view stops a running fling and records where scrolling
                    // resumes from.
                    if (_drawRect.contains(x, y)) {
                        stopScroll();
                        _startScrollY  = _scrollY;
                        _startScrollX  = _scrollX;
                    }
                    postInvalidate();
                    break;
                case MotionEvent.ACTION_MOVE :
                    int dy = y - _oldY;
                    int dx = x - _oldX;
                    // Travel beyond _scrollDelta on either axis switches to scrolling. Once
                    // scrolling, both axes follow the finger from the position at ACTION_DOWN.
                    if (dx < 0)
                        dx = -dx;
                    if (dy < 0)
                        dy = -dy;
                    if (dx > _scrollDelta || dy > _scrollDelta) {
                        _isScrolling = true;
                        _hitItem     = -1;
                        _selection   = -1;
                        postInvalidate();
                    }
                    if (_isScrolling) {
                        // Velocity in pixels per second, capped at _maxVelocity. Only the Y
                        // velocity of the first pointer is kept.
                        _velocityTracker.computeCurrentVelocity(1000, _maxVelocity);
                        _velocity = (int)_velocityTracker.getYVelocity(0);
                        _velocity = -_velocity;
                        // The content follows the finger. For example, with _startScrollY 100 and
                        // the finger moved from y 500 to 400, the new offset is 100+500−400 = 200,
                        // which scrollTo then clamps.
                        scrollTo(_startScrollX + _oldX - x, _startScrollY + _oldY - y);
                    }
                    break;
                case MotionEvent.ACTION_UP   :
                    // The final position is applied first, so that the fling starts from where the
                    // finger left.
                    if (_isScrolling) {
                        scrollTo(_startScrollX + _oldX - x, _startScrollY + _oldY - y);
                        startScroll();
                    } else {
                        //scroller is finished here (we stopped it with touch)
                        //so we must stop its timer as well
                        stopScroll();
                        // If both the press and the release missed every label, both are -1, and
                        // showLabelEditDlg then returns at once because _hitItem is -1.
                        int sel = hit(x + _scrollX, y + _scrollY);
                        // A tap opens the editor only if ACTION_UP lands on the same label as
                        // ACTION_DOWN. _hitItem keeps that index for onDocItemSelected.
                        if (_selection == sel) {
                            _hitItem = _selection;
                            showLabelEditDlg();
                        }
                        _selection = -1;
                        postInvalidate();
                    }
                    _isScrolling = false;
                    if (_velocityTracker != null) {
                        _velocityTracker.recycle();
                        _velocityTracker = null;
                    }
                    // ACTION_UP is always consumed, after the tracker has been released.
                    return true;
                default :
                    break;
            }
            // Other events are consumed only while a label is pressed. In Android, a false return
            // for ACTION_DOWN means the rest of that gesture is not sent to this view.
            if (_selection >= 0)
                return true;
            return false;
        } catch (Throwable th) {
        }
        // Any exception during handling still consumes the event.
        return true;
    }

    /**
     * Returns the index of the first label whose content bounds contain the point, or -1. x and y
     * must already include the scroll offsets.
     */
    private int hit(int x, int y) {
        getDrawingRect(_drawRect);

        SimpleLabelDrawer label;

        int count = _labels.length;
        for (int i = 0; i < count; ++i) {
            label = _labels[i];
            if (label != null) {
                // Labels whose scrolled bottom lies at or below the view's bottom edge are not hit
                // candidates.
                if (label.getBottom() - _scrollY < _drawRect.bottom) {
                    if (label.getBounds().contains(x, y) == true)
                        return i;
                }
            }
        }
        return -1;
    }

    /**
     * Every size change lays the page out again for the new dimensions.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setControlsBounds();
    }

    /**
     * Lays out the whole page: the page size from the view and zoom, the scroll limits, twelve
     * label rows of four, the menu bar, the menu button and the menu. Callers must run it after
     * any change to size, zoom or _isPDF. Exceptions leave the layout half-updated.
     */
    protected void setControlsBounds() {
        try {
            getDrawingRect(_drawRect);

            int rW = _drawRect.width();
            int rH = _drawRect.height();

            _labelsWidth  = rW;
            _labelsHeight = rH;

            _offsetTop    = 0;
            _maxScrollY   = 0;
            _maxScrollX = 0;

            _tmpRect.left   = _drawRect.left;
            _tmpRect.right  = _drawRect.right;
            _tmpRect.top    = _drawRect.top;
            _tmpRect.bottom = _tmpRect.top + _menuBarH;
            // The menu bar takes a strip of _menuBarH at the top of the view in both modes.
            _menuBar.setBounds(_tmpRect);

            if (!_isPDF) {
                // On screen the page is the view width times the zoom, with a fixed
                // height-to-width ratio. For a 1000×1600 view at zoom 1 that gives 1000×1548.
                _labelsWidth  = (int)(_labelsWidth * _scaleFactor);
                _labelsHeight = _labelsWidth * 782/505;
                _offsetTop    = _labelsHeight / 80;
                if (_menuBarH > _offsetTop)
                    _offsetTop = _menuBarH;

                _maxScrollY   = 0;
                _maxScrollX = 0;

                // The offsets are rescaled from the zoom they were computed at, so the content
                // keeps its place. For example, _scrollY 100 at zoom 1 becomes 150 at zoom 1.5.
                _scrollY      = (int)(_scrollY * _scaleFactor / _layoutScale);
                // The fling velocity cap is four view heights per second.
                _maxVelocity  = 4 * rH;
                // With a page 1548 high, _offsetTop 66 (the menu bar height at density 2) and a
                // view 1600 high, the result is 1548+132−1600 = 80 pixels of vertical scroll.
                _maxScrollY   = _labelsHeight + (2 * _offsetTop) - rH;
                if (_maxScrollY < 0)
                    _maxScrollY = 0;

                _maxScrollX   = _labelsWidth - rW;
                _scrollX = (int)(_scrollX * _scaleFactor / _layoutScale);
                _layoutScale = _scaleFactor;
                if (_maxScrollX < 0)
                    _maxScrollX = 0;

                if (_scrollY > _maxScrollY)
                    _scrollY = _maxScrollY;
                if (_scrollX > _maxScrollX)
                    _scrollX = _maxScrollX;
            } else {
                // In PDF mode the page is the full drawing rect, with no zoom, no offset above and
                // no scrolling.
                _labelsHeight = rH;
            }

            // For a page 1000 wide, offset = 12 and _labelWidth = (1000−24)/4 = 244. The integer
            // division happens before the float is assigned.
            int offset = _labelsWidth / 80;
            //try to fit four labels across the width
            _labelWidth = (_labelsWidth - 2 * offset) / 4;
            if (_labelWidth <= 0)
                _labelWidth = 20;

            //try to fit 12 labels down the height
            _labelHeight = (_labelsHeight - 2 * offset ) / 12;

            float x = _drawRect.left + offset;
            float y = _drawRect.top + offset + _offsetTop;

            _addY = 0;

            // A short page is centred. For a 600×1200 view: the page is 929 high, _offsetTop is
            // 66, and 66+929 = 995, so _addY = (1200−995)/2 = 102.
            if (!_isPDF) {
                if (_offsetTop + _labelsHeight < _drawRect.height()) {
                    _addY = (_drawRect.height() - (_labelsHeight + _offsetTop)) /2;
                    y += _addY;
                }
            }

            int count = _labels.length;

            int right = (int) x + _labelsWidth;

            for (int i = 0; i < count; ++i) {
                _tmpRect.left   = (int)x;
                _tmpRect.top    = (int)y;
                _tmpRect.right  = (int)(_labelWidth + x);
                _tmpRect.bottom = (int)(_labelHeight + y);
                _labels[i].setBounds(_tmpRect);
                x += _labelWidth;
                // A row wraps once another label would cross right. With a width of 244: after 3
                // labels, x+244 = left+988, which is within left+1012. After 4 labels it is
                // left+1232, so a new row starts. The 50 labels fill 13 rows, the last one
                // partial.
                if (x + _labelWidth > right) {
                    //next row
                    x = _drawRect.left + offset;
                    y += _labelHeight;
                }
            }
            // The menu button is a square one tenth of the shorter side, inset by a quarter of
            // that. For a shorter side of 1000 it is 100 pixels, 25 from the top-right corner.
            rW = rW > rH ? rH: rW;
            rH = rW / 10;
            offset = rH/4;
            if (offset < 0)
                offset = 0;
            x = _drawRect.right  - (rH + offset);
            y = _drawRect.top + offset;
            _tmpRect.set((int) x, (int) y, (int) x + rH, (int) y + rH);
            _menuButton.setBounds(_tmpRect);

            // The menu opens under the menu bar, is 65% of the shorter side wide, and ends 100
            // pixels (one button size) above the bottom in that example.
            x = _drawRect.right  - (int)(rW * 0.65f);
            y = _drawRect.top + offset + _menuBarH;
            right = _drawRect.right - offset/2;
            _tmpRect.set((int)x, (int)y, right, _drawRect.bottom - rH);
            _menu.setBounds(_tmpRect);


        } catch (Throwable th) {}
    }

    /**
     * Converts typographic points to pixels through the 160-per-inch base and the screen density.
     * For example, 15 points at density 2 ≈ 66.7, which callers cast to 66.
     */
    protected float pointToPx(float point) {
        return (160 * point / 72) * _scale;
    }


    /**
     * Checks that the tapped index is valid and hands control to the activity. The chosen item
     * later comes back through onDocItemSelected, which writes it into the label at _hitItem.
     */
    public void showLabelEditDlg() {
        try {
            if (_hitItem < 0)
                return;

            if (_labels.length <= _hitItem)
                return;

            // Editing goes through the activity, which is expected to report back with
            // onDocItemSelected.
            OrganizerActivity activity = activity();
            if (activity == null)
                return;

            activity.getItemForLabel(this);
        } catch (Throwable e) {
        }
    }

    @Override
    public void redraw() {
        postInvalidate();
    }


    @Override
    public void doredraw() {
        postInvalidate();
    }


    /******************************************************
     *  Name       : hideMenuIfNeeded
     ******************************************************/
    protected boolean hideMenuIfNeeded(MotionEvent event) {
        // When the menu is hidden the event is left for the rest of onTouchEvent. Only an
        // ACTION_DOWN outside the menu closes it.
        if (_menuVisible == false)
            return false;

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int x = (int)event.getX();
            int y = (int)event.getY();
            if (_menu.isPointInside(x, y) == false) {
                hideMenu();
                return true;
            }
        }
        return false;
    }

    /******************************************************
     *  Name       : prepareMenu
     ******************************************************/
    public void prepareMenu() {
        try {
            if (_menu == null)
                return;

            // Every shown item is made visible again each time the menu opens.
            _menu.makeItemVisible(MENU_PDF, true);
            _menu.makeItemVisible(MENU_CLEAR, true);
            _menu.makeItemVisible(MENU_ABOUT, true);
            _menu.makeItemVisible(MENU_MORE, true);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void loadMenu(Context context) {
       try {
            // The menu is initialised and refilled with the ids that onMenuItemSelected dispatches
            // on. Failures are only printed.
            _menu.init(context);
           _menu.clearList();
            _menu.addItem("Export to PDF",  MENU_PDF);
            _menu.addItem("Clear", MENU_CLEAR);
            _menu.addItem("About", MENU_ABOUT);
            _menu.addItem("Belsarix.com", MENU_MORE);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    public void postRedraw() {
        postInvalidate();
    }


    /******************************************************
     *  Name       : onMenuItemSelected
     ******************************************************/
    @Override
    public void onMenuItemSelected(int id) {
        try {
            // The menu is hidden before the action runs, so the dialogs and activities that follow
            // do not open over a visible menu.
            hideMenu();

            System.gc();

            switch (id) {
                case MENU_PDF  : eportToPDF();     break;
                case MENU_CLEAR: askToClear();     break;
                case MENU_ABOUT: showAbout();      break;
                case MENU_MORE : goToBelsarix();   break;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }


    /******************************************************
     *  Name       : free
     ******************************************************/
    public void free() {
        // Detaches this view from the menu bar's listener slot.
        _menuBar.setListener(null);
    }


    /******************************************************
     *  Name       : askToClear
     ******************************************************/
    protected void askToClear() {
        try {
            OrganizerActivity activity = activity();
            if (activity == null)
                return;

            // Clearing is confirmed first. The dialog answers through actionConfirmed with
            // CLEAR_ACTION. Without an activity nothing is shown.
            ConfirmDlg dlg = new ConfirmDlg(activity, this,
                    CLEAR_ACTION,
                    "Page will be cleared. Do you want to proceed?");
            dlg.show();
        } catch (Throwable th) {}
    }


    /******************************************************
     *  Name       : actionConfirmed
     ******************************************************/
    @Override
    public void actionConfirmed(int action) {
        // Only CLEAR_ACTION is handled, and it clears every label.
        switch (action) {
            case CLEAR_ACTION :
                try {
                    clear();
                } catch (Throwable th) {
                          }
                break;
        }
    }


    /******************************************************
     *  Name       : clear
     ******************************************************/
    private void clear() {
        SimpleLabelDrawer label;
        int count = _labels.length;
        // Each label is reset in place. Nothing is saved here, so a later savePrefs stores the
        // empty labels.
        for (int i = 0; i < count; ++i) {
            label = _labels[i];
            if (label != null)
                label.clear();
        }
        postInvalidate();
    }


    /******************************************************
     *  Name       : showMenu
     ******************************************************/
    public void showMenu() {
        try {
            // Sets the flag before redrawing, so onDraw and onTouchEvent treat the menu as open.
            _menuVisible = true;
            prepareMenu();
            postInvalidate();
        } catch (Throwable th) {

        }
    }


    /******************************************************
     *  Name       : hideMenu
     ******************************************************/
    public void hideMenu() {
        try {
            _menuVisible = false;
            postInvalidate();
        } catch (Throwable th) {

        }
    }


    /******************************************************
     *  Name       : onClick
     ******************************************************/
    @Override
    public void onClick(int id) {
        switch (id) {
            // The menu button toggles the menu. Other ids are ignored.
            case MENU_BTN:
                try {
                    if (_menuVisible)
                        hideMenu();
                    else
                        showMenu();
                } catch (Throwable th) {

                }
                break;
        }
    }




    /******************************************************
     *  Name       : startPage()
     *  Description: Starts a page of the page bounds size
     ******************************************************/
    private PdfDocument.Page startPage(PdfDocument print, int pageNb) {
        // Every page has the size in _bounds, so initPage must run first.
        return print.startPage(new PdfDocument.PageInfo.Builder(_bounds.width(), _bounds.height(), pageNb).create());
    }


    /******************************************************
     *  Name       : drawPdf
     *  Description: Draws the labels on the first page
     ******************************************************/
    private void drawPdf(PdfDocument print) {
        try {

            // _drawRect must hold the PDF page rect because drawLabels reads it, and export has
            // already set _isPDF.
            getDrawingRect(_drawRect);

            PdfDocument.Page page = startPage(print, 0);

            Canvas canvas = page.getCanvas();


            // The zoom is set to 1 for the draw and put back afterwards, so the screen zoom
            // survives the export.
            float scaleF = _scaleFactor;
            _scaleFactor = 1.0f;
            drawLabels(canvas);
            _scaleFactor = scaleF;

            print.finishPage(page);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /******************************************************
     *  Name       : export
     ******************************************************/
    public boolean export(PdfManager pdfManager) {
        // Runs the export in order: PDF mode, reset scroll and selection, page size, layout, draw,
        // and stream. Every exit path clears _isPDF and lays the screen out again. Returns false
        // without a manager, without mounted storage, or on any exception.
        if (pdfManager == null)
            return false;

        PdfDocument print = null;
        try {
            // Scroll and selection are reset so the page is drawn from its origin with no
            // highlight. After the export the screen view therefore starts at its top-left.
            _isPDF         = true;
            _scrollY       = 0;
            _scrollX       = 0;
            _selection     = -1;
            _hitItem       = -1;

            print                = new PdfDocument();

            initPage();

            // The layout is computed for the PDF page, using the margins from getDrawingRect.
            setControlsBounds();

            drawPdf(print);

            // Null means external storage is not mounted. The document is then closed and the
            // screen layout restored.
            OutputStream stream = getStreamForSave(getPdfFileName(), pdfManager);
            if (stream == null) {
                print.close();
                _isPDF = false;
                setControlsBounds();
                postInvalidate();
                return false;
            }

            //save; a write failure fails the export below
            try {
                print.writeTo(stream);
            } finally {
                print.close();
                stream.close();
            }
            _isPDF       = false;

            setControlsBounds();
            postInvalidate();
            return true;
        } catch (Throwable th) {
            _isPDF = false;
            setControlsBounds();
            postInvalidate();
            th.printStackTrace();
            if (print != null)
                print.close();
        }
        return false;
    }

    private OutputStream getStreamForSave(String fileName, PdfManager pdfManager) throws IOException {
        // Writes to the root of external storage under a fixed name, replacing any existing file.
        // The full path is stored in the manager before the file is created.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File root = Environment.getExternalStorageDirectory();
            String rootStr = root.getAbsolutePath();
            String filePath = rootStr + "/" + fileName;
            File file = new File(filePath);
            if (pdfManager != null)
                pdfManager._lastPdfFile = filePath;
            if (file.exists())
                file.delete();
            file.createNewFile();
            return new FileOutputStream(file);
        }
        return null;
    }


    /******************************************************
     *  Name       : doPDFexport()
     ******************************************************/
    private boolean doPDFexport(Context context) {
        // The export needs a context, a manager, and a positive answer from canExportToPdf.
        if (context == null)
            return false;
        if (_pdfManager == null) {
            return false;
        }
        if (_pdfManager.canExportToPdf() == false) {
            return false;
        }
        boolean r = export(_pdfManager);
        System.gc();
        return r;
    }



    /******************************************************
     *  Name       : eportToPDF
     ******************************************************/
    protected void eportToPDF() {
        try {
            // The listener can veto the export by returning false. In that case nothing is written
            // and no message is shown.
            if (_pdfListener != null) {
                if (_pdfListener.onPDFExport() == false)
                    return;
            }

            // On success the new file is registered with the media scanner and then opened.
            // Otherwise a toast reports the failure.
            if (doPDFexport(getContext()) == true) {
                try {
                    if (_pdfManager != null) {
                        if (_pdfManager._lastPdfFile != null)
                            notifyMTP(_pdfManager._lastPdfFile);
                    }
                } catch (Throwable th) {}
                openPDF();
            } else {
                msg("Error");
            }
        } catch (Throwable th) {
                  }
    }


    /******************************************************
     *  Name       : msg
     ******************************************************/
    public void msg(String message) {
        try {
            // Shows a long toast. Failures, such as a missing context, are ignored.
            Toast.makeText(this.getContext(), message, Toast.LENGTH_LONG).show();
        } catch (Throwable th) {}
    }


    /******************************************************
     *  Name       : notifyMTP
     ******************************************************/
    public void notifyMTP(String filePath) {

        if (filePath == null)
            return;

        try {
            // Asks the media scanner to index the saved file, so other apps can see it without a
            // rescan.
            String[] pathArray = new String[]{filePath};
            MediaScannerConnection.scanFile(
                    getContext(),
                    pathArray,
                    null,
                    null
            );
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }


    /******************************************************
     *  Name       : openPDF
     ******************************************************/
    protected void openPDF() {
        // Opens the last exported file through a FileProvider URI with read and write grants. In
        // this class it is reached only after a successful export, so _pdfManager is set. Without
        // an activity it returns.
        Activity activity = activity();
        if (activity == null)
            return;

        String fileName = _pdfManager._lastPdfFile; //path to saved PDF
        MimeTypeMap map = MimeTypeMap.getSingleton();
        // If the extension lookup returns null, the fixed PDF MIME type is used.
        String type      = map.getMimeTypeFromExtension(".PDF");
        if (type == null)
            type = "application/pdf"; //MIME type

        File file = new File(fileName);
        Intent intent = new Intent();
        intent.setDataAndType(FileProvider.getUriForFile(activity, "com.belsarix.documentsorganizerbybarcode.provider", file), type); //Open the PDF path and type
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setAction(Intent.ACTION_VIEW);
        try {
            // When no app can view the file, the exception is caught and a toast says so.
            activity.startActivityForResult(intent, 10);
        } catch (Throwable th) {
            th.printStackTrace();
            msg("No app to open PDF");
        }
    }

    /******************************************************
     *  Name       : loadPrefs
     ******************************************************/
    public void loadPrefs(Activity activity) {
        if (activity == null)
            return;

        try {
            // Reads from the activity's private preferences. On the first run COUNT defaults to 0,
            // so no label changes. Missing keys give a null name and barcode, type 0 and white.
            SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
            int count = prefs.getInt(KEY_COUNT, 0);
            for (int i = 0; i < count; ++i) {
                SimpleLabelDrawer label = _labels[i];
                label.setProductName(prefs.getString(KEY_NAME + i, null));
                label.setBarcode(prefs.getString(KEY_BARCODE + i, null), prefs.getInt(KEY_BARCODETYPE + i, 0));
                label.setColor(prefs.getInt(KEY_COLOR + i, Color.WHITE));
            }
        } catch (Throwable th) {
        }
    }


    /******************************************************
     *  Name       : savePrefs
     ******************************************************/
    public void savePrefs(Activity activity) {
        if (activity == null)
            return;

        try {
            // Stores the count and the four fields of every label under indexed keys, so loadPrefs
            // can rebuild them by position.
            SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            int count = _labels.length;
            editor.putInt(KEY_COUNT, count);
            SimpleLabelDrawer label;
            for (int i = 0; i < count; ++i) {
                label = _labels[i];
                editor.putString(KEY_NAME + i, label.productName());
                editor.putString(KEY_BARCODE + i, label.barcode());
                editor.putInt(KEY_BARCODETYPE + i, label.barcodeType());
                editor.putInt(KEY_COLOR + i, label.getColor());
            }
            // commit writes synchronously. Any failure is ignored.
            editor.commit();
        } catch (Throwable th) {
        }
    }


    /*************************************************************
     *  Name       : onTimerScroll
     *************************************************************/
    protected void onTimerScroll() {
        // Advances the fling by one step per timer tick. A finished scroller or one that stops
        // moving stops the timer, so ticks end with the fling.
        if (_scroller.isFinished()) {
            stopScroll();
            return;
        }

        boolean moving = _scroller.computeScrollOffset();

        int currY = _scroller.getCurrY();

        // scrollTo clamps the scroller's position and redraws only when it changed.
        scrollTo(_scroller.getCurrX(), currY);

        if (moving == false) {
            stopScroll();
        }

    }

    /******************************************************
     *  Name       : startTimer
     ******************************************************/
    private void startTimer() {
        // Any earlier timer is cancelled first, so only one fling timer runs at a time.
        stopTimer();
        // A daemon timer, so it does not keep the process alive. Its task hands each step to the
        // UI thread.
        _timer = new Timer(true);
        TimeScrollWorker worker = new TimeScrollWorker();
        //fire for each 15 ms
        _timer.schedule(worker, 0, 15);
    }


    /******************************************************
     *  Name       : stopTimer
     ******************************************************/
    private void stopTimer() {
        if (_timer == null)
            return;

        // cancel stops future runs and purge drops the cancelled tasks. The field is cleared so a
        // later startTimer creates a new timer.
        _timer.cancel();
        _timer.purge();
        _timer = null;
    }


    /******************************************************
     *  Name       : startScroll
     ******************************************************/
    protected void startScroll() {
        // The fling starts from the current offsets, bounded by the scroll limits. _velocity is
        // passed for both axes.
        _scroller.fling(_scrollX, _scrollY, _velocity, _velocity, 0,
                _maxScrollX, 0, _maxScrollY);
        startTimer();
    }


    /******************************************************
     *  Name       : stopScroll
     ******************************************************/
    protected void stopScroll() {
        // Stops the timer, and halts the scroller if it is still running, so a new press takes
        // over at once.
        stopTimer();
        if (_scroller.isFinished() == false)
            _scroller.forceFinished(true);
    }


    /******************************************************
     *  Name       : scrollTo
     ******************************************************/
    @Override
    public void scrollTo(int x, int y) {
        // The offsets live in _scrollX and _scrollY and are applied while drawing, not through the
        // View's own scroll position. Both are clamped to [0, max], and a redraw is posted only
        // when a value changed.
        int scrollY = _scrollY;
        int scrollX = _scrollX;

        _scrollY = y;
        _scrollX = x;

        if (_scrollY < 0)
            _scrollY = 0;

        if (_scrollY > _maxScrollY)
            _scrollY = _maxScrollY;

        if (_scrollX < 0)
            _scrollX = 0;

        if (_scrollX > _maxScrollX)
            _scrollX = _maxScrollX;

        if (scrollY == _scrollY && scrollX == _scrollX)
            return;

        postInvalidate();
    }


    /******************************************************
     *  Name       : changeLayout
     ******************************************************/
    protected void changeLayout() {
        // Toggles _verticalLayout and lays the page out again.
        if (_verticalLayout)
            _verticalLayout = false;
        else
            _verticalLayout = true;

        setControlsBounds();
        postInvalidate();
    }


    /******************************************************
     *  Name       : showAbout
     ******************************************************/
    public void showAbout() {
        try {
            // Delegates to the activity. Without one nothing happens.
            OrganizerActivity activity = activity();
            if (activity == null)
                return;
            activity.showAbout();
        } catch (Throwable th) {
        }
    }


    /******************************************************
     *  Name       : goToBelsarix
     ******************************************************/
    protected void goToBelsarix() {
        try {
            // Delegates to the activity's gotoBelsarix. Without one nothing happens.
            OrganizerActivity activity = activity();
            if (activity == null)
                return;
            activity.gotoBelsarix();
        } catch (Throwable th) {
        }
    }


    /******************************************************
     *  Name       : onSelectMenuItemClick
     ******************************************************/
    @Override
    public void onSelectMenuItemClick(int id) {
        // Item 0 of the menu bar closes the hosting dialog through exit. Other ids are ignored.
        switch (id) {
            case 0  :
                try {
                    exit();
                } catch (Throwable th) {
                }
                break;
        }
    }


    /******************************************************
     *  Name       : showMenu
     ******************************************************/
    @Override
    public void showMenu(float x, float y) {
        // The coordinates are ignored. The call toggles the menu the same way the menu button
        // does.
        try {
            if (_menuVisible) {
                hideMenu();
            } else {
                showMenu();
            }
        } catch (Throwable th) {
        }
    }


    /******************************************************
     *  Name       : hideMenu
     ******************************************************/
    @Override
    public void hideMenu(MotionEvent e) {
        // Routes the event through the same outside-press check that onTouchEvent uses.
        try {
            hideMenuIfNeeded(e);
        } catch (Throwable th) {
        }
    }


    /******************************************************
     *  Name       : exit
     ******************************************************/
    public void exit() {
        try {
            // Dismisses the hosting dialog if it is still referenced.
            LabelsDlg dlg = dlg();
            if (dlg != null )
                dlg.dismiss();
        } catch (Throwable th) {}
    }


    /******************************************************
     *  Name       : onScale
     ******************************************************/
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Zoom builds up across events and is clamped to [1, 2], after which the page is laid out
        // again. For example, 1.5 × 1.6 = 2.4, which is clamped to 2.0.
        if (detector == null)
            return false;

        try {
            _scaleFactor *= detector.getScaleFactor();
            if(_scaleFactor < 1.0f)
                _scaleFactor = 1.0f;
            if (_scaleFactor > 2.0f)
                _scaleFactor = 2.0f;
            setControlsBounds();
            postInvalidate();
            return true;
        } catch (Throwable th) {
              }
        return false;
    }


    /******************************************************
     *  Name       : onScaleBegin
     ******************************************************/
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector go on to deliver onScale for this gesture.
        return true;
    }


    /******************************************************
     *  Name       : onScaleEnd
     ******************************************************/
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {}


    /******************************************************
     *  Name       : playClick
     ******************************************************/
    @Override
    public void playClick(int a) {}


    /******************************************************
     *  Name       : onDocItemSelected
     ******************************************************/
    @Override
    public void onDocItemSelected(DocItem item) {
        // Applies the activity's chosen item to the label tapped last. The index is checked again
        // because _hitItem can change before the answer arrives. The label's colour is left as it
        // was.
        if (item == null)
            return;

        try {

            if (_hitItem < 0)
                return;

            if (_labels.length <= _hitItem)
                return;

            String name = item._name;
            String barcode = item._barcode;
            // The document's barcode type is translated into the drawer's type constants before it
            // is set.
            int barcodeType = getTypeFromItemType(item._barcodeType);

            SimpleLabelDrawer label = _labels[_hitItem];

            label.setProductName(name);
            label.setBarcode(barcode, barcodeType);

            _prevName      = name;
            _prevBarcode     = barcode;
            _prevBarcodeType = barcodeType;
            postInvalidate();
        } catch (Throwable th) {}
    }

    private String getPdfFileName() {
        // Fixed name, so each export replaces the previous file in getStreamForSave.
        return "labels.pdf";
    }


    protected void askToOpenPdfDialog() {}

    // maps a document item barcode type to the label drawer barcode type
    private int getTypeFromItemType(int type) {
        // Maps each known document type to the matching drawer type. Any other value falls back to
        // the CODE128 drawer type.
        switch (type) {
            case DocInventory.CODE128 : return BarcodeDrawer.TYPE_CODE128;
            case DocInventory.CODE39 : return BarcodeDrawer.TYPE_CODE39;
            case DocInventory.EAN_13 : return BarcodeDrawer.TYPE_EAN13;
            case DocInventory.EAN_8 : return BarcodeDrawer.TYPE_EAN8;
            case DocInventory.UPCA : return BarcodeDrawer.TYPE_UPCA;
            case DocInventory.UPCE : return BarcodeDrawer.TYPE_UPCE;
            case DocInventory.INTERLEAVED : return BarcodeDrawer.TYPE_INTERLEAVED25;
        }
        return BarcodeDrawer.TYPE_CODE128;
    }


    @Override
    public int getMenuIDByListIndex(int index) {
        // Returns -1 for every index.
        if (index < 0)
            return -1;
        return -1;
    }


    private boolean isCharValidFileName(char chr) {
        // Returns false for the listed characters and true for every other character.
        switch (chr) {
            case '\n' : return false;
            case '!'  : return false;
            case '\'' : return false;
            case '"'  : return false;
            case '&'  : return false;
            case '('  : return false;
            case ')'  : return false;
            case '*'  : return false;
            case '.'  : return false;
            case '/'  : return false;
            case '\\' : return false;
            case ':'  : return false;
            case ';'  : return false;
            case '<'  : return false;
            case '>'  : return false;
            case '?'  : return false;
            case '{'  : return false;
            case '}'  : return false;
        }
        return true;
    }

    /**
     * Called before each PDF export. Returning false cancels it.
     */
    public interface PDFExportListener {
        public boolean onPDFExport();
    }
}
