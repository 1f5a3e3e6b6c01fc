/*
 * Draws a row of square, selectable cells inside a given rectangle and turns touches into
 * selection changes. Cell size and padding come from setBounds; until it is called, bounds is
 * empty and cellSize is 1. draw paints every cell and marks the pressed and selected ones.
 * onTouchEvent selects a cell only when the finger goes down and comes up on that same cell, and
 * it tells the SelectionListener about both selections and press-state changes.
 */
package com.belsarix.barcodegenerator;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.text.TextPaint;
import android.view.MotionEvent;

public class SegmentedSelector {
    public interface SelectionListener {
        void onSelect(int cell);
        void onTouchStateChanged();
    }

    private Rect bounds = new Rect();
    private Rect cellRect = new Rect();
    private TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private int cellCount = 3;
    private int cellSize = 1;
    private int cellPadding = 1;
    private int selectedIndex = 0;
    private int pressedIndex = -1;
    private boolean pressed = false;
    private SelectionListener listener = null;

    /**
     * Paints one cell at (cx, cy): a full-size backing square when the cell is pressed or
     * selected, then an inset square whose fill comes from the index, then an outline around that
     * inset square.
     */
    private void drawCell(Canvas canvas, int cx, int cy, int index)
    {
        if( pressedIndex == index ) {
            cellRect.set(cx, cy, cx + cellSize, cy + cellSize);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(0xFF5E5E5E);
            canvas.drawRect(cellRect, paint);
        }

        // Side of the inset square; for example, cellSize 80 with padding 8 gives 64.
        int consuming = cellSize - (cellPadding * 2);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        if( index == selectedIndex ) {
            cellRect.set(cx, cy, cx + cellSize, cy + cellSize);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(0xFF5E5E5E);
            canvas.drawRect(cellRect, paint);
            paint.setColor(0xFFBC5D1C);
        } else {
            paint.setColor(0xFFDDDFDE);
        }
        switch( index ) {
            case 0: paint.setColor(0xFFFFFFFF); break;
            case 1: paint.setColor(0xFFF3B848); break;
            case 2: paint.setColor(0xFFB3172A); break;
            default: paint.setColor(0xFFDDDFDE); break;
        }

        cellRect.set(
                cx + (cellPadding),
                cy + cellPadding,
                cx + consuming + (cellPadding),
                cy + consuming + (cellPadding));
        canvas.drawRect(cellRect, paint);

        paint.setColor(0xFF5E5E5E);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(cellRect, paint);
    }

    /**
     * Only the x coordinate is used: the result is the first cell whose right edge is at or past
     * tx. With bounds.left 0 and cellSize 80, tx 80 gives cell 0, tx 81 gives cell 1, and tx 241
     * gives -1.
     */
    protected int cellAt(int tx, int ty)
    {
        int x = bounds.left;
        for( int cx = 0; cx < cellCount; ++cx ) {
            if( tx <= (x + cellSize) )
                return cx;
            x += cellSize;
        }
        return -1;
    }

    public void setSelectedIndex(int cell)
    {
        this.selectedIndex = cell;
    }

    public void draw(Canvas canvas)
    {
        int save = canvas.save();
        try {
            canvas.clipRect(bounds, Region.Op.INTERSECT);
            int x = bounds.left;
            // Cells are centred vertically and start at the left edge, so any spare width stays on
            // the right.
            int y = bounds.top + (bounds.height() - cellSize) / 2;
            for (int cx = 0; cx < cellCount; ++cx) {
                drawCell(canvas, x, y, cx);
                x += cellSize;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            canvas.restoreToCount(save);
        }
    }

    /**
     * Cell size is an equal share of the width, capped by the height so cells stay square. For
     * example, 300x80 bounds give 100, capped to 80, with padding 8 and text size 40.
     */
    public void setBounds(Rect bounds)
    {
        this.bounds.set(bounds);
        int height = this.bounds.height();
        cellSize = this.bounds.width() / cellCount;
        if( height < cellSize ) cellSize = height;
        cellPadding = cellSize / 10;
        paint.setTextSize(cellSize / 2);
    }

    public void setListener(SelectionListener listener)
    {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent ev)
    {
        try {
            int action = ev.getActionMasked();
            int tx = (int) ev.getX();
            int ty = (int) ev.getY();
            switch (action) {
                // A press outside bounds clears any earlier press, and the event is not consumed.
                case MotionEvent.ACTION_DOWN:
                    pressedIndex = -1;
                    pressed = false;
                    if (bounds.contains(tx, ty)) {
                        pressedIndex = cellAt(tx, ty);
                        pressed = true;
                        if( listener != null ) listener.onTouchStateChanged();
                    }
                    break;
                // The selection changes only if the release lands inside bounds on the cell that
                // was pressed; sliding onto another cell just clears the press.
                case MotionEvent.ACTION_UP:
                    if (pressedIndex >= 0) {
                        if (bounds.contains(tx, ty)) {
                            int cell = cellAt(tx, ty);
                            if (cell == pressedIndex) {
                                selectedIndex = pressedIndex;
                                if( listener != null ) listener.onSelect(selectedIndex);
                            }
                        }
                        pressedIndex = -1;
                        if( listener != null ) listener.onTouchStateChanged();
                        return true;
                    } else return false;
                case MotionEvent.ACTION_CANCEL:
                    pressedIndex = -1;
                    if( listener != null ) listener.onTouchStateChanged();
                    return true;
            }
            // Other actions, such as moves, are consumed only if the last down landed inside
            // bounds; pressed is reset only on the next down.
            if (pressed) return true;
            return false;
        } catch (Throwable throwable) { }
        return true;
    }
}
