/*
 * Callbacks through which FBDlg reports selected paths, barcode assignment, and the folder open
 * when it stops.
 */
package com.belsarix.documentsorganizerbybarcode;

interface FBListener{
	void onPathsSelected(String []path);
	void assignToBarcode(String []paths);
	void onDlgClose(String dir);
}
