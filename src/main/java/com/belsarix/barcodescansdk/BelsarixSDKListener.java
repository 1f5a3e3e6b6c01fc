package com.belsarix.barcodescansdk;

/**
 * What the host of the camera screen provides: the texts and handlers of the menu strip's two
 * actions, and the scan results with the name of their symbology.
 */
public interface BelsarixSDKListener
{
   String getAction1Text();

   String getAction2Text();

   void onAction1();

   void onAction2();

   void onScanResult(String rawResult, String fullRawData);
}
