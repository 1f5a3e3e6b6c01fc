/*
 * Draws and drives a one-row selection toolbar: a back icon, a measured "select all" text, a
 * stretchable gap, then copy and delete icons. init stores padding, text size and colors and loads
 * the items; setBounds then stretches the gap so the last two icons sit against the right edge
 * minus the right offset. draw lays the items out left to right by adding up their widths, and hit
 * walks the same widths to map a touch x to an item id. handleTouchEvent tracks one press from
 * down to up, highlights the pressed item, asks the listener to redraw and reports a click only on
 * release.
 */
package com.belsarix.documentsorganizerbybarcode;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.MotionEvent;

public class SelectHeader
{
    /**
     * Callback set through setListener; each use checks it for null, so the header also works
     * without one.
     */
    public interface SelectMenuListener
    {
        /**
         * Receives the SMENU_ id of a tapped item; the gap is never reported.
         */
        public void onSelectMenuItemClick(int itemId);
        /**
         * Called after the highlight changes so the owner can repaint the header.
         */
        public void doredraw();
     }
    public static final int SMENU_BACK = 201;
    public static final int SMENU_SELECT_ALL = 202;
    public static final int SMENU_COPY = 203;
    public static final int SMENU_DELETE = 204;
    
    /**
     * Id of the stretchable gap; hit returns -1 rather than this for the gap.
     */
    public static final int SMENU_NONE = -1;

    /**
     * Finger travel in pixels, along either axis, beyond which a press stops counting as a tap.
     */
    protected int _scrollDelta = 20;
    protected int _oldX = 0;
    protected int _oldY = 0;
    /**
     * Set by a down inside the bounds and cleared by a down outside or by cancel; while true, move
     * and up events are consumed.
     */
    protected boolean _isSelected = false;

    private Rect _bounds = new Rect();
    private Rect _tmpRct = new Rect();
    private TextPaint _paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private boolean _bHitted = false;
    private float _textSize = 10;
    /**
     * Padding added to each item's measured width; half of it is the left inset of the text.
     */
    private int _offset = 0;
    private int _textColor = 0xFF3B3B43;
    private int _activeTextColor = 0xFF3B3B43;
    private SelectMenuListener _listener = null;
    private float _scale = 1.0f;
    /**
     * Id of the item currently pressed, which draw highlights; -1 when nothing is pressed or the
     * finger moved too far.
     */
    private int _hitItem = -1;
    /**
     * Five slots filled in display order by loadItems; null slots are skipped by draw, hit and
     * setItemsBounds.
     */
    private SelectMenuItem[] _items = new SelectMenuItem[5];
    /**
     * The gap item, kept so setItemsBounds can give it the width left over.
     */
    private SelectMenuItem _midSpace = null;

    /**
     * Space left free after the last item when the gap is sized.
     */
    private int _rightOffset = 0;

    /**
     * Size of the back icon, reused to draw every icon, each centred in its slot.
     */
    private int _imageWidth = 0;
    private int _imageHeight = 0;

    /**
     * Converts typographic points to pixels at 160 per inch, then scales: 9 points gives 9*160/72
     * = 20 px at scale 1.
     */
    protected float pointToPx(float points)
    {
        return ((float)((points * 160 / 72)) * _scale);
    }

