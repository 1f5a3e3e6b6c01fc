package com.belsarix.barcodescansdk;

/**
 * The SDK's entry point as CameraActivity names it; the camera screen runs through ScanEngine and
 * nothing calls this class.
 */
public class BelsarixSDK
{
}
