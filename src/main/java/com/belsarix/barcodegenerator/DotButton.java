/*
 * Draws a round button with a vertical three-dot mark, using TouchButton's touch handling and its
 * draw order of drawBody then drawText. Both overrides reuse the inherited textPaint, so each sets
 * colour and style before drawing. The disc colour comes from the press state and the selected
 * flag.
 */
package com.belsarix.barcodegenerator;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class DotButton extends TouchButton {
	protected Path path = new Path();
	protected int dimColor = 0x99000000;
	protected int dotColor = 0xFFDDDFDE;
	protected int pressedColor = 0xFFF3B848;
	protected int activeColor = 0xFF5E5E5E;
	protected int selectedDotColor = 0xFFDDDFDE;
	protected boolean selected = false;
	
	public DotButton(int index) {
		super(index);
		
		// Masking the alpha byte with 0x55 leaves the same grey at about a third of full opacity,
		// so a selected idle button reads as a faint disc.
		this.activeColor &= 0x55FFFFFF;
	}
	
	@Override
	protected void drawBody(Canvas canvas) {
		try {
			int cx = (bounds.left + bounds.right) / 2;
			int cy = (bounds.top + bounds.bottom) / 2;
			// The radius is half the shorter side, so the disc always fits inside non-square
			// bounds.
			float r = this.bounds.width();
			if (r > this.bounds.height())
				r = this.bounds.height();

			r = r / 2f;

			// Checked and idle states share the same colour choice; only a press switches to the
			// highlight colour.
			if (this.state == TouchButton.STATE_CHECKED) {
				this.textPaint
						.setColor(this.selected ? activeColor : dimColor);
				this.textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			} else if (this.state == TouchButton.STATE_PRESSED) {
				this.textPaint.setColor(this.pressedColor);
				this.textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			} else {
				this.textPaint
						.setColor(this.selected ? activeColor : dimColor);
				this.textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			}

			canvas.drawCircle(cx, cy, r, this.textPaint);
		} catch (Throwable e) {

		}
	}

	@Override
	protected void drawText(Canvas canvas) {
		try {
			this.textPaint.setColor(this.selected ? this.selectedDotColor : this.dotColor);
			this.textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

			// Dot size and spacing scale with height. For example, a height of 48 gives grid 3:
			// dots of radius 3 at cy-12, cy and cy+12. The floor of 1 keeps the dots visible on
			// tiny buttons.
			int grid = this.bounds.height() / 16;
			if (grid < 1)
				grid = 1;
			
			int cx = (this.bounds.left + this.bounds.right) / 2;
			int cy = (this.bounds.top + this.bounds.bottom) /2;
			canvas.drawCircle(cx, cy - (4 * grid), grid, this.textPaint);
			canvas.drawCircle(cx, cy, grid, this.textPaint);
			canvas.drawCircle(cx, cy + (4 * grid), grid, this.textPaint);
		} catch (Throwable e) {

		}
	}
}
