package com.belsarix.documentsorganizerbybarcode.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.MotionEvent;

/**
 * A drawn push button with three states: normal (0), pressed (1) and on (2). A button that stays
 * off returns to normal after each click; any other one toggles on and off.
 */
public class PushBtn {
	public interface ButtonListener {
		public void onClick(int id);

		public void playClick(int id);

		public void redraw();
	}

	protected Rect _rect = new Rect();
	protected RectF _tmpRect = new RectF();
	protected Rect _textRect = new Rect();
	protected TextPaint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	protected int _color = 0xFFDDDFDE;
	protected int _colorFill = 0xFF7E9AAC;
	protected int _selectColor = 0xFF3B3B3B;
	protected int _state = 0;
	protected int _prevState = 0;
	protected int _id = 0;
	public boolean _staysOff = false;
	protected ButtonListener _listener = null;
	protected String _text = "";

	public PushBtn(int id) {
		_id = id;
	}

	public void setText(String text) {
		_text = text;
	}

	public void setListener(ButtonListener listener) {
		_listener = listener;
	}

	public void setBounds(Rect rect) {
		_rect.set(rect);
		// The text size follows the height: a 60 px tall button gets 20 px text.
		_tpaint.setTextSize(_rect.height() / 3f);
	}

	public void drawBack(Canvas canvas) {
		try {
			float strokeW = _tpaint.getStrokeWidth();
			_tpaint.setStrokeWidth(2f);
			float r = _rect.width() / 20f;
			_tmpRect.set(_rect);
			_tpaint.setColor(_state == 0 ? _colorFill : _selectColor);
			_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawRoundRect(_tmpRect, r, r, _tpaint);
			_tpaint.setStrokeWidth(strokeW);
		} catch (Throwable e) {
		}
	}

	public void drawFace(Canvas canvas) {
		try {
			if (_text == null || _text.length() <= 0)
				return;
			_tpaint.setColor(_color);
			_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			_tpaint.getTextBounds(_text, 0, _text.length(), _textRect);
			int x = _rect.left + (_rect.width() - _textRect.width()) / 2;
			int y = _rect.bottom - (_rect.height() - _textRect.height()) / 2;
			canvas.drawText(_text, x, y, _tpaint);
		} catch (Throwable e) {
		}
	}

	public void draw(Canvas canvas) {
		try {
			int save = canvas.save();
			drawBack(canvas);
			drawFace(canvas);
			canvas.restoreToCount(save);
		} catch (Throwable e) {
		}
	}

	/**
	 * yOffset is added to the event's y before hit testing. A touch that does not start inside
	 * this button returns false, so callers can try the next one.
	 */
	public boolean handleTouchEvent(MotionEvent event, int yOffset) {
		try {
			int x = (int) event.getX();
			int y = (int) event.getY() + yOffset;

			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (!_rect.contains(x, y))
					return false;
				_prevState = _state;
				_state = 1;
				if (_listener != null) {
					_listener.playClick(_id);
					_listener.redraw();
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (_state != 1)
					return false;
				if (_rect.contains(x, y)) {
					_state = (_staysOff || _prevState != 0) ? 0 : 2;
					if (_listener != null)
						_listener.onClick(_id);
				} else {
					_state = _prevState;
				}
				if (_listener != null)
					_listener.redraw();
				return true;
			case MotionEvent.ACTION_CANCEL:
				if (_state != 1)
					return false;
				_state = _prevState;
				if (_listener != null)
					_listener.redraw();
				return true;
			}
			// While pressed, the rest of the gesture stays with this button.
			return _state == 1;
		} catch (Throwable e) {
			return _state == 1;
		}
	}
}
