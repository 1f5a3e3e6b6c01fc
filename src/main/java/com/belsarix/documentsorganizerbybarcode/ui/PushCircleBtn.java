/*
 * Draws a circular push button inside the inherited `_rect`, choosing colours from `_state`.
 * `drawBack` paints three layers: a translucent shadow shifted down and right, a filled disc, and
 * a thin dark outline. `drawFace` centres an icon in `_textRect`: a light square when `_state` is
 * 2, otherwise a right-pointing triangle. Both methods share the inherited `_tpaint`, so
 * `drawBack` saves its stroke width and puts it back after use.
 */
package com.belsarix.documentsorganizerbybarcode.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class PushCircleBtn  extends PushBtn {

	protected Path _path = new Path();
	
	public PushCircleBtn(int id) {
		super(id);
	}
	
	@Override
	public void drawBack(Canvas canvas) {
		try {
			float swidth = _tpaint.getStrokeWidth();

			// The centre is computed from int `Rect` fields, so the halving truncates before the
			// result becomes a float.
			float xcircle = (_rect.left + _rect.right) / 2;
			float ycircle = (_rect.top + _rect.bottom) / 2;
			// The radius is half the shorter side, so the circle fits a non-square rect; for
			// 100x80 it is 40, and each shadow shift is 40/25 = 1.6.
			float rcircle = _rect.width();
			if (rcircle > _rect.height()) {
				rcircle = _rect.height();
			}
			rcircle /= 2;
			float xshift = rcircle / 25;
			float yshift = rcircle / 25;

			_tpaint.setColor(0x88000000);
			// The shadow is 4% larger than the disc, so it still shows around the edge after the
			// disc is drawn over it.
			canvas.drawCircle(xcircle + xshift, ycircle + yshift, (float) 1.04 * rcircle, _tpaint);
			
			if (_state == 2) {
		        _tpaint.setColor(0xFF278A1D);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			} else if (_state == 1) {
		        _tpaint.setColor(0xFF0A5109);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			} else {
		        _tpaint.setColor(0xFF278A1D);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			
			canvas.drawCircle(xcircle, ycircle, rcircle, _tpaint);

			_tpaint.setStyle(Paint.Style.STROKE);
			
			// The outline width scales with the radius, but is clamped to at least 1 pixel: radius
			// 40 gives about 1.33, and radius 10 gives 0.33, which is raised to 1.
			float bwidth = rcircle / 30;
			if (bwidth < 1) {
				bwidth = 1;
			}
			
			_tpaint.setStrokeWidth(bwidth);
			_tpaint.setColor(0xFF210900);

			canvas.drawCircle(xcircle, ycircle, rcircle, _tpaint);

			_tpaint.setStrokeWidth(swidth);

		} catch (Throwable e) {
		}
	}
	
	@Override
	public void drawFace(Canvas canvas) {
		try {
			_tpaint.setColor(0xFFEDEDEE);
			_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);

			int w = _rect.width();
			int h = _rect.height();
			
			// The icon box is a square whose side is a quarter of the width, centred both ways;
			// for 100x80 the side is 25, offset 37 from left and 27 from top.
			int mdl = w / 4;
			_textRect.left = _rect.left + (w - mdl) / 2; 
			_textRect.right = _textRect.left + mdl;
			_textRect.top = _rect.top + (h - mdl) / 2;
			_textRect.bottom = _textRect.top + mdl;
			
			if (_state == 2) {
				canvas.drawRect(_textRect, _tpaint);
			} else {
				int my = (_textRect.top + _textRect.bottom) / 2;
				
				// The triangle runs from the top-left corner to the middle of the right edge, then
				// to the bottom-left corner, and back to close it.
				_path.reset();
				_path.moveTo(_textRect.left, _textRect.top);
				_path.lineTo(_textRect.right, my);
				_path.lineTo(_textRect.left, _textRect.bottom);
				_path.lineTo(_textRect.left, _textRect.top);
				canvas.drawPath(_path, _tpaint);
			}
		} catch (Throwable e) {
		}
	}
}
