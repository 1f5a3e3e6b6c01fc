/*
 * Draws the torch switch with one of two images, chosen by the flag that showOn and showOff set,
 * and passes its own button events on to a DisplayInfoListener. The constructor registers the
 * button as its own listener, so clicks arrive in onActionClick and redraw requests arrive in
 * onRedraw. Both forward them to the display given through setListener, and drop them while none
 * is set.
 */
package com.belsarix.barcodescansdk;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

/**
 * The overlay's torch switch: an OverlayButton that shows its on or off image and reports a click
 * to the overlay's onTorchKey.
 */
public class TorchButton extends OverlayButton implements OverlayButton.OverlayListener {
    private Drawable onDrawable = null;
    private Drawable offDrawable = null;
    private boolean on = false;
    private DisplayInfoListener display = null;

    public TorchButton(int n) {
        super(n);
        sticky = true;
        listener = this;
    }

    public void setOnDrawable(Drawable drawable) {
        onDrawable = drawable;
    }

    public void setOffDrawable(Drawable drawable) {
        offDrawable = drawable;
    }

    public void setName(String name) {
        setText(name);
    }

    public void setListener(DisplayInfoListener l) {
        display = l;
    }

    /**
     * Only the flag changes here; the other image appears at the next draw, which the caller has
     * to request.
     */
    public void showOn() {
        on = true;
    }

    public void showOff() {
        on = false;
    }

    public boolean handleTouch(MotionEvent ev, int yOffset) {
        return onTouch(ev, yOffset);
    }

    @Override
    public void draw(Canvas canvas) {
        // When there is no image for the current state, the base class drawing is used, so a
        // button without images still shows.
        Drawable drawable = on ? onDrawable : offDrawable;
        if (drawable == null) {
            super.draw(canvas);
            return;
        }
        if (state == 1) {
            drawBackground(canvas);
        }
        drawable.setBounds(bounds);
        drawable.draw(canvas);
        drawText(canvas);
    }

    public void onActionClick(int id) {
        if (display != null)
            display.onTorchKey(id);
    }

    public void onRedraw() {
        if (display != null)
            display.redraw();
    }

    public void onSelected(int id) {
    }
}
