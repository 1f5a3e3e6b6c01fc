/*
 * Renders EAN-13 bar codes onto an Android Canvas. setData parses the input as a number, spreads
 * it over 13 digits and overwrites the last one with a computed check digit. setBounds derives the
 * module width from 95 code modules plus a 10-module margin on each side. draw then paints a white
 * background and the bars: a start guard, six left digits whose odd or even patterns are chosen by
 * the first digit, a centre guard, six right digits and an end guard, with each numeral printed
 * under its bars.
 */
package com.belsarix.barcodegenerator;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

public class Ean13Barcode extends BarcodeEncoder
{
    /**
     * Seven modules of one digit's code, as drawn by drawDigit: 1 is a dark module and 0 a light
     * one.
     */
    static class DigitPattern
    {
        int[]   bars    = { 0, 0, 0, 0, 0, 0, 0 };
        int     digit   = 0;


        DigitPattern(int dig, int a, int b, int c, int d, int e, int f, int g)
        {
            digit   = dig;
            bars[0] = a;
            bars[1] = b;
            bars[2] = c;
            bars[3] = d;
            bars[4] = e;
            bars[5] = f;
            bars[6] = g;
        }
    }

    /**
     * Six flags for the six left-half digits: 0 selects oddPatterns and any other value selects
     * evenPatterns.
     */
    static class ParityPattern
    {
        int[]       parities    = { 0, 0, 0, 0, 0, 0 };

        ParityPattern(int a, int b, int c, int d, int e, int f)
        {
            parities[0] = a;
            parities[1] = b;
            parities[2] = c;
            parities[3] = d;
            parities[4] = e;
            parities[5] = f;
        }
    }

    private DigitPattern[]    oddPatterns =
    {
        new DigitPattern(0, 0, 0, 0, 1, 1, 0, 1),
        new DigitPattern(1, 0, 0, 1, 1, 0, 0, 1),
        new DigitPattern(2, 0, 0, 1, 0, 0, 1, 1),
        new DigitPattern(3, 0, 1, 1, 1, 1, 0, 1),
        new DigitPattern(4, 0, 1, 0, 0, 0, 1, 1),
        new DigitPattern(5, 0, 1, 1, 0, 0, 0, 1),
        new DigitPattern(6, 0, 1, 0, 1, 1, 1, 1),
        new DigitPattern(7, 0, 1, 1, 1, 0, 1, 1),
        new DigitPattern(8, 0, 1, 1, 0, 1, 1, 1),
        new DigitPattern(9, 0, 0, 0, 1, 0, 1, 1),
    };

    private DigitPattern[]    evenPatterns =
    {
        new DigitPattern(0, 0, 1, 0, 0, 1, 1, 1),
        new DigitPattern(1, 0, 1, 1, 0, 0, 1, 1),
        new DigitPattern(2, 0, 0, 1, 1, 0, 1, 1),
        new DigitPattern(3, 0, 1, 0, 0, 0, 0, 1),
        new DigitPattern(4, 0, 0, 1, 1, 1, 0, 1),
        new DigitPattern(5, 0, 1, 1, 1, 0, 0, 1),
        new DigitPattern(6, 0, 0, 0, 0, 1, 0, 1),
        new DigitPattern(7, 0, 0, 1, 0, 0, 0, 1),
        new DigitPattern(8, 0, 0, 0, 1, 0, 0, 1),
        new DigitPattern(9, 0, 0, 1, 0, 1, 1, 1),
    };

    /**
     * All three tables are indexed by digit value. Each right pattern is the module-by-module
     * inverse of the odd pattern for the same digit, and each even pattern is that right pattern
     * reversed.
     */
    private DigitPattern[]    rightPatterns =
    {
        new DigitPattern(0, 1, 1, 1, 0, 0, 1, 0),
        new DigitPattern(1, 1, 1, 0, 0, 1, 1, 0),
        new DigitPattern(2, 1, 1, 0, 1, 1, 0, 0),
        new DigitPattern(3, 1, 0, 0, 0, 0, 1, 0),
        new DigitPattern(4, 1, 0, 1, 1, 1, 0, 0),
        new DigitPattern(5, 1, 0, 0, 1, 1, 1, 0),
        new DigitPattern(6, 1, 0, 1, 0, 0, 0, 0),
        new DigitPattern(7, 1, 0, 0, 0, 1, 0, 0),
        new DigitPattern(8, 1, 0, 0, 1, 0, 0, 0),
        new DigitPattern(9, 1, 1, 1, 0, 1, 0, 0),
    };


    protected Rect            bounds          = new Rect();
    protected RectF           barRect         = new RectF();
    protected Rect            textBounds      = new Rect();

    private   float           moduleWidth     = 1;
    private   float           barHeight       = 1;
    private   float           spareScale      = 1;
    private   float           textSize        = 1;
    private   float           spareOffset     = 0;
    private   float           leftOffset      = 0;

