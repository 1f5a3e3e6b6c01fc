/*
 * Draws a fixed eight-digit barcode on an Android canvas from decimal input. setData splits the
 * number into digits and replaces the last one with a computed check digit. setBounds derives
 * module width, bar height and guard and text height from the target rectangle. draw then lays out
 * guards and seven-module digit patterns from those values, so setBounds must run before draw for
 * the sizes to fit.
 */
package com.belsarix.barcodegenerator;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

public class Ean8Barcode extends BarcodeEncoder {
	/**
	 * Each widths entry is one module, not a width: drawDigit paints 1 as bar and 0 as space.
	 * value equals the row's index, which is how draw looks patterns up.
	 */
	static class DigitPattern {
		int [] widths = {0, 0, 0, 0, 0, 0, 0};
		int value = 0;
		DigitPattern(int digit, int m1, int m2, int m3, int m4, int m5, int m6, int m7) {
			value = digit;
			widths[0] = m1;
			widths[1] = m2;
			widths[2] = m3;
			widths[3] = m4;
			widths[4] = m5;
			widths[5] = m6;
			widths[6] = m7;
		}
	}
	
	// Each pattern is a list of 7 module pattern of either 1 or 0.
	
	private DigitPattern [] oddPatterns = new DigitPattern [] {
		new DigitPattern(0,0,0,0,1,1,0,1),
		new DigitPattern(1,0,0,1,1,0,0,1),
		new DigitPattern(2,0,0,1,0,0,1,1),
		new DigitPattern(3,0,1,1,1,1,0,1),
		new DigitPattern(4,0,1,0,0,0,1,1),
		new DigitPattern(5,0,1,1,0,0,0,1),
		new DigitPattern(6,0,1,0,1,1,1,1),
		new DigitPattern(7,0,1,1,1,0,1,1),
		new DigitPattern(8,0,1,1,0,1,1,1),
		new DigitPattern(9,0,0,0,1,0,1,1)
	};

	private DigitPattern [] evenPatterns = new DigitPattern [] {
		new DigitPattern(0,0,1,0,0,1,1,1),
		new DigitPattern(1,0,1,1,0,0,1,1),
		new DigitPattern(2,0,0,1,1,0,1,1),
		new DigitPattern(3,0,1,0,0,0,0,1),
		new DigitPattern(4,0,0,1,1,1,0,1),
		new DigitPattern(5,0,1,1,1,0,0,1),
		new DigitPattern(6,0,0,0,0,1,0,1),
		new DigitPattern(7,0,0,1,0,0,0,1),
		new DigitPattern(8,0,0,0,1,0,0,1),
		new DigitPattern(9,0,0,1,0,1,1,1)
	};
	
	/**
	 * Used for the four digits after the centre guard; each row is the module-by-module complement
	 * of the same digit's oddPatterns row.
	 */
	private DigitPattern [] rightPatterns = new DigitPattern [] {
		new DigitPattern(0,1,1,1,0,0,1,0),
		new DigitPattern(1,1,1,0,0,1,1,0),
		new DigitPattern(2,1,1,0,1,1,0,0),
		new DigitPattern(3,1,0,0,0,0,1,0),
		new DigitPattern(4,1,0,1,1,1,0,0),
		new DigitPattern(5,1,0,0,1,1,1,0),
		new DigitPattern(6,1,0,1,0,0,0,0),
		new DigitPattern(7,1,0,0,0,1,0,0),
		new DigitPattern(8,1,0,0,1,0,0,0),
		new DigitPattern(9,1,1,1,0,1,0,0)
	};
	
	protected Rect bounds = new Rect();
	protected RectF barRect = new RectF();
	protected Rect textBounds = new Rect();
	
	// Size of an individual module (of bar or space).
	private float moduleWidth = 1.0f;

	// Height of bars.
	private float barHeight = 1.0f;
	
	// Height of human readable unit text.
	private float unitHeight = 1.0f;
	
