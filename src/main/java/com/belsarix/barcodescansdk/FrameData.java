package com.belsarix.barcodescansdk;

/**
 * One camera frame in the FrameQueue, with the scan phases it was submitted with.
 */
public class FrameData
{
   public byte[]  data;
   public int     length = 0;
   public boolean skipFirst = false;
   public int     vPhase = 0;
   public int     hPhase = 0;
   public int     vPhase2 = 0;
   public int     hPhase2 = 0;
   public float   rotation = 0.0f;
   public boolean fine = false;

   public FrameData(int size)
   {
      data = new byte[size];
   }
}
