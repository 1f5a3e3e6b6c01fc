package com.belsarix.barcodescansdk;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Draws the host's own information box over the camera preview, next to the tracked barcode at
 * (hX, hY), or with -1, -1 when no barcode is tracked.
 */
public interface BelsarixSDKCustomInfoDraw
{
   void drawCustomInfo(Canvas canvas, Rect bounds, int hX, int hY);
}
