/*
 * A custom view that fills its drawing area with white and draws a barcode inside it through a
 * BarcodeDrawer. The last accepted text is kept in _barcode. setCode passes that text to the
 * drawer and reads back the encoder's version, and setType swaps the encoder and then re-applies
 * the text. Barcode bounds are recomputed only when the view's size changes, as an inset of its
 * drawing rectangle.
 */
package com.belsarix.barcodegenerator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BarcodeGeneratorView extends View {
	
	protected Rect drawingRect = new Rect();
	protected float scale = 1;
	protected Paint paint = new Paint();
	protected Rect barcodeBounds = new Rect();
	public String _barcode = "";
	
	BarcodeDrawer drawer = new BarcodeDrawer();
	
	public BarcodeGeneratorView(Context context) {
		super(context);
		set(context);
	}
	
	public BarcodeGeneratorView(Context context, AttributeSet attrs){
		super(context, attrs);
		set(context);
	}
	
	public BarcodeGeneratorView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		set(context);
	}
	
	private void set(Context context){
		paint.setColor(0xFFFFFFFF);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		// Seeds the default encoder with thirteen zeros so a barcode is drawn before any code is
		// set.
		setCode("0000000000000");
	}
	
	protected void updateBarcodeBounds(){
		try {
			getDrawingRect(drawingRect);
			final int w = drawingRect.width();
			final int h = drawingRect.height();
			// Insets by a tenth of the width on each side and an eighth of the height at top and
			// bottom. For a 200x80 view, dw=20 and dh=10, so the barcode spans x 20..180 and y
			// 10..70 from the rectangle's origin.
			final int dw = w / 10; 
			final int dh = h / 8; 
			barcodeBounds.left = drawingRect.left + dw;
			barcodeBounds.top = drawingRect.top + dh;
			barcodeBounds.right = drawingRect.right - dw;
			barcodeBounds.bottom = drawingRect.top + h - dh;
			drawer.setBounds(barcodeBounds);
		} catch (Throwable th){
		}
	}
	
	public String getBarcodeString(){
		return drawer.getCodeString();
	}
	
	public int getBarcodeTextLen(){
		return drawer.getBarcodeTextLen();
	}
	
	public boolean isFixedLenCode(){
		return drawer.isFixedLenCode();
	}
	
	public boolean isTextValid(String text){
		return drawer.isTextValid(text);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		getDrawingRect(drawingRect);
		if (canvas == null) return;
		canvas.drawRect(drawingRect, paint);
		drawer.draw(canvas);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateBarcodeBounds();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
	
	/**
	 * Returns true when the text is kept as given. Returns false when the encoder reports
	 * different data, and then replaces _barcode with that data. Fixed-length text shorter than
	 * the required length is padded and returns true without this check, so "123" with length 8 is
	 * drawn as "12300000".
	 */
	public boolean setCode(String text){
		_barcode = text;
		if (_barcode == null) {
			_barcode = "";
		}
		final int len = drawer.getBarcodeTextLen();
		String s = _barcode;
		boolean result = false;
		if (drawer.isFixedLenCode()){
			// pad fixed-length codes with zeros up to the required length
			while (len > s.length()){
				s += "0";
			}
			drawer.setCode(s);
			if (_barcode.length() == len){
				final String n =  drawer.getCodeString();
				if (n != null){
					if (_barcode.compareTo(n) != 0){
						_barcode = n;
					} else {
						result = true;
					}
				} else {
					result = true;
				}
			} else {
				result = true;
			}
		} else {
			drawer.setCode(s);
			final String n =  drawer.getCodeString();
			if (n != null){
				if (_barcode.compareTo(n) != 0){
					_barcode = n;
				} else {
					result = true;
				}
			} else {
				result = true;
			}
		}
		postInvalidate();
		return result;
	}
	
	public void setType(int type){
		if (type == drawer.getBarcodeType()) return;
		drawer.setBarcodeType(type);
		final int len = drawer.getBarcodeTextLen();
		// A fixed-length code is trimmed to the new encoder's length; the text is re-applied,
		// since the new encoder is created without data.
		if (drawer.isFixedLenCode() && _barcode.length() > len){
			_barcode = _barcode.substring(0, len);
		}
		setCode(_barcode);
	}

}
