package com.belsarix.documentsorganizerbybarcode.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The round menu button drawn with three vertical dots. Over a scrolled list it is drawn lighter,
 * so that it stays visible on the rows beneath.
 */
public class MenuCircleBtn extends PushBtn {
	protected int _dimColor = 0x99000000;
	protected int _dotColor = 0xFFDDDFDE;
	protected int _pressedColor = 0xFFF3B848;
	protected int _scrolledColor = 0x555E5E5E;
	protected boolean _scrolled = false;

	public MenuCircleBtn(int id) {
		super(id);
		_staysOff = true;
	}

	public void setScrolled(boolean scrolled) {
		_scrolled = scrolled;
	}

	@Override
	public void drawBack(Canvas canvas) {
		try {
			float r = Math.min(_rect.width(), _rect.height()) / 2f;
			if (_state == 1)
				_tpaint.setColor(_pressedColor);
			else
				_tpaint.setColor(_scrolled ? _scrolledColor : _dimColor);
			_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawCircle(_rect.centerX(), _rect.centerY(), r, _tpaint);
		} catch (Throwable e) {
		}
	}

	@Override
	public void drawFace(Canvas canvas) {
		try {
			_tpaint.setColor(_dotColor);
			_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			// The dot radius is 1/16 of the height, at least 1 px, and the dots sit four radii apart.
			int grid = Math.max(1, _rect.height() / 16);
			int cx = _rect.centerX();
			int cy = _rect.centerY();
			canvas.drawCircle(cx, cy - 4 * grid, grid, _tpaint);
			canvas.drawCircle(cx, cy, grid, _tpaint);
			canvas.drawCircle(cx, cy + 4 * grid, grid, _tpaint);
		} catch (Throwable e) {
		}
	}
}