    /**
     * Indexed by digits[0]. Row 0 is all zeros, so a leading 0 draws every left digit with
     * oddPatterns.
     */
    private   ParityPattern[]   parityTable   =
    {
        new ParityPattern(0, 0, 0, 0, 0, 0),
        new ParityPattern(0, 0, 1, 0, 1, 1),
        new ParityPattern(0, 0, 1, 1, 0, 1),
        new ParityPattern(0, 0, 1, 1, 1, 0),
        new ParityPattern(0, 1, 0, 0, 1, 1),
        new ParityPattern(0, 1, 1, 0, 0, 1),
        new ParityPattern(0, 1, 1, 1, 0, 0),
        new ParityPattern(0, 1, 0, 1, 0, 1),
        new ParityPattern(0, 1, 0, 1, 1, 0),
        new ParityPattern(0, 1, 1, 0, 1, 0)
    };

    private   DigitPattern    currentPattern  = null;
    /**
     * 3 start-guard modules, 42 for the left digits, 5 for the centre guard, 42 for the right
     * digits and 3 for the end guard make 95.
     */
    private   int             totalModules    = 95;
    /**
     * Margin on each side in modules, used only by setBounds.
     */
    private   int             quietModules    = 10;

    private   TextPaint       paint           = new TextPaint(0);
    /**
     * After a successful setData, digits[12] holds the check digit.
     */
    private   int[]           digits         = new int[13];

    protected String          text        = "";


    /**
     * Draws the two one-module bars of a guard, at modules 0 and 2 from left. They reach half a
     * textSize below the digit bars, down into the text band.
     */
    private void drawGuard(Canvas canvas, float left, float top)
    {
        barRect.left    = left;
        barRect.right   = left + moduleWidth;
        barRect.top     = top;
        barRect.bottom  = top + barHeight + (0.5f * textSize);

        canvas.drawRect(barRect, paint);

        barRect.left    = left + (moduleWidth * 2);
        barRect.right   = barRect.left + moduleWidth;

        canvas.drawRect(barRect, paint);
    }

    /**
     * Walks the seven modules, with left as the right edge of the current module. A light module
     * moves barRect.left past itself, and each dark module draws from that start to its own right
     * edge, so a run of dark modules is covered by growing, overlapping rects. For oddPatterns[0]
     * (0001101) this draws modules 3 to 4, then 3 to 5, then 6 to 7.
     */
    private void drawDigit(Canvas canvas, float left, float top, DigitPattern dp)
    {
        int        len      = dp.bars.length;
        boolean    dodraw   = false;

        barRect.left        = left;
        barRect.right       = left;
        barRect.top         = top;
        barRect.bottom      = top + barHeight;

        for (int i=0; i<len; i++)
        {
            left   += moduleWidth;

            boolean drawNow = true;

            if (dp.bars[i] != 1)
            {
                //  A space: flush a pending bar, then start the next bar after this module.
                if (dodraw)
                {
                    canvas.drawRect(barRect, paint);
                    drawNow = false;
                }
                else drawNow = dodraw;

                barRect.left  = left;
            }

            barRect.right = left;

            //  A bar module extends the current bar up to here and draws it.
            if (drawNow)
            {
                canvas.drawRect(barRect, paint);
                dodraw = false;
            }
            else dodraw = drawNow;
        }
    }

    /**
     * Reads only digits[0] to digits[11] from the shared array, weighting by 3 those in odd
     * positions counted from the right. It returns the digit that brings the weighted sum up to a
     * multiple of 10. For 590123412345 the odd sum is 22 and the even sum is 17, so 66 + 17 = 83
     * and the check digit is 7.
     */
    protected int computeChecksum(int zeroVal)
    {
        int     oddSum  = 0, evenSum = 0;
        int     len;
        int     i;
        int     pos     = 1;

        //  Positions are counted from the right, starting at the digit before the check digit.
        len = digits.length - 2;
        for (i=len, oddSum=0, evenSum=0; i>=0; i--, pos++)
        {
            int d = digits[i];

            if ((pos % 2) == 0)
                evenSum += d;
            else
                oddSum += d;
        }

        int sum =  (oddSum * 3) + evenSum;

        sum             = 10 - (sum % 10);
        // A sum already ending in 0 would give 10, so it is mapped to 0 to stay a single digit.
        if (sum == 10) sum = 0;

        return sum;
    }


    Ean13Barcode()
    {
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
    }


    @Override
    public String getEncodedData()
    {
        return text;
    }

