package com.belsarix.barcodescansdk;

/**
 * A stretch of a probe line that looks like bars: samples startSample to endSample with count
 * bars and spaces, sampleIndex inside a dark bar near its middle, and the index of the bar angle
 * in BarcodeScanner's 2-degree tables.
 */
public class ScanCandidate
{
   public int     angleIndex = 0;
   public int     sampleIndex = -1;
   public int     startSample = 0;
   public int     endSample = 0;
   public int     count = 0;
   public boolean valid = false;

   public double angleFor(int angleCount)
   {
      return Math.PI * angleIndex / angleCount;
   }
}
