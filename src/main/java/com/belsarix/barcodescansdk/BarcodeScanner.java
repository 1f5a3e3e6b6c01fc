/*
 * Finds and decodes one-dimensional bar patterns in frames of 8-bit intensity values, using a
 * background worker. submitFrame copies a frame into a FrameQueue slot and starts the worker.
 * workerLoop hands each queued frame to processFrame, which probes staggered rows, then columns,
 * with a cheap edge-count filter before sampling them into ScanLines. Candidates on a probe line
 * become full-frame lines, which sampleLine reads along with two shifted side lines for
 * ScanDecoder to decode. A read reaches the ScanListener only once it matches an earlier read held
 * in firstResult or secondResult. configure must run first, since it sizes the queue and allocates
 * the ScanLines.
 */
package com.belsarix.barcodescansdk;

import android.graphics.ImageFormat;

/**
 * Apart from the public setters and getters, the fields are written by the worker thread while
 * processFrame runs. The public ScanLine and result fields, and the tracker behind the corner
 * getters, are read by other threads without any lock.
 */
public class BarcodeScanner
{
   /**
    * Minimum intensity step between neighbouring samples that counts as an edge in sampleRow,
    * sampleColumnInto, traceLine and countRun. It is static, so every instance shares it.
    * workerLoop resets it for each frame: 8 normally, 17 when the frame's fine flag is set.
    */
   static int threshold = 8;
   /**
    * Entry i of each table holds the cosine or sine of π·i/90, so the 90 entries cover [0, π) in
    * 2-degree steps. For example, index 45 is π/2, with cosine 0 and sine 1.
    */
   public static double[] cosTable = new double[90];
   public static double[] sinTable = new double[90];
   /**
    * width and height are set by configure, then re-derived for every frame in processFrame from
    * rowStride and frameLength.
    */
   protected int        height = 0;
   protected int        width = 0;
   public int           rotation = 0;
   protected int        scanStart = 0;
   protected int        planeStride = 1;
   public int           pixelFormat = ImageFormat.YUV_420_888;
   private byte[]       frameData = null;
   private int          frameLength = 0;
   /**
    * Bytes from the start of one pixel row to the next. configure sets it to the frame width, and
    * processFrame takes it back as the width, so each row is read as exactly width bytes.
    */
   public int           rowStride = 0;
   /**
    * Reusable probe lines, 17 per direction, indexed by the slot numbers processFrame walks.
    * horizontalLines hold sampled rows and verticalLines hold sampled columns.
    */
   protected ScanLine[]    horizontalLines = null;
   protected ScanLine[]    verticalLines = null;
   protected boolean[] horizontalHits = null;
   protected boolean[] verticalHits = null;
   /**
    * centerLine is the full-frame line through a candidate. outerLine and innerLine follow it
    * shifted by +sampleStep and −sampleStep on both axes. lastLine keeps the end points of the
    * last centerLine that processFrame kept.
    */
   public ScanLine      centerLine = null;
   public ScanLine      outerLine = null;
   public ScanLine      innerLine = null;
   public ScanLine      lastLine = null;
   /**
    * sampleLine sets this flag and processFrame clears it at the start of every frame. It also
    * clears it when the frame ends with no reported result. When it survives to the end of
    * processFrame, centerLine's end points are copied into lastLine.
    */
   public boolean       locked = false;
   /**
    * The text handed to the listener. It is non-null only when a read matched an earlier one and
    * the history accepted it.
    */
   public String        currentResult = null;
   public int           resultType = 0;
   /**
    * The last two reads kept for confirmation. They persist across frames, so agreement may come
    * from reads in different frames.
    */
   public String        firstResult = null;
   public String        secondResult = null;
   /**
    * Set whenever the decoder returned text in this frame, confirmed or not. processFrame clears
    * it per frame, stops its pass loop when it is set, and passes its negation to the listener.
    */
   private boolean      resultFound = false;
   /**
    * Scratch holder shared by traceLine and countRun for the pixel they just read.
    */
   private PixelSample  sample = new PixelSample();
   private ScanListener listener = null;
   private DecodeThread decodeThread = null;
   /**
    * frameLock guards thread creation in startWorker. The worker holds threadLock for its whole
    * life and notifies waiters on it when the loop ends.
    */
   protected Object     frameLock = new Object();
   protected Object     threadLock = new Object();
   private boolean      running = false;
   private boolean      frameReady = false;
   /**
    * Pixel offsets added to the first probe row or column so that successive passes land on
    * different lines. workerLoop loads them from each frame, and processFrame advances them
    * between its two passes.
    */
   private int          hPhase = 0;
   private int          vPhase = 0;
   private int          hPhase2 = 0;
   private int          vPhase2 = 0;
   /**
    * When set, the first pass of processFrame skips row probing and goes straight to columns.
    */
   private boolean      skipFirstPass = false;
   /**
    * True after a pass in which either a row probe or a column probe set foundThisPass.
    */
   public boolean       trackingPending = false;
   public boolean       debugFlag = false;
   /**
    * When set, confirmed reads also go to tracker.trackNamed with the line that decoded them.
    */
   protected boolean    validationMode = false;
   private BarcodeTracker  tracker = new BarcodeTracker();
   /**
    * trySegment sets this when a candidate decoded, or when a read or a decoder retry request
    * happened. processFrame reads and clears it separately for rows and for columns.
    */
   public boolean       foundThisPass = false;
   /**
    * Longest flat run allowed inside a bar group, recomputed per frame as the short side divided
    * by 30. For example, a 480-pixel short side gives 16.
    */
   protected int        tolerance = 100;
   protected ScanDecoder decoder = new ScanDecoder();
   /**
    * Offset of outerLine and innerLine from centerLine, recomputed per frame as the short side
    * divided by 100. For example, a 480-pixel short side gives 4.
    */
   protected int        sampleStep = 1;
   private FrameQueue   frameQueue = new FrameQueue();
   /**
    * angleStep is the width of one direction sector. A direction is placed in sector k, tested for
    * k = 0 to 8 in order, when its angle minus k·angleStep is below angleEpsilon.
    */
   private double       angleStep = Math.PI / 4;
   private double       halfPi = Math.PI / 2;
   private double       twoPi = 2 * Math.PI;
   private double       angleEpsilon = 0.321750554;
   public float         zoom = 1.0f;
   /**
    * Seen-result memory. processFrame drops a currentResult that history.accept rejects, then adds
    * the outcome to it. decodeCandidate consults it to flag ambiguous reads.
    */
   private HistoryTracker history = new HistoryTracker();
   /**
    * Cycles through 0, 1 and 2, one step per frame. Probe slots whose index mod 3 equals it get
    * kind 5 and the rest get kind 6.
    */
   private int          phase = 0;
   /**
    * Copied from each submitted frame and passed unchanged to the listener with the result.
    */
   public float         frameRotation = 0.0f;

   /**
    * The ScanLines are not allocated here, so configure has to be called before any frame is
    * processed.
    */
   public BarcodeScanner()
   {
      initTrig();
   }

