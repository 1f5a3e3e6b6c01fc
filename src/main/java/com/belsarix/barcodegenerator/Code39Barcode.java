/*
 * Renders Code 39 bar codes onto an Android Canvas. setData maps each input character to a
 * position in the symbols table, wraps the list with the "*" entry at both ends and rebuilds the
 * readable text. It then calls setBounds, which sizes one module from the bound width and the
 * symbol count. draw paints a white background, then each symbol's nine alternating bar and space
 * elements, and centers the text along the bottom edge. Layout depends on count, so setData
 * re-runs setBounds with the stored bounds to keep the layout in step with new data.
 */
package com.belsarix.barcodegenerator;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

@SuppressWarnings("unused")
public class Code39Barcode extends BarcodeEncoder
{
    /**
     * One table entry: the character it encodes and nine element widths that drawSymbol reads. The
     * elements alternate bar and space, starting with a bar, and 0 draws one module while 1 draws
     * two.
     */
    static class Code39Symbol
    {
        protected    int        reserved     = 0;
        protected    String     character    = "";
        protected    int[]      widths       = new int[9];


        protected Code39Symbol()
        {
            this.character  = "";

            widths[0]       = 0;
            widths[1]       = 0;
            widths[2]       = 0;
            widths[3]       = 0;
            widths[4]       = 0;
            widths[5]       = 0;
            widths[6]       = 0;
            widths[7]       = 0;
            widths[8]       = 0;
        }

        protected Code39Symbol(String ch, int a, int b, int c, int d, int e, int f, int g, int h, int i)
        {
            this.character  = ch;

            widths[0]       = a;
            widths[1]       = b;
            widths[2]       = c;
            widths[3]       = d;
            widths[4]       = e;
            widths[5]       = f;
            widths[6]       = g;
            widths[7]       = h;
            widths[8]       = i;
        }
    }

    /**
     * Order matters here. symbolIndex and isSupported search only up to the last entry, and
     * getStartIndex and getStopIndex both return that last position. So "*" must stay last, or it
     * would become encodable data and another entry would frame the code.
     */
    protected Code39Symbol[] symbols =
    {
        new Code39Symbol("0", 0, 0, 0, 1, 1, 0, 1, 0, 0),
        new Code39Symbol("1", 1, 0, 0, 1, 0, 0, 0, 0, 1),
        new Code39Symbol("2", 0, 0, 1, 1, 0, 0, 0, 0, 1),
        new Code39Symbol("3", 1, 0, 1, 1, 0, 0, 0, 0, 0),
        new Code39Symbol("4", 0, 0, 0, 1, 1, 0, 0, 0, 1),
        new Code39Symbol("5", 1, 0, 0, 1, 1, 0, 0, 0, 0),
        new Code39Symbol("6", 0, 0, 1, 1, 1, 0, 0, 0, 0),
        new Code39Symbol("7", 0, 0, 0, 1, 0, 0, 1, 0, 1),
        new Code39Symbol("8", 1, 0, 0, 1, 0, 0, 1, 0, 0),
        new Code39Symbol("9", 0, 0, 1, 1, 0, 0, 1, 0, 0),
        new Code39Symbol("A", 1, 0, 0, 0, 0, 1, 0, 0, 1),
        new Code39Symbol("B", 0, 0, 1, 0, 0, 1, 0, 0, 1),
        new Code39Symbol("C", 1, 0, 1, 0, 0, 1, 0, 0, 0),
        new Code39Symbol("D", 0, 0, 0, 0, 1, 1, 0, 0, 1),
        new Code39Symbol("E", 1, 0, 0, 0, 1, 1, 0, 0, 0),
        new Code39Symbol("F", 0, 0, 1, 0, 1, 1, 0, 0, 0),
        new Code39Symbol("G", 0, 0, 0, 0, 0, 1, 1, 0, 1),
        new Code39Symbol("H", 1, 0, 0, 0, 0, 1, 1, 0, 0),
        new Code39Symbol("I", 0, 0, 1, 0, 0, 1, 1, 0, 0),
        new Code39Symbol("J", 0, 0, 0, 0, 1, 1, 1, 0, 0),
        new Code39Symbol("K", 1, 0, 0, 0, 0, 0, 0, 1, 1),
        new Code39Symbol("L", 0, 0, 1, 0, 0, 0, 0, 1, 1),
        new Code39Symbol("M", 1, 0, 1, 0, 0, 0, 0, 1, 0),
        new Code39Symbol("N", 0, 0, 0, 0, 1, 0, 0, 1, 1),
        new Code39Symbol("O", 1, 0, 0, 0, 1, 0, 0, 1, 0),
        new Code39Symbol("P", 0, 0, 1, 0, 1, 0, 0, 1, 0),
        new Code39Symbol("Q", 0, 0, 0, 0, 0, 0, 1, 1, 1),
        new Code39Symbol("R", 1, 0, 0, 0, 0, 0, 1, 1, 0),
        new Code39Symbol("S", 0, 0, 1, 0, 0, 0, 1, 1, 0),
        new Code39Symbol("T", 0, 0, 0, 0, 1, 0, 1, 1, 0),
        new Code39Symbol("U", 1, 1, 0, 0, 0, 0, 0, 0, 1),
        new Code39Symbol("V", 0, 1, 1, 0, 0, 0, 0, 0, 1),
        new Code39Symbol("W", 1, 1, 1, 0, 0, 0, 0, 0, 0),
        new Code39Symbol("X", 0, 1, 0, 0, 1, 0, 0, 0, 1),
        new Code39Symbol("Y", 1, 1, 0, 0, 1, 0, 0, 0, 0),
        new Code39Symbol("Z", 0, 1, 1, 0, 1, 0, 0, 0, 0),
        new Code39Symbol("-", 0, 1, 0, 0, 0, 0, 1, 0, 1),
        new Code39Symbol(".", 1, 1, 0, 0, 0, 0, 1, 0, 0),
        new Code39Symbol(" ", 0, 1, 1, 0, 0, 0, 1, 0, 0),
        new Code39Symbol("$", 0, 1, 0, 1, 0, 1, 0, 0, 0),
        new Code39Symbol("/", 0, 1, 0, 1, 0, 0, 0, 1, 0),
        new Code39Symbol("+", 0, 1, 0, 0, 0, 1, 0, 1, 0),
        new Code39Symbol("%", 0, 0, 0, 1, 0, 1, 0, 1, 0),
        new Code39Symbol("*", 0, 1, 0, 0, 1, 0, 1, 0, 0),
    };


