/*
 * Encodes and draws an eight-digit UPC-E barcode as a BarcodeEncoder. setData parses the text into
 * eight digits and overwrites the last one with a check digit computed from the twelve-digit form
 * that arrange builds. setBounds derives the module width, bar height and text size from the
 * target rectangle. draw uses those values with the digit-pattern and parity tables to paint the
 * guards, the six data digits and their printed numbers. isValid accepts empty or partial input of
 * up to eight digits that starts with 0 or 1.
 */
package com.belsarix.barcodegenerator;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

public class UpcEBarcode extends BarcodeEncoder {
    /**
     * The seven modules of one digit; drawDigitPattern draws a 1 as a dark module and a 0 as a
     * light one.
     */
    static class DigitPattern {
        int []modules = {0,0,0,0,0,0,0};
        int value = 0;
        DigitPattern(
                int digit,
                int s1, int s2,
                int s3, int s4,
                int s5, int s6,
                int s7)
        {
            value = digit;
            modules[0] = s1;
            modules[1] = s2;
            modules[2] = s3;
            modules[3] = s4;
            modules[4] = s5;
            modules[5] = s6;
            modules[6] = s7;
        }
    }

/*
Digit Left
 0    3211
 1    2221
 2    2122
 3    1411
 4    1132
 5    1231
 6    1114
 7    1312
 8    1213
 9    3112
 */
    private DigitPattern []leftPatterns =
            {
                    new DigitPattern(0, 0,0,0,1, 1,0,1),
                    new DigitPattern(1, 0,0,1,1, 0,0,1),
                    new DigitPattern(2, 0,0,1,0, 0,1,1),
                    new DigitPattern(3, 0,1,1,1, 1,0,1),
                    new DigitPattern(4, 0,1,0,0, 0,1,1),
                    new DigitPattern(5, 0,1,1,0, 0,0,1),
                    new DigitPattern(6, 0,1,0,1, 1,1,1),
                    new DigitPattern(7, 0,1,1,1, 0,1,1),
                    new DigitPattern(8, 0,1,1,0, 1,1,1),
                    new DigitPattern(9, 0,0,0,1, 0,1,1)
            };
    /**
     * Both digit tables are indexed by digit value, and draw takes each data digit's pattern from
     * one of them according to the parity row.
     */
    private DigitPattern []rightPatterns =
            {
                    new DigitPattern(0, 0,1,0,0, 1,1,1),
                    new DigitPattern(1, 0,1,1,0, 0,1,1),
                    new DigitPattern(2, 0,0,1,1, 0,1,1),
                    new DigitPattern(3, 0,1,0,0, 0,0,1),
                    new DigitPattern(4, 0,0,1,1, 1,0,1),
                    new DigitPattern(5, 0,1,1,1, 0,0,1),
                    new DigitPattern(6, 0,0,0,0, 1,0,1),
                    new DigitPattern(7, 0,0,1,0, 0,0,1),
                    new DigitPattern(8, 0,0,0,1, 0,0,1),
                    new DigitPattern(9, 0,0,1,0, 1,1,1),
            };
    /**
     * Six flags, one per data digit. A non-zero flag makes draw use rightPatterns for that digit,
     * and zero makes it use leftPatterns.
     */
    static class ParityPattern {
        int []parities = {0,0,0,0,0,0};
        ParityPattern(int s1, int s2, int s3, int s4, int s5, int s6)
        {
            parities[0] = s1;
            parities[1] = s2;
            parities[2] = s3;
            parities[3] = s4;
            parities[4] = s5;
            parities[5] = s6;
        }
    }

    protected Rect bounds = new Rect();
    protected RectF barRect = new RectF();
    protected Rect textBounds = new Rect();

