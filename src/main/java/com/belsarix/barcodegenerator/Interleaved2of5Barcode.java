/*
 * Draws a digits-only barcode of variable length, encoding digits in pairs: the first digit's
 * pattern sets five bar widths and the second's the five spaces between them. setData stores up to
 * 40 digits and pads an odd count with a trailing zero. It then reruns setBounds, since module
 * width depends on the digit count. draw lays out the start guard, 14-module pairs and the stop
 * guard from the left margin, then centres the display text below.
 */
package com.belsarix.barcodegenerator;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

public class Interleaved2of5Barcode extends BarcodeEncoder {
	/**
	 * A 0 entry is a one-module element and 1 a two-module element in drawPair; every row has two
	 * 1s, so each digit spans 7 modules.
	 */
	static class PairPattern {
		protected int value = 0;
		protected int [] widths = new int[patternLength];
		
		protected PairPattern() {
			value = 0;
			widths[0] = 0;
			widths[1] = 0;
			widths[2] = 0;
			widths[3] = 0;
			widths[4] = 0;
		}
		
		protected PairPattern(int v, int a, int b, int c, int d, int e) {
			value = v;
			widths[0] = a;
			widths[1] = b;
			widths[2] = c;
			widths[3] = d;
			widths[4] = e;
		}
	}
	
	/**
	 * Sizes every widths array; the constructors write five entries, so it must stay at least 5.
	 */
	protected static int patternLength = 5;

	protected PairPattern [] digitPatterns = new PairPattern [] {
		new PairPattern(0, 0, 0, 1, 1, 0),
		new PairPattern(1, 1, 0, 0, 0, 1),
		new PairPattern(2, 0, 1, 0, 0, 1),
		new PairPattern(3, 1, 1, 0, 0, 0),
		new PairPattern(4, 0, 0, 1, 0, 1),
		new PairPattern(5, 1, 0, 1, 0, 0),
		new PairPattern(6, 0, 1, 1, 0, 0),
		new PairPattern(7, 0, 0, 0, 1, 1),
		new PairPattern(8, 1, 0, 0, 1, 0),
		new PairPattern(9, 0, 1, 0, 1, 0)
	};
	
	protected PairPattern startPattern = new PairPattern();
	protected PairPattern stopPattern = new PairPattern();
	
	/**
	 * A capacity of 40 is even, so padding an odd count never writes past the end.
	 */
	protected int [] digits = new int[40];
	protected int digitCount = 0;
	
	private int totalModules = 15;
	/**
	 * Applied on both sides, so the width is divided by totalModules + 18.
	 */
	private int quietZoneModules = 9;
	
	private TextPaint textPaint = new TextPaint(0);

	protected Rect bounds = new Rect();
	protected RectF barRect = new RectF();
	protected Rect textBounds = new Rect();

	// Size of an individual module (of bar or space).
	private float moduleWidth = 1.0f;

	// Height of bars.
	private float barHeight = 1.0f;
	
	private float minBarHeight = 1.0f;
	
	// Height of human readable unit text.
	private float textSize = 1.0f;
	
	// Distance in pixels needed to accomodate the unit text.
	private float textOffset = 0.0f;
	
	// Left side empty margin in pixels.
	private float leftMargin = 0.0f;
	
	protected String text = "";
	/**
	 * text plus any padding zero; only draw shows it, while getEncodedData and getLength use text.
	 */
	protected String displayText = "";

	Interleaved2of5Barcode() {
		textPaint.setColor(Color.BLACK);
		textPaint.setStyle(Paint.Style.FILL);
	}
	
	private int digitValue(char c) {
		int v = c - '0';
		if (v < 0 || v > 9) return -1;
		return v;
	}
	
	/**
	 * Two one-module bars with a one-module gap, top edge from right; draw then advances four
	 * modules.
	 */
	private void drawStartGuard(Canvas canvas, float left, float right) {
		// Narrow bar.
		barRect.left = left;
		barRect.right = left + moduleWidth;
		barRect.top = right;
		barRect.bottom = right + barHeight;
		canvas.drawRect(barRect, textPaint);

		// Narrow space
		left += 2.0f * moduleWidth;
		
		barRect.left = left;
		barRect.right = left + moduleWidth;
		canvas.drawRect(barRect, textPaint);
	}
	
	/**
	 * Alternates five bars from value1 with five spaces from value2, so a pair spans 14 modules.
	 * Digits 1 and 2 give bar 2, space 1, bar 1, space 2, bar 1, space 1, bar 1, space 1, bar 2,
	 * space 2.
	 */
	private void drawPair(Canvas canvas, float left, float right, int value1, int value2) {
		PairPattern pattern1 = digitPatterns[value1];
		PairPattern pattern2 = digitPatterns[value2];		
		int [] p1 = pattern1.widths;
		int [] p2 = pattern2.widths;

		int n = p1.length;
		
		barRect.top = right;
		barRect.bottom = right + barHeight;
		
		for (int i = 0; i < n; i++) {
			int width1 = p1[i];
			int width2 = p2[i];
			
			float f1 = width1 == 0 ? moduleWidth : moduleWidth * 2.0f;
			float f2 = width2 == 0 ? moduleWidth : moduleWidth * 2.0f;
			
			// The first digit gives the bar widths,
			// the second digit the space widths.
			barRect.left = left;
			barRect.right = left + f1;
			canvas.drawRect(barRect, textPaint);
			left += f1;
			// Spaces are only skipped by advancing left; their rectangle is never painted.
			barRect.left = left;
			left += f2; // next start at the space end.
			barRect.right = left;
		}
	}