    /**
     * Table positions to draw, in order, including the leading and trailing "*". setData caps this
     * at 41 entries, well inside its 100 slots.
     */
    private       int[]         indices         = new int[100];
    /**
     * Number of valid entries in indices, read by setBounds and draw.
     */
    private       int           count           = 0;
    private       int           totalWidth      = 39;
    /**
     * Blank modules left on each side of the symbols; setBounds turns this into leftOffset.
     */
    private       int           quietZone       = 9;

    private       TextPaint     paint           = new TextPaint(0);

    protected     Rect          bounds          = new Rect();
    protected     RectF         barRect         = new RectF();
    protected     Rect          textBounds      = new Rect();

    private       float         moduleWidth     = 1;
    private       float         barHeight       = 1;
    private       float         gapScale        = 1;
    private       float         textSize        = 1;
    private       float         topOffset       = 0;
    private       float         leftOffset      = 0;
    protected     String        text            = "";


    Code39Barcode()
    {
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Returns the table position for ch, or -1 if there is none. Lower-case letters are
     * upper-cased first, so "a" encodes as "A". A letter whose upper case is not in the table
     * still gets -1, and so does "*", the start and stop symbol.
     */
    private int symbolIndex(char ch)
    {
        int count = getStopIndex();
        String s = Character.toString(ch);

        if (Character.isAlphabetic(ch) && !Character.isUpperCase(ch))
            s = s.toUpperCase();

        for (int i=0; i<count; i++)
        {
            if (s.compareTo(symbols[i].character) == 0)
                return i;
        }

        return -1;
    }


    /**
     * Maps a table position back to its character. Positions out of range give an empty string
     * rather than throwing.
     */
    private String symbolChar(int index)
    {
        if (index < 0) return "";
        if (index >= symbols.length) return "";

        return symbols[index].character;
    }

    /**
     * Draws one symbol with its left edge at left. Each element moves the cursor on by one or two
     * moduleWidth, and only bars are filled. For "0" (0,0,0,1,1,0,1,0,0) the three wide elements
     * make the symbol 12 modules wide, which leaves one blank module before the next symbol, since
     * draw steps 13 modules.
     */
    private void drawSymbol(Canvas canvas, float left, float top, int i)
    {
        float   small   = moduleWidth;
        float   large   = small * 2;
        float   width;
        int[]   widths  = symbols[i].widths;
        int     count   = widths.length;

        barRect.top     = top;
        barRect.bottom  = top + barHeight;

        for (int j=0; j<count; j++)
        {

            width           = widths[j] == 0 ? small : large;
            barRect.left    = left;
            barRect.right   = barRect.left + width;
            left            = barRect.right;


            // Even positions are bars and odd positions are the spaces between them, so spaces
            // only move the cursor.
            if ((j % 2) == 0)
                canvas.drawRect(barRect, paint);
        }
    }

    /**
     * Lower-case a–z pass here although the table holds only capitals, because symbolIndex
     * upper-cases them. "*" does not: it only starts and stops the code.
     */
    private boolean isSupported(char ch)
    {
        if ((ch >= '0') && (ch <= '9'))
            return true;

        if ((ch >= 'a') && (ch <= 'z'))
            return true;

        // Everything else must match a table entry exactly, with no upper-casing. That covers
        // upper-case letters and the table's punctuation, and the search stops before the final
        // "*".
        String s = Character.toString(ch);
        int c = getStopIndex();
        for (int i=0; i<c; i++)
        {
            if (s.compareTo(symbols[i].character) == 0)
                return true;
        }

        return false;
    }

    /**
     * Start and stop share the same last table entry, "*".
     */
    private int getStartIndex()
    {
        return symbols.length - 1;
    }

    private int getStopIndex()
    {
        return symbols.length - 1;
    }

    @Override
    public String getEncodedData()
    {
        return text;
    }

    @Override
    public void draw(Canvas canvas)
    {
        // The white fill clears the whole bounds, quiet zones included, before the same paint is
        // switched to black for the bars.
        paint.setColor(Color.WHITE);
        canvas.drawRect(bounds, paint);

        paint.setColor(Color.BLACK);

        float   top         = bounds.top;
        float   bottom      = bounds.bottom;
        // Bars start after the left quiet zone of quietZone modules.
        float   left        = bounds.left + leftOffset;

        for (int i=0; i<count; i++)
        {
            drawSymbol(canvas, left, top, indices[i]);

            //  Each symbol is 13 moduleWidth units wide.
            left += (moduleWidth * 13);
        }

        paint.getTextBounds(text, 0, text.length(), textBounds);

        // The text is centered in the whole bounds, with its baseline on the bottom edge, inside
        // the textSize band that setBounds left under the bars.
        left    = bounds.left + (bounds.width() - textBounds.width()) / 2;
        canvas.drawText(text, left, bottom, paint);
    }

    @Override
    public void setBounds(Rect rect)
    {
        // A null rect is ignored and the previous layout is kept.
        if (rect == null) return;

        bounds.set(rect);

        float   w = bounds.width();
        float   h = bounds.height();

        //  Total width in modules: 13 per symbol plus 2.
        totalWidth = 13 * count + 2;

        //  Compute the scale needed to keep everything within the rect while
        //  keeping aspect ratio.
        float   wr  = w / (totalWidth + (2 * quietZone));

        // With 3 data characters, count is 5, totalWidth is 67 and the divisor is 85. An
        // 850-pixel-wide rect then gives a moduleWidth of 10 and a textSize of 80. If the rect is
        // 200 high, textSize is cut to 50 and the bars are 150 high.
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

        // 90 pixels in that example.
        leftOffset = quietZone * moduleWidth;

        paint.setStrokeWidth(moduleWidth / 2);
    }

    @Override
    public void setData(String s)
    {
        // Old data is cleared first, so null or empty input leaves no symbols and empty text.
        // Those early returns also skip the setBounds call at the end.
        text        = "";
        count       = 0;

        if (s == null) return;

        try
        {
            int len = s.length();

            if (len <= 0) return;

            //  Add the start character index.
            int ssym         = getStartIndex();

            //  Strip any symbols we do not encode.
            indices[count++] = ssym;

            for (int i=0; i<len; i++)
            {
                // Characters that have no table position, "*" among them, are dropped silently.
                int si = symbolIndex(s.charAt(i));

                if (si >= 0)
                    indices[count++] = si;

                // The check runs after every input character, kept or dropped. So at most 39 data
                // symbols are kept (count 40, plus the stop makes 41), and longer input is cut
                // off.
                if (count >= 40) break;
            }

            //  Add the stop character index.
            int esym         = getStopIndex();

            indices[count++] = esym;
        }
        catch (Throwable c)
        {
            // On any failure nothing is drawn, and the text built below becomes empty.
            count = 0;
        }

        StringBuilder   sb  =   new StringBuilder();

        //  Skip the start and stop symbols when building the text.
        for (int i=1; i<count-1; i++)
        {
            // The text is rebuilt from the kept indices, so it shows what is actually encoded:
            // "ab#1" yields "AB1".
            String sym  = symbolChar(indices[i]);

            if (sym != null)
                sb.append(sym);
        }

        text    = sb.toString();

        // Needed because totalWidth and moduleWidth depend on the new count.
        setBounds(bounds);
    }

    @Override
    public int getLength()
    {
        // Counts the encoded characters only, without the start and stop symbols.
        if (text == null) return 0;

        return text.length();
    }

    @Override
    public boolean needsChecksum() {return false;}

    @Override
    public boolean isValid(String s)
    {
        // Null and empty strings count as valid. Otherwise every character must pass isSupported,
        // which is stricter than setData, since setData just drops what it cannot encode.
        if (s == null) return true;

        int len = s.length();

        if (len > 0)
        {
            for (int i = 0; i < len; i++)
            {
                char ch = s.charAt(i);

                if (!isSupported(ch))
                    return false;
            }
        }

        return true;
    }

    @Override
    public int getQuietZoneWidth() {return quietZone;}

    @Override
    public int getBarcodeType() {
        return BarcodeDrawer.TYPE_CODE39;
    }
}