   /**
    * Builds centerLine through (x0, y0) in the direction of (x1, y1), extends it to the frame
    * edges, samples it with its side lines, decodes it and applies the same first/second
    * confirmation as decodeCandidate. decodeCandidate calls it to re-read along the axes found by
    * the tracker. It returns true whenever text was decoded, even if nothing was reported.
    */
   private boolean decodeAtAngle(int x0, int y0, int x1, int y1) {
      int dx = x1 - x0;
      double doubleDx = dx;
      int dy = y1 - y0;
      double doubleDy = dy;
      double startAngle;
      // atan yields an angle in (−π/2, π/2), and a zero dx is given π/2 directly. After adding 2π,
      // negative angles land in (3π/2, 2π).
      if (doubleDx == 0.0) {
         startAngle = halfPi;
      } else {
         startAngle = Math.atan(doubleDy / doubleDx);
      }
      if (startAngle > twoPi) {
         startAngle -= twoPi;
      }
      if (startAngle < 0.0) {
         startAngle += twoPi;
      }

      // pick the neighbour offsets of the two side lines from the octant of the direction
      int matched;
      int offsetY1;
      int offsetY2;
      // Each sector takes every angle left unmatched by earlier sectors, because the test has no
      // lower bound. For example, dx = 10 and dy = −10 give atan −π/4, normalised to 7π/4; sectors
      // 0 to 6 leave a difference of at least π/4, and sector 7 matches with neighbours (1,1) and
      // (−1,−1).
      if (startAngle < angleEpsilon) {
         matched = 1;
         offsetY1 = 1;
         offsetY2 = -1;
      } else {
         matched = 0;
         offsetY2 = 0;
         offsetY1 = 0;
      }
      double diff = startAngle - angleStep;
      int offsetX2;
      int offsetX1;
      if (matched == 0 && diff < angleEpsilon) {
         matched = 1;
         offsetY1 = 1;
         offsetX2 = 1;
         offsetY2 = -1;
         offsetX1 = -1;
      } else {
         offsetX2 = 0;
         offsetX1 = 0;
      }
      diff -= angleStep;
      if (matched == 0 && diff < angleEpsilon) {
         matched = 1;
         offsetX2 = 1;
         offsetY2 = 0;
         offsetY1 = 0;
         offsetX1 = -1;
      }
      diff -= angleStep;
      if (matched == 0 && diff < angleEpsilon) {
         matched = 1;
         offsetY2 = 1;
         offsetX2 = 1;
         offsetY1 = -1;
         offsetX1 = -1;
      }
      diff -= angleStep;
      if (matched == 0 && diff < angleEpsilon) {
         matched = 1;
         offsetY2 = 1;
         offsetY1 = -1;
         offsetX2 = 0;
         offsetX1 = 0;
      }
      diff -= angleStep;
      if (matched == 0 && diff < angleEpsilon) {
         matched = 1;
         offsetY2 = 1;
         offsetX1 = 1;
         offsetY1 = -1;
         offsetX2 = -1;
      }
      diff -= angleStep;
      if (matched == 0 && diff < angleEpsilon) {
         matched = 1;
         offsetX1 = 1;
         offsetY2 = 0;
         offsetY1 = 0;
         offsetX2 = -1;
      }
      diff -= angleStep;
      if (matched == 0 && diff < angleEpsilon) {
         matched = 1;
         offsetY1 = 1;
         offsetX1 = 1;
         offsetY2 = -1;
         offsetX2 = -1;
      }
      diff -= angleStep;
      if (matched == 0 && diff < angleEpsilon) {
         offsetY1 = 1;
         offsetX2 = 0;
         offsetY2 = -1;
         offsetX1 = 0;
      }
      if (doubleDx < 0.0) {
         doubleDx = -doubleDx;
      }
      if (doubleDy < 0.0) {
         doubleDy = -doubleDy;
      }
      // Vertical and horizontal directions span the full frame directly. The other cases extend
      // the line to the frame edges along its longer axis.
      if (x1 == x0) {
         centerLine.startX = x0;
         centerLine.startY = 0;
         centerLine.endX = x0;
         centerLine.endY = height;
      } else if (y1 == y0) {
         centerLine.startX = 0;
         centerLine.startY = y0;
         centerLine.endX = width;
         centerLine.endY = y0;
      } else if (doubleDx > doubleDy) {
         float run = dx;
         float intercept = (y0 * x1 - x0 * y1) / run;
         centerLine.startX = 0;
         centerLine.startY = (int) intercept;
         centerLine.endX = width;
         centerLine.endY = (int) (dy / run * width + intercept);
      } else {
         float rise = dy;
         float intercept = (x0 * y1 - y0 * x1) / rise;
         centerLine.startX = (int) intercept;
         centerLine.startY = 0;
         centerLine.endX = (int) (dx / rise * height + intercept);
         centerLine.endY = height;
      }
      sampleLine(offsetX1, offsetY1, offsetX2, offsetY2);
      int limit = threshold;
      decoder.retryRequested = false;
      decoder.needsAlternate = false;
      String decoded = null;
      ScanLine decodedLine;
      // decodedLine is kept only when validationMode is set, the only case that passes it to
      // tracker.track. Otherwise a successful decode still leaves decoded non-null.
      while (true) {
         if (limit >= threshold) {
            centerLine.setLimit(limit);
            decoded = decoder.decodeLine(centerLine);
            if (decoded != null) {
               if (validationMode) {
                  decodedLine = centerLine;
                  break;
               }
            } else if (decoder.needsAlternate) {
               outerLine.setLimit(limit);
               decoded = decoder.decodeLine(outerLine);
               if (decoded != null) {
                  if (validationMode) {
                     decodedLine = outerLine;
                     break;
                  }
               } else {
                  innerLine.setLimit(limit);
                  decoded = decoder.decodeLine(innerLine);
                  if (decoded != null) {
                     if (validationMode) {
                        decodedLine = innerLine;
                        break;
                     }
                  } else if (decoder.retryRequested) {
                     limit -= 2;
                     continue;
                  }
               }
            }
         }
         decodedLine = null;
         break;
      }
      if (decoded == null) {
         return false;
      }
      // Confirmation bookkeeping. A read only becomes currentResult when it equals a kept read.
      // For example, reads A, B, B: A fills firstResult, B fills secondResult unreported, and the
      // second B matches secondResult, moves into firstResult and is reported.
      resultFound = true;
      resultType = decoder.symbolType;
      if (firstResult == null) {
         firstResult = decoded;
         currentResult = null;
         return true;
      }
      currentResult = decoded;
      if (currentResult.compareTo(firstResult) == 0) {
         if (secondResult == null) {
            secondResult = currentResult;
            if (validationMode) {
               tracker.setImage(frameData, frameLength, rowStride, width, height);
               tracker.trackNamed(decodedLine, decoder.lineX, decoder.lineY, decoded);
            }
            return true;
         }
         if (currentResult.compareTo(secondResult) == 0) {
            if (validationMode) {
               tracker.setImage(frameData, frameLength, rowStride, width, height);
               tracker.trackNamed(decodedLine, decoder.lineX, decoder.lineY, decoded);
            }
            return true;
         }
         // When the decoder marks the read ambiguous and secondResult already contains it as a
         // substring, secondResult is left unchanged.
         if (!decoder.ambiguous || secondResult.indexOf(currentResult) < 0) {
            secondResult = currentResult;
         }
         currentResult = null;
         return true;
      }
      if (secondResult == null) {
         secondResult = currentResult;
         currentResult = null;
         return true;
      }
      if (currentResult.compareTo(secondResult) == 0) {
         firstResult = currentResult;
         if (validationMode) {
            tracker.setImage(frameData, frameLength, rowStride, width, height);
            tracker.trackNamed(decodedLine, decoder.lineX, decoder.lineY, decoded);
         }
         return true;
      }
      if (!decoder.ambiguous || secondResult.indexOf(currentResult) < 0) {
         firstResult = secondResult;
         secondResult = currentResult;
      }
      currentResult = null;
      return true;
   }

   /**
    * Fills the shared cosine and sine tables.
    */
   private void initTrig()
   {
      int        i = 0;

      while (i < 90)
      {
         double  angle = Math.PI * i / 90.0;
         cosTable[i] = Math.cos(angle);
         sinTable[i] = Math.sin(angle);
         ++i;
      }
   }

   /**
    * Capacity height + width bounds the samples on any line across the frame, because the walks
    * take at most one sample per step along the longer axis. lastLine gets no sample buffer, since
    * only its end points are written.
    */
   private void allocBuffers()
   {
      int        index;
      int        size;

      verticalLines = new ScanLine[17];
      horizontalLines = new ScanLine[17];
      centerLine = new ScanLine();
      outerLine = new ScanLine();
      innerLine = new ScanLine();
      lastLine = new ScanLine();
      size = height + width;
      centerLine.allocate(size);
      outerLine.allocate(size);
      innerLine.allocate(size);
      index = 0;

      while (index < verticalLines.length)
      {
         verticalLines[index] = new ScanLine();
         verticalLines[index].allocate(size);
         // Column lines record angleOffset 90 and row lines record 0. Both use 90 angles, the size
         // of the trig tables.
         verticalLines[index].angleCount = 90;
         verticalLines[index].angleOffset = 90;
         ++index;
      }
      index = 0;
      while (index < horizontalLines.length)
      {
         horizontalLines[index] = new ScanLine();
         horizontalLines[index].allocate(size);
         horizontalLines[index].angleCount = 90;
         horizontalLines[index].angleOffset = 0;
         ++index;
      }
   }

   /**
    * Creates the worker thread at most once per stopWorker cycle. running is set before start so
    * that workerLoop's loop condition holds on entry.
    */
   private void startWorker()
   {
      if (decodeThread != null)
      {
         return;
      }
      synchronized (frameLock)
      {
         running = true;
         decodeThread = new DecodeThread();
         decodeThread.setPriority(Thread.NORM_PRIORITY);
         decodeThread.start();
      }
   }

   /**
    * Refines the angle only for a full column probe (vertical, from row 0) or a full row probe
    * (horizontal, from column 0), and only when the sample at candidate.sampleIndex holds value 2.
    * Otherwise it returns candidate.angleIndex unchanged. For a column the sample index replaces
    * the y coordinate, and for a row it replaces x; the result then comes from bestAngle.
    */
   protected int refineCandidate(int centerX, int centerY, ScanLine line, ScanCandidate candidate)
   {
      if (line.startX == line.endX && line.startY == 0)
      {
         centerY = candidate.sampleIndex;
         if (centerY < 0)
         {
            return candidate.angleIndex;
         }
         if (line.values[centerY] != 2)
         {
            return candidate.angleIndex;
         }
      }
      else
      {
         if (line.startY != line.endY || line.startX != 0)
         {
            return candidate.angleIndex;
         }
         centerX = candidate.sampleIndex;
         if (centerX < 0)
         {
            return candidate.angleIndex;
         }
         if (line.values[centerX] != 2)
         {
            return candidate.angleIndex;
         }
      }
      return bestAngle(centerX, centerY, candidate);
   }

