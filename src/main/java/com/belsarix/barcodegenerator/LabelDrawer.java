package com.belsarix.barcodegenerator;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

/** Draw a product label including the product name, price and barcode.
 *
 * This is controlled by these values:
 *
 * 1) Product name
 * 2) Price
 * 3) Barcode value
 * 4) Rectangle on the canvas we're drawing on
 * 5) Vertical scroll offset for that canvas
 *
 * There are several layout cases:
 *
 * 1) Product name and price:  Display the product name and price, and barcode if available.
 * 2) Just product name, no price.  Product name, and barcode if available.
 * 3) Just price, no product name.  Price, and barcode if available.
 * 4) Barcode value only.  Barcode.
 * 5) None of these.  Display "(empty)".
 */

public class LabelDrawer {

/** The remaining attributes support the drawing.
 * paint is recycled for each use.
 * bounds is always non-null; defaults to empty Rect.
 */
	private TextPaint textPaint=new TextPaint();
	private Rect bounds=new Rect();
	private Rect clipRect=new Rect();
	private Rect textRect=new Rect();

/** The name of the product.  May be null or "". */
	private String productName=null;

/** The price, as pre-formatted text.  May include units symbol. May be null or "". */
	private String price=null;

/** The barcode value.  May be null or "". */
	private String barcodeValue=null;

/** The type of barcode. */
	private int barcodeFormat=0;

