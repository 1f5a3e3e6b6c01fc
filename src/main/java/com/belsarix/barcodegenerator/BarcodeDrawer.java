/*
 * Holds one barcode encoder chosen by a type constant and forwards drawing, data, validation and
 * bounds calls to it. The bounds rectangle is kept here and re-applied to each new encoder that
 * setBarcodeType creates, so earlier bounds survive a type change. The encoded data does not
 * survive, and must be set again with setCode. Nearly every method catches any Throwable and
 * returns a fallback (EAN13, zero, an empty string or true) instead.
 */
package com.belsarix.barcodegenerator;

import android.graphics.Canvas;
import android.graphics.Rect;

public class BarcodeDrawer {
	
	public final static int TYPE_EAN13 = 0;
	public final static int TYPE_EAN8 = 1;
	public final static int TYPE_UPCA = 2;
	public final static int TYPE_UPCE = 3;
	public final static int TYPE_CODE128 = 4;
	public final static int TYPE_CODE39 = 5;
	public final static int TYPE_INTERLEAVED25 = 6;
	
	/**
	 * Read only by getBarcodeTypeString; getBarcodeType asks the encoder instead.
	 */
	private int barcodeType = TYPE_EAN13;
	
	private Rect bounds = new Rect();
	
	/**
	 * Starts as EAN-13 but gets no bounds until setBounds or setBarcodeType is called.
	 */
	private BarcodeEncoder encoder = new Ean13Barcode();
	private String codeText = "";
	
	public BarcodeDrawer(){
		
	}
	
	public void draw(Canvas c){
		try {
			if (encoder == null) return;
			encoder.draw(c);
		} catch (Throwable th){
		}
	}
	
	public int getBarcodeTextLen(){
		try {
			if (encoder == null) return 0;
			return encoder.getLength();
		} catch (Throwable th){
		}
		return 0;
	}
	
	public int getBarcodeType(){
		try {
			if (encoder == null) return TYPE_EAN13;
			return encoder.getBarcodeType();
		} catch (Throwable th){
		}
		return TYPE_EAN13;
	}
	
	public String getBarcodeTypeString(){
		try {
			switch (barcodeType){
			case TYPE_CODE39:
				return "CODE39";
			case TYPE_CODE128:
				return "CODE128";
			case TYPE_EAN8:
				return "EAN8";
			case TYPE_EAN13:
				return "EAN13";
			case TYPE_UPCA:
				return "UPCA";
			case TYPE_UPCE:
				return "UPCE";
			case TYPE_INTERLEAVED25:
				return "INTERLEAVED2of5";
			}
		} catch (Throwable th){
		}
		return "EAN13";
	}
	
	public String getCodeString(){
		try {
			if (encoder == null) return "";
			return encoder.getEncodedData();
		} catch (Throwable th){
		}
		return "";
	}
	
	/**
	 * Unlike its neighbours, this does not catch exceptions thrown by the encoder.
	 */
	public boolean isFixedLenCode(){
		if (encoder == null) return true;
		return encoder.isFixedLength();
	}
	
	public boolean isTextValid(String text){
		try {
			if (encoder == null) return true;
			return encoder.isValid(text);
		} catch (Throwable th){
		}
		return true;
	}
	
	public void setBarcodeType(int type){
		try {
			BarcodeEncoder e; 
			switch (type) {
			case TYPE_CODE39:
				barcodeType = TYPE_CODE39;
				e = new Code39Barcode();
				break;
			case TYPE_CODE128:
				barcodeType = TYPE_CODE128;
				e = new Code128Encoder();
				break;
			case TYPE_EAN8:
				barcodeType = TYPE_EAN8;
				e = new Ean8Barcode();
				break;
			case TYPE_EAN13:
				barcodeType = TYPE_EAN13;
				e = new Ean13Barcode();
				break;
			case TYPE_UPCA:
				barcodeType = TYPE_UPCA;
				e = new UpcABarcode();
				break;
			case TYPE_UPCE:
				barcodeType = TYPE_UPCE;
				e = new UpcEBarcode();
				break;
			case TYPE_INTERLEAVED25:
				barcodeType = TYPE_INTERLEAVED25;
				e = new Interleaved2of5Barcode();
				break;
			default:
				// An unknown type leaves both the field and the current encoder unchanged.
				return; 
			}
			encoder = e;
			encoder.setBounds(bounds);
		} catch (Throwable th){
		}
	}
	
	public void setBounds(Rect rect){
		if (rect == null) return;
		try {
			// Copies the values into the owned rectangle, so later changes to the caller's rect do
			// not reach the encoder.
			bounds.set(rect);
			encoder.setBounds(bounds);
		} catch (Throwable th){
		}
	}
	
	public void setCode(String text){
		try {
			if (encoder == null) return;
			encoder.setData(text);
		} catch (Throwable th){
		}
	}

}
