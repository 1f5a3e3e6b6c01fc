/*
 * Draws an image button in three layers: a rounded-rectangle background, an optional `Drawable`
 * inset within the bounds, and a text label centred near the bottom edge. `draw` saves the canvas
 * state, runs `drawBack` then `drawFace`, and restores it. `setBounds` both stores the rect and
 * derives the label text size from its height, so it must be called before drawing for the sizes
 * to match.
 */
package com.belsarix.documentsorganizerbybarcode.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class PushImgBtn extends PushBtn {

	protected float _textSize = 12;
	protected Drawable _image = null;
	protected Rect _imgRect = new Rect(); 
	public PushImgBtn(int id) {
		super(id);
		// This fill colour has a zero alpha byte, so when `_state` is neither 1 nor 2 the
		// background is fully transparent.
		_colorFill = 0xFFFFFF;
		_selectColor = 0x66000000;
		_staysOff = true;
	}

	public void setImage(Drawable image) {
		_image = image;
	}
	
	public void draw(Canvas canvas, int phase) {
		try {
			int save = canvas.save();

			drawBack(canvas);

			drawFace(canvas);
			
			canvas.restoreToCount(save);
		} catch (Throwable e) {
		}
	}
	
	@Override
	public void drawBack( Canvas canvas) {
		
		try {
			float swidth = _tpaint.getStrokeWidth();
			
			_tpaint.setStrokeWidth(2);

			// The corner radius is 5% of the width, e.g. 5 for a 100-pixel-wide button.
			float r = _rect.width() / 20.0F;
			_tmpRect.set(_rect);
			
			if (_state == 2) {
		        _tpaint.setColor(_selectColor);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			} else if (_state == 1) {
		        _tpaint.setColor(_selectColor);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			} else {
		        _tpaint.setColor(_colorFill);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			
			canvas.drawRoundRect(_tmpRect, r, r, _tpaint);
			
			_tpaint.setStrokeWidth(swidth);

		} catch (Throwable e) {
		}
	}

	/**
	 * This method returns false only for a null image; otherwise it returns true, even when
	 * drawing throws.
	 */
	protected boolean drawImage(Canvas canvas, Drawable image) {
		if (image == null) return false;

		try {
			// The inset is a fifth of the width on each side. The top margin is half that and the
			// bottom margin is three halves, which leaves room for the label; for 100 wide it is
			// 20, 10 and 30.
			int boarder = _rect.width() / 5;
			_imgRect.left = _rect.left + boarder;
			_imgRect.right = _rect.right - boarder;
			_imgRect.top = _rect.top + boarder / 2;
			_imgRect.bottom = _rect.bottom -  3 * boarder / 2;
			image.setBounds(_imgRect);
			image.draw(canvas);
			return true;
		} catch (Throwable e) {
		}

		return true;
	}
	
	@Override
	public void drawFace(Canvas canvas) {
		try {
			drawImage(canvas, _image);
			// The baseline starts at the bottom edge and is raised by half the measured text
			// height.
			int y = _rect.bottom;

			if (_text == null) return;
			int len = _text.length();
			
			if (len <= 0) return;
			
				
			if (_state == 2) {
				_tpaint.setColor(_color);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			} else if (_state == 1) {
				_tpaint.setColor(_color);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			} else {
				_tpaint.setColor(_color);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			
			// The measured bounds are written into the inherited `_textRect`, and their width is
			// used to centre the label horizontally.
			_tpaint.getTextBounds(_text, 0, len, _textRect);

			int lw = _textRect.width();
			int w = _rect.width();
			
			int x = _rect.left + (w - lw) / 2;
			y -= (_textRect.height() / 2);
			
			canvas.drawText(_text, x, y, _tpaint);
		} catch (Throwable e) {
		}
	}
	
	@Override
	public void setBounds(Rect rect) {
		_rect.set(rect);

		// The text size is the height divided by 6.5, e.g. 20 for a 130-pixel-high button.
		_textSize = (float)_rect.height() / (float)6.5;
		_tpaint.setTextSize(_textSize);
	}
	
	public int getTop() {
		return _rect.top;
	}
	
	public int getBottom() {
		return _rect.bottom;
	}
	
	public int getLeft() {
		return _rect.left;
	}
	
	public int getRight() {
		return _rect.right;
	}
}
