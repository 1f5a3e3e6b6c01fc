package com.belsarix.barcodescansdk;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitArray;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.oned.Code39Reader;
import com.google.zxing.oned.EAN13Reader;
import com.google.zxing.oned.EAN8Reader;
import com.google.zxing.oned.ITFReader;
import com.google.zxing.oned.OneDReader;
import com.google.zxing.oned.UPCEReader;

/**
 * Decodes the segments of a ScanLine in both directions with ZXing's row readers, and tells
 * BarcodeScanner the symbology (BarcodeDrawer.TYPE_* numbers) and the segments the symbol covers.
 */
public class ScanDecoder
{
   private static final String[] NAMES = {
      "EAN-13", "EAN-8", "UPC-A", "UPC-E", "Code 128", "Code 39", "Interleaved 2 of 5"
   };
   /** Segments from which a line that fails to decode still looks like bars. */
   private static final int BAR_SEGMENTS = 20;

   public int     symbolType = 0;
   public int     lineX = -1;
   public int     lineY = -1;
   public boolean needsAlternate = false;
   public boolean retryRequested = false;
   public boolean ambiguous = false;
   private int    minLength = 0;
   private final OneDReader[] readers = {
      new EAN13Reader(), new EAN8Reader(), new UPCEReader(),
      new Code128Reader(), new Code39Reader(), new ITFReader()
   };

   /** With enable set, reads shorter than count characters are dropped. */
   public void setMode(boolean enable, int count)
   {
      minLength = enable ? count : 0;
   }

   public String textAt(int type)
   {
      return (type >= 0 && type < NAMES.length) ? NAMES[type] : "";
   }

   /** The decoder has no other form of the text, so there is none to show beside it. */
   public String transform(String text, int type)
   {
      return null;
   }

   public String decodeLine(ScanLine line)
   {
      ambiguous = false;
      int size = 0;
      for (int i = 0; i < line.segmentCount; ++i) {
         size += line.segments[i].length;
      }
      if (size == 0) {
         return null;
      }
      BitArray row = new BitArray(size);
      int pos = 0;
      for (int i = 0; i < line.segmentCount; ++i) {
         ScanLine.Segment segment = line.segments[i];
         if (segment.dark && segment.length > 0) {
            row.setRange(pos, pos + segment.length);
         }
         pos += segment.length;
      }
      for (int pass = 0; pass < 2; ++pass) {
         for (OneDReader reader : readers) {
            Result result;
            try {
               result = reader.decodeRow(0, row, null);
            } catch (ReaderException e) {
               continue;
            }
            String text = result.getText();
            if (text.length() < minLength) {
               continue;
            }
            symbolType = typeOf(result.getBarcodeFormat());
            if (symbolType == 0 && text.length() == 13 && text.charAt(0) == '0') {
               symbolType = 2;
               text = text.substring(1);
            }
            ResultPoint[] points = result.getResultPoints();
            float first = points[0].getX();
            float last = points[points.length - 1].getX();
            if (pass == 1) {
               first = size - first;
               last = size - last;
            }
            findSymbol(line, (int) Math.min(first, last), (int) Math.max(first, last));
            return text;
         }
         row.reverse();
      }
      needsAlternate = line.segmentCount >= BAR_SEGMENTS;
      return null;
   }

   private static int typeOf(BarcodeFormat format)
   {
      switch (format) {
         case EAN_8: return 1;
         case UPC_E: return 3;
         case CODE_128: return 4;
         case CODE_39: return 5;
         case ITF: return 6;
         default: return 0;
      }
   }

   /**
    * Sets lineX and lineY to the first dark segment and one past the last dark segment of the
    * symbol whose guards lie at sample positions first and last: from the guards outwards, the
    * symbol ends at a space wider than any between them.
    */
   private void findSymbol(ScanLine line, int first, int last)
   {
      int from = segmentAt(line, first);
      int to = segmentAt(line, last);
      int widest = 0;
      for (int i = from; i <= to; ++i) {
         if (!line.segments[i].dark && line.segments[i].length > widest) {
            widest = line.segments[i].length;
         }
      }
      while (from > 0 && (line.segments[from - 1].dark || line.segments[from - 1].length <= widest)) {
         from--;
      }
      while (to < line.segmentCount - 1 && (line.segments[to + 1].dark || line.segments[to + 1].length <= widest)) {
         to++;
      }
      lineX = line.segments[from].dark ? from : from + 1;
      lineY = line.segments[to].dark ? to + 1 : to;
   }

   private static int segmentAt(ScanLine line, int position)
   {
      int end = 0;
      for (int i = 0; i < line.segmentCount; ++i) {
         end += line.segments[i].length;
         if (position < end) {
            return i;
         }
      }
      return line.segmentCount - 1;
   }
}
