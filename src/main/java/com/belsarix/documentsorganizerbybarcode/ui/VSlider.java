/*
 * Draws and drives a vertical slider whose value runs from 0 at the bottom of its bounds to 1 at
 * the top. setBounds sizes the thumb and places it for the current value, and setValue clamps a
 * value and re-places the thumb. handleTouchEvent turns drags back into a value and reports it to
 * the listener. The thumb centre _pointerPos is shared by drawing and touch handling and is
 * derived from _bounds, so it only means something after setBounds has run.
 */
package com.belsarix.documentsorganizerbybarcode.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;

public class VSlider extends Slider {
	public VSlider(int id) {
		super(id, false);
	}

	@Override
	public void setValue(double value) {
		if (value < 0) value = 0;
		if (value > 1) value = 1;
		
		this._value = value;
		// The thumb centre travels the height minus the thumb length: with bounds 0..240 (thumb
		// 20), a value of 0.5 gives 240 - 10 - 110 = 120.
		float posrange = (float) (_value * (_bounds.height()-_pointerW));
		_pointerPos = _bounds.bottom - _pointerW / 2 - posrange;
		
		if(_listener != null)
		{
			_listener.sliderredraw();
		}

	}

	@Override
	public void setBounds(Rect bounds) {
		_bounds.set(bounds);
		int der = _bounds.height();
		int oth = _bounds.width();
		// Thumb length along the track is a twelfth of the height, at least 4 pixels; its breadth
		// is 2.5 times that, capped at the width.
		_pointerW = der / 12;
		if (_pointerW < 4)
			_pointerW = 4;
		_pointerH = _pointerW * 5 / 2;
		if (_pointerH > oth)
			_pointerH = oth;
		
		// Re-places the thumb for the kept value, since the travel range may have changed.
		float posrange = (float) (_value * (_bounds.height()-_pointerW));
		_pointerPos = _bounds.bottom - _pointerW / 2 - posrange;
		// With height 240, touches within 48 pixels of the thumb centre grab it.
		_tolerance = der / 5;
	}

	@Override
	public int getPointerTop() {
		// Horizontal position: the track centre minus half the thumb breadth.
		return ((_bounds.left + _bounds.right) / 2) - _pointerH / 2;
	}

	@Override
	public void draw(Canvas canvas) {
		// Restoring in finally keeps the clip from affecting later drawing even if painting
		// throws.
		int currState = canvas.save();
		try {
			canvas.clipRect(_bounds, Region.Op.INTERSECT);

			int xpos = (_bounds.left + _bounds.right) / 2;
			int ypos = _bounds.top;
			int der = _pointerW / 2;
			float linesize = der / 5;
			if (linesize < 1)
				linesize = 1;
			float oldstrokesize = _paint.getStrokeWidth();
			_paint.setStrokeWidth(linesize);
			_paint.setStyle(Paint.Style.STROKE);
			_paint.setColor(0xff949086);
			// The track is inset by half a thumb length at each end, matching the thumb's travel.
			canvas.drawLine(xpos, ypos + der, xpos, _bounds.bottom - der, _paint);

			int thk = _pointerH / 2;

			_tmpRct.top = _pointerPos - der;
			_tmpRct.bottom = _pointerPos + der;
			_tmpRct.left = xpos - thk;
			_tmpRct.right = xpos + thk;

			_paint.setStyle(Paint.Style.FILL);
			_paint.setColor(0xfff3b848);
			float cradius = der / 3;
			canvas.drawRoundRect(_tmpRct, cradius, cradius, _paint);

			_paint.setStyle(Paint.Style.STROKE);
			_paint.setColor(0xff210900);
			canvas.drawRoundRect(_tmpRct, cradius, cradius, _paint);
			_paint.setStrokeWidth(oldstrokesize);
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			canvas.restoreToCount(currState);
		}

	}

	@Override
	public boolean handleTouchEvent(MotionEvent e) {
		try {
			int act = e.getActionMasked();
			int x = (int) e.getX();
			int y = (int) e.getY();

			switch (act) {
			case MotionEvent.ACTION_DOWN:
				_bHitted = false;
				_bSlideHitted = false;

				_hitOffset = 0;
				if (_bounds.contains(x, y)) {
					// grab the pointer only when touched near it
					if (y >=_pointerPos -_tolerance && y<=_pointerPos+_tolerance) {
						_bSlideHitted = true;
						// Keeping the grab offset stops the thumb from jumping under the finger.
						_hitOffset = (int) (y-_pointerPos);
					}
					_bHitted = true;
				}

				break;

			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:

				if (!_bHitted)
					return false;

				if (!_bSlideHitted)
					return false;

				_pointerPos = y - _hitOffset;
				// Maps the pointer position back to a value as setValue places it.
				_value = (double)(_bounds.bottom - _pointerW / 2 - _pointerPos)/(double)(_bounds.height() - _pointerW);
				// Out-of-range drags are clamped, and setValue snaps the thumb back to the
				// matching end.
				if(_value<0) 
				{
					_value = 0;
					setValue(_value);
				}
				if(_value>1)
				{
					_value = 1;
					setValue(_value);
				}
					
				if(_listener!=null) _listener.onSliderChanged(_sliderID, _value);
				if(_listener!=null) _listener.sliderredraw();
				
				if (MotionEvent.ACTION_UP == act) {
					_bHitted = false;
					_bSlideHitted = false;
				}

				return true;

			case MotionEvent.ACTION_CANCEL:
				if(_listener!=null) _listener.sliderredraw();
				
				_bHitted = false;
				_bSlideHitted = false;
				return true;
			default:
			}

			// A DOWN is consumed only when it landed inside the bounds, even away from the thumb.
			if (_bHitted)
				return true;
			return false;
		} catch (Throwable t) {
			// Any failure still consumes the event.
			return true;
		}
	}

}