    /**
     * The DEFAULT typeface set here is replaced by MONOSPACE inside loadItems, and that face is
     * the one draw later uses; setBounds only sizes the gap once this has created it.
     */
    public void init(final Context context, int offset, int rightMenuOffset, float textSize,
                     int textColor, int activeTextColor)
    {
        try {
            _rightOffset = rightMenuOffset;
            _offset = offset;

            _textSize = textSize;
            _textColor = textColor;
            _activeTextColor = activeTextColor;

            _paint.setTextSize(_textSize);
            _paint.setTypeface(Typeface.DEFAULT);
            loadItems(context);
        }
        catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

    public void setListener(SelectMenuListener listener)
    {
        _listener = listener;
    }

    /**
     * Copies the rectangle, so later changes to the caller's Rect don't move the header, and
     * resizes the gap for the new width.
     */
    public void setBounds(Rect rct)
    {
        _bounds.set(rct);
        int height = _bounds.height();
        int width = _bounds.width();
        setItemsBounds();
    }
    
    public void draw(Canvas canvas)
    {
        _paint.setColor(0xFFDDDDDD);
        _tmpRct.set(_bounds);
        canvas.drawRect(_tmpRct, _paint);
        _paint.setColor(0xFF940986);
        canvas.drawLine((float)_bounds.left, (float)_bounds.bottom, (float)_bounds.right, (float)_bounds.bottom, _paint);

        // Items wider than the bar are cut at its edges; the clip is not restored here, so it
        // stays on the canvas for the caller.
        canvas.clipRect(_tmpRct, Region.Op.INTERSECT);

        int x = _bounds.left;
        int y = _bounds.top;

        int color = _textColor;
        _paint.setColor(color);

        int h = _bounds.height();
        int len = _items.length;

        for (int i = 0; i < len; i++) {
            SelectMenuItem mi = _items[i];
            if (mi == null) {
                continue;
            }

            // The gap draws nothing but still advances x by its width, which pushes copy and
            // delete to the right.
            if (!mi._isSpace) {
                // The highlight spans the item's slot horizontally and the full bar vertically,
                // since _tmpRct still holds the bar's top and bottom.
                if (mi._id == _hitItem) {
                    _tmpRct.left = x;
                    _tmpRct.right = x + mi._width;
                    _paint.setColor(0xFF940986);
                    canvas.drawRect(_tmpRct, _paint);
                }

                if (mi._drawable != null) {
                    try {
                        // Centres the icon: with a 48 px slot, a 32 px icon and a 48 px bar, left
                        // = x + 8 and top = y + 8.
                        int left = x + ((mi._width - _imageWidth) / 2);
                        int top = y + ((h - _imageHeight) / 2);
                        mi._drawable.setBounds(left, top, left + _imageWidth, top + _imageHeight);
                        mi._drawable.draw(canvas);
                    }
                    catch (Throwable thr) {
                    }
                }
                else if (mi._text != null) {
                    _paint.setColor(0xFF3B3B43);
                    // The baseline sits shift above the bottom: with h = 40 and text size 20,
                    // shift is 10 and the baseline is y + 30.
                    float shift = (h - _textSize) / 2.0f;
                    
                    canvas.drawText(mi._text, x + _offset / 2, y + h - (int)shift, _paint);
                }
            }
            // Advances for every non-null item, gap included, matching the running widths that hit
            // walks.
            x += mi._width;
        }
    }
    
    /**
     * Returns the id under the point, or -1 outside the bar, on the gap, or past the last item;
     * the right and bottom edges count as inside. With left 0 and widths 48, 80, 240, 48, 48, x =
     * 130 lands in the gap (128 to 368) and gives -1, while x = 400 gives SMENU_COPY.
     */
    protected int hit(int x, int y)
    {
        if (x < _bounds.left)
            return -1;
        else if (x > _bounds.right)
            return -1;
        if (y < _bounds.top)
            return -1;
        else if (y > _bounds.bottom)
            return -1;
        
        int len = _items.length;
        int nextLeft = _bounds.left;

        for (int i = 0; i < len; i++) {
            SelectMenuItem mi = _items[i];
            if (mi == null)
                continue;

            nextLeft += mi._width;
            if (x < nextLeft) {
                if (mi._isSpace)
                    return -1;
                return mi._id;
            }
        }
        return -1;
    }

    /**
     * Returns true when the event belongs to a press that started inside the bar, so the caller
     * can stop passing it on.
     */
    public boolean handleTouchEvent(MotionEvent evt)
    {
        try {
            int action = evt.getActionMasked();
            int x = (int) evt.getX();
            int y = (int) evt.getY();
            boolean bTouch = false;

            switch (action)
            {
            case MotionEvent.ACTION_DOWN:
                _isSelected = false;
                _hitItem = -1;
                if (_bounds.contains(x, y)) {
                    _isSelected = true;
                    _oldX = x;
                    _oldY = y;

                    _hitItem = hit(_oldX, _oldY);
                    if (_listener != null)
                        _listener.doredraw();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (!_isSelected)
                    return false;

                // Horizontal drift is tested first; either axis over _scrollDelta drops the
                // highlight but keeps the gesture, so the later up is still consumed without a
                // click.
                int absDx = x - _oldX;
                absDx = absDx < 0 ? -absDx : absDx;

                if(absDx > _scrollDelta)
                {
                    _hitItem = -1;
                    break;
                }
                int absDy = y - _oldY;
                absDy = absDy < 0 ? -absDy : absDy;

                if (absDy > _scrollDelta)
                    _hitItem = -1;
                break;
                
            case MotionEvent.ACTION_UP:
                if (!_isSelected)
                    return false;

                // A click needs an item still highlighted and a release inside the bar; the id is
                // recomputed from the down point and must match.
                if (_hitItem >= 0) {
                    if (_bounds.contains(x, y)) {
                        int id = hit(_oldX, _oldY);
                        if (_hitItem == id) {
                            if (_listener != null)
                                _listener.onSelectMenuItemClick(_hitItem);
                        }
                    }
                }
                
                _hitItem = -1;
                if (_listener != null)
                    _listener.doredraw();
                return true;

            case MotionEvent.ACTION_CANCEL:
                if (!_isSelected)
                    return false;
                _isSelected = false;
                _hitItem = -1;
                if (_listener != null)
                    _listener.doredraw();
                return true;
            }

            if (_isSelected)
                bTouch = true;

            if (bTouch) 
                return true;
        }
        catch(Throwable thr) {
            //on any error report the event as handled
            return true;
        }
        return false;
    }

    public int getBottom()
    {
        if (_bounds == null)
            return -1;
        return _bounds.bottom;
    }

    public int getHeight()
    {
        if (_bounds == null)
            return 0;
        return _bounds.height();
    }

    /**
     * Holder for one toolbar slot; _width is the whole slot including padding, and _isSpace marks
     * the gap that is drawn empty and never hit.
     */
    static class SelectMenuItem
    {
        public int _id = -1;
        public String _text = null;
        public Drawable _drawable = null;
        public int _width = 0;
        public boolean _isSpace = false;
    }

    /**
     * Items are created in display order, and that order fixes both drawing and hit testing. A
     * failure part way, such as a missing resource, is caught and leaves the remaining slots null,
     * and possibly _midSpace unset so the gap is never sized.
     */
    private void loadItems(final Context context)
    {
        try {
            Resources resources = context.getResources();
            if (resources == null)
                return;

            int index = 0;
            SelectMenuItem mi = new SelectMenuItem();

            mi._drawable = resources.getDrawable(R.drawable.close);
            mi._text = resources.getString(R.string.smenu_back);
            mi._isSpace = false;
            // Icon slots are the intrinsic icon width plus _offset; the back icon also fixes the
            // drawing size used for all icons.
            mi._width = mi._drawable.getIntrinsicWidth() + _offset;
            _imageWidth = mi._drawable.getIntrinsicWidth();
            _imageHeight = mi._drawable.getIntrinsicHeight();
            mi._id = SMENU_BACK;
            _items[index++] = mi;

            mi = new SelectMenuItem();
            mi._drawable = null;
            mi._text = resources.getString(R.string.smenu_select_all);
            mi._isSpace = false;

            // Text width is measured with the MONOSPACE face, which stays set on the paint and is
            // used again in draw, so the slot matches the drawn text.
            _paint.setTextSize(_textSize);
            _paint.setTypeface(Typeface.MONOSPACE);
            _paint.getTextBounds(mi._text, 0, mi._text.length(), _tmpRct);
            mi._width = _tmpRct.width() + _offset;
            mi._id = SMENU_SELECT_ALL;
            _items[index++] = mi;

            mi = new SelectMenuItem();
            mi._drawable = null;
            mi._text = "";
            mi._isSpace = true;
            // Starts at zero; setItemsBounds gives it whatever width the other items leave.
            mi._width = 0;
            mi._id = SMENU_NONE;
            _items[index++] = mi;
            _midSpace = mi;

            mi = new SelectMenuItem();
            mi._drawable = resources.getDrawable(R.drawable.copy);
            mi._text = resources.getString(R.string.smenu_copy);
            mi._isSpace = false;
            mi._width = mi._drawable.getIntrinsicWidth() + _offset;
            mi._id = SMENU_COPY;
            _items[index++] = mi;

            mi = new SelectMenuItem();
            mi._drawable = resources.getDrawable(R.drawable.delete);
            mi._text = resources.getString(R.string.smenu_delete);
            mi._isSpace = false;
            mi._width = mi._drawable.getIntrinsicWidth() + _offset;
            mi._id = SMENU_DELETE;
            _items[index++] = mi;

            setItemsBounds();
        }
        catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

    /**
     * Gives the gap the bar width minus all other slot widths minus _rightOffset, clamped at zero:
     * a 480 px bar with slots 48, 80, 48, 48 and a right offset of 16 leaves 480 - 224 - 16 = 240.
     * Does nothing until loadItems has created the gap.
     */
    private void setItemsBounds()
    {
        try {
            if (_midSpace == null)
                return;
            int len = _items.length;
            int sumWidth = 0;
            SelectMenuItem mi;

            for (int i = 0; i < len; i++) {
                mi = _items[i];
                if (mi == null)
                    continue;
                if (mi == _midSpace)
                    continue;
                sumWidth += mi._width;
            }
            sumWidth = _bounds.width() - sumWidth - _rightOffset;
            if (sumWidth < 0)
                sumWidth = 0;
            _midSpace._width = sumWidth;
        }
        catch (Throwable thr) {
        }
    }
}
