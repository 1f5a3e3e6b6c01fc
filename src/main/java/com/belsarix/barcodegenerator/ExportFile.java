/*
 * Checks once, at construction, whether the platform PDF document class can be loaded. It exposes
 * the result through isPdfAvailable so callers can offer PDF export only when supported.
 */
package com.belsarix.barcodegenerator;

public class ExportFile {
	private boolean initialized = false;
	private boolean pdfAvailable = false;
	public String label = "";
	
	public ExportFile () {
		this.detectPdfSupport();
	}
	
	private void detectPdfSupport() {
		this.initialized = true;
		this.pdfAvailable = false;
		
		try {
			// Loading by name avoids a hard link to a class missing on older platforms; a failed
			// lookup throws and leaves pdfAvailable false.
			Class <?> cls = Class.forName("android.graphics.pdf.PdfDocument");
			if (cls != null)
				this.pdfAvailable = true;
		} catch (Throwable e) {
			
		}
	}
	
	public boolean isPdfAvailable () {
		return this.pdfAvailable;
	}
}
