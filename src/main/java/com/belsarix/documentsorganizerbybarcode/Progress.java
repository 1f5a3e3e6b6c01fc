/*
 * Draws a busy indicator: a dark bar with a lighter block sliding left to right and a line of
 * status text, plus simple touch handling that claims gestures starting inside its bounds. The
 * animation has no timer of its own; each draw call moves the block one step, so its speed follows
 * how often the host repaints. init sets up the text paint, setText the label and setBounds the
 * area used by draw and handleTouchEvent.
 */
package com.belsarix.documentsorganizerbybarcode;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.MotionEvent;

public class Progress {
	
	protected int _scrollDelta = 20;
	
	protected int _oldX = 0;
	protected int _oldY = 0;
	protected boolean _isSelected = false;
	
	private Rect _bounds = new Rect();
	private Rect _tmpRct = new Rect();
	private TextPaint _paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	
	private float _textSize = 10;
	private int _offset = 0;
	private int _textColor = 0xff3b3b43;
	
	private float _scale = 1;
	
	private int _rightOffset = 0;
	
	private String _workingText = "";
	
	private int _animeStep = 0;
	
	protected float pointToPx(float pt) {
		float px = (160/72.0f) * pt; 
		px *= (float)_scale;
		return px;
	}
	
	public void init(int offset, float textSize, int textColor) {
		try {
			_offset = offset;
			_textSize = textSize;
			_textColor = textColor;
			_paint.setTextSize(_textSize);
			_paint.setTypeface(Typeface.MONOSPACE);
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}	
	
	public void setText(String text) {
		_workingText = text;
	}
	
	public void setBounds(Rect bounds) {
		_bounds.set(bounds);
		int height = _bounds.height();
		int width = _bounds.width();
	}
	
	public void draw(Canvas c) {
		_paint.setColor(0xff3b3b43);
		_tmpRct.set(_bounds);
		c.drawRect(_tmpRct, _paint);
		c.clipRect(_tmpRct, Region.Op.INTERSECT);
		
		// The block is 1/18 of the width and advances 1/25 per frame, at least 2 px: width 250
		// gives a 13 px block stepping 10 px, and step 24 puts its left at left+240, so left+250
		// reaches the right edge and the next frame starts again at step 0.
		int pgWidth = _bounds.width()/18;
		int advWidth = _bounds.width()/25;
		if( advWidth < 2) {
			advWidth = 2;
		}
		int pgLeft = _bounds.left + _animeStep * advWidth;
		++_animeStep;
		if(pgLeft + advWidth >= _bounds.right) {
			_animeStep = 0;
		}
		_tmpRct.top = _bounds.top;
		_tmpRct.bottom = _bounds.bottom;
		_tmpRct.left = pgLeft;
		_tmpRct.right = pgLeft + pgWidth;
		_paint.setColor(0x99949086);
		c.drawRect(_tmpRct, _paint);
		
		int left = _bounds.left;
		int baseline = _bounds.top;
		baseline += _bounds.height();
		int textColor = _textColor;
		_paint.setColor(textColor);
		int height = _bounds.height();
		String text = _workingText;
		_paint.setColor(textColor);
		// Text sits half of _offset in from the left and is centered vertically: height 40 and
		// text size 20 put the baseline 10 px above the bottom.
		c.drawText(text, left + _offset / 2, baseline - (int)((height - _textSize)/2.0f), _paint);
	}
	
	/**
	 * A gesture is claimed only if ACTION_DOWN lands inside the bounds; later events return true
	 * while that holds, and an exception also returns true.
	 */
	public boolean handleTouchEvent(MotionEvent event) {
		try {
		    int nowAction = event.getActionMasked();

		    // Remember where the motion event started
		    int x = (int) event.getX();
		    int y = (int) event.getY();
		    
		    switch (nowAction) {
		    
		    case MotionEvent.ACTION_MOVE:
			    	if(!_isSelected) {
			    		return false;
			    	}
		    	break;
		    case MotionEvent.ACTION_UP:
			    	if(!_isSelected) {
			    		return false;
			    	}
		    	return true;
		    case MotionEvent.ACTION_DOWN:
			    	_isSelected = false;
			    	if(_bounds.contains(x, y)) {
			    		_isSelected = true;
			    		_oldX = x;
					    _oldY = y;
			    	}
			    	break;
		    case MotionEvent.ACTION_CANCEL:
			    	if(!_isSelected) {
			    		return false;
			    	}
		    	return true;
			}
			if(_isSelected) {
				return true;
			}
		} catch(Throwable t) {
			return true;
		}
		return false;
	}
	
	public int getBottom() {
		if(null == _bounds) {
			return -1;
		}
		return _bounds.bottom;
	}
	
	public int getHeight() {
		if(null == _bounds) {
			return 0;
		}
		return _bounds.height();
	}
}