    @Override
    public void draw(Canvas canvas)
    {
        paint.setColor(Color.WHITE);
        canvas.drawRect(bounds, paint);

        paint.setColor(Color.BLACK);

        float   left        = bounds.left;
        float   top         = bounds.top;
        float   bottom      = bounds.bottom;
        // right is the drawing cursor and starts after the left margin.
        float   right       = left + leftOffset;

        //  First digit.
        if (digits[0] != 0)
        {
            // The first digit has no bars of its own. When nonzero it is printed in the margin,
            // ending one module before the start guard; a zero is not printed.
            String  pref  = "" + digits[0];

            paint.getTextBounds(pref, 0, pref.length(), textBounds);

            canvas.drawText(pref, right - (moduleWidth + textBounds.width()), bottom, paint);
        }

        //  Draw first guard.
        drawGuard(canvas, right, top);

        //  Draw 6 digits using the odd or even pattern chosen by the first digit's parity.
        right += (moduleWidth * 3);

        // digits[0] picks the parity row, so it is encoded only through the choice of odd or even
        // patterns for the six left digits.
        ParityPattern parity = parityTable[digits[0]];
        DigitPattern dp;
        int          sym;

        for (int i=0; i<6; i++)
        {
            if (parity.parities[i] != 0)
                dp = evenPatterns[digits[i+1]];
            else
                dp = oddPatterns[digits[i+1]];

            //  Draw the symbol text.
            canvas.drawText(""+digits[i+1], right, bottom, paint);

            //  And the symbol.
            drawDigit(canvas, right, top, dp);

            //  Each symbol is seven moduleWidth wide.
            right += (moduleWidth * 7);
        }

        //  Draw second guard.
        right += moduleWidth;
        // The extra module puts the centre guard bars at modules 46 and 48, after 3 guard and 42
        // digit modules.
        drawGuard(canvas, right, top);

        //  Draw another 6 digits, this time right pattern.
        right += (moduleWidth * 3) + moduleWidth;

        // Right digits run from module 50 to 92, where the end guard draws its bars at 92 and 94.
        for (int i=0; i<6; i++)
        {
            sym = digits[i+7];
            dp  = rightPatterns[sym];

            canvas.drawText(""+sym, right, bottom, paint);
            drawDigit(canvas, right, top, dp);
            right += (moduleWidth * 7);
        }

        //  Draw last guard.
        drawGuard(canvas, right, top);
    }

    @Override
    public void setBounds(Rect rect)
    {
        if (rect == null) return;

        bounds.set(rect);

        float   w = bounds.width();
        float   h = bounds.height();

        //  Compute the scale needed to keep everything within the rect while
        //  keeping aspect ratio.
        float   wr  = w / (totalModules + (2 * quietModules));

        // The divisor is 115, so a 1150-pixel-wide rect gives a moduleWidth of 10. With a height
        // of 240, textSize is cut from 80 to 60, the bars are 180 high and the guards reach 210.
        moduleWidth = wr;

        //  Pick a character height to keep the bar code text proportional to the bar width.
        textSize  = moduleWidth * 8;

        //  But if the height won't accommodate the maxTextSize, just go large enough to fit
        //  in a quarter of the available rect height.
        float   maxTextSize = h / 4;

        if (textSize > maxTextSize)
            textSize = maxTextSize;

        //  Reserve enough space for the text below the bars.
        barHeight = h - textSize;

        //  The y position of the text is the bottom of the rect.
        paint.setTextSize(textSize);

        // 100 pixels in that example. The code then ends 1050 pixels in, which leaves the same
        // margin on the right.
        leftOffset = quietModules * (moduleWidth);

        paint.setStrokeWidth(moduleWidth / 2);
    }

    @Override
    public void setData(String s)
    {
        // text is cleared first, so input that cannot be parsed leaves empty text but keeps the
        // previous digits.
        text        = "";
        int         len         = digits.length;
        long        val         = 0;

        try
        {
            // Long.valueOf fails on null, non-numeric and out-of-range input, and then nothing
            // else changes.
            val = Long.valueOf(s);
        }
        catch (Throwable c)
        {
            return;
        }

        // Digits are filled from the right, so a short number is padded with leading zeros and
        // digits beyond the 13th are dropped. The input's last digit lands in digits[12], where
        // the check digit then replaces it, so "123" becomes ten zeros, then 1, 2 and a computed
        // check digit.
        for (int i=len-1; i>=0; i--)
        {
            digits[i] = (int) (val % 10);

            val /= 10;
        }

        int     checksum    = computeChecksum(digits[0]);

        digits[len-1] = checksum;

        StringBuilder sb  =   new StringBuilder();

        for (int i=0; i<len; i++)
            sb.append(digits[i]);

        text    = sb.toString();
    }

    @Override
    public int getLength() {return 13;}

    @Override
    public boolean isValid(String s)
    {
        // Null or empty input passes. Otherwise the string may hold at most 13 characters and must
        // parse as a non-negative long, which keeps setData from producing negative digits that
        // draw would use as table indices.
        if (s == null) return true;

        int len = s.length();

        if (len > 13) return false;

        if (len > 0)
        {
            try
            {
                long val = Long.valueOf(s);

                if (val < 0) return false;
            }
            catch (Throwable c)
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public int getQuietZoneWidth() {return 0;}

    @Override
    public int getBarcodeType() {
        return BarcodeDrawer.TYPE_EAN13;
    }

    @Override
    public boolean isFixedLength() {
        return true;
    }
}