   public String transformText(String inputText, int flags)
   {
      return decoder.transform(inputText, flags);
   }

   /**
    * workerLoop checks running at the top of each iteration, so it stops after the frame in
    * progress. Clearing decodeThread lets the next submitFrame start a new worker.
    */
   public void stopWorker()
   {
      running = false;
      decodeThread = null;
   }

   /**
    * The queue slots are sized to width × height bytes, and submitFrame truncates longer frames to
    * that size. The ScanLines are reallocated for the new size, so this call replaces every line
    * buffer.
    */
   public void configure(int format, int w, int h, int rotation)
   {
      this.rotation = rotation;
      pixelFormat = format;
      width = w;
      height = h;
      rowStride = w;
      if ((pixelFormat == ImageFormat.YUV_420_888) || (pixelFormat == ImageFormat.YV12)) {
         planeStride = 1;
      }
      int frameLength = width * height;
      frameData = null;
      frameQueue.allocate(frameLength);
      allocBuffers();
   }

   /**
    * The edge state is sticky: 2 after a fall larger than threshold, 1 after a rise, unchanged
    * otherwise. Every pixel adds one sample. With threshold 8, values 100, 100, 60, 60, 120 give
    * edges 1, 1, 2, 2, 1, because the first pixel is compared with 0.
    */
   public void sampleRow(int row, ScanLine out)
   {
      int rowOffset = rowStride * row;
      int x = 0;
      out.startX = 0;
      out.startY = row;
      out.endX = width;
      out.endY = row;
      out.reset();
      int previous = 0;
      int edge = 0;
      while (x < width) {
         int value = 0xff & frameData[rowOffset + x];
         if (previous - value > threshold) {
            edge = 2;
         } else if (value - previous > threshold) {
            edge = 1;
         }
         out.addSample(edge, this, x, row, tolerance, false);
         ++x;
         previous = value;
      }
      out.finish();
   }

   public void setScanListener(ScanListener view)
   {
      listener = view;
   }

   /**
    * Changing validation mode redraws the view right away.
    */
   public void setValidationMode(boolean on)
   {
      validationMode = on;
      if (listener != null) {
         listener.refresh();
      }
   }

   public void setDecoderMode(boolean enable, int count)
   {
      decoder.setMode(enable, count);
   }

   public void setValidationResult(boolean valid, String text)
   {
      tracker.setValidation(valid, text);
      if (listener != null) {
         listener.refresh();
      }
   }

   /**
    * Cheap filter run before a row is sampled. It reads every second pixel and counts
    * fall-then-rise pairs. Differences within ±8 count as flat. A group ends when a flat stretch
    * drifts past ±11 (8 × 1.4 truncated) or runs longer than tolerance samples, or when two edges
    * in the same direction arrive in a row. The row passes as soon as an ended group holds more
    * than 4 pairs.
    */
   protected boolean hasBarPattern(int row)
   {
      int driftLimit = (int) (8 * 1.4F);
      int negativeDriftLimit = -driftLimit;
      int rowOffset = rowStride * row;
      int previous = frameData[rowOffset] & 0xff;
      int pixelIdx = 2 + rowOffset;
      int rowEnd = width + rowOffset;
      int bestCount = 0;
      int falling = 0;
      int rising = 0;
      int drift = 0;
      int flatRun = 0;
      int edgeCount = 0;
      while (pixelIdx < rowEnd) {
         int pixelValue = frameData[pixelIdx] & 0xff;
         int diff = pixelValue - previous;
         if (diff <= 8 && diff >= -8) {
            // Flat samples only matter inside a group, that is once an edge direction has been
            // seen.
            if (falling != 0 || rising != 0) {
               drift += diff;
               flatRun++;
               if (drift > driftLimit || drift < negativeDriftLimit || flatRun > tolerance) {
                  if (edgeCount > bestCount) {
                     if (edgeCount > 4) {
                        return true;
                     }
                     bestCount = edgeCount;
                     falling = 0;
                     rising = 0;
                     edgeCount = 0;
                  } else {
                     falling = 0;
                     rising = 0;
                  }
               }
            }
         } else {
            if (diff > 0) {
               if (rising != 0 && edgeCount > bestCount) {
                  if (edgeCount > 4) {
                     return true;
                  }
                  bestCount = edgeCount;
                  edgeCount = 0;
               }
               // A pair is counted only on a rise that follows a fall.
               if (falling != 0) {
                  edgeCount++;
               }
               falling = 0;
               rising = 1;
            } else {
               if (falling != 0 && edgeCount > bestCount) {
                  if (edgeCount > 4) {
                     return true;
                  }
                  bestCount = edgeCount;
                  edgeCount = 0;
               }
               falling = 1;
               rising = 0;
            }
            drift = 0;
            flatRun = 0;
         }
         pixelIdx += 2;
         previous = pixelValue;
      }
      return bestCount > 4;
   }

