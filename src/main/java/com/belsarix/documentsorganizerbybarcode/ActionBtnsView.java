/*
 * Hosts an ActionBtns bar in a View: it fills its drawing rectangle with a background colour,
 * draws the bar over it, and forwards touches to the bar. Construction sets a software layer and
 * fills the bar with Close in slot 0 and OK in slot 2, with this view as the bar's listener.
 * Clicks come back through onActionClick and are passed to onClose or onOK on the
 * ActionBtnsViewListener, while redraw requests become postInvalidate calls.
 */
package com.belsarix.documentsorganizerbybarcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

public class ActionBtnsView extends View implements ActionBtns.ActionBtnsListener {
    private int      ACTION1 = 101;
    private int      ACTION2 = 102;

    private Rect  _drawRect = new Rect();
    private Paint _paint    = new Paint();
    protected int _backColor = 0xffededee;
    /**
     * Held weakly so the view does not keep the dialog alive; dlg returns null once the reference
     * is unset or collected.
     */
    protected WeakReference<FBDlg> _dlg = null;
    private   ActionBtns           _actions = new ActionBtns();
    private   ActionBtnsViewListener _listener  = null;

    public ActionBtnsView(Context context) {
        super(context);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        set(context);
    }
    public ActionBtnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        set(context);
    }
    public ActionBtnsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        set(context);
    }
    public void setListener(ActionBtnsViewListener listener) {
        _listener = listener;
    }
    public void setDialog(FBDlg dlg) {
        _dlg = null;
        if (dlg != null)
            _dlg = new WeakReference<FBDlg>(dlg);
    }
    private void set(Context context) {
        _actions.init();
        _actions.setListener(this);
        _actions.setActionClose("Close");
        if ("OK" != null)
            _actions.setAction2("OK", ACTION2);
    }
    /**
     * Detaches both listeners so no further clicks or redraw requests are passed on.
     */
    protected void free() {
        _actions.setListener(null);
        _listener = null;
    }
    public FBDlg dlg() {
        if (_dlg == null)
            return null;
        return _dlg.get();
    }
    /**
     * postInvalidate can be called from any thread.
     */
    public void redraw() {
        postInvalidate();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            getDrawingRect(_drawRect);
            _paint.setStyle(Paint.Style.FILL_AND_STROKE);
            _paint.setColor(_backColor);
            canvas.drawRect(_drawRect, _paint);

            _actions.draw(canvas);
        }
        catch (Throwable t) {
        }
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        getDrawingRect(_drawRect);
        // The bar is sized to the whole view on every size change, which also recalculates its
        // action widths.
        _actions.setBounds(_drawRect);
        postInvalidate();
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Touches the bar does not claim fall back to the View's own handling, and an error
            // claims the event.
            if (_actions.handleTouchEvent(event))
                return true;
            return super.onTouchEvent(event);
        }
            catch (Throwable t) {
        }
        return true;
    }
    @Override
    public void onActionClick(int action) {
        // Close is passed to onClose and ACTION2 to onOK; any other id is ignored.
        try {
            if (action == ActionBtns.ACTION_CLOSE) {
                if (_listener != null)
                    _listener.onClose();
                return;
            }
            else if (action == ACTION2) {
                if (_listener != null)
                    _listener.onOK();
                return;
            }
        }
        catch (Throwable t) {

        }
    }
    @Override
    public void doredraw() {
        postInvalidate();
    }
}
