/*
 * Checks once, at construction, whether the platform PdfDocument class can be loaded, and
 * canExportToPdf reports that result.
 */
package com.belsarix.documentsorganizerbybarcode;

public class PdfManager {
	private boolean _isInited = false;
	
	// for export to pdf
	public String _lastPdfFile = ""; 
	private boolean _hasPdfClasses = false;
	
	public PdfManager() {
		init();
	}
	
	private void init() {
		_isInited = true;
		_hasPdfClasses = false;
		try {
			// Loading by name avoids a hard link to a class absent on older platform versions; any
			// failure leaves export unavailable.
			Class clz = Class.forName("android.graphics.pdf.PdfDocument");
			if(null != clz) {
				_hasPdfClasses = true;
			}
		} catch(Throwable t) {
		}
	}
	
	public boolean canExportToPdf() {
		if(_hasPdfClasses) {
			return true;
		}
		return false;
	}
	
}
