/*
 * Draws a rounded-rectangle button with centred text on a Canvas and moves it through three
 * states: 0 normal, 1 pressed and 2 activated. A host sets the bounds, text and an
 * OverlayListener, forwards MotionEvents to onTouch, and calls draw whenever onRedraw fires. A
 * press inside the bounds saves the current state in prevState and shows the button as pressed. On
 * release the button is activated, returned to normal, or given back its saved state, and a click
 * is reported through onActionClick and then onSelected. Drawing and touch handling share the same
 * bounds and TextPaint.
 */
package com.belsarix.barcodescansdk;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.MotionEvent;

public class OverlayButton {
    /**
     * Callbacks a button fires with its id: onActionClick then onSelected on a completed click,
     * and onRedraw after every visible state change.
     */
    public interface OverlayListener {
        void onActionClick(int id);
        void onRedraw();
        void onSelected(int id);
    }
    /** The overlay's side of its buttons: a torch key was clicked, or a button needs a redraw. */
    public interface DisplayInfoListener {
        void onTorchKey(int key);
        void redraw();
    }
    protected Rect          bounds 		   = new Rect();
    protected RectF         boundsF        = new RectF();
    protected Rect          textBounds 	   = new Rect();
    protected TextPaint     paint          = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    protected int           strokeColor    = 0xFF000000;
    protected int           fillColor      = 0x00FFFFFF;
    protected int           selectedColor  = 0x22FFFFFF;
    protected int           selectedTextColor  = 0x44FFFFFF;
    protected int           state          = 0; // 0 - normal,  1 - selected, 2 - activated
    /**
     * State held before the current press. A cancel or a release outside the button restores it,
     * and a release inside uses it to decide whether to toggle back to normal.
     */
    protected int           prevState      = 0; // 0 - normal,  1 - selected, 2 - activated
    protected int           id             = 0;
    /**
     * When true, a completed click always leaves the button in state 0, so it never stays
     * activated.
     */
    protected boolean       sticky         = false;
    protected OverlayListener   listener   = null;
    /**
     * When true, clicking a button whose prior state was not normal returns it to normal instead
     * of activating it again.
     */
    private   boolean       allowToggle    = true;
    protected String        text           = "";


    protected OverlayButton(int n) {
        id = n;
    }

    /**
     * Clears the button to normal without touching prevState or asking for a redraw.
     */
    public void reset() {
        state = 0;
    }

    /**
     * Any drawing error is swallowed, so a failed frame leaves the button undrawn instead of
     * reaching the host.
     */
    protected void drawBackground(Canvas canvas) {
        try {
            float oldWidth = paint.getStrokeWidth();
            paint.setStrokeWidth(2);

            // The corner radius is a twentieth of the width, so a button 200 px wide gets 10 px
            // corners.
            final float corners  = bounds.width() / 20.0f;
            boundsF.set(bounds);
            // Pressed and activated look alike: a single filled round rect in selectedColor, drawn
            // by the shared call after the branches.
            if (state == 2) {
                paint.setColor(selectedColor);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
            }
            else if (state == 1) {
                paint.setColor(selectedColor);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
            }
            else{
                // The normal state draws two layers: this fill, then an outline in strokeColor
                // drawn by the shared call below.
                paint.setColor(fillColor);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawRoundRect(boundsF, corners, corners, paint);
                paint.setColor(strokeColor);
                paint.setStyle(Paint.Style.STROKE);
            }
            canvas.drawRoundRect(boundsF, corners, corners, paint);
            // Puts back the caller's stroke width so that drawText is not affected by the width of
            // 2 set above.
            paint.setStrokeWidth(oldWidth);
        }
            catch (Throwable t) {
        }
    }
    protected void setBounds(Rect rc) {
        bounds.set(rc);
        // The text is a third of the button height, for example 30 px for a button 90 px tall.
        float textSize = bounds.height() / 3.0f;
        paint.setTextSize(textSize);
    }
    protected void setListener(OverlayListener l) {
        listener = l;
    }
    protected void setText(String text) {
        this.text = text;
    }
    protected boolean contains(int x, int y) {
        if (bounds.contains(x, y))
            return true;
        return false;
    }
    /**
     * yOffset is added to the event's y so that touches match bounds kept in another vertical
     * frame. The return value tells the caller whether this button took the event.
     */
    public boolean onTouch(MotionEvent ev, int yOffset) {
        try {
            int action    = ev.getActionMasked();
            int x         = (int)ev.getX();
            int y         = (int)ev.getY() + yOffset;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Only a press inside the bounds starts a gesture. A press outside leaves the
                    // state alone, and the method returns false unless the button is already
                    // pressed.
                    if (contains(x, y)) {
                        prevState = state;
                        state = 1;
                        if (listener != null)
                            listener.onRedraw();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    // A release counts only if this button was pressed; otherwise it belongs to
                    // another control.
                    if (state != 1) {
                        return false;
                    }
                    if (contains(x, y)) {
                        // Example: a non-sticky button that was activated earlier (prevState 2) is
                        // tapped again and, with allowToggle, goes to 0, while a fresh tap from 0
                        // sets 2. A release outside the bounds restores prevState and reports no
                        // click.
                        if (sticky ||
                            (allowToggle && prevState != 0)) {
                            state = 0;
                        }
                        else {
                            state = 2;
                        }
                        if (listener != null) {
                            listener.onActionClick(id);
                            listener.onSelected(id);
                        }
                    }
                    else
                        state = prevState;
                    if (listener != null)
                        listener.onRedraw();
                    return true;

                case MotionEvent.ACTION_CANCEL:
                    // A cancel undoes the press by restoring prevState, and no click is reported.
                    if (state != 1) {
                        return false;
                    }
                    state = prevState;
                    if (listener != null)
                        listener.onRedraw();
                    return true;
            }
            // While the button is pressed, moves and other actions are claimed so the rest of the
            // gesture keeps coming here.
            if (state == 1)
                return true;
        }
        catch (Throwable t) {
            // If an error happens mid-gesture, the event is still claimed when the button is
            // pressed.
            if (state == 1)
                return true;
        }
        return false;
    }
    /**
     * Activates the button directly, with no callbacks and no redraw, so the caller must redraw to
     * show the change.
     */
    public void select() {
        state = 2;
    }
    protected void drawText(Canvas canvas) {
        try {
            if (text == null)
                return;
            final int len = text.length();
            if (len <= 0)
                return;
            // Activated buttons use selectedTextColor, while pressed and normal buttons both use
            // strokeColor.
            if (state == 2)
                paint.setColor(selectedTextColor);
            else if (state == 1)
                paint.setColor(strokeColor);
            else {
                paint.setColor(strokeColor);
            }
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.getTextBounds(text, 0, len, textBounds);
            // Centres the text bounds in the button, with dy as the baseline. For bounds with top
            // 0 and bottom 90 and text 30 px tall, dy = 90 - (90 - 30) / 2 = 60.
            final int dx = bounds.left + (bounds.width() - textBounds.width()) / 2;
            final int dy = bounds.bottom - (bounds.height() - textBounds.height()) / 2;
            canvas.drawText(text, dx, dy, paint);
        }
        catch (Throwable t) {

        }
    }
    public void draw(Canvas canvas) {
        try {
            // Restoring to the saved count returns the canvas to its earlier save level once both
            // layers are drawn.
            final int save = canvas.save();
            drawBackground(canvas);
            drawText(canvas);
            canvas.restoreToCount(save);
        }
            catch (Throwable t) {
        }
    }
}
