/*
 * Lays out, draws and hit-tests a horizontal bar of up to three text actions: slot 0 holds the
 * close action and slots 1 and 2 hold ids chosen by the caller. Widths are recalculated whenever
 * an action or the bounds change, splitting the bar width equally among the slots that have text.
 * A host View passes its size to setBounds, calls draw from its own drawing, and forwards
 * MotionEvents to handleTouchEvent. A completed tap is reported through
 * ActionBtnsListener.onActionClick, and redraws are requested through doredraw.
 */
package com.belsarix.documentsorganizerbybarcode;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.MotionEvent;

public class ActionBtns {
    /**
     * One slot of the bar: its action id, its label (a null label hides the slot), its pixel width
     * set by calcActionWidths, and whether the label uses the active colour.
     */
    static class ActionItem {
        public int     _id       = -1;
        public String  _text     = null;
        public int     _width    = 0;
        public boolean _selected = false;
    }
    /**
     * hit returns this when no action lies under the point. An action id must be zero or more for
     * its click to be reported.
     */
    public static final int ACTION_NONE  = -1;
    public static final int ACTION_CLOSE = 203;
    public static final int ACTION_1     = 204;
    public static final int ACTION_2     = 205;

    private String _closeText      = "Close";

    protected int _oldX  = 0;
    protected int _oldY  = 0;
    /**
     * True once a press has started inside the bounds. Later moves, releases and cancels are
     * claimed only then.
     */
    protected boolean _isSelected = false;

    private  Rect  _bounds      = new Rect();
    private  Rect  _tmpRct      = new Rect();
    private  RectF _tmpRectF    = new RectF();
    private  Rect  _textRect    = new Rect();
    private  TextPaint _paint   = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private boolean   _bHitted     = false;
    private float     _textSize    = 10;
    private int       _textColor   = 0xff101010;
    private int       _activeTextColor = 0xff000000;

