/*
 * Draws a panel that fills its bounds and shows centred text of the form "pitch = N". N is the
 * given pitch times 100, formatted with at most two fraction digits. `setBounds` fixes the text
 * size from the height, so it should precede `draw`.
 */
package com.belsarix.documentsorganizerbybarcode.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.text.TextPaint;

import java.text.NumberFormat;

public class SelectorDisplay {

	private Rect _rect = new Rect();
	private Rect _tmpRect = new Rect();
	private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextPaint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	public SelectorDisplay() {
        _paint.setColor(0xFFEDEDEE);

        _tpaint.setColor(0xFF3B3B43);
	}
	
	public void setBounds(Rect rect) {
		_rect.set(rect);
		
		// The size uses int arithmetic before becoming a float: height 55 gives 220/10 = 22.
		float size = _rect.height() * 4 / 10;
		_tpaint.setTextSize(size);
	}

	protected Rect getBounds() {
		return _rect;
	}
	
	public void draw(Canvas canvas, float pitch) {		
		try {
			int save = canvas.save();
			
			// Clipping to the bounds keeps the text inside the panel, and the saved state is
			// restored afterwards.
			canvas.clipRect(_rect, Region.Op.INTERSECT);
			
			_paint.setColor(0xFFEDEDEE);
	        _paint.setStyle(Paint.Style.FILL_AND_STROKE);
	        
	        canvas.drawRect(_rect, _paint);
			
			_paint.setColor(0xFFEDEDEE);
			_paint.setStyle(Paint.Style.STROKE);
	        
	        canvas.drawRect(_rect, _paint);

	        NumberFormat ns = NumberFormat.getInstance();
	        ns.setMaximumFractionDigits(2);
			// The default-locale formatter turns pitch 0.1234 into "12.34"; the decimal separator
			// varies by locale.
			String str = "pitch = " + ns.format(pitch * 100);
			_tpaint.getTextBounds(str, 0, str.length(), _tmpRect);
			int x = _rect.left + (_rect.width() - _tmpRect.width()) / 2;
			// The baseline sits half the leftover height above the bottom: height 50 with size 20
			// gives bottom minus 15.
			int y = _rect.bottom - (int)((_rect.height() - _tpaint.getTextSize()) / 2);
			canvas.drawText(str, x, y, _tpaint);

	        canvas.restoreToCount(save);
			
		} catch (Throwable e) {
		}
	}
}
