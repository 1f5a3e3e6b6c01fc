/*
 * Prefixes "0" to input before the parent's validation and encoding, and drops the first encoded
 * character on output.
 */
package com.belsarix.barcodegenerator;

public class UpcABarcode extends Ean13Barcode {
	@Override
	public String getEncodedData() {
		return text.substring(1);
	}
	
	@Override
	public void setData(String data) {
		// Without this, the parent would receive "0null".
		if (data == null) data = "";
		super.setData("0" + data);
	}
	
	@Override
	public int getLength() {
		return 12;
	}

	@Override
	public boolean isValid(String input) {
		if (input == null) input = "";
		return super.isValid("0" + input);
	}

	@Override
	public int getQuietZoneWidth() {
		return 2;
	}

	@Override
	public int getBarcodeType() {
		return BarcodeDrawer.TYPE_UPCA;
	}
}