    private ActionBtnsListener _listener = null;
    private float _scale    = 1.0f;
    /**
     * Id of the item under the current press, or -1. draw shades this item, and a release reports
     * it.
     */
    private int  _hitItem  = -1;
    /**
     * Three fixed slots, filled at index 0, 1 and 2 by setActionClose, setAction1 and setAction2.
     */
    private ActionItem _items[] = new ActionItem[3];
    private int    _rightOffset     = 0;
    private int    _imageWidth      = 0;
    private int    _imageHeight     = 0;
    private int    _actionsCount    = 0;
    /**
     * Converts points to pixels at 160 per inch, scaled by _scale; 9 pt gives 160 * 9 / 72 = 20 px
     * at scale 1.
     */
    public float pointToPx(float pt) {
        return (((float)160 * pt / 72.0f) * _scale);
    }
    /**
     * Errors during setup are printed and swallowed.
     */
    public void init() {
        try {
            createItems();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    /**
     * Ends by installing the close action in slot 0 with the current close text.
     */
    private void createItems(){
        final int len = _items.length;
        for (int i = 0;  i < len;  ++i) {
            new ActionItem();
        }
        setActionClose(_closeText);
    }
    public interface ActionBtnsListener {
        void onActionClick (int action);
        void doredraw();
    }
    public void setListener(ActionBtnsListener listener) {
        _listener = listener;
    }

    /**
     * Widths are recomputed from the new width, and the text size is the height divided by 2.6, so
     * a bar 52 px high uses 20 px text.
     */
    public void setBounds(Rect rct) {
        _bounds.set(rct);
        int height = _bounds.height();
        int width  = _bounds.width();
        calcActionWidths();
        _textSize = ((float)height) / 2.6f;
        _paint.setTextSize(_textSize);
    }
    public void draw(Canvas canvas) {
        int left = _bounds.left;
        int top  = _bounds.top;
        int color = _textColor;
        _paint.setColor(color);
        final int height = _bounds.height();
        final int itemsCount = _items.length;
        // Line thickness is a twentieth of the height, for example 2 px for a bar 50 px high. It
        // is used for the top edge and the separators.
        final float border = height / 20;
        _paint.setColor(0x33ffffff);
        _paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // A translucent fill covers the whole bar, and a top border line in the text colour is
        // drawn over it.
        canvas.drawRect(_bounds, _paint);

        _paint.setColor(_textColor);
        float oldLineWidth = _paint.getStrokeWidth();
        _paint.setStrokeWidth(border);
        canvas.drawLine(_bounds.left, _bounds.top, _bounds.right, _bounds.top, _paint);
        _paint.setStrokeWidth(oldLineWidth);

        _paint.setTypeface(Typeface.DEFAULT_BOLD);
        float nextBorder = (float)left;
        ActionItem lastItem = _items[itemsCount - 1];
        for (int n = 0;  n < itemsCount;  ++n) {
            ActionItem item = _items[n];
            // A null slot is skipped without moving left, so the items after it shift into its
            // space.
            if (item == null) {
                continue;
            }
            _tmpRct.left   = left;
            _tmpRct.right  = left + item._width;
            _tmpRct.top    = _bounds.top;
            _tmpRct.bottom = _bounds.bottom;
            // The pressed item gets a dark translucent overlay behind its label.
            if (item._id == _hitItem) {
                _paint.setColor(0x33000000);
                canvas.drawRect(_tmpRct, _paint);
            }
            boolean needClearTypeface = false;
            if (n < itemsCount-1) {
                // A separator always follows slot 0, and follows slot 1 only when slot 2 has a
                // label; no line follows the last slot. nextBorder advances only when a line is
                // drawn.
                if (n == 0 || (lastItem != null && lastItem._text != null)) {
                    _paint.setColor(_textColor);

                    oldLineWidth = _paint.getStrokeWidth();
                    _paint.setStrokeWidth(border);
                    nextBorder += ((float)item._width);
                    canvas.drawLine(nextBorder, _bounds.top, nextBorder, _bounds.bottom, _paint);
                    _paint.setStrokeWidth(oldLineWidth);
                }
            }
            if (item._text != null) {
                if (item._selected) {
                    _paint.setColor(_activeTextColor);
                }
                else {
                    _paint.setColor(_textColor);
                }
                // Plus and minus labels are drawn enlarged, at 2 and 2.4 times the text size, and
                // both are measured with the plus glyph. The normal size is restored after
                // drawing.
                if (item._text.compareTo("+") == 0) {
                    _paint.setTextSize(_textSize * 2.0f);
                    needClearTypeface = true;
                    _paint.getTextBounds("+", 0, 1, _textRect);
                }
                else if (item._text.compareTo("-") == 0) {
                    needClearTypeface = true;
                    _paint.setTextSize(_textSize * 2.4f);
                    _paint.getTextBounds("+", 0, 1, _textRect);
                }
                else {
                    _paint.getTextBounds(item._text, 0, item._text.length(), _textRect);
                }
                // Centres the label: for an item 300 px wide and text 40 px wide, x = 130. textY
                // is the baseline, placed so the text bounds sit midway down the bar.
                final int x     = (item._width  - _textRect.width())  / 2;
                final int y     = (height - _textRect.height()) / 2;
                final int textX = left + x;
                final int textY = top  + height - y;
                canvas.drawText(item._text, textX, textY, _paint);
                if (needClearTypeface) {
                    _paint.setTextSize(_textSize);
                }
            }
            left      += item._width;
        }
    }
    /**
     * Scans from the left edge and returns the id of the labelled item whose span holds x. It
     * returns ACTION_NONE when the point is outside the bounds or past the last labelled item.
     * Unlabelled slots are skipped without taking space, which matches their zero width.
     */
    protected int hit(int x, int y) {
        if (x < _bounds.left)
            return -1;
        if (x > _bounds.right)
            return ACTION_NONE;
        if (y < _bounds.top)
            return ACTION_NONE;
        if (y > _bounds.bottom)
            return ACTION_NONE;
        final int count = _items.length;
        int left = _bounds.left;
        int right;
        for (int i = 0; i < count;  ++i) {
            ActionItem item = _items[i];
            if (item == null)
                continue;
            if (item._text == null) {
                continue;
            }
            right = left + item._width;
            if (x < right) {
                return item._id;
            }
            left = right;
        }
        return ACTION_NONE;
    }
    public boolean handleTouchEvent(MotionEvent ev) {
        try {
            int action = ev.getActionMasked();
            int x      = (int) ev.getX();
            int y      = (int) ev.getY();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Each new press clears any earlier hit, so a press outside the bar leaves
                    // nothing selected.
                    _isSelected = false;
                    _hitItem    = -1;
                    if (_bounds.contains(x, y)) {
                        _isSelected = true;
                        _oldX       = x;
                        _oldY       = y;
                        _hitItem    = hit(_oldX, _oldY);
                        if (_listener != null)
                            _listener.doredraw();
                    }
                    break;
                case MotionEvent.ACTION_MOVE: {
                        if (!_isSelected)
                            return false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (!_isSelected) {
                        return false;
                    }
                    // A click fires only for a hit id of zero or more and a release inside the
                    // bar. The item is found again at the press point and must still match, so the
                    // release does not have to land on the same item.
                    if (_hitItem >= 0) {
                        if (_bounds.contains(x, y)) {
                            int hitItem = hit(_oldX, _oldY);
                            if (_hitItem == hitItem) {
                                if (_listener != null) {
                                    _listener.onActionClick(_hitItem);
                                }
                            }
                        }
                    }
                    // The press highlight is cleared whether or not a click fired. _isSelected
                    // stays set until the next press or a cancel.
                    _hitItem    = -1;
                    if (_listener != null) {
                        _listener.doredraw();
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    if (!_isSelected) {
                        return false;
                    }
                    _isSelected = false;
                    _hitItem    = -1;
                    if (_listener != null) {
                        _listener.doredraw();
                    }
                    return true;
            }
            // Moves and other actions are claimed only while a press is active.
            if (_isSelected)
                return true;
        }
        catch (Throwable t) {
            // Any error reports the event as consumed.
            if (_isSelected)
                return true;
            return true;
        }
        return false;
    }
    public int getBottom() {
        if (_bounds == null)
            return -1;
        return _bounds.bottom;
    }
    public int getHeight() {
        if (_bounds == null)
            return 0;
        return _bounds.height();
    }
    /**
     * A null label falls back to Close. The width of 10 is replaced at once by calcActionWidths.
     */
    public void setActionClose(String text) {
        ActionItem item = new ActionItem();
        if (text == null) {
            item._text = "Close";
        }
        else {
            item._text = text;
        }
        item._width = 10;
        item._id    = ACTION_CLOSE;
        _items[0]   = item;
        calcActionWidths();
    }
    /**
     * Fills slot 1 with the given label and id. A null label hides the slot and leaves its share
     * of the width to the others.
     */
    public void setAction1(String text, int id) {
        ActionItem item = new ActionItem();
        item._text = text;
        item._width = 10;
        item._id    = id;
        _items[1]   = item;
        calcActionWidths();
    }
    public void setAction2(String text, int id) {
        ActionItem item = new ActionItem();
        item._text = text;
        item._width = 10;
        item._id    = id;
        _items[2]   = item;
        calcActionWidths();
    }
    /**
     * Counts the labelled slots, treats fewer than two as two, and gives each labelled slot the
     * bar width divided by that count; unlabelled slots get 0. A 600 px bar with Close and OK
     * gives 300 each. With Close alone, Close still gets 300 and the right half stays empty, and
     * with all three each gets 200. Before setBounds the bounds are empty, so every width is 0.
     */
    private void calcActionWidths(){
        try {
            final int n = _items.length;
            int nactions = 0;
            for (int i = 0; i < n; ++i) {
                ActionItem item = _items[i];
                if (item == null)
                    continue;
                if (item._text == null)
                    continue;
                ++nactions;
            }
            if (nactions < 2)
                nactions = 2;
            int width = _bounds.width() / nactions;
            for (int i = 0; i < n; ++i) {
                ActionItem item = _items[i];
                if (item == null)
                    continue;
                if (item._text != null)
                    item._width = width;
                else
                    item._width = 0;
            }
        }
            catch (Throwable t) {
        }
    }
}
