/*
 * Draws a vertically scrolling three-column list (row number, name, barcode) of the items in a
 * DocInventory onto a Canvas inside a bounds rectangle, and turns raw MotionEvents into drag
 * scrolling, flings, taps, long presses and scrollbar-thumb drags. set(Context) must run before
 * touches arrive, because it derives pixel sizes from the display density and creates the
 * Scroller; setBounds then sizes the columns and the scroll range. Touches enter through
 * handleTouchEvent, which gives the scrollbar thumb first claim and otherwise updates _scrollY,
 * the highlighted row and the selection map. The host learns of changes through
 * ProductListListener callbacks and repaints by calling draw. Separate java.util.Timer instances
 * drive the long-press delay, the fling animation and the scrollbar auto-hide.
 */
package com.belsarix.documentsorganizerbybarcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.Scroller;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ProductsList {
    protected DocInventory _inventory = null;

    /**
     * Area of the list in canvas coordinates; drawing, hit testing, column widths and the scroll
     * range are all derived from it, and setBounds copies into it and recomputes the widths and
     * the scroll range.
     */
    protected Rect _bounds = new Rect();
    protected Paint _paint = new Paint();
    protected Paint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    protected Rect _tmpRect = new Rect();
    protected Rect _textRect = new Rect();
    protected RectF _tmpRectF = new RectF();

    protected int _marginX = 2;
    protected int _marginY = 2;
    protected int _screenHeight = 100;
    /**
     * Every row is this many pixels tall; drawFace and hit both turn a content offset into a row
     * index by dividing by it, so it must stay above zero.
     */
    protected int _itemHeight = 30;
    protected int _colW1 = 1; // item index
    protected int _colW2 = 1; // name
    protected int _colW3 = 1; // barcode
    protected float _textSize = 12;
    protected float _scale = 1;

    /**
     * Pixel distance the content's top has moved above the list's top, clamped by scrollTo to
     * 0.._maxScrollY; _startScrollY keeps its value from touch-down so that a drag is measured
     * from there.
     */
    protected int _scrollY = 0;
    protected int _maxScrollY = 0;
    protected VelocityTracker _velocityTracker = null; // to compute velocity
    protected Scroller _scroller = null;
    protected boolean _isScrolling = false;
    protected int _scrollDelta = 20; // drag distance needed to start scrolling
    protected int _startScrollY = 0;
    /**
     * Pixels per second; caps the VelocityTracker result in ACTION_MOVE and is recomputed by
     * initScroll from the screen height and the item count.
     */
    protected float _maxVelocity = 10;
    protected int _velocity = 0;

    protected int _oldX = 0;
    protected int _oldY = 0;
    protected boolean _isSelected = false;
    protected int _activePointerId = 0;
    private long _startTime = 0;
    private int _startScroll = 0;
    private Timer _timer = null;
    private Timer _timerHit = null;
    private Timer _timerHideScroll = null;
    private Timer _timerAnime = null;

    protected int _backColor = 0x44ffffff;
    protected int _textColor = 0xff101010;

    protected int _itemIndexColor = 0xffededee;
    protected int _selectColor = 0xfff3b848;
    protected int _hitColor = 0x33000000;

    /**
     * -1 means no row is highlighted; otherwise it is the row index that hit computed from the
     * touch point.
     */
    private int _hitItem = -1; // index of hit
    private int _possibleHitItem = -1; // index of hit

    private int _scrollBtnHeight = 20;
    private int _scrollerWidth = 20;
    private int _scrollerHitWidth = 20;
    private boolean _scrollerVisible = false;
    private boolean _scrollBtnHit = false;
    private int _scrollBtnHitOffset = 0;
    private boolean _longPressDetected = false; // if true do not open activity after long press and on release

    private ProductListListener _listener = null;

    /**
     * Keys are row positions in the inventory's current list order and values are the barcodes of
     * those rows. Because keys are positions, setInventory, sortByName and removeSelected clear
     * the map whenever rows are replaced, reordered or removed.
     */
    private HashMap<Integer, String> _selection = new HashMap<Integer, String>();

    protected long _lastHitTime = 0; // to detect double taps

    private boolean _isSelectionVisible = false;
    private Handler _uiHandler = new Handler(Looper.getMainLooper());
    /** Set at ACTION_DOWN when that touch stopped a running fling. */
    private boolean _stoppedFling = false;

    public ProductsList() {
        super();
        _selection.clear();
    }

    /**
     * Sets the highlighted row directly; it shows on the next draw and is cleared by the next
     * touch-down.
     */
    public void restoreHitItemIndex(int idx) {
        _hitItem = idx;
    }

    /**
     * The 850 ms delay defines a long press. The task is periodic, but onTimeHit stops the timer
     * first, so it fires once. Timer tasks run on the timer's own daemon thread and hand their
     * work to the UI thread, so onLongTouch and its listener calls run there.
     */
    private void startHitTimer() {
        stopHitTimer();
        _timerHit = new Timer(true);
        TimeHitWorker tw = new TimeHitWorker();
        _timerHit.schedule(tw, 850, 850);
    }

    private void stopHitTimer() {
        if (_timerHit == null)
            return;
        try {
            _timerHit.cancel();
            _timerHit.purge();
            _timerHit = null;
        } catch (Throwable e) {
        }
    }

    /**
     * Called on the UI thread by TimeHitWorker. Stopping the timer first makes the periodic task
     * act only once per touch.
     */
    protected void onTimeHit() // time out on hit => perform long touch action
    {
        try {
            stopHitTimer();
            onLongTouch();
        } catch (Throwable e) {
        }
    }

    /**
     * Sets _longPressDetected even when it returns early, so the release that ends this touch
     * neither opens nor toggles a row. A long press only starts a selection: with rows already
     * selected it leaves everything unchanged. Otherwise it selects the touched row, drops the
     * highlight, then asks the listener for a buzz and a redraw.
     */
    protected void onLongTouch()
    {
        _longPressDetected = true;
        int idx = _hitItem; // index of item under hit => toggle item selection
        if (idx < 0)
            return;

        if (_inventory == null)
            return;

        if (_selection.size() > 0) // selection already started => ignore here, it will be normal selection later
        {
            return;
        }

        selectItem(idx);
        _hitItem = -1;
        if (_listener != null) // buzz & redraw
        {
            _listener.hapticFeedback();
            _listener.redraw();
        }

    }

    /**
     * Toggles one row in the selection map. The listener hears only about transitions: adding to
     * an empty map sends onSelection(true) and removing the last entry sends onSelection(false),
     * so going from 2 entries to 1 sends nothing. Indices outside the list and null items are
     * ignored.
     */
    private void selectItem(int idx) // select/unselect
    {
        if (_inventory == null)
            return;
        try {
            int oldSize = _selection.size();
            if (idx < 0)
                return;
            if (idx >= _inventory.getListCount())
                return;

            if (_selection.containsKey(idx)) // remove from selection?
            {
                _selection.remove(idx);
                // if selection changed -> update correspondent menu
                if (oldSize == 1)
                    if (_selection.size() == 0)
                        if (_listener != null)
                            _listener.onSelection(false);

            } else // add
            {
                DocItem di = _inventory.get(idx);
                if (di == null)
                    return;
                _selection.put(idx, di._barcode);

                // if selection changed -> update correspondent menu
                if (oldSize == 0)
                    if (_listener != null)
                        _listener.onSelection(true);

            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints the background over the full bounds, then the rows under a clip to _bounds so partly
     * scrolled rows are cut at the edges, and finally the scrollbar thumb on top, outside that
     * clip.
     */
    public void draw(Canvas canvas) {
        if (canvas == null)
            return;
        try {
            drawBackground(canvas);
            int oldClip = canvas.save();
            canvas.clipRect(_bounds);
            drawFace(canvas);
            canvas.restoreToCount(oldClip);
            if (_scrollerVisible)
                drawScroller(canvas);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws only the rows that can be visible. With _scrollY 95 and _itemHeight 30, first is 3 and
     * y0 becomes top + _marginX - 95 + 90, so row 3 begins 5 pixels above the margin line and its
     * top is clipped.
     */
    protected void drawFace(Canvas canvas) {
        if (_inventory == null)
            return;
        int itemCount = _inventory.getListCount();
        int first = _scrollY / _itemHeight;

        int x0 = _bounds.left + _marginX;
        int y0 = _bounds.top + _marginX;

        y0 -= _scrollY;
        y0 += _itemHeight * first;
        int limit = _bounds.bottom;
        // Stops at the bottom edge of the bounds or at the end of the list, whichever comes first.
        for (int i = first; y0 < limit && i < itemCount; ++i, y0 += _itemHeight) {
            DocItem pr = _inventory.get(i);
            drawItem(canvas, pr, x0, y0, i);
        }
    }

    /**
     * Lays out one row across the columns _colW1, _colW2 and _colW3, from x0. It draws the
     * background for the pressed or selected state first so the text lands on top, and it shares
     * _tpaint with every other row, so any size change is undone before it returns.
     */
    private void drawItem(Canvas canvas, DocItem pr, int x0, int y0, int idx) {
        int wd = _colW1 + _colW2 + _colW3;

        // The pressed highlight takes precedence over the selection colour; a selected row gets a
        // band inset by a tenth of the row height at top and bottom.
        if (_hitItem == idx) {
            _paint.setColor(_hitColor); // alt background
            _paint.setStyle(Paint.Style.FILL_AND_STROKE);
            _tmpRect.top = y0;
            _tmpRect.bottom = y0 + _itemHeight;
            _tmpRect.left = x0;
            _tmpRect.right = (x0 + wd);
            // Integer division before the float conversion: a row height of 41 gives a corner
            // radius of 4.
            float corner = _itemHeight / 10;
            _tmpRectF.set(_tmpRect);
            canvas.drawRoundRect(_tmpRectF, corner, corner, _paint);
        } else // draw decorations for selected items
        {
            if (isSelected(idx)) {
                _paint.setColor(_selectColor); // alt background
                _paint.setStyle(Paint.Style.FILL_AND_STROKE);
                int dy = _itemHeight / 10;
                _tmpRect.top = y0 + dy;
                _tmpRect.bottom = y0 + _itemHeight - dy;
                _tmpRect.left = x0;
                _tmpRect.right = (x0 + wd);
                float corner = _itemHeight / 10;
                _tmpRectF.set(_tmpRect);
                canvas.drawRoundRect(_tmpRectF, corner, corner, _paint);
            }

        }

        String name = pr._name;
        String barcode = "" + pr._barcode;
        String idxStr = "";
        idxStr += (idx + 1);

        // draw index: centered
        _tpaint.getTextBounds(idxStr, 0, idxStr.length(), _textRect);
        // Baseline that centres the text bounds vertically: with a row height of 30 and text 10
        // pixels high, y = y0 + 30 - 10 = y0 + 20.
        int y = y0 + _itemHeight;
        y -= (_itemHeight - _textRect.height()) / 2;
        int x = x0;
        x += (_colW1 - _textRect.width()) / 2;

        canvas.drawText(idxStr, x, y, _tpaint);

        // draw name: shrunk and cropped if needed
        x = x0;
        x += _colW1;
        int oldClip = 0;
        boolean fontChanged = false;
        boolean mustCrop = false;
        _tpaint.getTextBounds(name, 0, name.length(), _textRect);
        // The name shrinks in 10% steps until it fits _colW2. With _textSize 20 the floor is 12,
        // and the sizes tried are 18, 16.2, 14.58, 13.12 and 11.81; the last falls below the
        // floor, so the name is drawn at 11.81 and clipped.
        if (_textRect.width() > _colW2) // shrink font to fit
        {
            float ts = _tpaint.getTextSize();
            ts *= 0.9;
            _tpaint.setTextSize(ts);
            fontChanged = true;
            _tpaint.getTextBounds(name, 0, name.length(), _textRect);
            float minTextSize = _textSize * 0.6f;

            while (true) {
                if (_textRect.width() <= _colW2)
                    break;

                ts *= 0.9;
                _tpaint.setTextSize(ts);
                _tpaint.getTextBounds(name, 0, name.length(), _textRect);
                // The floor is checked after measuring, so the size actually used can be one step
                // below 60% of _textSize.
                if (ts < minTextSize) {
                    mustCrop = true;
                    break;
                }
            }
        }

        if (mustCrop) // minimal font size reached => crop text
        {
            // Clips the name to its own column, starting one pixel left of it, so a long name
            // cannot run over the barcode.
            oldClip = canvas.save();
            _textRect.left = (x - 1);
            _textRect.right = _textRect.left + _colW2;
            _textRect.top = y0;
            _textRect.bottom = y0 + _itemHeight;
            canvas.clipRect(_textRect);
        }

        canvas.drawText(name, x, y, _tpaint);

        // oldClip is set only when the crop branch saved the canvas, so restoring is paired with
        // that save.
        if (oldClip != 0)
            canvas.restoreToCount(oldClip);

        // Resets to _textSize because the shrunk size would otherwise carry over to the barcode
        // and to later rows.
        if (fontChanged) // restore original text size
        {
            _tpaint.setTextSize(_textSize);
        }

        // draw digits on right side
        x = x0;
        x += _colW1;
        x += _colW2;
        // adjust to right
        _tpaint.getTextBounds(barcode, 0, barcode.length(), _textRect);
        // Right-aligns the barcode with a tenth of the column as padding: with _colW3 41 and text
        // 30 pixels wide, the text starts 41 - 30 - 4 = 7 pixels into the column.
        x += (_colW3 - _textRect.width() - (_colW3 / 10));

        canvas.drawText(barcode, x, y, _tpaint);

    }



    protected void drawBackground(Canvas canvas) {
        _paint.setStyle(Paint.Style.FILL_AND_STROKE);
        _paint.setColor(_backColor);
        canvas.drawRect(_bounds, _paint);
    }

    /**
     * Derives every pixel size from the display density and the smaller screen side, then creates
     * the Scroller that startScroll and stopScroll use. It ends by recomputing the widths and the
     * scroll range from whatever bounds are set so far, so setBounds is still needed for the final
     * layout.
     */
    public void set(Context context) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        _scale = metrics.density;
        _marginX = (int) (pointToPx(3));
        _marginY = (int) (pointToPx(10));

        int twidth = metrics.widthPixels;
        int theight = metrics.heightPixels;
        _screenHeight = theight;

        // The smaller side picks the size class, so the text size does not change between portrait
        // and landscape.
        if (twidth > theight)
            twidth = theight; // smaller side

        float textSize = 0;
        // At density 1 the threshold is 200 * 160 / 72 = 444 pixels; a smaller side up to that
        // size uses 7.5 points (16 pixels), and a larger one uses 8.5 points (18 pixels).
        if (twidth <= (int) (pointToPx(200))) // small screen
        {
            textSize = (int) (pointToPx(7.5f));
        } else {
            textSize = (int) (pointToPx(8.5f));
        }

        _scrollBtnHeight = (int) (pointToPx(26));
        _scrollerWidth = (int) (pointToPx(6));
        _scrollerHitWidth = (int) (pointToPx(16));

        // A text size of 16 gives rows of 41 pixels, and _textSize becomes 14.56, a little smaller
        // than the size the row height is based on.
        _itemHeight = (int) (textSize * 2.6);

        _textSize = 9.1f * textSize / 10;
        _scrollDelta = (int) (pointToPx(10));
        _maxVelocity = _screenHeight * 3;

        _scroller = new Scroller(context);
        resetWidths();
        initScroll();
    }

    public void setInventory(DocInventory inv)
    {
        _inventory = inv;
        _selection.clear();
        if (_inventory != null) {
            _inventory.sortAZ();
        }
    }

    public void setListener(ProductListListener lst) {
        _listener = lst;
    }

    void free() {
        _listener = null;
        _inventory = null;
    }

    public void setBounds(Rect r)
    {
        _bounds.set(r);

        resetWidths();

        initScroll();
    }

    /**
     * Treats 72 points as 160 pixels at density 1: 3 points is 6.67 pixels, and 13.33 pixels at
     * density 2.
     */
    protected float pointToPx(float pt) // conversion
    {
        // 160 dpi corresponds to 1 point / px
        return pt * 160.f / 72.f * _scale;
    }

    /**
     * Recomputes the fling speed cap and the largest scroll offset from the item count, the row
     * height and the visible height, then pulls _scrollY back if the list got shorter.
     */
    protected void initScroll() {
        if (_inventory == null) {
            _scrollY = 0;
            _maxScrollY = 0;
            return;
        }
        int vmultiplier = 3;
        // Counts one row beyond getNumberOfRecords.
        int itemCount = 1 + _inventory.getNumberOfRecords();

        // Longer lists may fling faster: above 200 rows the cap is ten screen heights per second.
        if (itemCount > 10) vmultiplier = 4;
        if (itemCount > 40) vmultiplier = 5;
        if (itemCount > 100) vmultiplier = 6;
        if (itemCount > 200) vmultiplier = 10;
        _maxVelocity = _screenHeight * vmultiplier;

        int itemH = _itemHeight;
        int rows = itemCount;
        int visibleH = _bounds.height();
        // With 21 rows of 41 pixels, _marginY 22 and a visible height of 500, the result is 861 +
        // 22 - 500 = 383, and the step below raises it to 424.
        _maxScrollY = rows * itemH + _marginY - visibleH;
        if (_maxScrollY < 0) {
            _maxScrollY = 0;
        }

        if (_maxScrollY > 0) {
            // A list that scrolls at all gets one extra row height of travel past its end.
            _maxScrollY += itemH;
        }

        if (_scrollY > _maxScrollY) // scroll limit should never exceed the height
            _scrollY = _maxScrollY;
    }

    /**
     * The number and barcode columns are square, one row height wide, and the name takes the rest:
     * a width of 480 with _marginX 6 and rows of 41 leaves 480 - 12 - 82 = 386 for names. Also
     * sets the bold face, size and colour of the shared text paint.
     */
    protected void resetWidths() {
        int twidth = _bounds.width();
        int theight = _bounds.height();

        _tpaint.setTextSize(_textSize);
        _tpaint.setTypeface(Typeface.DEFAULT_BOLD);
        _tpaint.setColor(_textColor);

        _colW1 = _itemHeight;
        _colW3 = _itemHeight;
        _colW2 = twidth - 2 * _marginX - _colW1 - _colW3;
    }

    /**
     * Clears any thumb drag as well as hiding the thumb, and cancels the pending hide timer.
     */
    protected void hideScroller(boolean redraw) {
        try {
            _scrollBtnHit = false;
            stopHideScrollerTimer();
            _scrollerVisible = false;
            if (redraw)
                if (_listener != null)
                    _listener.redraw();
        } catch (Throwable e) {
        }
    }

    /**
     * Hides the thumb 0.9 s after release when the list is at or near its top, otherwise after 3
     * s. The period hardly matters, because hideScroller stops this timer the first time it runs.
     */
    private void startHideScrollerTimer() {
        try {
            stopHideScrollerTimer();
            _timerHideScroll = new Timer(true);
            HideScrollerTask tw = new HideScrollerTask();
            if (_scrollY <= (_itemHeight / 5))// at top hide sooner
                _timerHideScroll.schedule(tw, 900, 900);
            else
                _timerHideScroll.schedule(tw, 3000, 3000);
        } catch (Throwable e) {
        }
    }

    /**
     * Runs on the timer's own thread when the delay expires and hides the thumb with a redraw.
     */
    class HideScrollerTask extends TimerTask {
        @Override
        public void run() {
            try {
                hideScroller(true);
            } catch (Throwable e) {
            }
        }
    }

    private void stopHideScrollerTimer() {
        if (_timerHideScroll == null)
            return;
        try {
            _timerHideScroll.cancel();
            _timerHideScroll.purge();
            _timerHideScroll = null;

        } catch (Throwable e) {
        }
    }

    /**
     * Replaces any running fling timer, so only one fling animation runs at a time.
     */
    private void startTimer() {
        stopTimer();
        _timer = new Timer(true);
        TimeScrollWorker tw = new TimeScrollWorker();
        // Polls the Scroller about every 15 ms. Each tick is handed to the UI thread and redraws
        // through the listener.
        _timer.schedule(tw, 0, 15);
    }

    /**
     * A non-null _timer is how ACTION_DOWN tells that a fling is still running.
     */
    private void stopTimer() {
        if (_timer == null)
            return;
        _timer.cancel();
        _timer.purge();
        _timer = null;
    }

    class TimeScrollWorker extends TimerTask {
        @Override
        public void run() {
            _uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        onTimerScroll();
                    } catch (Throwable e) {
                    }
                }
            });
        }
    }

    class TimeAnimeWorker extends TimerTask {
        @Override
        public void run() {
            try {
                if (_listener != null)
                    _listener.redraw();

            } catch (Throwable e) {
            }
        }
    }

    /**
     * Starts a fling from the current offset with the last drag velocity, limited to
     * 0.._maxScrollY vertically and fixed at 0 horizontally, then starts the timer that applies
     * its positions.
     */
    protected void startScroll() {
        _scroller.fling(0, _scrollY, 0, _velocity, 0, 0, 0, _maxScrollY);
        startTimer();
    }

    /**
     * Stops the polling timer and freezes the Scroller, so a fling ends exactly where it was.
     */
    protected void stopScroll() {
        stopTimer();
        if (!_scroller.isFinished())
            _scroller.forceFinished(true);
    }

    class TimeHitWorker extends TimerTask {
        @Override
        public void run() {
            _uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // a release that came first has stopped the timer and keeps its tap
                        if (_timerHit != null)
                            onTimeHit();
                    } catch (Throwable e) {
                    }
                }
            });
        }
    }

    /**
     * Applies the Scroller's current position before stopping, so the final position of the fling
     * is drawn. computeScrollOffset returns false once the animation is done.
     */
    protected void onTimerScroll() {
        if (_scroller.isFinished()) {
            stopScroll();
            return;
        }

        boolean stop = !_scroller.computeScrollOffset();

        scrollTo(_scroller.getCurrY());

        if (stop)
            stopScroll();
    }

    /**
     * Clamps the offset to 0.._maxScrollY and redraws only when it changed; scrollTo(-50) while
     * already at 0 does nothing.
     */
    public void scrollTo(int y) {
        int old = _scrollY;
        _scrollY = y;
        if (_scrollY < 0)
            _scrollY = 0;
        if (_scrollY > _maxScrollY)
            _scrollY = _maxScrollY;

        if (old == _scrollY)
            return;

        if (_listener != null)
            _listener.redraw();
    }

    private boolean isSelected(int idx) {
        if (_selection.containsKey(idx))
            return true;
        return false;
    }

    /**
     * The visible scrollbar thumb gets first claim on each event, and the list only gets events
     * the thumb did not take. An exception while handling returns true, so the event still counts
     * as consumed.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        try {
            if (_scrollerVisible)
                if (handleTouchScrollButton(event))
                    return true;

            if (handleTouchEventScroll(event))
                return true;

            return false;
        } catch (Throwable e) {
        }
        return true;
    }

    /**
     * Lets the user drag the thumb to jump through the list. It returns true for every event of a
     * drag that began on the thumb, so the list handler never sees it.
     */
    public boolean handleTouchScrollButton(MotionEvent event) {
        if (!_scrollerVisible)
            return false;

        int action = event.getActionMasked();
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                _scrollBtnHit = false;
                if (_bounds.contains(x, y)) {
                    // The touch strip at the right edge is _scrollerHitWidth wide, wider than the
                    // drawn thumb, and it counts only within the thumb's current vertical span.
                    if (x >= _bounds.right - _scrollerHitWidth) // inside right width
                    {
                        int btn = getScrolerTop();
                        if (y >= btn) {
                            if (y < (btn + _scrollBtnHeight)) {
                                stopHideScrollerTimer();
                                _scrollBtnHit = true;
                                stopScroll();
                                _scrollBtnHitOffset = y - btn;
                            }
                        }

                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                startHideScrollerTimer();
                if (!_scrollBtnHit)
                    return false;


                // Inverse of getScrolerTop: with a height of 500, a thumb of 58 and _maxScrollY
                // 424, a thumb top 221 pixels below the bounds maps to 221 * 424 / 442 = 211.
                int areaH = _bounds.height() - _scrollBtnHeight;
                if (areaH > 0) {
                    y -= _scrollBtnHitOffset;
                    y -= _bounds.top;
                    int newY = (y * _maxScrollY) / areaH;
                    scrollTo(newY);
                }
                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                if (!_scrollBtnHit)
                    return false;

                int areaH = _bounds.height() - _scrollBtnHeight;
                if (areaH > 0) {
                    y -= _scrollBtnHitOffset;
                    y -= _bounds.top;
                    int newY = (y * _maxScrollY) / areaH;
                    scrollTo(newY);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                startHideScrollerTimer();
                if (!_scrollBtnHit)
                    return false;

                return true;
            }
        }

        if (_scrollBtnHit)
            return true;
        return false;
    }

    /**
     * Maps _scrollY from 0.._maxScrollY onto thumb tops from the bounds' top to its bottom minus
     * the thumb height: with a height of 500, a thumb of 58 and _scrollY 212 of 424, the thumb
     * starts 221 pixels down.
     */
    protected int getScrolerTop() {
        if (_maxScrollY <= 0)
            return _bounds.top;
        int btn = _bounds.top;
        btn += ((_bounds.height() - _scrollBtnHeight) * _scrollY) / _maxScrollY;
        return btn;
    }

    /**
     * Tells taps, long presses and drags apart. Down records the point and starts the long-press
     * timer; move turns into scrolling once the finger travels more than _scrollDelta; up either
     * flings or treats the touch as a tap. Returns true while a touch that began inside the bounds
     * is in progress.
     */
    public boolean handleTouchEventScroll(MotionEvent event) {
        if (_velocityTracker == null)
            _velocityTracker = VelocityTracker.obtain();
        // Every event, the down included, goes to the tracker so that the velocity reflects the
        // whole drag.
        _velocityTracker.addMovement(event);

        int action = event.getActionMasked();
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                _longPressDetected = false;
                _hitItem = -1;
                _possibleHitItem = -1;
                _isScrolling = false;
                _isSelected = false;
                if (_bounds.contains(x, y)) {
                    // Remembers whether this touch stopped a running fling, so that lifting the
                    // finger only stops the list and does not also open a row.
                    _stoppedFling = _timer != null;
                    stopScroll();
                    _isSelected = true;
                    _oldX = x;
                    _oldY = y;
                    _activePointerId = event.getPointerId(event.getActionIndex());
                    _startScrollY = _scrollY;
                    // Highlights the row under the finger at once; the long-press timer then runs
                    // only when there is an inventory to select from.
                    hit(_oldX, _oldY);
                    if (_inventory != null) // hit timer only if inventory exists
                        startHitTimer();
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                // Extra fingers are followed only during a drag; otherwise the event is not
                // consumed.
                if (!_isSelected || !_isScrolling)
                    return false;

                final int pointerIndex = event.getActionIndex();
                final float getX = event.getX(pointerIndex);
                final float getY = event.getY(pointerIndex);
                _oldX = (int) getX;
                _oldY = (int) getY;
                _activePointerId = event.getPointerId(pointerIndex);
            }
            break;
            case MotionEvent.ACTION_POINTER_UP: {
                if (!_isSelected || !_isScrolling)
                    return false;

                onSecondaryPointerUp(event);
            }
            break;

            case MotionEvent.ACTION_CANCEL: {
                stopHitTimer();
                if (_scrollerVisible)
                    startHideScrollerTimer();
                _hitItem = -1;
                _possibleHitItem = -1;
                if (_listener != null)
                    _listener.redraw();

                if (!_isSelected)
                    return false;

                _isSelected = false;
                _isScrolling = false;
                if (_velocityTracker != null) {
                    _velocityTracker.recycle();
                    _velocityTracker = null;
                }

                return true;
            }

            case MotionEvent.ACTION_UP: {
                stopHitTimer();
                if (_scrollerVisible)
                    startHideScrollerTimer();

                // Takes the row index before the reset below; after a long press onLongTouch has
                // already set it to -1.
                int hit = _hitItem;
                if (_hitItem < 0)
                    hit = _possibleHitItem;
                _hitItem = -1;
                _possibleHitItem = -1;
                if (_listener != null)
                    _listener.redraw();

                if (!_isSelected)
                    return false;

                boolean needClick = false;
                // A release counts as a tap only when the touch never passed the drag threshold
                // and did not stop a fling.
                if (!_isScrolling) {
                    if (!_stoppedFling) // no fling was stopped by this touch
                        needClick = true;
                    stopScroll();
                } else {
                    // Applies the last finger position, then flings with the velocity from the
                    // last move.
                    scrollTo(_startScrollY + _oldY - y);
                    startScroll();
                }
                _isScrolling = false;
                if (_velocityTracker != null) {
                    _velocityTracker.recycle();
                    _velocityTracker = null;
                }

                // Repeats the hit test at the down point and acts only when it gives the same row
                // as before. With rows selected a tap toggles the row; otherwise it opens it. A -1
                // index is rejected by both selectItem and openItem.
                if (needClick && !_longPressDetected) {
                    hit(_oldX, _oldY);
                    if (hit == _hitItem) {
                        // click on item => selection or open
                        if (_inventory != null && _selection.size() > 0) // selection active => toggle item
                        {
                            selectItem(hit);
                        } else {
                            openItem(hit); // basic action
                        }
                    }
                    _hitItem = -1;
                }

                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                if (!_isSelected)
                    return false;

                int dy = y - _oldY;
                if (dy < 0)
                    dy = -dy;

                // Vertical movement past the threshold starts a scroll and cancels the long press.
                // The thumb appears only when the list can scroll more than two thirds of the
                // bounds width and is not at the top.
                if (dy > _scrollDelta) {
                    stopHitTimer();
                    _isScrolling = true;
                    _hitItem = -1;
                    _possibleHitItem = -1;

                    if ((_maxScrollY > (2 * _bounds.width() / 3))
                            && _scrollY > 0) // make visible scrollbar
                    {
                        stopHideScrollerTimer();
                        _scrollerVisible = true;
                    }
                } else {
                    int dx = x - _oldX;
                    if (dx < 0)
                        dx = -dx;

                    // Horizontal movement past the threshold also counts as scrolling, so it
                    // cancels the tap and the long press even though the list only moves
                    // vertically.
                    if (dx > _scrollDelta) {
                        stopHitTimer();
                        _isScrolling = true;
                        _hitItem = -1;
                        _possibleHitItem = -1;
                    }
                }

                if (_isScrolling) {
                    // Finger velocity in pixels per second, capped at _maxVelocity. It is negated
                    // because moving the finger up, which gives a negative velocity, must increase
                    // _scrollY.
                    _velocityTracker.computeCurrentVelocity(1000, _maxVelocity);
                    _velocity = (int) _velocityTracker.getYVelocity(_activePointerId);
                    _velocity = -_velocity;
                    // The content follows the finger: a drag that started at y 300 with _scrollY
                    // 100 and is now at 250 scrolls to 150.
                    scrollTo(_startScrollY + _oldY - y);
                }
            }
            break;
        }

        if (_isSelected)
            return true;
        return false;
    }

    /**
     * When the finger being followed lifts, following switches to the other finger, index 1 or 0,
     * and the tracker is cleared so that the two fingers' movements are not mixed into one
     * velocity.
     */
    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = ev.getActionIndex();
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == _activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            final float getX = ev.getX(newPointerIndex);
            final float getY = ev.getY(newPointerIndex);
            _oldX = (int) getX;
            _oldY = (int) getY;
            _activePointerId = ev.getPointerId(newPointerIndex);
            if (_velocityTracker != null) {
                _velocityTracker.clear();
            }
        }
    }

    /**
     * Converts a touch point into a row index in content coordinates: with _scrollY 95,
     * _itemHeight 30 and a touch 50 pixels below the top, the content offset is 145 and the row is
     * 4. Points above or left of the bounds, or a missing inventory, leave _hitItem unchanged.
     */
    protected void hit(int x, int y) {
        long ct = SystemClock.elapsedRealtime();

        int y0 = _scrollY + y - _bounds.top;
        int x0 = x - _bounds.left;
        if (y0 < 0)
            return;
        if (x0 < 0)
            return;

        if (_inventory == null)
            return;

        _lastHitTime = ct;
        int rows = _inventory.getListCount();
        int cols = 1;
        // With one column the index equals the row. It is not checked against the item count here;
        // openItem and selectItem reject indices past the end.
        int row = y0 / _itemHeight;
        x0 -= _marginX;
        int col = 0;

        _hitItem = cols * row + col;


        if (_listener != null)
            _listener.redraw();
    }

    /**
     * Draws the thumb inset from the right edge by a fifth of its width, at the height
     * getScrolerTop computes, with corners a third of its width.
     */
    protected void drawScroller(Canvas canvas) {
        int h = _scrollBtnHeight;
        float radius = _scrollerWidth / 3;
        _tmpRectF.top = getScrolerTop();
        _tmpRectF.bottom = _tmpRectF.top + h;

        _tmpRectF.left = _bounds.right - (int) (_scrollerWidth * 1.2f);
        _tmpRectF.right = _tmpRectF.left + _scrollerWidth;

        _paint.setColor(0x99101010);
        canvas.drawRoundRect(_tmpRectF, radius, radius, _paint);
    }

    /**
     * Passes the item at idx to the listener, doing nothing for a missing inventory or listener,
     * an index outside the list, or a null item.
     */
    private void openItem(int idx) {
        if (_inventory == null)
            return;

        if (idx < 0)
            return;
        int itemsCount = _inventory.getListCount();
        if (idx >= itemsCount)
            return;

        if (_listener == null)
            return;

        DocItem co = _inventory.get(idx);
        if (co == null)
            return;
        _listener.openProduct(co);
    }

    /**
     * Callbacks from the list to its host: a repaint request, a request to open a row, a haptic
     * buzz on long press, and selection changes from none to some (true) or from some to none
     * (false).
     */
    interface ProductListListener {
        public void redraw();

        public void openProduct(DocItem co);

        // long touch menu
        public void hapticFeedback();

        public void onSelection(boolean selectionOn);
    }

    /**
     * Sends onSelection(false) even when the selection was already empty.
     */
    public void cancelSelection() {
        try {
            _selection.clear();
            if (_listener != null)
                _listener.onSelection(false);
        } catch (Throwable e) {
        }

    }

    /**
     * Toggles between selecting every row and none: when the map already holds as many entries as
     * the list has rows it clears them, otherwise it adds each non-null row.
     */
    public void selectAll() {
        try {
            if (_inventory == null)
                return;

            int sz = _inventory.getListCount();
            if (_selection.size() == sz) // all selected -> unselect
            {
                cancelSelection();
                return;
            }
            for (int i = 0; i < sz; ++i) {
                DocItem pr = _inventory.get(i);
                if (pr != null)
                    _selection.put(i, pr._barcode);
            }

            if (_listener != null)
                _listener.redraw();

        } catch (Throwable e) {
        }

    }

    /**
     * Deletes the inventory records for the selected rows by barcode, so the deletions do not
     * depend on row positions that shift as records go.
     */
    public void removeSelected() {
        try {
            if (_inventory == null)
                return;

            if (_selection.size() <= 0)
                return;


            // remove records of selected barcodes
            for (Map.Entry<Integer, String> pair : _selection.entrySet()) {
                if (pair == null)
                    continue;

                String barcode = pair.getValue();
                if (barcode == null)
                    continue;

                _inventory.removeRecord(barcode);

            }
            // Clears the map because its position keys no longer match the shortened list, then
            // shrinks the scroll range to fit it.
            cancelSelection(); // selection not possible anymore
            initScroll(); // update scroll
        } catch (Throwable e)
        {}
    }

    /**
     * Clears the selection before sorting, because its keys are row positions that the new order
     * would point at different items.
     */
    public void sortByName()
    {
        if (_inventory == null)
            return;

        try {
            cancelSelection();
            _inventory.sortAZ();
            if (_listener != null)
                _listener.redraw();

        } catch (Throwable e) {}

    }
}
