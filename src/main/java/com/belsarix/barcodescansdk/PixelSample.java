package com.belsarix.barcodescansdk;

/**
 * The grey value of the pixel that BarcodeScanner read last.
 */
public class PixelSample
{
   public int value;
}
