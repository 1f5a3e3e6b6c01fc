package com.belsarix.barcodescansdk;

/**
 * Remembers the last reported code so that a code held in view is reported once, and again only
 * after it has been out of view for HOLD_MS.
 */
public class HistoryTracker
{
   private static final long HOLD_MS = 1500;
   private String lastText = null;
   private long   lastSeen = 0;

   public boolean accept(String text)
   {
      return !(text.equals(lastText) && System.currentTimeMillis() - lastSeen < HOLD_MS);
   }

   /** Records a reported code; null records that the last one is still in view. */
   public void add(String text)
   {
      if (text != null) {
         lastText = text;
      }
      lastSeen = System.currentTimeMillis();
   }

   /** True when one read is part of the other, as a short misread of a longer code is. */
   public boolean isAmbiguous(String decoded, String other)
   {
      return !decoded.equals(other) && (decoded.contains(other) || other.contains(decoded));
   }
}
