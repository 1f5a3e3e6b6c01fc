package com.belsarix.barcodescansdk;

/**
 * Receives what BarcodeScanner finds in each frame, and is asked to redraw when its state changes.
 */
public interface ScanListener
{
   void onBarcodeResult(String result, int resultType, float frameRotation, boolean noResult);

   void refresh();
}
