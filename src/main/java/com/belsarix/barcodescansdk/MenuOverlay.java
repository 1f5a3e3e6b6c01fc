/*
 * Splits a strip into a title cell and two OverlayButton cells, draws them, and sends touches and
 * clicks to one KeyActionListener. handleTouch offers each event to the visible buttons first.
 * Only when none claims it does the title track a press. Button clicks reach the listener through
 * onActionClick with the button's id, while a title tap sends SCAN_CODE. setBounds has to run
 * before draw, since draw skips empty bounds.
 */
package com.belsarix.barcodescansdk;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;

/**
 * The strip at the bottom of the camera screen: the mode title, which asks for a scan when tapped
 * (code 203), and the host's two actions, each reporting its own code.
 */
public class MenuOverlay implements OverlayButton.OverlayListener {
    public interface KeyActionListener {
        void onKeyAction(int code);
        void onKeyIgnored(int code);
    }

    static final int SCAN_CODE = 203;
    private final Rect bounds = new Rect();
    private final Rect titleRect = new Rect();
    private final Rect cell = new Rect();
    private final Paint paint = new Paint();
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both start with id 0, which keeps them hidden and deaf to touches until setAction gives them
     * a nonzero code.
     */
    private final OverlayButton[] actions = {new OverlayButton(0), new OverlayButton(0)};
    private String title = "";
    private boolean titlePressed = false;
    private KeyActionListener listener = null;

    public MenuOverlay() {
        paint.setColor(0x99000000);
        titlePaint.setColor(0xFFFFFFFF);
        for (OverlayButton action : actions) {
            action.strokeColor = 0xFFFFFFFF;
            action.selectedTextColor = 0xFFFFFFFF;
            action.sticky = true;
            action.setListener(this);
        }
    }

    /** The title is 16 dp high on the activity's display. */
    public void attach(Activity a) {
        titlePaint.setTextSize(16 * a.getResources().getDisplayMetrics().density);
    }

    public void setListener(KeyActionListener l) {
        listener = l;
    }

    public void setTitle(String text) {
        title = text == null ? "" : text;
    }

    public void setAction1(String text, int code) {
        setAction(0, text, code);
    }

    public void setAction2(String text, int code) {
        setAction(1, text, code);
    }

    private void setAction(int index, String text, int code) {
        actions[index].setText(text);
        actions[index].id = code;
    }

    /** The title takes the left third, each action one of the other thirds. */
    public void setBounds(Rect rect) {
        bounds.set(rect);
        int third = bounds.width() / 3;
        // For example, bounds 0,0 to 900,160 give third 300 and gap 20, so the second action's
        // cell spans x 620 to 880 and y 20 to 140.
        int gap = bounds.height() / 8;
        titleRect.set(bounds.left, bounds.top, bounds.left + third, bounds.bottom);
        for (int i = 0; i < actions.length; ++i) {
            int left = bounds.left + third * (i + 1);
            cell.set(left + gap, bounds.top + gap, left + third - gap, bounds.bottom - gap);
            actions[i].setBounds(cell);
        }
    }

    public int getHeight() {
        return bounds.height();
    }

    public void draw(Canvas canvas) {
        if (bounds.isEmpty()) {
            return;
        }
        canvas.drawRect(bounds, paint);
        // ascent is negative, so subtracting half of descent plus ascent puts the middle of the
        // text on the title's vertical centre.
        float y = titleRect.centerY() - (titlePaint.descent() + titlePaint.ascent()) / 2;
        // The title is inset from the left by a quarter of the strip height.
        canvas.drawText(title, titleRect.left + bounds.height() / 4.0f, y, titlePaint);
        for (OverlayButton action : actions) {
            if (action.id != 0) {
                action.draw(canvas);
            }
        }
    }

    public boolean handleTouch(MotionEvent ev) {
        for (OverlayButton action : actions) {
            if (action.id != 0 && action.onTouch(ev, 0)) {
                return true;
            }
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press counts only if it starts inside the title. The down event is claimed
                // only in that case.
                titlePressed = titleRect.contains(x, y);
                return titlePressed;
            case MotionEvent.ACTION_UP:
                if (!titlePressed) {
                    return false;
                }
                titlePressed = false;
                // Releasing outside the title still consumes the event and clears the press, but
                // sends no scan request.
                if (titleRect.contains(x, y) && listener != null) {
                    listener.onKeyAction(SCAN_CODE);
                }
                return true;
        }
        // While a title press is active, moves and other events are consumed so they do not reach
        // views below.
        return titlePressed;
    }

    public void onActionClick(int id) {
        if (listener != null) {
            listener.onKeyAction(id);
        }
    }

    public void onRedraw() {
        // Redraw requests reach the listener only if it also implements DisplayInfoListener.
        // Otherwise they are dropped.
        if (listener instanceof OverlayButton.DisplayInfoListener) {
            ((OverlayButton.DisplayInfoListener) listener).redraw();
        }
    }

    public void onSelected(int id) {
    }
}