	/**
	 * Wide bar, one-module space, narrow bar: four modules, top edge from right.
	 */
	private void drawStopGuard(Canvas canvas, float left, float right) {
		// Wide bar.
		barRect.left = left;
		barRect.right = left + 2.0f * moduleWidth;
		barRect.top = right;
		barRect.bottom = right + barHeight;
		canvas.drawRect(barRect, textPaint);

		// Narrow space
		left += 3.0f * moduleWidth;
		
		barRect.left = left;
		barRect.right = left + moduleWidth;
		canvas.drawRect(barRect, textPaint);
	}
	
	private boolean isDigit(char c) {
		if (c < '0' || c > '9') return false;
		return true;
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
		
		float neft = bounds.left;
		float right = bounds.top;
		float bottom = bounds.bottom;
		
		neft += leftMargin;

		drawStartGuard(canvas, neft, right);

		neft += 4.0f * moduleWidth;
		
		// digitCount is even after setData, so no digit is left out.
		int n = digitCount / 2;
		for (int i = 0; i < n; i++) {
			drawPair(canvas, neft, right, digits[i * 2], digits[i * 2 + 1]);
			neft += 14.0f * moduleWidth;
		}

		drawStopGuard(canvas, neft, right);

		String someText = displayText;
		textPaint.getTextBounds(someText, 0, someText.length(), textBounds);
		// Centred on the measured text width, with its baseline on the bounds bottom inside the
		// band below the bars.
		canvas.drawText(someText, bounds.left + (bounds.width() - textBounds.width()) / 2, bottom, textPaint);
	}
	
	@Override
	public void setBounds(Rect r) {
		if (r == null) {
			return;
		}
		
		bounds.set(r);

		float width = bounds.width();
		float height = bounds.height();
		
		// Example: 4 digits give 28 + 8 = 36 modules; with 18 quiet modules, 540 px gives 10 px
		// modules.
		totalModules = 7 * digitCount + 7 + 1; // 8 guard modules
		moduleWidth = (width / (float)(totalModules + 2 * quietZoneModules));
		
		textSize = 8.0f * moduleWidth;
		float someValue = height / 4.0f;
		
		if (textSize > someValue) {
			textSize = someValue;
		}
		
		barHeight = height - textSize;
		
		textPaint.setTextSize(textSize);
		
		leftMargin = quietZoneModules * moduleWidth;
		textPaint.setStrokeWidth(0.5f * moduleWidth);
	}

	@Override
	public void setData(String data) {
		text = "";
		displayText = "";
		digitCount = 0;
		boolean extraZero = false;
		
		// Returns before the final setBounds, so layout keeps the previous digit count's sizes.
		if (data == null) return;
		
		try {
			int n = data.length();
			boolean check = n > 0;
			
			if (!check) {
				return;
			}
			
			for (int i = 0; i < n; i++) {
				char c = data.charAt(i);
				int value = digitValue(c);
				// One non-digit drops every digit read so far.
				if (value < 0) { // could not parse.
					digitCount = 0;
					break;
				}
				
				digits[digitCount] = value;
				digitCount++;
				
				if (digitCount >= digits.length) {
					break;
				}
			}
		} catch (Throwable ex) {
			digitCount = 0;
		}
		
		// Pairs need an even count: "123" becomes 1,2,3,0, with text "123" and displayText "1230".
		if ((digitCount % 2) != 0) {
			extraZero = true;
			digits[digitCount] = 0;
			digitCount++;
		}

		StringBuilder sb = new StringBuilder();
		int max = extraZero ? (digitCount - 1) : digitCount;
		for (int i = 0; i < max; i++) {
			sb.append(digits[i]);
		}
		
		text = sb.toString();
		displayText = extraZero ? sb.append(digits[digitCount - 1]).toString() : text;

		// Module width depends on digitCount, so layout is redone against the stored bounds.
		setBounds(bounds);
	}

	@Override
	public int getLength() {
		if (text == null) return 0;
		return text.length();
	}

	@Override
	public boolean isValid(String input) {
		// Null and empty input pass; otherwise every character must be '0'–'9', with no length
		// limit here.
		if (input == null) {
			return true;
		}

		int n = input.length();
		if (n <= 0) {
			return true;
		}
		
		for (int i = 0; i < n; i++) {
			char c = input.charAt(i);
			if (!isDigit(c)) {
				return false;
			}
		}
		
		return true;
	}

	@Override
	public int getQuietZoneWidth() {
		return 6;
	}

	@Override
	public boolean needsChecksum() {
		return false;
	}

	@Override
	public int getBarcodeType() {
		return BarcodeDrawer.TYPE_INTERLEAVED25;
	}
}