    /**
     * Parity rows used when the first digit is 0, indexed by the check digit; leftGroupB is used
     * for any other first digit.
     */
    private ParityPattern []leftGroupA =
            {
                    new ParityPattern(1,1,1,0,0,0),
                    new ParityPattern(1,1,0,1,0,0),
                    new ParityPattern(1,1,0,0,1,0),
                    new ParityPattern(1,1,0,0,0,1),
                    new ParityPattern(1,0,1,1,0,0),
                    new ParityPattern(1,0,0,1,1,0),
                    new ParityPattern(1,0,0,0,1,1),
                    new ParityPattern(1,0,1,0,1,0),
                    new ParityPattern(1,0,1,0,0,1),
                    new ParityPattern(1,0,0,1,0,1),
            };
    private ParityPattern []leftGroupB =
            {
                    new ParityPattern(0,0,0,1,1,1),
                    new ParityPattern(0,0,1,0,1,1),
                    new ParityPattern(0,0,1,1,0,1),
                    new ParityPattern(0,0,1,1,1,0),
                    new ParityPattern(0,1,0,0,1,1),
                    new ParityPattern(0,1,1,0,0,1),
                    new ParityPattern(0,1,1,1,0,0),
                    new ParityPattern(0,1,0,1,0,1),
                    new ParityPattern(0,1,0,1,1,0),
                    new ParityPattern(0,1,1,0,1,0),
            };

       private DigitPattern lastPattern = null;

    /**
     * Geometry set by setBounds; these defaults apply only before it is called.
     */
    private float module = 1.0f;
    private float barHeight = 1.0f;
    private float unitScale = 1.0f;
    private float guardOverhang = 1.0f;
    private float leftOffset = 0;
    private float quietZoneWidth = 0;

    /**
     * Bar modules, matching draw: 3 for the start guard, 42 for the six digits and 6 for the
     * closing group.
     */
    private int contentModules = 51;
    /**
     * Quiet-zone modules on each side, used for the module width and quietZoneWidth;
     * getQuietZoneWidth reports a separate value.
     */
    private int quietZoneModules = 10;
    private TextPaint textPaint = new TextPaint(0);
    /**
     * Number-system digit, six data digits and check digit, in that order; encodedDigits holds the
     * twelve-digit expansion.
     */
    private int []digits = new int[8];
    private int []encodedDigits = {0,0,0,0,0,0,0,0,0,0,0,0};
    protected String text = "";


