package com.belsarix.barcodescansdk;

/**
 * A line through the frame from (startX,startY) to (endX,endY). As a probe line, values holds the
 * edge state of each sample (0 before any edge, 1 after a rise, 2 after a drop) and addSample
 * groups short runs of them into candidates. As a decode line, values holds grey samples and
 * setLimit splits them into light and dark segments.
 */
public class ScanLine
{
   /** Runs a group needs before it is taken as a candidate. */
   private static final int MIN_RUNS = 12;

   public static class Segment
   {
      public int     length;
      public boolean dark;
   }

   public int             startX = 0;
   public int             startY = 0;
   public int             endX = 0;
   public int             endY = 0;
   public int[]           values = null;
   public int             sampleCount = 0;
   public int             angleCount = 90;
   /** Angle in degrees where the candidates' angle search starts. */
   public int             angleOffset = 0;
   public int             kind = 0;
   public ScanCandidate[] candidates = new ScanCandidate[8];
   public int             candidateCount = 0;
   public int             strength = 0;
   public Segment[]       segments = null;
   public int             segmentCount = 0;

   private int            runLength = 0;
   private int            groupStart = 0;
   private int            groupRuns = 0;
   private BarcodeScanner scanner = null;
   private int            tolerance = 0;
   private boolean        vertical = false;

   public void allocate(int size)
   {
      values = new int[size];
      segments = new Segment[size + 1];
      for (int i = 0; i < segments.length; ++i) {
         segments[i] = new Segment();
      }
      for (int i = 0; i < candidates.length; ++i) {
         candidates[i] = new ScanCandidate();
      }
   }

   public void reset()
   {
      sampleCount = 0;
      candidateCount = 0;
      strength = 0;
      segmentCount = 0;
      runLength = 0;
      groupRuns = 0;
   }

   public void addSample(int edge, BarcodeScanner scanner, int x, int y, int tolerance, boolean vertical)
   {
      this.scanner = scanner;
      this.tolerance = tolerance;
      this.vertical = vertical;
      if (sampleCount > 0 && edge != values[sampleCount - 1]) {
         endRun();
      }
      values[sampleCount++] = edge;
      runLength++;
   }

   public void finish()
   {
      if (sampleCount > 0) {
         endRun();
      }
      closeGroup(sampleCount);
   }

   /** A short bar or space joins the group; a long run or the unknown state 0 ends it. */
   private void endRun()
   {
      int runStart = sampleCount - runLength;
      if (values[runStart] == 0 || runLength > tolerance) {
         closeGroup(runStart);
      } else {
         if (groupRuns == 0) {
            groupStart = runStart;
         }
         groupRuns++;
      }
      runLength = 0;
   }

   private void closeGroup(int groupEnd)
   {
      int runs = groupRuns;
      groupRuns = 0;
      if (runs > strength) {
         strength = runs;
      }
      if (runs < MIN_RUNS || candidateCount >= candidates.length || scanner == null) {
         return;
      }
      // the dark run nearest the middle of the group, and its own middle
      int middle = (groupStart + groupEnd) / 2;
      int dark = middle;
      while (dark < groupEnd && values[dark] != 2) {
         dark++;
      }
      if (dark >= groupEnd) {
         return;
      }
      int darkEnd = dark;
      while (darkEnd < groupEnd && values[darkEnd] == 2) {
         darkEnd++;
      }
      while (dark > groupStart && values[dark - 1] == 2) {
         dark--;
      }
      ScanCandidate candidate = candidates[candidateCount];
      candidate.startSample = groupStart;
      candidate.endSample = groupEnd;
      candidate.count = runs;
      candidate.sampleIndex = (dark + darkEnd) / 2;
      candidate.angleIndex = angleOffset * angleCount / 180;
      int x = vertical ? startX : candidate.sampleIndex;
      int y = vertical ? candidate.sampleIndex : startY;
      candidate.valid = scanner.tryAngles(x, y, candidate);
      candidateCount++;
   }

   /**
    * Splits the grey samples into segments, light first: a segment ends where the samples turn
    * back from its extreme by more than limit.
    */
   public void setLimit(int limit)
   {
      segmentCount = 0;
      if (sampleCount == 0) {
         return;
      }
      boolean dark = false;
      int extreme = values[0];
      int length = 0;
      for (int i = 0; i < sampleCount; ++i) {
         int value = values[i];
         if (dark ? value - extreme > limit : extreme - value > limit) {
            addSegment(length, dark);
            dark = !dark;
            length = 0;
            extreme = value;
         } else if (dark ? value < extreme : value > extreme) {
            extreme = value;
         }
         length++;
      }
      addSegment(length, dark);
   }

   private void addSegment(int length, boolean dark)
   {
      segments[segmentCount].length = length;
      segments[segmentCount].dark = dark;
      segmentCount++;
   }
}
