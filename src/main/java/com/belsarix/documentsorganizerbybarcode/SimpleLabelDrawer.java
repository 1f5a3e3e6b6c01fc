/*
 * Paints one label into a rectangle: a white box with a faint cross when neither name nor barcode
 * is set, otherwise a filled box with the product name centred in the top quarter and the barcode,
 * rendered by BarcodeDrawer, in the area below. Bounds are in content coordinates; draw subtracts
 * offsetX and offsetY from every coordinate so the label follows a scrolled view.
 */
package com.belsarix.documentsorganizerbybarcode;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import com.belsarix.barcodegenerator.BarcodeDrawer;

public class SimpleLabelDrawer
{
    private TextPaint _paint = new TextPaint();
    private Rect _bounds = new Rect();
    private Rect _tmpRect = new Rect();
    private Rect _txtRect = new Rect();

    private String _productName = null;
    private String _barcode = null;
    private int _barcodeType = 0;
    private BarcodeDrawer _barcodeDrawer = new BarcodeDrawer();
    /**
     * Fill color used by draw; setBackgroundColor and setColor both write it, while the empty
     * label always fills white.
     */
    private int _color = 0xFFFFFFFF;           //white by default

    /**
     * Clear the label. After call the method isEmpty returns true.
     */
    public void clear()
    {
        _productName = null;
        _barcode = null;
    }

    /**
     * Either a name or a barcode alone makes the label non-empty.
     */
    public boolean isEmpty()
    {
        if (_productName != null) {
            return false;
        }
        if (_barcode != null) {
            return false;
        }
        return true;
    }

    public void setProductName(String productName)
    {
        _productName = productName;
    }

    /**
     * Errors from BarcodeDrawer are swallowed, so the fields are stored even if the drawer rejects
     * the code or type.
     */
    public void setBarcode(String barcode, int barcodeType)
    {
        _barcode = barcode;
        _barcodeType = barcodeType;
        try {
            _barcodeDrawer.setBarcodeType(_barcodeType);
            _barcodeDrawer.setCode(_barcode);
        }
        catch(Throwable thr){
        }
    }

    public void setBackgroundColor(int color)
    {
        _color = color;
    }

    /**
     * Copies the rectangle; a null argument keeps the old bounds.
     */
    public void setBounds(Rect bounds)
    {
        if (bounds == null)
            return;
        _bounds.set(bounds);
    }

    protected void drawEmpty(Canvas canvas, int offsetX, int offsetY)
    {
        _paint.setStyle(Paint.Style.FILL_AND_STROKE);
        _paint.setColor(0xFFFFFFFF);
        _tmpRect.set(_bounds);
        _tmpRect.top -= offsetY;
        _tmpRect.bottom -= offsetY;
        _tmpRect.left -= offsetX;
        _tmpRect.right -= offsetX;
        canvas.drawRect(_tmpRect, _paint);
        int h = _bounds.height();
        int w = _bounds.width();
        _paint.setColor(0x33000000);
        // The cross half-size is h/3/3.5 and its stroke a seventh of that: for h = 210, k is 20,
        // lines run 20 px each way from the centre, and the stroke is about 2.9 px.
        int dom = h / 3;
        float k = (float)dom / 3.5f;
        dom = (int) k;

        int cx = _bounds.left + (w/2);
        int cy = _bounds.top + (h/2);

        cy -= offsetY;
        cx -= offsetX;

        // The stroke width is restored afterwards so the shared paint keeps its previous width for
        // later drawing.
        float width = _paint.getStrokeWidth();
        _paint.setStrokeWidth(k/7);
        canvas.drawLine(cx - dom, cy - dom, cx + dom, cy + dom, _paint);
        canvas.drawLine(cx - dom, cy + dom, cx + dom, cy - dom, _paint);
        _paint.setStrokeWidth(width);
    }

    public void draw(Canvas canvas, int offsetX, int offsetY)
    {
        if (canvas == null)
            return;

        if (isEmpty()) {
            drawEmpty(canvas, offsetX, offsetY);
            return;
        }

        _paint.setStyle(Paint.Style.FILL_AND_STROKE);
        _paint.setColor(_color);

        _tmpRect.set(_bounds);
        _tmpRect.top -= offsetY;
        _tmpRect.bottom -= offsetY;
        _tmpRect.left -= offsetX;
        _tmpRect.right -= offsetX;
        canvas.drawRect(_tmpRect, _paint);
        int h = _bounds.height();
        int w = _bounds.width();
        // The margin is a twentieth of the shorter side, e.g. 10 px for a 400 by 200 label.
        int dim = w > h ? h : w;
        int margin = dim / 20;
        _paint.setColor(0xFF000000);
        int maxTxtW = 0;

        if (_productName == null) {
            if (_barcode != null) {
                //draw bar code without name
                int nameMargin = h / 4;
                // The top quarter stays blank even without a name, so the barcode keeps the same
                // place as on named labels.
                _tmpRect.left = _bounds.left + margin - offsetX;
                _tmpRect.right = _bounds.right - margin - offsetX;
                _tmpRect.top = _bounds.top + nameMargin + margin - offsetY;
                _tmpRect.bottom = _bounds.bottom - margin - offsetY;

                _barcodeDrawer.setBounds(_tmpRect);
                _barcodeDrawer.draw(canvas);
            }
        }
        else {
            //draw product name
            //shrink the text until it fits into 85% of the label width
            int nameMargin = h / 4;
            String txt = _productName;
            // Text starts at 70% of the name band and shrinks by a quarter until it fits: w = 400
            // and h = 200 give a 50 px band, 35 px text and a 340 px limit.
            float txtsize = (float)nameMargin * 0.7f;
            _paint.setTextSize(txtsize);
            _paint.getTextBounds(txt, 0, txt.length(), _txtRect);
            maxTxtW = (int) ((float)w * 0.85);

            while (_txtRect.width() > maxTxtW) {
                txtsize = (float) ((float)txtsize * 0.75);
                _paint.setTextSize(txtsize);
                _paint.getTextBounds(_productName, 0, _productName.length(), _txtRect);
            }
            int txtOffsetW = (w - _txtRect.width()) / 2;
            // The baseline sits (band - text height)/2 above the band's bottom, centring the text
            // vertically in the band.
            int txtOffsetH = (nameMargin - _txtRect.height()) / 2;
            canvas.drawText(txt, _bounds.left + txtOffsetW - offsetX, _bounds.top + nameMargin - txtOffsetH - offsetY, _paint);

            //draw barcode
            if (_barcode != null) {
                // The barcode gets everything below the name band, inset by margin on every side.
                _tmpRect.left = _bounds.left + margin - offsetX;
                _tmpRect.right = _bounds.right - margin - offsetX;
                _tmpRect.top = _bounds.top + nameMargin + margin - offsetY;
                _tmpRect.bottom = _bounds.bottom - margin - offsetY;

                _barcodeDrawer.setBounds(_tmpRect);
                _barcodeDrawer.draw(canvas);
            }
        }
    }

    public int getBottom()
    {
        return _bounds.bottom;
    }

    /**
     * Returns the internal Rect itself, so changes a caller makes to it move the label.
     */
    public Rect getBounds()
    {
        return _bounds;
    }

    public String productName()
    {
        return _productName;
    }

    public String barcode()
    {
        return _barcode;
    }

    public int barcodeType()
    {
        return _barcodeType;
    }

    public void setColor(int color)
    {
        _color = color;
    }

    public int getColor()
    {
        return _color;
    }
}