   /**
    * Probes the column x through verticalLines[kind].
    */
   protected boolean tryColumn(int kind,  int x, int spacing)
   {
      ScanLine line;

      line = verticalLines[kind];
      if (isColumnValid(x))
      {
         // The slot's kind follows the frame's phase, so each third slot is marked 5 and the rest
         // 6.
         line.kind = ((kind % 3 == phase) ? 5 : 6);
         sampleColumnInto(x, line);
      }
      else
      {
         return false;
      }
      if (line.candidateCount > 0)
      {
         if (trySegment(line))
         {
            return true;
         }
         return false;
      }
      else
      {
         // A column with no candidates but strength above 3 is sampled again spacing/10 pixels to
         // the right. For example, spacing 48 moves it 4 pixels, and this shifted column skips the
         // isColumnValid filter.
         if (line.strength > 3)
         {
            int nextX = x + spacing / 10;
            if (nextX >= width) {
               return false;
            }   else {
               sampleColumnInto(nextX, line);
               if (line.candidateCount > 0 && trySegment(line)) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * Walks the table angles from candidate.angleIndex up to 89. For each, it traces an 8-pixel
    * segment from (x, y) toward (x − 8·sin, y + 8·cos) and keeps the first angle whose segment has
    * no rise above threshold. For example, angle 0 probes straight down to (x, y+8), and index 45
    * probes left to (x−8, y). Segments ending outside the frame are rejected.
    */
   public boolean tryAngles(int x, int y, ScanCandidate candidate)
   {
      for (int a = candidate.angleIndex; a < 90; ++a) {
         double sin = sinTable[a];
         double cos = cosTable[a];
         int px = (int)(x - 8 * sin);
         int py = (int)(y + 8 * cos);
         if (traceLine(x, y, px, py)) {
            candidate.angleIndex = a;
            return true;
         }
      }
      return false;
   }

   /**
    * Tries every candidate on the line. The ±0.1 radian (about 5.7 degree) retries run only when
    * the decoder asked for the side lines itself and there was neither a result nor a threshold
    * retry, since the check before them otherwise makes the condition false.
    */
   protected boolean trySegment(ScanLine line)
   {
      int count = line.candidateCount;
      for (int i = 0; i < count; ++i) {
         ScanCandidate candidate = line.candidates[i];
         if (decodeCandidate(line, candidate, 0, 0, 0.0)) {
            foundThisPass = true;
            return true;
         }

         // A read recorded earlier, or a retry request from the failed decode, marks the pass as
         // found and forces needsAlternate.
         if (resultFound || decoder.retryRequested) {
            foundThisPass = true;
            decoder.needsAlternate = true;
         }

         if (decoder.needsAlternate && candidate.count >= 6 && !decoder.retryRequested && !resultFound) {
            if (decodeCandidate(line, candidate, 0, 0, 0.1)) {
               return true;
            }

            if (decodeCandidate(line, candidate, 0, 0, -0.1)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Turns one candidate into a full-frame scan line and decodes it. The candidate's midpoint on
    * the probe line sets the anchor point, and its angle, refined by refineCandidate and shifted
    * by angleOffset, sets the direction. Confirmed reads are handed to the tracker, and a found
    * box triggers re-decodes through decodeAtAngle. It returns true whenever text was decoded or a
    * re-decode succeeded, not only when a result is reported.
    */
   protected boolean decodeCandidate(ScanLine line, ScanCandidate candidate, int originX, int originY, double angleOffset)
   {

      if (!candidate.valid) {
         return false;
      }

      int lineDx = line.endX - line.startX;
      int lineDy = line.endY - line.startY;

      // The midpoint sample index is mapped proportionally onto the probe line. For example, a row
      // probe from (0,200) to (640,200) with 640 samples and mid 300 gives (300, 200).
      int mid = (candidate.endSample + candidate.startSample) / 2;
      int sampleCount = line.sampleCount;
      int px = line.startX + lineDx * mid / sampleCount;
      int py = line.startY + lineDy * mid / sampleCount;

      candidate.angleIndex = refineCandidate(px, py, line, candidate);

      double angle = candidate.angleFor(line.angleCount) + angleOffset;
      double sin = Math.sin(angle);
      double cos = Math.cos(angle);
      double adj = angle;

      // A single correction of 2π brings angles from [−2π, 0) into [0, 2π).
      if (adj > twoPi) {
         adj -= twoPi;
      }
      if (adj < 0.0) {
         adj += twoPi;
      }

      // pick the neighbour offsets of the two side lines from the octant of the direction
      int matched;
      int offsetY1;
      int offsetY2;
      // Example: adj = 1.6 leaves 0.815 after one step and 0.03 after two, so sector 2 is taken.
      // Its neighbours (−1,0) and (1,0) sit beside a near-vertical line. An angle of 0.5 goes
      // negative after one step and takes sector 1.
      if (adj < angleEpsilon) {
         matched = 1;
         offsetY1 = 1;
         offsetY2 = -1;
      } else {
         matched = 0;
         offsetY1 = 0;
         offsetY2 = 0;
      }
      adj -= angleStep;
      int offsetX1;
      int offsetX2;
      if (matched == 0 && adj < angleEpsilon) {
         offsetX2 = 1;
         offsetX1 = -1;
         matched = 1;
         offsetY1 = 1;
         offsetY2 = -1;
      } else {
         offsetX2 = 0;
         offsetX1 = 0;
      }
      adj -= angleStep;
      if (matched == 0 && adj < angleEpsilon) {
         offsetY2 = 0;
         offsetY1 = 0;
         offsetX1 = -1;
         matched = 1;
         offsetX2 = 1;
      }
      adj -= angleStep;
      if (matched == 0 && adj < angleEpsilon) {
         offsetX1 = -1;
         matched = 1;
         offsetY2 = 1;
         offsetX2 = 1;
         offsetY1 = -1;
      }
      adj -= angleStep;
      if (matched == 0 && adj < angleEpsilon) {
         offsetX1 = 0;
         offsetX2 = 0;
         matched = 1;
         offsetY2 = 1;
         offsetY1 = -1;
      }
      adj -= angleStep;
      if (matched == 0 && adj < angleEpsilon) {
         offsetX1 = 1;
         matched = 1;
         offsetY2 = 1;
         offsetY1 = -1;
         offsetX2 = -1;
      }
      adj -= angleStep;
      if (matched == 0 && adj < angleEpsilon) {
         offsetY1 = 0;
         offsetY2 = 0;
         offsetX1 = 1;
         matched = 1;
         offsetX2 = -1;
      }
      adj -= angleStep;
      if (matched == 0 && adj < angleEpsilon) {
         offsetX1 = 1;
         matched = 1;
         offsetY1 = 1;
         offsetX2 = -1;
         offsetY2 = -1;
      }
      adj -= angleStep;
      if (matched == 0 && adj < angleEpsilon) {
         offsetX2 = 0;
         offsetX1 = 0;
         offsetY1 = 1;
         offsetY2 = -1;
      }

      // |cos| ≤ 0.05 means within about 2.9 degrees of vertical, so the line is drawn straight
      // down the column px. The sine test does the same for horizontal lines through row py.
      if (cos <= 0.05D && cos >= -0.05D) {
         centerLine.startX = px;
         centerLine.startY = 0;
         centerLine.endX = px;
         centerLine.endY = height;
      } else {
         if (sin <= 0.05D && sin >= -0.05D) {
            centerLine.startX = 0;
            centerLine.startY = py;
            centerLine.endX = width;
            centerLine.endY = py;
         } else {
            // The line is taken as y = slope·x + intercept through (px, py). startX is where it
            // meets row 0, endY where it meets column 0, rightY where it meets the right edge and
            // endX where it meets the bottom. Example: (320,240) at π/4 on 640×480 gives slope 1
            // and intercept −80. startX 80 is in range, so the line starts at (80,0). rightY 560
            // is beyond the height, so the line ends on the bottom edge at (560,480).
            double slope = sin / cos;
            double intercept = (py * cos - px * sin) / cos;
            int startX = (int) (-intercept / slope);
            int endY = (int) (intercept);
            int frameWidth = width;
            int rightY = (int) (frameWidth * slope + intercept);
            int frameHeight = height;
            int endX = (int) ((frameHeight - intercept) / slope);

            int startY;
            // When the top crossing lies outside the frame, the line enters through the left edge
            // or the right edge, whichever crossing lies inside the height.
            if (startX < 0 || startX > width) {
               if (endY > 0 && endY < height) {
                  if (rightY <= 0 || rightY >= endY) {
                     startY = endY;
                     startX = 0;
                  } else {
                     startX = frameWidth;
                     startY = rightY;
                  }
               } else if (rightY <= 0 || rightY >= height) {
                  startY = 0;
               } else {
                  startX = frameWidth;
                  startY = rightY;
               }
            } else {
               startY = 0;
            }

            // The exit is the right edge when rightY lies inside the frame below the entry. The
            // left edge wins when its crossing lies between the entry and that exit. Otherwise the
            // bottom crossing endX is kept.
            if (rightY < frameHeight && rightY > startY) {
               endX = frameWidth;
            } else {
               rightY = frameHeight;
            }

            if (endY < rightY && endY > startY) {
               endX = 0;
            } else {
               endY = rightY;
            }

            centerLine.startX = startX;
            centerLine.startY = startY;
            centerLine.endX = endX;
            centerLine.endY = endY;
         }
      }

      // Shifts the whole line by the caller's origin; trySegment passes zero.
      centerLine.startX += originX;
      centerLine.startY += originY;
      centerLine.endX += originX;
      centerLine.endY += originY;

      sampleLine(offsetX1, offsetY1, offsetX2, offsetY2);

      int limit = threshold;
      decoder.retryRequested = false;
      decoder.needsAlternate = false;
      String decoded = null;
      ScanLine decodedLine;

      // The same decode order as decodeAtAngle, but the decoding line is always kept, because
      // tracker.track needs it whenever the read is confirmed.
      while (true) {
         if (limit >= threshold) {
            centerLine.setLimit(limit);
            decoded = decoder.decodeLine(centerLine);
            if (decoded != null) {
               decodedLine = centerLine;
               break;
            }

            if (decoder.needsAlternate) {
               outerLine.setLimit(limit);
               decoded = decoder.decodeLine(outerLine);
               if (decoded != null) {
                  decodedLine = outerLine;
                  break;
               }

               innerLine.setLimit(limit);
               decoded = decoder.decodeLine(innerLine);
               if (decoded != null) {
                  decodedLine = innerLine;
                  break;
               }

               if (decoder.retryRequested) {
                  limit -= 2;
                  continue;
               }
            }
         }
         decodedLine = null;
         break;
      }

      if (decoded == null) {
         return false;
      }

      resultFound = true;
      resultType = decoder.symbolType;

      boolean confirmed;
      boolean forced;
      boolean ambiguous;

      // Symbol types 5 and 3 are confirmed and forced at once. Other types are confirmed only when
      // the read equals firstResult while secondResult is empty, or when it equals a secondResult
      // that differs from firstResult; the latter case also asks the history whether it is
      // ambiguous.
      if (resultType != 5 && resultType != 3) {
         if (secondResult == null) {
            if (firstResult != null && firstResult.compareTo(decoded) == 0) {
               confirmed = true;
            } else {
               confirmed = false;
            }
            forced = false;
            ambiguous = false;
         } else if (firstResult != null && secondResult.compareTo(firstResult) != 0 && secondResult.compareTo(decoded) == 0) {
            ambiguous = history.isAmbiguous(decoded, firstResult);
            confirmed = true;
            forced = false;
         } else {
            confirmed = false;
            forced = false;
            ambiguous = false;
         }
      } else {
         confirmed = true;
         forced = true;
         ambiguous = false;
      }

      // Confirmed reads locate the symbol in the current image. When tracking sets tracker.lost,
      // the box corners p1 to p4 drive up to two re-decodes at other angles.
      if (confirmed) {
         tracker.setImage(frameData, frameLength, rowStride, width, height);
         tracker.track(decodedLine, decoder.lineX, decoder.lineY);

         // With tracker.lost set, the read is first re-decoded along the line joining the midpoints
         // of edges p1-p2 and p3-p4. A successful re-decode does its own result bookkeeping in
         // decodeAtAngle and returns here at once.
         if (tracker.lost) {
            int midX = (tracker.p1x + tracker.p2x) / 2;
            int midY = (tracker.p1y + tracker.p2y) / 2;

            if (decodeAtAngle(midX, midY, (tracker.p3x + tracker.p4x) / 2, (tracker.p3y + tracker.p4y) / 2)) {
               return true;
            }

            // point where the perpendicular through the first edge's midpoint meets the opposite edge
            int sideX = tracker.p1x - tracker.p2x;
            int sideY = tracker.p1y - tracker.p2y;
            double halfSide = Math.sqrt(sideX * sideX + sideY * sideY) / 2.0;
            int cornerX = tracker.p1x;
            int cornerY = tracker.p1y;
            // q2·x + q1·y = q0 is the perpendicular in implicit form. It holds the points P with
            // |P − p1|² − |P − mid|² = halfSide², and halfSide equals |mid − p1| for that edge's
            // midpoint.
            double q0 = halfSide * halfSide + midX * midX + midY * midY - cornerX * cornerX - cornerY * cornerY;
            double q1 = (midY - cornerY) * 2;
            double q2 = (midX - cornerX) * 2;
            int x3 = tracker.p3x;
            int y3 = tracker.p3y;
            int x4 = tracker.p4x;
            int y4 = tracker.p4y;

            // The opposite edge p3–p4 is written as y = edgeSlope·x + edgeIntercept. Substituting
            // it into the perpendicular gives the x of their crossing. A vertical opposite edge
            // skips this second re-decode.
            if (x4 != x3) {
               int run = x4 - x3;
               double edgeSlope = (double) (y4 - y3) / run;
               double edgeIntercept = (double) (y3 * x4 - y4 * x3) / run;
               int targetX = (int) ((q0 - edgeIntercept * q1) / (q1 * edgeSlope + q2));

               if (decodeAtAngle(midX, midY, targetX, (int) (edgeSlope * targetX + edgeIntercept))) {
                  return true;
               }

               // If the second re-decode fails, a forced read returns false without touching the
               // kept results. An ambiguous read marks the decoder so that the bookkeeping below
               // will not let it replace secondResult by a substring match.
               if (forced) {
                  return false;
               }
               if (ambiguous) {
                  decoder.ambiguous = true;
               }
            } else {
               // With a vertical opposite edge, a forced read ends here as a read without a
               // reported result.
               if (forced) {
                  currentResult = null;
                  return true;
               }
               if (ambiguous) {
                  decoder.ambiguous = true;
               }
            }
         } else if (ambiguous) {
            decoder.ambiguous = true;
         }
      }

      if (firstResult == null) {
         firstResult = decoded;
         currentResult = null;
         return true;
      }

      currentResult = decoded;
      if (currentResult.compareTo(firstResult) == 0) {
         if (secondResult == null) {
            secondResult = currentResult;
            // When the decoder flagged the read as ambiguous, a second match with firstResult
            // fills secondResult but is not reported this time.
            if (decoder.ambiguous) {
               currentResult = null;
            } else if (validationMode) {
               tracker.setImage(frameData, frameLength, rowStride, width, height);
               tracker.trackNamed(decodedLine, decoder.lineX, decoder.lineY, decoded);
            }
            return true;
         }
         if (currentResult.compareTo(secondResult) == 0) {
            if (validationMode) {
               tracker.setImage(frameData, frameLength, rowStride, width, height);
               tracker.trackNamed(decodedLine, decoder.lineX, decoder.lineY, decoded);
            }
            return true;
         }
         if (!decoder.ambiguous || secondResult.indexOf(currentResult) < 0) {
            secondResult = currentResult;
         }
         currentResult = null;
         return true;
      }

      if (secondResult == null) {
         secondResult = currentResult;
         currentResult = null;
         return true;
      }

      if (currentResult.compareTo(secondResult) == 0) {
         firstResult = currentResult;
         if (validationMode) {
            tracker.setImage(frameData, frameLength, rowStride, width, height);
            tracker.trackNamed(decodedLine, decoder.lineX, decoder.lineY, decoded);
         }
         return true;
      }

      if (!decoder.ambiguous || secondResult.indexOf(currentResult) < 0) {
         firstResult = secondResult;
         secondResult = currentResult;
      }
      currentResult = null;
      return true;
   }

   /**
    * Copies the frame into a free queue slot, truncated to the slot size, together with the
    * per-frame scan settings, then wakes or starts the worker. It returns false only when data is
    * null or no slot is free, in which case the frame is dropped. The phase arguments overwrite
    * whatever processFrame advanced for the previous frame.
    */
   public boolean submitFrame(byte[] data, boolean skipFirst, int vPhase, int hPhase, int vPhase2, int hPhase2, float rotation, boolean fine) {
      if (data == null) {
         return false;
      }

      FrameData frame = frameQueue.acquire();
      if (frame == null) {
         return false;
      }

      int length = data.length;
      if (length > frame.data.length) {
         length = frame.data.length;
      }
      frame.length = length;
      System.arraycopy(data, 0, frame.data, 0, length);
      frame.skipFirst = skipFirst;
      frame.vPhase = vPhase;
      frame.hPhase = hPhase;
      frame.vPhase2 = vPhase2;
      frame.hPhase2 = hPhase2;
      frame.rotation = rotation;
      frame.fine = fine;
      frameQueue.submit();

      if (decodeThread != null) {
         return true;
      }

      startWorker();
      return true;
   }

   /**
    * Probes 40-pixel rays from the origin at table angles angleIndex−7 through angleIndex+9,
    * clamped to [0, 90). Rotating (0, 40) makes each ray end at origin + (−40·sin, 40·cos).
    * countRun measures how far each ray runs before a rise, and the angle with the longest run
    * wins. The scan stops once the run shortens after a best above 10. If no run reaches 11, the
    * original angleIndex is kept. For example, angleIndex 3 probes indexes 0 to 12.
    */
   public int bestAngle(int originX, int originY, ScanCandidate candidate)
   {
      int probeLength = 40;
      int dx = 0;
      int dy = probeLength;

      int i = candidate.angleIndex - 7;
      int previous = 0;
      if (i < 0) {
         i = 0;
      }
      int limit = candidate.angleIndex + 10;
      if (limit > 90) {
         limit = 90;
      }

      int bestIndex = i;
      int maxRepeat = 0;

      for (; i < limit; ++i) {
         double sin = sinTable[i];
         double cos = cosTable[i];

         int rx = (int)(cos * dx - sin * dy + originX);
         int ry = (int)(sin * dx + cos * dy + originY);

         int repeatCount = countRun(originX, originY, rx, ry);
         if (repeatCount < previous && maxRepeat > 10) {
            break;
         }
         if (repeatCount > maxRepeat) {
            maxRepeat = repeatCount;
            bestIndex = i;
         }
         previous = repeatCount;
      }

      if (maxRepeat < 11) {
         return candidate.angleIndex;
      }
      return bestIndex;
   }

   /**
    * Samples centerLine and the two shifted side lines into their values arrays. The walk follows
    * the longer axis and steps the other axis with an error accumulator. Each value is the mean of
    * the pixel and two neighbours at offsets (offsetX1,offsetY1) and (offsetX2,offsetY2). It sets locked
    * so processFrame copies this line into lastLine.
    */
   protected void sampleLine(int offsetX1, int offsetY1, int offsetX2, int offsetY2)
   {
      locked = true;

      boolean constant = false;
      centerLine.sampleCount = 0;
      outerLine.sampleCount = 0;
      innerLine.sampleCount = 0;

      // The names are reused as the walk proceeds: majorEnd and minorEnd start as the start point
      // and major and minor as the end point. They are swapped below so that the walk runs along
      // the longer axis from its lower end.
      int majorEnd = centerLine.startX;
      int minorEnd = centerLine.startY;
      int major = centerLine.endX;
      int minor = centerLine.endY;

      int dx = major - majorEnd;
      int dy = minor - minorEnd;
      boolean horizontalSource;

      if ((dy < 0 ? -dy : dy) > (dx < 0 ? -dx : dx)) {
         horizontalSource = true;
         int tmp = minorEnd;
         minorEnd = majorEnd;
         majorEnd = tmp;
         tmp = minor;
         minor = major;
         major = tmp;
      } else {
         horizontalSource = false;
      }

      // walk from the smaller major coordinate (major) to the larger one (majorEnd)
      if (majorEnd <= major) {
         int tmp = major;
         major = majorEnd;
         majorEnd = tmp;
         tmp = minor;
         minor = minorEnd;
         minorEnd = tmp;
      }

      double m = 0.0;
      double bInt;

      // In both branches m and bInt describe y = m·x + bInt in frame coordinates. constant marks a
      // line whose ends share an x, where no slope exists.
      if (!horizontalSource) {
         if (majorEnd != major) {
            m = (double) (minorEnd - minor) / (majorEnd - major);
            bInt = minor - major * m;
         } else {
            constant = true;
            bInt = 0.0;
         }
      } else if (minorEnd != minor) {
         m = (double) (majorEnd - major) / (minorEnd - minor);
         bInt = major - minor * m;
      } else {
         constant = true;
         bInt = 0.0;
      }

      // Pixel offsets of the two neighbours in frameData, one row per unit of y, plus the x
      // offset.
      int offset = sampleStep;
      int neighbour1 = rowStride * offsetY1 + offsetX1;
      int neighbour2 = rowStride * offsetY2 + offsetX2;
      int lastRow = height - 1;
      int lastColumn = width - 1;

      outerLine.startX = centerLine.startX + offset;
      outerLine.startY = centerLine.startY + offset;
      outerLine.endX = centerLine.endX + offset;
      outerLine.endY = centerLine.endY + offset;
      innerLine.startX = centerLine.startX - offset;
      innerLine.startY = centerLine.startY - offset;
      innerLine.endX = centerLine.endX - offset;
      innerLine.endY = centerLine.endY - offset;

      int step = -1;

      if (horizontalSource) {
         int start2;
         // A line starting at or before the frame edge is clipped to start at index 1. The minor
         // coordinate there is recomputed from the line equation, and an end past the frame is
         // clipped the same way.
         if (major <= 0) {
            if (!constant) {
               start2 = (int) ((1 - bInt) / m);
            } else {
               start2 = minor;
            }
            major = 1;
         } else {
            start2 = minor;
         }
         if (majorEnd > height) {
            majorEnd = height;
            if (!constant) {
               minorEnd = (int) ((majorEnd - bInt) / m);
            }
         }
         int range = majorEnd - major;
         int step2 = minorEnd - start2;
         if (minorEnd < start2) {
            step2 = start2 - minorEnd;
         } else {
            step = 1;
         }
         // An error accumulator steps minor by one whenever accum drops below zero. For example,
         // range 10 and step2 5 take accum from 5 to 0, then to −5, so minor advances every second
         // step and the line climbs 1 in 2.
         float span = range;
         float accum = span / 2.0F;

         for (; major <= majorEnd; major++) {
            // Keeping major and minor strictly inside the frame lets the ±1 neighbour offsets in
            // neighbour1 and neighbour2 stay within frameData.
            if (major < lastRow && minor > 0 && minor < lastColumn) {
               int idx = rowStride * major + minor;
               centerLine.values[centerLine.sampleCount] = ((0xff & frameData[idx]) + (0xff & frameData[idx + neighbour1]) + (0xff & frameData[idx + neighbour2])) / 3;
               centerLine.sampleCount++;

               // The outer line's offset is positive, so only the upper bounds need checking. The
               // inner line's offset is negative, so only the lower bounds need checking.
               int a2 = major + offset;
               int b2 = minor + offset;
               if (a2 < lastRow && b2 < lastColumn) {
                  int idx2 = rowStride * a2 + b2;
                  outerLine.values[outerLine.sampleCount] = ((0xff & frameData[idx2]) + (0xff & frameData[idx2 + neighbour1]) + (0xff & frameData[idx2 + neighbour2])) / 3;
                  outerLine.sampleCount++;
               }

               int c2 = major - offset;
               int d2 = minor - offset;
               if (c2 > 0 && d2 > 0) {
                  int idx3 = rowStride * c2 + d2;
                  innerLine.values[innerLine.sampleCount] = ((0xff & frameData[idx3]) + (0xff & frameData[idx3 + neighbour1]) + (0xff & frameData[idx3 + neighbour2])) / 3;
                  innerLine.sampleCount++;
               }
            }

            accum -= (float) step2;
            if (accum < 0.0F) {
               minor += step;
               accum += span;
            }
         }
      } else {
         int start2;
         if (major <= 0) {
            if (!constant) {
               start2 = (int) (1 * m + bInt);
            } else {
               start2 = minor;
            }
            major = 1;
         } else {
            start2 = minor;
         }
         if (majorEnd > width) {
            majorEnd = width;
            if (!constant) {
               minorEnd = (int) (m * majorEnd + bInt);
            }
         }

         int range = majorEnd - major;
         int step2 = minorEnd - start2;
         if (minorEnd < start2) {
            step2 = start2 - minorEnd;
         } else {
            step = 1;
         }
         float span = range;
         float accum = span / 2.0F;

         for (; major <= majorEnd; major++) {
            if (major < lastColumn && minor > 0 && minor < lastRow) {
               int pos = rowStride * minor + major;
               centerLine.values[centerLine.sampleCount] = ((0xff & frameData[pos]) + (0xff & frameData[pos + neighbour1]) + (0xff & frameData[pos + neighbour2])) / 3;
               centerLine.sampleCount++;

               int a2 = major + offset;
               int b2 = minor + offset;
               if (a2 < lastColumn && b2 < lastRow) {
                  int idx2 = rowStride * b2 + a2;
                  outerLine.values[outerLine.sampleCount] = ((0xff & frameData[idx2]) + (0xff & frameData[idx2 + neighbour1]) + (0xff & frameData[idx2 + neighbour2])) / 3;
                  outerLine.sampleCount++;
               }

               int c2 = major - offset;
               int d2 = minor - offset;
               if (c2 > 0 && d2 > 0) {
                  int idx3 = rowStride * d2 + c2;
                  innerLine.values[innerLine.sampleCount] = ((0xff & frameData[idx3]) + (0xff & frameData[idx3 + neighbour1]) + (0xff & frameData[idx3 + neighbour2])) / 3;
                  innerLine.sampleCount++;
               }
            }

            accum -= (float) step2;
            if (accum < 0.0F) {
               minor += step;
               accum += span;
            }
         }
      }
   }

   /**
    * Column counterpart of sampleRow. It moves down by rowStride per row with the same sticky edge
    * rule and flags the samples as vertical through the last addSample argument.
    */
   protected void sampleColumnInto(int col, ScanLine out)
   {
      out.startX = col;
      int y = 0;
      out.startY = 0;
      out.endX = col;
      out.endY = height;
      out.reset();

      int index = col;
      int prev = 0;
      int edge = 0;

      while (y < height) {
         int value = 0xff & frameData[index];
         edge = prev - value > threshold ? 2 : value - prev > threshold ? 1 : edge;
         out.addSample(edge, this, col, y, tolerance, true);
         index += rowStride;
         ++y;
         prev = value;
      }

      out.finish();
   }

   /**
    * Same test as hasBarPattern, run down the column x, every second pixel.
    */
   protected boolean isColumnValid(int x)
   {
      int driftLimit = (int) (8 * 1.4F);
      int negativeDriftLimit = -driftLimit;
      int previous = frameData[x] & 0xff;
      int rowStride = this.rowStride;
      int y = 2;
      int step = rowStride * 2;
      int bestCount = 0;
      int falling = 0;
      int rising = 0;
      int drift = 0;
      int flatRun = 0;
      int edgeCount = 0;

      while (y < height) {
         // x becomes the running byte index and is advanced before each read, so the samples come
         // from rows 2, 4, 6 and so on of the column.
         x += step;
         int value = frameData[x] & 0xff;
         int diff = value - previous;
         if (diff <= 8 && diff >= -8) {
            if (falling != 0 || rising != 0) {
               drift += diff;
               flatRun++;
               if (drift > driftLimit || drift < negativeDriftLimit || flatRun > tolerance) {
                  if (edgeCount > bestCount) {
                     if (edgeCount > 4) {
                        return true;
                     }
                     bestCount = edgeCount;
                     falling = 0;
                     rising = 0;
                     edgeCount = 0;
                  } else {
                     falling = 0;
                     rising = 0;
                  }
               }
            }
         } else {
            if (diff > 0) {
               if (rising != 0 && edgeCount > bestCount) {
                  if (edgeCount > 4) {
                     return true;
                  }
                  bestCount = edgeCount;
                  edgeCount = 0;
               }
               if (falling != 0) {
                  edgeCount++;
               }
               rising = 1;
               falling = 0;
            } else {
               if (falling != 0 && edgeCount > bestCount) {
                  if (edgeCount > 4) {
                     return true;
                  }
                  bestCount = edgeCount;
                  edgeCount = 0;
               }
               falling = 1;
               rising = 0;
            }
            drift = 0;
            flatRun = 0;
         }
         y += 2;
         previous = value;
      }

      return bestCount > 4;
   }
   
   /**
    * Row counterpart of tryColumn. A row must pass hasBarPattern before it is sampled, and any
    * candidates go to trySegment.
    */
   protected boolean tryRow(int idx, int row, int step) {
      ScanLine line = horizontalLines[idx];
      if (hasBarPattern(row)) {
         line.kind = (idx % 3 == phase) ? 5 : 6;
         sampleRow(row, line);
         if (line.candidateCount > 0) {
            if (trySegment(line)) {
               return true;
            }
         } else {
            // Same retry as tryColumn, shifting by step/10 rows.
            if (line.strength > 3) {
               int nextRow = row + step / 10;
               if (nextRow < height) {
                  sampleRow(nextRow, line);
                  if (line.candidateCount > 0 && trySegment(line)) {
                     return true;
                  }
               }
            }
         }
      }
      return false;
   }

   public String getDecodedText(int i)
   {
      return decoder.textAt(i);
   }

   /**
    * Runs up to two passes over the current frame. Each pass probes rows in three rounds, coarse
    * top, coarse bottom and then fine middle, and then the same for columns unless a row already
    * produced a result. Probing stops at the first hit. The pass loop ends as soon as anything was
    * read. Afterwards the history filter and the listener callback run.
    */
   protected void processFrame()
   {
      resultFound = false;
      locked = false;
      // For example, frameLength 307200 with rowStride 640 gives a 640 × 480 frame.
      width = rowStride;
      height = frameLength / rowStride;
      
      phase++;
      if (phase >= 3)
        phase = 0;

      int shortSide = width;
      int longSide = height;
      int rowSlots = 17;
      int columnSlots = 10;
      // The longer dimension gets 17 probe slots and the shorter gets 10. A 640 × 480 frame has 10
      // row slots and 17 column slots, sampleStep 4 and tolerance 16.
      if (shortSide > longSide) {
         shortSide = height;
         columnSlots = 17;
         rowSlots = 10;
      }

      sampleStep = shortSide / 100;
      tolerance = shortSide / 30;

      int halfHeight = height / 2;
      int halfWidth = width / 2;
      currentResult = null;
      foundThisPass = false;
      boolean columnFound = false;
      int pass = 0;

      while (pass < 2)
      {
         // On a 480-row frame with 10 row slots: rowSpacing is 48 and fineRowSpacing is 40. Coarse
         // rows with hPhase 0 are 24 and 72, then 360 and 408 in the bottom half; fine rows start
         // at 140 and step by 40 through slots 2 to 7.
         int rowSpacing = halfHeight / 5;
         int fineRowSpacing = halfHeight / (rowSlots - 4);
         int rowPos = rowSpacing / 2 + hPhase;
         if (rowPos >= rowSpacing) {
            rowPos -= rowSpacing;
         }

         if (pass > 0 || !skipFirstPass)
         {
            boolean hit = false;
            for (int slot = 0; slot < 2; slot++) {
               if (tryRow(slot, rowPos, rowSpacing)) {
                  hit = true;
                  break;
               }
               rowPos += rowSpacing;
               if (rowPos >= height) {
                  break;
               }
            }

            if (!hit) {
               int firstSlot = rowSlots - 2;
               int pos = rowPos + halfHeight;
               for (int slot = firstSlot; slot < rowSlots; slot++) {
                  if (tryRow(slot, pos, rowSpacing)) {
                     hit = true;
                     break;
                  }
                  pos += rowSpacing;
                  if (pos >= height) {
                     break;
                  }
               }

               if (!hit) {
                  int finePos = fineRowSpacing / 2 + hPhase2;
                  if (finePos >= fineRowSpacing) {
                     finePos -= fineRowSpacing;
                  }
                  int scanPos = finePos + halfHeight / 2;
                  for (int slot = 2; slot < firstSlot && !tryRow(slot, scanPos, fineRowSpacing); slot++) {
                     scanPos += fineRowSpacing;
                     if (scanPos >= height) {
                        break;
                     }
                  }
               }
            }
         }

         // With nothing found, the phases move by a sixth of the spacing (8 rows for spacing 48)
         // to cover new lines. After a hit they move by one pixel. Both wrap within their spacing.
         boolean rowFound = foundThisPass;
         if (!rowFound) {
            hPhase += rowSpacing / 6;
            if (hPhase >= rowSpacing) {
               hPhase -= rowSpacing;
            }
            hPhase2 += fineRowSpacing / 6;
            if (hPhase2 >= fineRowSpacing) {
               hPhase2 -= fineRowSpacing;
            }
         } else {
            hPhase++;
            if (hPhase >= rowSpacing) {
               hPhase -= rowSpacing;
            }
            hPhase2++;
            if (hPhase2 >= fineRowSpacing) {
               hPhase2 -= fineRowSpacing;
            }
         }
         foundThisPass = false;

         // Columns are probed only when no row produced a reported result in this pass.
         if (currentResult == null)
         {
            int colSpacing = halfWidth / 5;
            int fineColSpacing = halfWidth / (columnSlots - 4);
            int colPos = colSpacing / 2 + vPhase;
            if (colPos >= colSpacing) {
               colPos -= colSpacing;
            }

            boolean colHit = false;
            for (int slot = 0; slot < 2; slot++) {
               if (tryColumn(slot, colPos, colSpacing)) {
                  colHit = true;
                  break;
               }
               colPos += colSpacing;
               if (colPos >= width) {
                  break;
               }
            }

            if (!colHit) {
               int firstSlot = columnSlots - 2;
               int pos = colPos + halfWidth;
               for (int slot = firstSlot; slot < columnSlots; slot++) {
                  if (tryColumn(slot, pos, colSpacing)) {
                     colHit = true;
                     break;
                  }
                  pos += colSpacing;
                  if (pos >= width) {
                     break;
                  }
               }

               if (!colHit) {
                  int finePos = fineColSpacing / 2 + vPhase2;
                  if (finePos >= fineColSpacing) {
                     finePos -= fineColSpacing;
                  }
                  int scanPos = finePos + halfWidth / 2;
                  for (int slot = 2; slot < firstSlot && !tryColumn(slot, scanPos, fineColSpacing); slot++) {
                     scanPos += fineColSpacing;
                     if (scanPos >= width) {
                        break;
                     }
                  }
               }
            }

            columnFound = foundThisPass;
            if (!columnFound) {
               vPhase += colSpacing / 6;
               if (vPhase >= colSpacing) {
                  vPhase -= colSpacing;
               }
               vPhase2 += fineColSpacing / 6;
               if (vPhase2 >= fineColSpacing) {
                  vPhase2 -= fineColSpacing;
               }
            } else {
               vPhase++;
               if (vPhase >= colSpacing) {
                  vPhase -= colSpacing;
               }
               vPhase2++;
               if (vPhase2 >= fineColSpacing) {
                  vPhase2 -= fineColSpacing;
               }
            }
            rowSlots = columnSlots;
         }

         if (!columnFound && !rowFound) {
            trackingPending = false;
         } else {
            trackingPending = true;
         }
         pass++;
         if (currentResult != null || resultFound) {
            break;
         }
      }

      // With no reported result, locked is cleared so that lastLine keeps its previous end points.
      if (currentResult == null) {
         locked = false;
      } else {
         if (!history.accept(currentResult)) {
            currentResult = null;
         }
         history.add(currentResult);
      }

      if (locked) {
         lastLine.startX = centerLine.startX;
         lastLine.startY = centerLine.startY;
         lastLine.endX = centerLine.endX;
         lastLine.endY = centerLine.endY;
      }

      // The last argument is true when nothing at all was decoded in the frame.
      if (listener != null) {
         listener.onBarcodeResult(currentResult, resultType, frameRotation, !resultFound);
      }
   }

   /**
    * Checks that the straight path between the two points never brightens by more than threshold
    * from one sample to the next; drops of any size pass. It walks the longer axis with an error
    * accumulator, from the lower end to the higher one. An end point outside the frame fails at
    * once, while the start point is not bounds-checked.
    */
   protected boolean traceLine(int startX, int startY, int endX, int endY)
   {
      if (endX < 0) {
         return false;
      }
      if (endY < 0) {
         return false;
      }
      if (endX >= width) {
         return false;
      }
      if (endY >= height) {
         return false;
      }

      int majorDelta = endX - startX;
      int dY = endY - startY;
      int majorStart;
      int minor;
      int minorDelta;
      int majorEnd;
      int minorEnd;
      boolean steep;

      if ((dY < 0 ? -dY : dY) > (majorDelta < 0 ? -majorDelta : majorDelta)) {
         majorStart = startY;
         minor = startX;
         minorDelta = majorDelta;
         majorDelta = dY;
         steep = true;
         majorEnd = endY;
         minorEnd = endX;
      } else {
         majorStart = startX;
         minor = startY;
         minorDelta = dY;
         steep = false;
         majorEnd = endX;
         minorEnd = endY;
      }

      // afterwards majorEnd is the lower major coordinate and minor belongs to it
      if (majorStart > majorEnd) {
         majorDelta = majorStart - majorEnd;
         minorDelta = minor - minorEnd;
         int swap = minor;
         minor = minorEnd;
         minorEnd = swap;
      } else {
         int swap = majorStart;
         majorStart = majorEnd;
         majorEnd = swap;
      }

      int step;
      // The minor step direction follows the sign of the minor change, and minorDelta is kept
      // positive for the accumulator.
      if (minorEnd < minor) {
         minorDelta = minor - minorEnd;
         step = -1;
      } else {
         step = 1;
      }

      float span = majorDelta;
      float half = span / 2.0F;

      if (steep) {
         sample.value = frameData[rowStride * majorEnd + minor] & 0xff;
         int previous = sample.value;
         float slope = minorDelta;
         float accum = half - slope;
         // The first accumulator step is applied before the loop, because the first pixel was read
         // outside it.
         if (accum < 0.0F) {
            minor += step;
            accum += span;
         }
         int pos = majorEnd + 1;
         if (pos > majorStart) {
            return true;
         }
         for (; pos <= majorStart; pos++) {
            sample.value = frameData[rowStride * pos + minor] & 0xff;
            if (sample.value - previous > threshold) {
               return false;
            }
            previous = sample.value;
            accum -= slope;
            if (accum < 0.0F) {
               minor += step;
               accum += span;
            }
         }
         return true;
      }

      sample.value = frameData[rowStride * minor + majorEnd] & 0xff;
      int previous = sample.value;
      float slope = minorDelta;
      float accum = half - slope;
      if (accum < 0.0F) {
         minor += step;
         accum += span;
      }
      int pos = majorEnd + 1;
      if (pos > majorStart) {
         return true;
      }
      for (; pos <= majorStart; pos++) {
         sample.value = frameData[rowStride * minor + pos] & 0xff;
         if (sample.value - previous > threshold) {
            return false;
         }
         previous = sample.value;
         accum -= slope;
         if (accum < 0.0F) {
            minor += step;
            accum += span;
         }
      }
      return true;
   }

   /**
    * Uses the same walk as traceLine, but returns how many samples precede the first rise above
    * threshold, counting the first pixel. With threshold 8, samples 50, 52, 51, 90 give 3. An end
    * point outside the frame gives 0.
    */
   protected int countRun(int startX, int startY, int endX, int endY)
   {
      int count = 0;
      if (endX < 0) {
         return 0;
      }
      if (endY < 0) {
         return 0;
      }
      if (endX >= width) {
         return 0;
      }
      if (endY >= height) {
         return 0;
      }

      int majorDelta = endX - startX;
      int dY = endY - startY;
      int step = 1;
      int majorStart;
      int minor;
      int minorDelta;
      int majorEnd;
      int minorEnd;
      boolean steep;

      if ((dY < 0 ? -dY : dY) > (majorDelta < 0 ? -majorDelta : majorDelta)) {
         majorStart = startY;
         minor = startX;
         minorDelta = majorDelta;
         majorDelta = dY;
         steep = true;
         majorEnd = endY;
         minorEnd = endX;
      } else {
         majorStart = startX;
         minor = startY;
         minorDelta = dY;
         steep = false;
         majorEnd = endX;
         minorEnd = endY;
      }

      // afterwards majorEnd is the lower major coordinate and minor belongs to it
      if (majorStart > majorEnd) {
         majorDelta = majorStart - majorEnd;
         minorDelta = minor - minorEnd;
         int swap = minor;
         minor = minorEnd;
         minorEnd = swap;
      } else {
         int swap = majorStart;
         majorStart = majorEnd;
         majorEnd = swap;
      }

      int previous = -1;
      if (minorEnd < minor) {
         minorDelta = minor - minorEnd;
         step = -1;
      }

      float span = majorDelta;
      float accum = span / 2.0F;

      if (steep) {
         for (; majorEnd <= majorStart; majorEnd++) {
            sample.value = frameData[rowStride * majorEnd + minor] & 0xff;
            if (previous >= 0 && sample.value - previous > threshold) {
               return count;
            }
            previous = sample.value;
            count++;
            accum -= (float) minorDelta;
            if (accum < 0.0F) {
               minor += step;
               accum += span;
            }
         }
      } else {
         for (; majorEnd <= majorStart; majorEnd++) {
            sample.value = frameData[rowStride * minor + majorEnd] & 0xff;
            if (previous >= 0 && sample.value - previous > threshold) {
               return count;
            }
            previous = sample.value;
            count++;
            accum -= (float) minorDelta;
            if (accum < 0.0F) {
               minor += step;
               accum += span;
            }
         }
      }
      return count;
   }

   /**
    * Corner getters return -1 unless tracker.lost is set.
    */
   public int getCornerX0()
   {
      if (!tracker.lost)
      {
         return -1;
      }
      return tracker.p1x;
   }

   public int getCornerY0()
   {
      if (!tracker.lost)
      {
         return -1;
      }
      return tracker.p1y;
   }

   public int getCornerX1()
   {
      if (!tracker.lost)
      {
         return -1;
      }
      return tracker.p2x;
   }

   public int getCornerY1()
   {
      if (!tracker.lost)
      {
         return -1;
      }
      return tracker.p2y;
   }

   public int getCornerX2()
   {
      if (!tracker.lost)
      {
         return -1;
      }
      return tracker.p3x;
   }

   public int getCornerY2()
   {
      if (!tracker.lost)
      {
         return -1;
      }
      return tracker.p3y;
   }

   public int getCornerX3()
   {
      if (!tracker.lost)
      {
         return -1;
      }
      return tracker.p4x;
   }

   public int getCornerY3()
   {
      if (!tracker.lost)
      {
         return -1;
      }
      return tracker.p4y;
   }

   public int getMinX()
   {
      if (!tracker.lost)
      {
         return -1;
      }
      return tracker.minX;
   }

   public int getMinY()
   {
      if (!tracker.lost)
      {
         return -1;
      }
      return tracker.minY;
   }

   public int getMaxX()
   {
      if (!tracker.lost)
      {
         return -1;
      }
      return tracker.maxX;
   }

   public int getMaxY()
   {
      if (!tracker.lost)
      {
         return -1;
      }
      return tracker.maxY;
   }

   /**
    * True exactly when the corner and bounds getters return tracker values instead of −1.
    */
   public boolean hasResult()
   {
      return tracker.lost;
   }

   public int getBoxColor()
   {
      return tracker.boxColor;
   }

   public String getResultText()
   {
      return tracker.label;
   }

   /**
    * Decays the tracked result, and asks for a redraw only when that decay cleared tracker.lost.
    */
   public void clearResult()
   {
      if (!tracker.lost) {
         return;
      }

      tracker.tick();

      if (!tracker.lost && listener != null) {
         listener.refresh();
      }
   }
   
   /**
    * Worker body. It holds threadLock for its whole run at video thread priority. It polls the
    * queue and waits when the queue is empty. Otherwise it loads one frame's data and settings
    * into the fields, processes it and recycles the slot. A RuntimeException from processFrame
    * drops only that frame, while any other Throwable ends the loop, after which waiters on
    * threadLock are notified.
    */
   protected void workerLoop()
   {
      FrameData fd = null;

      synchronized (threadLock)
      {
         try
         {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_VIDEO);
            
            while (running)
            {
               fd = frameQueue.poll();
               if (fd == null)
               {
                  frameQueue.await();
               }
               else
               {
                  frameLength = fd.length;
                  // frameData refers to the slot's own array rather than a copy. That is why the
                  // slot is recycled only after processFrame returns.
                  frameData = fd.data;
                  vPhase = fd.vPhase;
                  hPhase = fd.hPhase;
                  vPhase2 = fd.vPhase2;
                  hPhase2 = fd.hPhase2;
                  skipFirstPass = fd.skipFirst;
                  frameRotation = fd.rotation;
                  // threshold is static, so this per-frame setting affects every instance.
                  threshold = 8;
                  if (fd.fine)
                  {
                     threshold = 17;
                  }
                  try
                  {
                     processFrame();
                  }
                  catch (RuntimeException e)
                  {
                     // A frame that fails is dropped; the worker goes on with the next one.
                     e.printStackTrace();
                  }
                  frameQueue.recycle();
                  frameReady = false;
               }
            }
         }
         catch (Throwable e)
         {
            e.printStackTrace();
            System.out.println("exception fuck!!!");
         }
         threadLock.notifyAll();
      }
   }

   /**
    * Thread whose body is a DecodeRunnable, and so workerLoop.
    */
   protected class DecodeThread extends Thread {
      
      public DecodeThread()
      {
         super(new DecodeRunnable());
      }
   }
   
   /**
    * Adapter that runs workerLoop of the enclosing scanner on the worker thread.
    */
   protected class DecodeRunnable implements Runnable {

      @Override
      public void run(){
         workerLoop();
      }
   }

}