	// Height of guards.
	private float guardHeight = 1.0f;
	
	private float leftOffset = 0.0f;
	
	// Left side empty margin in pixels.
	private float leftMargin = 0.0f;
	
	private DigitPattern pendingPattern = null;
	
	/**
	 * 67 = 3 left guard + 4 × 7 + 5 centre + 4 × 7 + 3 right guard, matching the advances in draw.
	 */
	private int totalModules = 67; // including guards and digits
	private int quietZoneModules = 15; // free margin left and right.
	
	/**
	 * Paints both bars and text; draw switches it to white for the background and back to black
	 * before anything else.
	 */
	private TextPaint textPaint = new TextPaint(0);

	// The input string must be 7 decimal digits and the
	// check digit representation.
	private int [] digits = new int[8];
	
	protected String text = "";
	
	Ean8Barcode() {
		textPaint.setColor(Color.BLACK);
		textPaint.setStyle(Paint.Style.FILL);
	}
	
	/**
	 * Draws two one-module bars with a one-module gap, using right as the top edge; they reach
	 * half the guard height below digit bars.
	 */
	private void drawGuard(Canvas canvas, float left, float right) {
		// Draw the guard bars. They extend below the other bars.
		barRect.left = left;
		barRect.right = left + moduleWidth;
		barRect.top = right;
		barRect.bottom = right + barHeight + 0.5f * guardHeight;
		canvas.drawRect(barRect, textPaint);
		
		left += 2.0f * moduleWidth;
		
		barRect.left = left;
		barRect.right = left + moduleWidth;
		canvas.drawRect(barRect, textPaint);
	}
	
	/**
	 * Advances one module per entry; a 0 moves barRect.left past itself, and each 1 draws from
	 * that edge to the current position. A run of bars is painted as growing overlapping
	 * rectangles: modules 0,1,1,0,1 from x draw [x+1m,x+2m], [x+1m,x+3m], then [x+4m,x+5m].
	 */
	private void drawDigit(Canvas canvas, float left, float right, DigitPattern pattern) {
		boolean pendingDraw = false;
		
		int n = pattern.widths.length;
		barRect.left = left;
		barRect.right = left;
		barRect.top = right;
		barRect.bottom = right + barHeight;
		
		for (int i = 0; i < n; i++) {
			left += moduleWidth;
			if (pattern.widths[i] == 1) {
				pendingDraw = true;
			} else {
				if (pendingDraw) {
					pendingDraw = false;
					canvas.drawRect(barRect, textPaint);
				}
				// The next bar starts at the right edge of this space module.
				barRect.left = left;
			}
			
			barRect.right = left;
			
			if (pendingDraw) {
				pendingDraw = false;
				canvas.drawRect(barRect, textPaint);
			}
		}
	}
	
	@Override
	public String getEncodedData() {
		return text;
	}
	
	@Override
	public void draw(Canvas canvas) {
		textPaint.setColor(Color.WHITE);
		canvas.drawRect(bounds, textPaint);
		textPaint.setColor(Color.BLACK);
		
		// right is the running x position and left the top edge of every bar.
		float right = bounds.left;
		float left = bounds.top;
		float bottom = bounds.bottom;
		right += leftMargin;
		
		drawGuard(canvas, right, left);
		
		// Skip the three modules of the left guard.
		right += 3.0f * moduleWidth;
		
		for (int i = 0; i < 4; i++) {
			DigitPattern pattern = oddPatterns[digits[i]];
			// The label sits at the digit's left edge with its baseline on the bounds bottom, in
			// the band below the bars.
			canvas.drawText("" + digits[i], right, bottom, textPaint);
			drawDigit(canvas, right, left, pattern);
			right += 7.0f * moduleWidth;
		}

		// The centre takes 5 modules: one here, guard bars at offsets 1 and 3, then 3 + 1 skipped
		// below.
		right += 1.0f * moduleWidth;

		drawGuard(canvas, right, left);

		right += 3.0f * moduleWidth;
		right += moduleWidth;
		
		for (int i = 0; i < 4; i++) {
			DigitPattern pattern = rightPatterns[digits[i + 4]];
			canvas.drawText("" + digits[i + 4], right, bottom, textPaint);
			drawDigit(canvas, right, left, pattern);
			right += 7.0f * moduleWidth;
		}

		drawGuard(canvas, right, left);
	}
	
