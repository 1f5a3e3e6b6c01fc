/*
 * Draws a rectangular button with a rounded body and a centred label, and turns touch events into
 * one of three states: none, pressed or checked. Owners call layout, set a ButtonListener, route
 * events to onTouchEvent and redraw when onRedraw fires. draw paints drawBody then drawText, which
 * subclasses override. One textPaint serves both steps, so each sets colour and style before use.
 */
package com.belsarix.barcodegenerator;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.MotionEvent;

public class TouchButton {
	public static final int STATE_NONE = 0;
	public static final int STATE_PRESSED = 1;
	public static final int STATE_CHECKED = 2;

	public interface ButtonListener {
		public void onRedraw();

		public void onClicked(int buttonIndex);

		public void onActivated(int buttonIndex);
	}

	protected Rect bounds = new Rect();
	protected RectF roundBounds = new RectF();
	protected Rect textBounds = new Rect();
	protected TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	protected int borderColor = 0xFFDDDFDE;
	protected int normalFillColor = 0xFF7E9AAC;
	protected int activeFillColor = 0xFF3B3B3B;
	protected int textColor = 0xFFDDDFDE;
	protected int state = STATE_NONE;
	/**
	 * State before the current press began; restored when the press is cancelled or released
	 * outside the button.
	 */
	protected int previousState = STATE_NONE;
	protected int index = 0;
	/**
	 * A sticky button always returns to none on release, so it never stays checked.
	 */
	protected boolean sticky = false;
	protected ButtonListener listener = null;
	private boolean toggleable = true;
	protected String text = "";

	protected TouchButton(int index) {
		this.index = index;
	}

	protected void drawBody(Canvas canvas) {
		try {
			// The stroke width is saved and restored so the fixed 2 px border does not change the
			// width used by later drawing with the shared paint.
			float strokeW = this.textPaint.getStrokeWidth();

			this.textPaint.setStrokeWidth(2f);
			// Corner radius scales with width: a 200 px wide button gets 10 px corners.
			float r = this.bounds.width() / 20f;

			this.roundBounds.set(bounds);

			// Draw fill
			if (this.state == STATE_CHECKED) {
				// Checked and pressed draw no separate border; the final round rect below, with
				// FILL_AND_STROKE, paints them as a solid dark body.
				this.textPaint.setColor(this.activeFillColor);
				this.textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			} else if (this.state == STATE_PRESSED) {
				this.textPaint.setColor(this.activeFillColor);
				this.textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			} else {
				this.textPaint.setColor(this.normalFillColor);
				this.textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

				canvas.drawRoundRect(this.roundBounds, r, r, this.textPaint);

				this.textPaint.setColor(this.borderColor);
				this.textPaint.setStyle(Paint.Style.STROKE);
			}

			// Draw border
			canvas.drawRoundRect(this.roundBounds, r, r, this.textPaint);
			this.textPaint.setStrokeWidth(strokeW);
		} catch (Throwable e) {

		}
	}

	protected void layout(Rect bounds) {
		this.bounds.set(bounds);

		// A 60 px tall button gets 20 px text.
		float textSize = this.bounds.height() / 3f;
		this.textPaint.setTextSize(textSize);
	}

	protected void setListener(ButtonListener listener) {
		this.listener = listener;
	}

	protected void setText(String text) {
		this.text = text;
	}

	protected boolean isInside(int x, int y) {
		if (this.bounds.contains(x, y))
			return true;
		else
			return false;
	}

	/**
	 * offset is added to the event's y so a caller can convert touches into the button's
	 * coordinates, for example when buttons scroll.
	 */
	public boolean onTouchEvent(MotionEvent event, int offset) {
		try {
			boolean result = false;
			int action = event.getActionMasked();
			int x = (int) event.getX();
			int y = (int) event.getY() + offset;

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (isInside(x, y)) {
					this.previousState = this.state;
					this.state = STATE_PRESSED;
					if (this.listener != null)
						this.listener.onRedraw();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				if (this.state != STATE_PRESSED)
					return false;

				if (isInside(x, y)) {
					// With the defaults (toggleable, not sticky), the first tap goes from none to
					// checked and a second tap from checked back to none.
					if (this.sticky
							|| (this.toggleable && this.previousState != STATE_NONE))
						this.state = STATE_NONE;
					else
						this.state = STATE_CHECKED;

					if (this.listener != null) {
						// onActivated is always delivered before onClicked.
						this.listener.onActivated(this.index);
						this.listener.onClicked(this.index);
					}
				} else {
					this.state = this.previousState;
				}

				if (this.listener != null)
					this.listener.onRedraw();

				result = true;
				break;
			case MotionEvent.ACTION_CANCEL:
				if (this.state != STATE_PRESSED)
					return false;

				this.state = this.previousState;

				if (this.listener != null)
					this.listener.onRedraw();

				result = true;
				break;
			}

			if (result)
				return true;
			else if (this.state == STATE_PRESSED)
				return true;
			else
				return false;
		} catch (Throwable e) {
			// If handling throws, the result still reflects whether a press is in progress.
			return this.state == STATE_PRESSED;
		}
	}

	protected void drawText(Canvas canvas) {
		try {
			if (this.text == null)
				return;

			int length = this.text.length();

			if (length <= 0)
				return;

			if (this.state == STATE_CHECKED)
				this.textPaint.setColor(this.textColor);
			else if (this.state == STATE_PRESSED) {
				this.textPaint.setColor(this.borderColor);
			} else {
				this.textPaint.setColor(this.borderColor);
			}

			this.textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

			this.textPaint.getTextBounds(this.text, 0, length, this.textBounds);
			int x = this.bounds.left
					+ ((this.bounds.width() - this.textBounds.width()) / 2);
			// Centres text vertically using its glyph box: in a 60 px tall button, 20 px text has
			// its baseline 20 px above the bottom.
			int y = this.bounds.bottom
					- ((this.bounds.height() - this.textBounds.height()) / 2);

			canvas.drawText(this.text, x, y, this.textPaint);
		} catch (Throwable e) {

		}
	}

	public void draw(Canvas canvas) {
		try {
			// Save and restore keep any canvas changes made by a subclass's drawing from leaking
			// to the caller.
			int save = canvas.save();
			drawBody(canvas);
			drawText(canvas);
			canvas.restoreToCount(save);
		} catch (Throwable e) {

		}
	}
}