	private BarcodeDrawer barcodeDrawer=new BarcodeDrawer();

/** Background color for label. */
	private int backgroundColor=0xffffffff;

/** Create a new label drawer. */
	public LabelDrawer() {
	}

/** Draw the placeholder in the case that there's nothing to draw.
 * @param canvas The Android canvas to use for drawing.
 * @param offset Offset by this many pixels from the top of the bounds.
 */
	protected void drawPlaceholder(Canvas canvas,int offset) {
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// The placeholder is always filled white, whatever setColor() chose.
		textPaint.setColor(0xffffffff);
		clipRect.set(bounds);
		clipRect.top-=offset;
		clipRect.bottom-=offset;
		canvas.drawRect(clipRect,textPaint);
		int height=bounds.height(),width=bounds.width();
		textPaint.setColor(0x77000000);
		int availHeight=height/3;
		textPaint.setTextSize(availHeight/1.9F);
		String text="(empty)";
		textPaint.getTextBounds(text,0,text.length(),textRect);
		// The baseline is placed so the text is centered vertically in the top third, moved up by
		// the scroll offset.
		canvas.drawText(text,bounds.left+(width-textRect.width())/2,
				bounds.top+availHeight-(availHeight-textRect.height())/2-offset,
				textPaint);
	}

/** Return the barcode, if there is one. */
	public String barcode() {
		return barcodeValue;
	}

/** Return the barcode type, if there is one. */
	public int barcodeType() {
		return barcodeFormat;
	}

/** Clear the data for this object. */
	public void clear() {
		// barcodeFormat, the background color and the drawer's state are left as they were.
		productName=null;
		price=null;
		barcodeValue=null;
	}

/** Draw the object on the specified canvas with the origin at the top left of the canvas, and at the
 * offset provided.  The offset is typically the vertical scroll offset.
 * @param canvas The Android canvas to use for drawing.
 * @param offset Offset by this many pixels from the top of the bounds.
 */
	public void draw(Canvas canvas,int offset) {
		if(canvas==null) return;
		if(isEmpty()) {
			drawPlaceholder(canvas,offset);
			return;
		}
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		textPaint.setColor(backgroundColor);
		// Every drawn element, the background included, is shifted up by the scroll offset.
		clipRect.set(bounds);
		clipRect.top-=offset;
		clipRect.bottom-=offset;
		canvas.drawRect(clipRect,textPaint);
		int height=bounds.height(),width=bounds.width();
		int margin;
		textPaint.setColor(0xff000000);
		int heightUsed=0;
		// Wide labels use side-by-side or half-and-half layouts; square and tall labels stack
		// name, price and barcode.
		if(width>height) {
			String text;
			float textSize;
			if(productName==null&&price==null) {
				// Barcode only
				if(barcodeValue==null) return;
				margin=height/20;
				clipRect.left=bounds.left+margin;
				clipRect.right=bounds.right-margin;
				clipRect.top=bounds.top+margin-offset;
				clipRect.bottom=bounds.bottom-margin-offset;
			}
			else if(productName!=null&&price!=null) {
				// Product name at the top, barcode at the lower left, price at the lower right
				int availHeight=height/3;
				textSize=availHeight/1.9F;
				textPaint.setTextSize(textSize);
				text=productName;
				int priceHeight=height-availHeight;
				textPaint.getTextBounds(text,0,text.length(),textRect);
				int availWidth=(int)(width/2.5F);
				// Compound assignment truncates back to int; a width of 500 gives 200, then 170.
				availWidth*=0.85;   // Allow a bit of margin
				// Each pass shrinks the text by 30% until it fits; an empty string has zero width
				// and ends the loop at once.
				while(textRect.width()>availWidth) {
					textSize*=0.7;
					textPaint.setTextSize(textSize);
					textPaint.getTextBounds(text,0,text.length(),textRect);
				}
				canvas.drawText(text,bounds.left+(width-textRect.width())/2,
						bounds.top+availHeight-(availHeight-textRect.height())/2-offset,
						textPaint);
				textSize=priceHeight/1.8F;
				int priceWidth=width*2/3;
				text=price;
				while(true) {
					textPaint.setTextSize(textSize);
					textPaint.getTextBounds(text,0,text.length(),textRect);
					if(textRect.width()<=priceWidth) break;
					textSize*=0.7;
				}
				// The price takes the right two thirds; the barcode gets the left third.
				int barcodeWidth=width-priceWidth;
				canvas.drawText(text,bounds.left+barcodeWidth+(priceWidth-textRect.width())/2,
						bounds.bottom-(priceHeight-textRect.height())/2-offset,
						textPaint);
				if(barcodeValue==null) return;
				margin=height/40;
				int extraSpace=priceHeight-availHeight;
				clipRect.left=bounds.left+margin;
				clipRect.right=bounds.left+barcodeWidth;
				// Centers a band one third of the height inside the lower two thirds. With height
				// 90: availHeight 30, priceHeight 60, extraSpace 30, so the barcode spans y 45 to
				// 75 before the offset.
				clipRect.top=bounds.top+availHeight+extraSpace/2-offset;
				clipRect.bottom=clipRect.top+availHeight;
			}
			else {
				textSize=height/4.0F;
				if(productName!=null) {
					text=productName;
				}
				else text=price;
				int availHeight=height/2;
				textPaint.setTextSize(textSize);
				textPaint.getTextBounds(text,0,text.length(),textRect);
				int availWidth=(int)(width*0.85);
				while(textRect.width()>availWidth) {
					textSize*=0.75;
					textPaint.setTextSize(textSize);
					textPaint.getTextBounds(text,0,text.length(),textRect);
				}
				// Centers the text in the top half; the barcode takes the bottom half.
				canvas.drawText(text,bounds.left+(width-textRect.width())/2,
				bounds.bottom-availHeight-(availHeight-textRect.height())/2-offset,
						textPaint);
				if(barcodeValue==null) return;
				margin=height/20;
				clipRect.left=bounds.left+margin;
				clipRect.right=bounds.right-margin;
				clipRect.top=bounds.top+availHeight+margin-offset;
				clipRect.bottom=bounds.bottom-margin-offset;
			}
		}
		else {
			int availHeight=height/4;
			int availWidth=(int)(width*0.85);
			if(productName!=null) {
				String text=productName;
				float textSize=availHeight/1.9F;
				textPaint.setTextSize(textSize);
				textPaint.getTextBounds(text,0,text.length(),textRect);
				while(textRect.width()>availWidth) {
					textSize*=0.7;
					textPaint.setTextSize(textSize);
					textPaint.getTextBounds(text,0,text.length(),textRect);
				}
				canvas.drawText(text,bounds.left+(width-textRect.width())/2,
						bounds.top+availHeight-(availHeight-textRect.height())/2-offset,
					textPaint);
				heightUsed+=availHeight;
			}
			if(price!=null) {
				String text=price;
				float textSize=2*availHeight/1.8F;
				textPaint.setTextSize(textSize);
				textPaint.getTextBounds(text,0,text.length(),textRect);
				while(textRect.width()>availWidth) {
					textSize*=0.7;
					textPaint.setTextSize(textSize);
					textPaint.getTextBounds(text,0,text.length(),textRect);
				}
				canvas.drawText(text,bounds.left+(width-textRect.width())/2,
						bounds.top+heightUsed+2*availHeight-(2*availHeight-textRect.height())/2-offset,
						textPaint);
				// The price band is twice the name band, so both texts together use three quarters
				// of the height.
				heightUsed+=2*availHeight;
			}
			availHeight=height-heightUsed;
			if(barcodeValue==null) return;
			margin=availHeight/20;
			int sideMargin=width/30;
			// Room left below the texts, less a margin above and below the barcode. With height
			// 400 and both texts: heightUsed 300, margin 5, 90 pixels remain, so preferredHeight
			// drops from 160 to 90.
			int availableHeight=height-(heightUsed+margin+margin);
			int preferredHeight=height*2/5;
			int yOffset=0;
			if(availableHeight>preferredHeight) {
				yOffset=(availableHeight-preferredHeight)/2;
			}
			else preferredHeight=availableHeight;

			clipRect.left=bounds.left+sideMargin;
			clipRect.right=bounds.right-sideMargin;
			clipRect.top=bounds.top+heightUsed+margin+yOffset-offset;
			clipRect.bottom=clipRect.top+preferredHeight;
		}

		// clipRect already includes the scroll offset, so the drawer gets canvas coordinates.
		barcodeDrawer.setBounds(clipRect);
		barcodeDrawer.draw(canvas);
	}

/** Get the bottom edge for the label.  This is a Y value, not a height. */
	public int getBottom() {
		return bounds.bottom;
	}

/** Return the bounds in which to draw. */
	public Rect getBounds() {
		// This is the internal Rect itself, so changes to it move the label.
		return bounds;
	}

/** Return the background color, as specified in setColor(). */
	public int getColor() {
		return backgroundColor;
	}

/** True if the item is empty, false if not. */
	public boolean isEmpty() {
		if(productName!=null) return false;
		// Only null counts as absent; an empty string makes the label non-empty and takes a text
		// layout.
		if(price!=null) return false;
		if(barcodeValue!=null) return false;
		return true;
	}

/** The price, if there is one. */
	public String price() {
		return price;
	}

/** The product name, if there is one. */
	public String productName() {
		return productName;
	}

/** Set the background color for the label. */
	public void setBackgroundColor(int color) {
		this.backgroundColor=color;
	}

/** Set the barcode value and barcode type. */
	public void setBarcode(String value,int type) {
		barcodeValue=value;
		barcodeFormat=type;
		try {
			barcodeDrawer.setBarcodeType(barcodeFormat);
			// Any Throwable from the drawer is swallowed; the value and type are stored above
			// regardless.
			barcodeDrawer.setCode(barcodeValue);
		}
		catch(Throwable t) {
		}
	}

/** Set the rectangular bounds in which to draw the object. */
	public void setBounds(Rect rect) {
		if(rect==null) return;
		bounds.set(rect);
	}

/** Set the background color for the label. */
	public void setColor(int color) {
		backgroundColor=color;
	}

/** Set the price. */
	public void setPrice(String value) {
		price=value;
	}

/** Set the product name. */
	public void setProductName(String value) {
		productName=value;
	}
}