	@Override
	public void setBounds(Rect r) {
		if (r == null) {
			return;
		}
		
		bounds.set(r);

		float width = bounds.width();
		float height = bounds.height();
		
		// Example: 970 px wide bounds give 970 / (67 + 30) = 10 px per module.
		moduleWidth = (width / (float)(totalModules + 2 * quietZoneModules));
		// Starts at eight modules, capped at a quarter of the height: 10 px modules and 200 px
		// height give 80 capped to 50, so bars are 150 px.
		guardHeight = 8.0f * moduleWidth;
		float someValue = height / 4.0f;
		
		if (guardHeight > someValue) {
			guardHeight = someValue;
		}
		
		barHeight = height - guardHeight;
		
		textPaint.setTextSize(guardHeight);
		
		leftMargin = quietZoneModules * moduleWidth;
		textPaint.setStrokeWidth(0.5f * moduleWidth);
	}

	@Override
	public void setData(String data) {
		text = "";
		
		int n = digits.length;
		long input = 0;
		try {
			// Long.valueOf throws on null or non-numeric text; the catch returns with text empty
			// and digits unchanged.
			input = Long.valueOf(data);
			// Fills from the right, zero-padding on the left and dropping digits beyond eight:
			// "1234567" yields 0,1,2,3,4,5,6,7.
			for (int i = n - 1; i >= 0; i--) {
				digits[i] = (int) (input % 10);
				input /= 10;
			}
		} catch (Throwable ex) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		
		// The eighth digit is always overwritten: "12345678" becomes "12345670".
		digits[n - 1] = computeCheckDigit();
		for (int i = 0; i < n; i++) {
			sb.append(digits[i]);
		}
		
		text = sb.toString();
	}

	/**
	 * Weights the first seven digits 3,1,3,… from the rightmost one. For 1..7: (7+5+3+1)×3 +
	 * (6+4+2) = 60, giving 10 − 0 = 10.
	 */
	protected int computeCheckDigit() {
		int odd = 0;
		int even = 0;

		// Sum even digits starting from
		// the first one from the right.
		// Sum odd digits.
		int n = digits.length - 1;

		// Check digit is at the right of the string.
		// (n - 1) is first retrieved digit.
		for (int i = n - 1, j = 1; i >= 0; i--, j++) {
			int digit = digits[i];
			if ((j % 2) == 0) {
				even += digit;
			} else {
				odd += digit;
			}
		}

		odd *= 3;

		int checkDigit = 10 - (odd + even) % 10;

		// A sum already divisible by ten gives 10, which must become 0 to stay one digit.
		if (checkDigit == 10) {
			checkDigit = 0;
		}

		return checkDigit;
	}


	@Override
	public int getLength() {
		return 8;
	}

	/**
	 * Null and empty input pass; otherwise up to eight characters parsing as a non-negative long
	 * pass, so partial input is accepted.
	 */
	@Override
	public boolean isValid(String input) {
		if (input == null) {
			return true;
		}

		int n = input.length();
		if (n > 8) {
			return false; // 8 decimal digits maximum
		}
		
		if (n <= 0) {
			return true;
		}

		try {
			long v = Long.valueOf(input);
			if (v >= 0) {
				return true;
			}
		} catch (Throwable ex) {
			return false;
		}
		
		return false;
	}

	@Override
	public int getQuietZoneWidth() {
		return 1;
	}

	@Override
	public int getBarcodeType() {
		return BarcodeDrawer.TYPE_EAN8;
	}

	@Override
	public boolean isFixedLength() {
		return true;
	}
}
