/*
 * Lets the user pick one of three label background colors through a SegmentedSelector drawn over a
 * white fill. Touches go to the selector, which reports back through onSelect, storing the chosen
 * index in colorType, and onTouchStateChanged, which triggers a redraw. getColor maps the index to
 * an ARGB value and setColor maps an ARGB value back to an index, so the three colors round-trip.
 * onSizeChanged sizes the selector to the whole view through updateBounds.
 */
package com.belsarix.barcodegenerator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lets the user pick a label color type (background).
 */
public class LabelColorView extends View
        implements SegmentedSelector.SelectionListener {

    protected Rect bounds = new Rect();
    protected Paint fillPaint = new Paint();
    protected Paint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    // SelectedColor
    protected int colorType = 0;
    protected SegmentedSelector colorPicker = new SegmentedSelector();
    protected Rect tempRect = new Rect();
    // Initialized?
    private boolean initialized = false;

    public LabelColorView(Context context) {
        super(context);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Every constructor does the same setup, so the picker starts at type 0 (white) however
        // the view is inflated.
        initPicker();
    }

    public LabelColorView(Context context, AttributeSet set) {
        super(context, set);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initPicker();
    }

    public LabelColorView(Context context, AttributeSet set, int defStyleAttr) {
        super(context, set, defStyleAttr);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initPicker();
    }

    @Override
    public void onTouchStateChanged() {
        postInvalidate();
    }

    @Override
    public void onSelect(int index) {
        try {
            colorType = index;
            getColor();
        } catch (Throwable ignore) {
        }
    }

    protected void drawBackground(Canvas canvas) {
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawRect(bounds, fillPaint);
    }

    /**
     * Initialize picker for color choice
     */
    public void initPicker() {
        colorPicker.setListener( this );
        colorPicker.setSelectedIndex(colorType);
    }

    protected void drawPicker(Canvas canvas) {
        colorPicker.draw(canvas);
    }

    /**
     * Clears the listener so the selector stops calling back into this view.
     */
    public void detachPicker() {
        this.colorPicker.setListener(null);
    }

    protected boolean updateBounds() {
        try {
            getDrawingRect(bounds);
            // The selector covers the whole drawing rect of the view.
            colorPicker.setBounds(bounds);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * @return ARGB color for the selected color type.
     */
    public int getColor() {
        // Type 0 and any unknown index both give white; for example, colorType 5 returns
        // Color.WHITE.
        switch (this.colorType) {
            case 0:
                return Color.WHITE;
            case 1:
                return 0xFFF3B848;
            case 2:
                return 0xFFB3172A;
            default:
        }
        return Color.WHITE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            getDrawingRect(bounds);
            drawBackground(canvas);
            drawPicker(canvas);
        } catch (Throwable ignore) {
        }
    }

    @Override
    protected void onSizeChanged(
            int w, int h,
            int old_w, int old_h) {
        super.onSizeChanged(w, h, old_w, old_h);
        // Integer division runs before the float conversion; for example, h = 81 gives 162 / 4 =
        // 40.
        float textSize = h * 2 / 4;
        textPaint.setTextSize( textSize );
        updateBounds();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            this.colorPicker.onTouchEvent( event );
        } catch (Throwable ignore) {
        }
        // Always returns true so the view keeps getting the move and up events of a gesture after
        // the down event.
        return true;
    }

    public void setColor(int value) {
        // Any value other than the two accent colors, white included, maps to type 0; for example,
        // 0xFFB3172A maps to 2.
        this.colorType = 0;
        switch (value) {
            case 0xFFB3172A:
                this.colorType = 2;
                break;
            case 0xFFF3B848:
                this.colorType = 1;
                break;
        }
        this.colorPicker.setSelectedIndex(this.colorType);
    }

    public void setColorType(int typeValue) {
        // Any int is stored as given; an index outside 0 to 2 makes getColor return white.
        this.colorType = typeValue;
        this.colorPicker.setSelectedIndex(this.colorType);
    }
}
