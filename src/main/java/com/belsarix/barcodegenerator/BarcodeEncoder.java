package com.belsarix.barcodegenerator;

import android.graphics.Canvas;
import android.graphics.Rect;

/** A base class for a barcode encoder.  This will be subclassed for the various encoders that are supported. */

public class BarcodeEncoder {

	public BarcodeEncoder() {
	}

/** Return the encoded data.  This is the string of encoded values for the barcode. */
	public String getEncodedData() {
		// Base default: nothing is encoded, so an empty string rather than null.
		return "";
	}

/** Draw the encoded barcode on the specified canvas. */
	public void draw(Canvas canvas) {
	}

/** Set the rectangular bounds in which to draw the object. */
	public void setBounds(Rect rect) {
	}

/** Set the text that will be encoded for the barcode.  Always see {@link #getEncodedData} to determine the actual value encoded. */
	public void setData(String text) {
	}

/** Return the length of the encoded text. */
	public int getLength() {
		// Zero matches the empty encoded data above.
		return 0;
	}

/** Return true if that text can be encoded, false if not. */
	public boolean isValid(String text) {
		// The base accepts any text; subclasses may narrow it.
		return true;
	}

/** Return the width of the quiet zone on the left and right sides of the barcode. */
	public int getQuietZoneWidth() {
		return 0;
	}

/** Return the BarcodeDrawer.TYPE_* value of this encoder. */
	public int getBarcodeType() {
		return BarcodeDrawer.TYPE_EAN13;
	}

/** Return true if the encoded text always has the length {@link #getLength} gives. */
	public boolean isFixedLength() {
		return false;
	}

/** Return true if the barcode needs a checksum, false if not. */
	public boolean needsChecksum() {
		return true;
	}
}