    UpcEBarcode() {
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public String getEncodedData() {
        return text;
    }

    /**
     * Draws bar, space, bar from left. Each is one module wide and extends half the overhang below
     * the digit bars.
     */
    private void drawGuardBar(Canvas canvas, float left, float top)
    {

        barRect.left = left;
        barRect.right = left + module;
        barRect.top = top;
        barRect.bottom = top + barHeight + guardOverhang * 0.5f;
        canvas.drawRect(barRect, textPaint);

        left += module * 2.0f;
        barRect.left = left;
        barRect.right = left + module;
        canvas.drawRect(barRect, textPaint);
    }

    /**
     * Walks the seven modules from left to right. A 1 draws a rectangle from the start of the
     * current dark run to that module's right edge, so consecutive 1s widen a single bar. A 0
     * moves the run start past itself. barRect.right starts equal to left, so nothing is drawn
     * before the first module.
     */
    private void drawDigitPattern(
            Canvas canvas, float left, float top, DigitPattern pattern)
    {
        int sz = pattern.modules.length;
        barRect.left = left;
        barRect.right = left;
        barRect.top = top;
        barRect.bottom = barRect.top + barHeight;
        boolean black = false;
        for( int i = 0; i < sz; ++i ) {
            left += module;
            if( pattern.modules[i] != 1 ) {
                if( black ) {
                    canvas.drawRect( barRect, textPaint );
                    black = false;
                }
                barRect.left = left;
            } else {
                black = true;
            }
            barRect.right = left;
            if( black ) {
                canvas.drawRect(barRect, textPaint);
                black = false;
            }
        }
    }

    /**
     * Draws three one-module bars at offsets 0, 2 and 4 with one-module gaps, at the same extended
     * height as the start guard.
     */
    private void drawCenterGuard(Canvas canvas, float left, float top)
    {
        barRect.left = left;
        barRect.right = left + module;
        barRect.top = top;
        barRect.bottom = top + barHeight + guardOverhang * 0.5f;
        canvas.drawRect(barRect, textPaint);

        left += module * 2.0f;
        barRect.left = left;
        barRect.right = left + module;
        canvas.drawRect(barRect, textPaint);

        left += module * 2.0f;
        barRect.left = left;
        barRect.right = left + module;
        canvas.drawRect(barRect, textPaint);
    }

    /**
     * Fills bounds with white, then draws the number-system digit in the left quiet zone, the
     * start guard, the six digits, the closing group and the check digit in the right quiet zone.
     */
    @Override
    public void draw(Canvas canvas) {
        textPaint.setColor(Color.WHITE);
        canvas.drawRect(bounds, textPaint);
        textPaint.setColor(Color.BLACK);
        float left = (float)bounds.left;
        float top = (float)bounds.top;
        float bottom = (float)bounds.bottom;

        left = left + quietZoneWidth;
        float digitSz = 0;
        float half_guard = guardOverhang * 0.5f;

        digitSz = module;
        String leftDigit = "" + digits[0];
        textPaint.getTextBounds(leftDigit, 0, leftDigit.length(), textBounds);
        float xpos = 0;
        // Right-aligns the first digit so it ends one module before the start guard.
        xpos = left - (textBounds.width() + digitSz);
        canvas.drawText(leftDigit, xpos, bottom - half_guard, textPaint);

        drawGuardBar(canvas, left, top);
        left += module * 3.0f;
        ParityPattern parPattern;
        // The first digit picks the parity group and the check digit picks the row, so digits[7]
        // must be 0 to 9; any other index throws.
        if( digits[0] == 0 ) {
            parPattern = leftGroupA[digits[7]];
        } else {
            parPattern = leftGroupB[digits[7]];
        }

        for( int i = 0; i < 6; ++i ) {
            DigitPattern pattern = parPattern.parities[i] != 0 ?
                    (rightPatterns[digits[i + 1]]) : (leftPatterns[digits[i + 1]]);
            // Each digit's number has its baseline on the bottom edge, in the band left below the
            // shorter digit bars.
            canvas.drawText("" + digits[i + 1], left, bottom, textPaint);
            drawDigitPattern(canvas, left, top, pattern);
            left += 7.0f * module;
        }
        // One space module comes before the three-bar group. Counting the start guard as module 0,
        // the bars land on modules 46, 48 and 50, which ends the 51 content modules.
        left += module;
        drawCenterGuard(canvas, left, top);

        // Six modules past the group start, which is module 52, just inside the right quiet zone.
        left += 6.0f * module;
        canvas.drawText( "" + digits[7], left, bottom - half_guard, textPaint);

    }

    /**
     * Splits the width into the content modules plus two quiet zones. For example, 710x200 gives
     * module 10 and overhang 80, capped at a quarter of the height to 50, so bar height is 150,
     * text size 50 and the quiet zone 100 pixels.
     */
    @Override
    public void setBounds(Rect bounds) {
        if( bounds == null ) return;
        this.bounds.set(bounds);

        float fwidth = this.bounds.width();
        float fheight = this.bounds.height();
        // Content modules plus a quiet zone on each side
        module = fwidth / (float)(contentModules + 2 * quietZoneModules);
        guardOverhang = module * 8.0f;
        float max_overhang = fheight / 4.0f;
        if( guardOverhang > max_overhang ) guardOverhang = max_overhang;
        barHeight = fheight - guardOverhang;
        textPaint.setTextSize(guardOverhang);
        quietZoneWidth = ((float)quietZoneModules) * module;

        textPaint.setStrokeWidth(module / 2.0f);
    }

    /**
     * Parses the whole string as a long and keeps its last eight decimal digits, padded with
     * leading zeros; the eighth digit is then replaced by the check digit. Text that does not
     * parse leaves text empty and digits unchanged. For example, 01234565 gives digits
     * 0,1,2,3,4,5,6,5 with check digit 5, while 1234 becomes 00001234 and its final 4 is replaced.
     */
    @Override
    public void setData(String data) {
        text = "";
        int len = digits.length;
        long val = 0;
        try {
            val = Long.valueOf(data);
        } catch (Throwable tr) {
            return ;
        }

        for( int cx = len - 1; cx >= 0; --cx ) {
            digits[cx] = (int) (val % 10);
            val /= 10;
        }

        digits[len - 1] = computeCheckDigit();

        StringBuilder builder = new StringBuilder();
        for( int i = 0; i < len; ++i ) {
            builder.append(digits[i]);
        }
        text = builder.toString();
    }

    // Expands the short code into twelve digits for the check digit calculation
    protected void arrange() {
        int len = digits.length;

        // The last data digit, digits[6], selects the layout. For 0 to 2 it moves to position 3,
        // with digits 3 to 5 after four zeros. For 3 and 4, five zeros follow four or five leading
        // digits. Any other value puts four zeros in front of it.
        int lastDataDigit = digits[len - 2];
        if(lastDataDigit == 0 || lastDataDigit == 1 || lastDataDigit == 2 )
        {
            encodedDigits[0] = digits[0];
            encodedDigits[1] = digits[1];
            encodedDigits[2] = digits[2];
            encodedDigits[3] = digits[6];
            encodedDigits[4] = 0;
            encodedDigits[5] = 0;
            encodedDigits[6] = 0;
            encodedDigits[7] = 0;
            encodedDigits[8] = digits[3];
            encodedDigits[9] = digits[4];
            encodedDigits[10] = digits[5];
            encodedDigits[11] = digits[7];
        } else if(lastDataDigit == 3 ) {
            encodedDigits[0] = digits[0];
            encodedDigits[1] = digits[1];
            encodedDigits[2] = digits[2];
            encodedDigits[3] = digits[3];
            encodedDigits[4] = 0;
            encodedDigits[5] = 0;
            encodedDigits[6] = 0;
            encodedDigits[7] = 0;
            encodedDigits[8] = 0;
            encodedDigits[9] = digits[4];
            encodedDigits[10] = digits[5];
            encodedDigits[11] = digits[7];
        } else if(lastDataDigit == 4 ) {
            encodedDigits[0] = digits[0];
            encodedDigits[1] = digits[1];
            encodedDigits[2] = digits[2];
            encodedDigits[3] = digits[3];
            encodedDigits[4] = digits[4];
            encodedDigits[5] = 0;
            encodedDigits[6] = 0;
            encodedDigits[7] = 0;
            encodedDigits[8] = 0;
            encodedDigits[9] = 0;
            encodedDigits[10] = digits[5];
            encodedDigits[11] = digits[7];
        } else {
            encodedDigits[0] = digits[0];
            encodedDigits[1] = digits[1];
            encodedDigits[2] = digits[2];
            encodedDigits[3] = digits[3];
            encodedDigits[4] = digits[4];
            encodedDigits[5] = digits[5];
            encodedDigits[6] = 0;
            encodedDigits[7] = 0;
            encodedDigits[8] = 0;
            encodedDigits[9] = 0;
            encodedDigits[10] = digits[6];
            encodedDigits[11] = digits[7];
        }
    }

    /**
     * Weights the first eleven expanded digits by 3 and 1 alternately, starting with weight 3 at
     * position 10 and working left; the check digit in position 11 is ignored. For 01234565 the
     * odd sum is 12 and the even sum is 9, so 12*3+9 = 45 gives 10-5 = 5. A total ending in 0
     * gives 0 instead of 10.
     */
    protected int computeCheckDigit() {
        int sz = encodedDigits.length;
        // encodedDigits is refreshed only in arrange, so arrange has to run before the sums.
        arrange();
        int sum1 = 0;
        int sum2 = 0;
        int cx = 1;
        for( int xn = sz - 2; xn >= 0; --xn, ++cx ) {
            int val = encodedDigits[xn];
            if( (cx % 2) == 0 ) {
                sum2 += val;
            } else {
                sum1 += val;
            }
        }
        int msum = sum1 * 3 + sum2;
        int ckDigit = 10 - (msum % 10);
        if( ckDigit == 10 ) ckDigit = 0;
        return ckDigit;
    }

    @Override
    public int getLength() {
        return 8;
    }

    /**
     * Null, empty and partial strings count as valid. Strings longer than eight characters, a
     * first character other than 0 or 1, text that does not parse as a long, or a negative value
     * are rejected. For example, 0123 passes and 2123 fails.
     */
    @Override
    public boolean isValid(String data)
    {
        if( data == null ) return true;
        int len = data.length();
        if( len > getLength() ) return false;
        if( len <= 0 ) return true;
        char first = data.charAt(0);
        if( first != '0' && first != '1' ) return false;
        long val = 0;
        try {
            val = Long.valueOf(data);
        } catch (Throwable tr) {
            return false;
        }
        if( val < 0 ) return false;
        return true;
    }

    @Override
    public int getQuietZoneWidth() {
        return 3;
    }

    @Override
    public int getBarcodeType() {
        return BarcodeDrawer.TYPE_UPCE;
    }

    @Override
    public boolean isFixedLength() {
        return true;
    }
}
