/*
 * Finds the four corners of a barcode in an image of one byte per pixel, addressed as rowStride *
 * y + x, given a scan line that crosses the code and the indices of the code's first and end
 * segments on that line. track and trackNamed turn the segment indices into step windows near both
 * ends of the code. They then walk the line with a Bresenham stepper to choose an anchor point in
 * each window, and refineCorners follows edges outward from the two anchors with
 * neighbour-following tracers, padding the result into the box p1 to p4. Checks of side lengths
 * against the anchor distance can rebuild one side from the other, and trackNamed also reuses or
 * moves the previous box when the same name comes back. All methods share state through fields
 * (lost, the anchors, leftFlag and rightFlag, one reused Point), so setImage must run before any
 * tracking and calls must not be interleaved; tick clears lost once the hold set by trackNamed
 * runs out.
 */
package com.belsarix.barcodescansdk;

import android.graphics.Point;

/**
 * Represents a tracker for a single barcode. Finds the corners of the barcode
 * from the image data and a scan line crossing it.
 */

class BarcodeTracker {


    // These thresholds affect sensitivity in different contrast situations
    private int maxDiffUp = 6;
    /**
     * With maxDiffUp this gives the inclusive range -6..+6 for the signed step a tracer accepts
     * from the last accepted pixel to the next one.
     */
    private int maxDiffDown = -6;
    /**
     * Only traceUp and traceLeft apply this limit: a candidate must also differ from the trace's
     * seed pixel by less than 25, so many small steps cannot carry such a trace far from the
     * starting brightness.
     */
    private int contrastLimit = 25;

    /**
     * Box corners as built by refineCorners: p1 and p2 come from the tracers started at the first
     * anchor (minX, minY) and p3 and p4 from the second anchor (maxX, maxY); p1 and p3 are the up
     * or left ends, p2 and p4 the down or right ends.
     */
    protected int p1x = 0;
    protected int p1y = 0;

    protected int p2x = 0;
    protected int p2y = 0;

    protected int p3x = 0;
    protected int p3y = 0;

    protected int p4x = 0;
    protected int p4y = 0;

    /**
     * Image size in pixels, used as the bounds of every tracer and scan walk.
     */
    protected int height = 0;
    protected int width = 0;

    /**
     * Read as unsigned 0..255 through & 0xff; every tracking method reads it, so setImage must be
     * called first or the first read throws.
     */
    protected byte[] pixels = null;
    /**
     * Index limit checked by traceDown and traceRight before they read the next row or column.
     */
    protected int pixelCount = 0;
    protected int rowStride = 0;

    /**
     * Each tracer clears this on entry and sets it when no neighbour passes its tests;
     * refineCorners, track and trackNamed then overwrite it with their own results, and tick
     * clears it when the hold runs out.
     */
    protected boolean lost = false;
    private boolean wasLost = false; // the last value of lost

    /**
     * Step positions of the code's two ends along the scan line, summed from segment lengths by
     * computeSegmentRange; the scan walks search a window around each of them.
     */
    protected int rangeStart = 0;
    protected int rangeEnd = 0;

    /**
     * First anchor: the darkest pixel of the start window, or in trackNamed the cornerA position
     * copied over it.
     */
    protected int minX = 0;
    protected int minY = 0;

    /**
     * Second anchor: the darkest pixel of the end window, or in trackNamed the cornerB position.
     */
    protected int maxX = 0;
    protected int maxY = 0;

    /**
     * Written by scanLineEdges only when its edge pattern appears, so a frame without the pattern
     * leaves the value from an earlier call (0 at first).
     */
    protected int cornerAX = 0;
    protected int cornerAY = 0;

    /**
     * Written on each rise after a drop in the end window; like cornerA it keeps its old value
     * when no such rise occurs.
     */
    protected int cornerBX = 0;
    protected int cornerBY = 0;


    /**
     * The one Point returned by every tracer; each call overwrites it, so a caller must copy x and
     * y before the next trace, as refineCorners does.
     */
    private Point result = new Point();
    /**
     * Name from the previous trackNamed call; equality with the next name decides whether the old
     * box may be reused.
     */
    private String lastKey = null;

    /**
     * Set true by refineCorners before each traceUp and overwritten when the first step of traceUp
     * or traceDown needs the wide probe; traceDown reads rightFlag in its sideways probe.
     */
    private boolean leftFlag = true;
    private boolean rightFlag = true;

    /**
     * Ticks left before tick clears lost; trackNamed reloads it with 30, tick lowers it to 0 and
     * then to -1, where it stays.
     */
    private int holdCounter = 0;

    /**
     * Default colour, restored by trackNamed for a new name and replaced by setValidation.
     */
    protected int boxColor = 0x22FFFFFF;
    protected String label = null;


    /**
     * Padding lengths from the last refineCorners: a seventh and a fifth of the anchor separation
     * along the chosen axis, e.g. 140 gives 20 and 28; track reuses sizeB when it rebuilds a side.
     */
    int sizeA = 0;
    int sizeB = 0;

    /**
     * Squared longest side divided by squared anchor distance from the last trackNamed pass that
     * reached the size check; 0 after a name change, so the first comparison never rejects.
     */
    private float ratio = 0;
    /**
     * Output of intersectLines; callers copy it at once because the next call overwrites it.
     */
    private int intersectX = 0;
    private int intersectY = 0;

    /**
     * Trace an edge upward from a point while the pixels stay close to the
     * previous one and to the starting one.
     *
     * @param x Initial X coordinate.
     * @param y Initial Y coordinate.
     * @return The last position reached (the same instance is reused).
     */
    private Point traceUp(int x, int y) {

        // Only a dead end below sets it again, so a trace that stops at the loop bound returns
        // with lost false.
        lost = false;

        int off = rowStride * y + x;
        // init anchors the contrast test and lastPix the step test; both start at the seed pixel.
        int init = pixels[off] & 0xff;
        int lastPix = init;
        int startY = y;

        int nextX = 0;
        int nextY = 0;
        int nextPix = 0;
        // Allowed sideways directions on a stalled row: both false before any step, both true
        // after a normal upward step, and only the last direction after a wide or sideways step,
        // which keeps the trace from stepping back to the pixel it came from and looping on one
        // row.
        boolean leftUp = false;
        boolean rightUp = false;

        // The trace never steps above row 1; a seed on row 0 or 1 is returned unchanged.
        while (y > 1) {
            int upY = y - 1;
            off = rowStride * upY + x;
            if (off < 1) {
                break;
            }

            // bestDif holds the signed step of the current pick; a later candidate wins only with
            // a strictly smaller signed step, so the darkest acceptable neighbour is preferred and
            // ties go to the earlier one (left, then right, then centre). Example: last 100 with
            // left 98, right 103 and centre 95 gives steps -2, +3 and -5, and the centre wins.
            int bestDif = -1;
            boolean set = false;
            // -1 marks a neighbour outside the image; real values are 0..255, so the >= 0 tests
            // below skip it.
            int left = x > 0 ? (pixels[off - 1] & 0xff) : -1;
            int right = x < width - 1 ? (pixels[off + 1] & 0xff) : -1;
            int center = pixels[off] & 0xff;

            int lDif;


            if (left >= 0)  {

                lDif = left - lastPix;
                // A candidate must pass both tests: a step from lastPix within -6..+6 and a
                // distance from init under 25.
                if (lDif <= maxDiffUp && lDif >= maxDiffDown) {

                    int dif = left - init;
                    if (dif < 0) {
                        dif = -dif;
                    }
                    if (dif < contrastLimit) {
                        nextY = upY;
                        nextX = x - 1;
                        nextPix = left;
                        bestDif = lDif;
                        set = true;
                    }
                }
            }

            if (right >= 0) {
                lDif = right - lastPix;

                if (lDif <= maxDiffUp && lDif >= maxDiffDown && (!set || lDif < bestDif)) {
                    int dif = right - init;
                    if (dif < 0) dif = -dif;
                    if (dif < contrastLimit) {
                        nextY = upY;
                        nextX = x + 1;
                        nextPix = right;
                        bestDif = lDif;
                        set = true;
                    }
                }
            }


            lDif = center - lastPix;

            if (lDif <= maxDiffUp && lDif >= maxDiffDown && (!set || lDif < bestDif)) {
                int dif = center - init;
                if (dif < 0) {
                    dif = -dif;
                }
                if (dif < contrastLimit) {

                    nextY = upY;
                    nextX = x;
                    nextPix = center;
                    bestDif = lDif;
                    set = true;
                }
            }

            // No upper neighbour qualified: the first row falls back to a wider probe, later rows
            // to a sideways move.
            if (!set) {

                if (y == startY) {
                    // First step: also try two pixels to either side
                    int tLeft = x > 1 ? (pixels[off - 2] & 0xff) : -1;
                    // off still points at the row above, so both probes climb one row and move two
                    // columns; the guards keep off - 2 and off + 2 on that row.
                    int tRight = x < width - 2 ? (pixels[off + 2] & 0xff) : -1;

                    if (tLeft >= 0 ) {

                        int dif = tLeft - lastPix;
                        if (dif <= maxDiffUp && dif >= maxDiffDown && (!set || dif < bestDif)) {
                            int fdif = tLeft - init;
                            if (fdif < 0) fdif = -fdif;
                            if (fdif < contrastLimit) {

                                nextX = x - 2;
                                nextY = upY;
                                nextPix = tLeft;
                                set = true;
                                // Remembers the side of the wide step, so later stalls may only
                                // move further that way.
                                leftUp = true;
                                rightUp = false;
                                bestDif = dif;
                            }
                        }
                    }
                    if (tRight >= 0) {
                        int dif = tRight - lastPix;

                        if (dif <= maxDiffUp && dif >= maxDiffDown && (!set || dif < bestDif)) {
                            int fdif = tRight - init;
                            if (fdif < 0) fdif = -fdif;
                            if (fdif < contrastLimit) {

                                nextX = x + 2;
                                nextY = upY;
                                nextPix = tRight;
                                set = true;
                                leftUp = false;
                                rightUp = true;
                                bestDif = dif;
                            }
                        }
                    }
                }
                else if (leftUp || rightUp) {
                    // Try a sideways step on the current row
                    int tLeft = (x > 0 && leftUp) ? (pixels[off - 1 + rowStride] & 0xff) : -1;
                    // off + rowStride is the current row y, so these probes move one column
                    // sideways without climbing, each only when its flag allows it.
                    int tRight = (x < width - 1 && rightUp) ? (pixels[off + 1 + rowStride] & 0xff) : -1;

                    if (tLeft >= 0) {
                        int dif = tLeft - lastPix;

                        if (dif <= maxDiffUp && dif >= maxDiffDown && (!set || dif < bestDif)) {
                            int fdif = tLeft - init;
                            if (fdif < 0) fdif = -fdif;
                            if (fdif < contrastLimit) {

                                nextX = x - 1;
                                nextY = y;
                                nextPix = tLeft;
                                set = true;
                                leftUp = true;
                                rightUp = false;
                                bestDif = dif;
                            }
                        }
                    }
                    if (tRight >= 0) {
                        int dif = tRight - lastPix;

                        if (dif <= maxDiffUp && dif >= maxDiffDown && (!set || dif < bestDif)) {
                            int fdif = tRight - init;
                            if (fdif < 0) fdif = -fdif;
                            if (fdif < contrastLimit) {

                                nextX = x + 1;
                                nextY = y;
                                nextPix = tRight;
                                set = true;
                                leftUp = false;
                                rightUp = true;
                                bestDif = dif;
                            }
                        }
                    }
                }

                // Nothing passed even after the fallback: the dead end is marked and the last
                // accepted position is returned.
                if (!set) {

                    lost = true;
                    break;
                }
                else if (y == startY) {
                    // A first step that needed the wide probe publishes its side through leftFlag
                    // and rightFlag.
                    leftFlag = leftUp;
                    rightFlag = rightUp;
                }
            }
            else {

                // A normal upward step allows sideways moves in both directions again.
                leftUp = true;
                rightUp = true;
            }
            x = nextX;
            y = nextY;
            lastPix = nextPix;
        }
        // The end position goes into the shared Point, which the caller must copy before the next
        // trace.
        result.x = x;
        result.y = y;
        return result;
    }

    /**
     * Project a point onto a line. The foot of the perpendicular is stored in
     * intersectX and intersectY.
     * 
     * @param px
     *            X of the point to project
     * @param py
     *            Y of the point to project
     * @param ax
     *            One point on the line
     * @param ay
     *            One point on the line
     * @param bx
     *            Another point on the line
     * @param by
     *            Another point on the line
     */
    private void intersectLines(int px, int py, int ax, int ay, int bx, int by) {
        // Zero spans become 1 so no division fails, which treats an axis-parallel line as very
        // steep or very flat. Example: A (0,0), B (10,0), P (5,7): dy becomes 1, slope 0.1, normal
        // slope -10, footX = 57 / 10.1 ≈ 5.64, footY ≈ 0.56, stored as (5, 0).
        float dx = bx - ax;
        float dy = by - ay;
        if (dx == 0) {
            dx = 1;
        }
        if (dy == 0) {
            dy = 1;
        }
        float slope = dy / dx;
        // Intercept of y = slope * x + intercept through A and B, rearranged as (ay*bx - by*ax) /
        // dx.
        float intercept = ((float) (ay * bx) - by * ax) / dx;
        // Slope of the perpendicular, the negative reciprocal of slope.
        float normalSlope = dx / -dy;
        // Solving slope*x + intercept = normalSlope*(x - px) + py for x gives the foot of the
        // perpendicular.
        float footX = (py - px * normalSlope - intercept) / (slope - normalSlope);
        float footY = slope * footX + intercept;
        // The casts truncate toward zero.
        intersectX = (int) footX;
        intersectY = (int) footY;
    }

    /**
     * Walk along the scan line and record the darkest pixels and the edge
     * transitions near both ends of the barcode.
     * 
     * @param l
     *            The scan line
     */
    private void scanLineEdges(ScanLine l) {

        // Reads pixels, rowStride, width, height, rangeStart and rangeEnd; writes minX/minY and
        // maxX/maxY (darkest pixel of each window) and cornerA/cornerB (edge pattern positions),
        // each only if its window yields one.
        int x1 = l.startX;
        int y1 = l.startY;
        int x2 = l.endX;
        int y2 = l.endY;

        int slopeWidth = x2 - x1;
        int slopeHeight = y2 - y1;

        // "pos" runs along the major axis up to "last", "cross" along the minor one
        boolean steep;
        int deltaX;
        int deltaY;
        int pos;
        int last;
        int cross;
        int crossEnd;

        // The axis with the larger absolute span becomes the major axis, so the walk visits one
        // pixel per major coordinate.
        if ((slopeHeight < 0 ? -slopeHeight : slopeHeight) > (slopeWidth < 0 ? -slopeWidth : slopeWidth)) {
            steep = true;
            deltaX = slopeHeight;
            deltaY = slopeWidth;
            last = y1;
            crossEnd = x1;
            pos = y2;
            cross = x2;
        }
        else {
            steep = false;
            deltaX = slopeWidth;
            deltaY = slopeHeight;
            last = x1;
            crossEnd = y1;
            pos = x2;
            cross = y2;
        }
        // Orders the ends so pos rises toward last, so the walk always starts at the end with the
        // smaller major coordinate, whatever the scan line's direction. Example: (200,50) to
        // (20,80) is not steep and walks from x 20 to x 200 with cross starting at 80, deltaY 30
        // and dir -1.
        if (last > pos) {
            deltaX = last - pos;
            deltaY = crossEnd - cross;
        }
        else {
            int hold = last;
            last = pos;
            pos = hold;

            hold = cross;
            cross = crossEnd;
            crossEnd = hold;
        }

        // dir is the minor-axis step, and deltaY is made non-negative so the same error test
        // serves both slopes.
        int dir;
        if (crossEnd < cross) {
            deltaY = cross - crossEnd;
            dir = -1;
        }
        else {
            dir = 1;
        }

        // Bresenham error starts at half the major span; each step subtracts deltaY, and a
        // negative error moves cross by dir and adds deltaX back.
        float error = (float)deltaX / 2.0f;

        // Despite the names, minXs is height - 1 and maxXs is width - 1; pixels on the outer
        // border are skipped.
        int minXs = height - 1;
        int maxXs = width - 1;
        // Windows around each end reach a seventh of the span inward and 2 steps outward. Example:
        // rangeStart 40 and rangeEnd 180 give bottom 20, a start window of steps 38..60 and an end
        // window of steps 160..182.
        int bottom = (rangeEnd - rangeStart)/7;
        int minRange = rangeStart - 2;
        int maxRange = rangeStart + bottom;
        int topRange = rangeEnd - bottom;
        int bottomRange = rangeEnd + 2;

        // Uses the scanner's shared threshold.
        int minDiff = -BarcodeScanner.threshold;
        int maxDiff = BarcodeScanner.threshold;


        // step counts only in-bounds pixels, so pixels skipped at the border shift the windows
        // along the line.
        int step = 0;
        // state is the last edge direction seen (1 rise, 2 drop, 0 none), cState its value one
        // step earlier, and endState the count of drops that follow a rise in the start window.
        int cState = 0;
        int state = 0;
        int endState = 0;
        // lSpot is the darkest value so far in the current window, -1 when none; lVal is the
        // previous sample and starts at 0, so a window's first sample counts as a rise whenever it
        // reaches the threshold.
        int lSpot = -1;
        int lVal = 0;
        int lastX = 0;
        int lastY = 0;


        if (steep) {

            for (; pos <= last; pos++) {

                // Once pos passes the image height no later pixel can be read, so the walk ends.
                if (pos > height) {
                    return;
                }

                if (pos > 0 && pos < minXs && cross > 0 && cross < maxXs) {

                    if (step >= minRange && step <= maxRange) {

                        int value = pixels[rowStride * pos + cross] & 0xff;
                        int dif = value - lVal;
                        // A drop of at least the threshold counts toward endState only when the
                        // step before was in the rise state.
                        if (dif <= minDiff) {

                            if (cState == 1) endState++;
                            state = 2;
                        }
                        else if (dif >= maxDiff) {

                            // A rise after a dark step with exactly two counted drops marks
                            // cornerA at the previous sample.
                            if (cState == 2 && endState == 2) {

                                cornerAX = lastX;
                                cornerAY = lastY;
                            }
                            state = 1;
                        }

                        // Strict < keeps the first of equally dark pixels.
                        if (lSpot < 0 || value < lSpot) {

                            minX = cross;
                            minY = pos;
                            lSpot = value;
                        }
                        // The last start-window step resets the state, the darkest value and lVal,
                        // so the end window starts its own search and the sample just read is
                        // replaced by 0 for the code below.
                        if (step == maxRange) {

                            lastY = pos;
                            lastX = cross;
                            endState = 0;
                            cState = 0;
                            state = 0;
                            lSpot = -1;
                            lVal = 0;
                        }
                        else {
                            lVal = value;
                            lastY = pos;
                            lastX = cross;
                            cState = state;
                        }
                    }

                    int value;
                    // Every rise that follows a drop in the end window moves cornerB, so the last
                    // such rise before the window ends is kept.
                    if (step >= topRange && step <= bottomRange) {

                        value = pixels[rowStride * pos + cross] & 0xff;
                        int dif = value - lVal;
                        if (dif <= minDiff) {
                            cState = 2;
                        }
                        else if (dif >= maxDiff) {

                            if (cState == 2) {
                                cornerBX = lastX;
                                cornerBY = lastY;
                            }
                            cState = 1;
                        }
                        else {
                            cState = state;
                        }

                        if (lSpot < 0 || value < lSpot) {
                            maxX = cross;
                            maxY = pos;
                            lSpot = value;
                        }

                        lastY = pos;
                        state = cState;
                        lastX = cross;
                    }
                    else {
                        // Outside the end window lVal is carried over, so the first end-window
                        // sample is compared with 0 after the start-window reset, or with the last
                        // sample if that reset never ran.
                        value = lVal;
                    }

                    step++;
                    lVal = value;
                }

                // Minor-axis advance, applied even to steps skipped at the border so the line
                // stays on course.
                error -= deltaY;
                if (error < 0) {
                    cross += dir;
                    error += deltaX;
                }
            }
        }
        else {
            // Mirror of the steep branch with pos as x and cross as y, so pixels are read at
            // rowStride * cross + pos.
            for (; pos <= last; pos++) {

                // Past the image width no later pixel can be read, so the walk ends.
                if (pos > width) {
                    return;
                }

                if (pos > 0 && pos < maxXs && cross > 0 && cross < minXs) {

                    if (step >= minRange && step <= maxRange) {

                        int value = pixels[rowStride * cross + pos] & 0xff;
                        int dif = value - lVal;
                        if (dif <= minDiff) {

                            if (cState == 1) endState++;
                            state = 2;
                        }
                        else if (dif >= maxDiff) {

                            if (cState == 2 && endState == 2) {

                                cornerAX = lastX;
                                cornerAY = lastY;
                            }
                            state = 1;
                        }

                        if (lSpot < 0 || value < lSpot) {

                            minX = pos;
                            minY = cross;
                            lSpot = value;
                        }
                        if (step == maxRange) {

                            lastX = pos;
                            lastY = cross;
                            lVal = 0;
                            state = 0;
                            cState = 0;
                            endState = 0;
                            lSpot = -1;
                        }
                        else {
                            lVal = value;
                            lastX = pos;
                            lastY = cross;
                            cState = state;
                        }
                    }

                    int value;
                    if (step >= topRange && step <= bottomRange) {

                        value = pixels[rowStride * cross + pos] & 0xff;
                        int dif = value - lVal;
                        if (dif <= minDiff) {
                            cState = 2;
                        }
                        else if (dif >= maxDiff) {

                            if (cState == 2) {
                                cornerBX = lastX;
                                cornerBY = lastY;
                            }
                            cState = 1;
                        }
                        else {
                            cState = state;
                        }

                        if (lSpot < 0 || value < lSpot) {
                            maxX = pos;
                            maxY = cross;
                            lSpot = value;
                        }

                        lastX = pos;
                        lastY = cross;
                        state = cState;
                    }
                    else {
                        value = lVal;
                    }

                    step++;
                    lVal = value;
                }

                error -= deltaY;
                if (error < 0) {
                    cross += dir;
                    error += deltaX;
                }
            }
        }
    }

    /**
     * Walk along the scan line and record the darkest pixel near each end of
     * the barcode.
     * 
     * @param l
     *            The scan line
     */
    private void findDarkestPoints(ScanLine l) {

        // Same walk and windows as scanLineEdges, but only the darkest pixel of each window is
        // recorded, into minX/minY for the start window and maxX/maxY for the end window; a window
        // with no in-bounds pixel leaves those fields with their earlier values.
        int x1 = l.startX;
        int y1 = l.startY;
        int x2 = l.endX;
        int y2 = l.endY;

        int slopeWidth = x2 - x1;
        int slopeHeight = y2 - y1;

        // "pos" runs along the major axis up to "last", "cross" along the minor one
        boolean steep;
        int deltaX;
        int deltaY;
        int pos;
        int last;
        int cross;
        int crossEnd;

        if ((slopeHeight < 0 ? -slopeHeight : slopeHeight) > (slopeWidth < 0 ? -slopeWidth : slopeWidth)) {
            steep = true;
            deltaX = slopeHeight;
            deltaY = slopeWidth;
            last = y1;
            crossEnd = x1;
            pos = y2;
            cross = x2;
        }
        else {
            steep = false;
            deltaX = slopeWidth;
            deltaY = slopeHeight;
            last = x1;
            crossEnd = y1;
            pos = x2;
            cross = y2;
        }
        if (last > pos) {
            deltaX = last - pos;
            deltaY = crossEnd - cross;
        }
        else {
            int hold = last;
            last = pos;
            pos = hold;

            hold = cross;
            cross = crossEnd;
            crossEnd = hold;
        }

        int dir;
        if (crossEnd < cross) {
            deltaY = cross - crossEnd;
            dir = -1;
        }
        else {
            dir = 1;
        }

        float error = (float)deltaX / 2.0f;

        int minXs = height - 1;
        int maxXs = width - 1;
        int bottom = (rangeEnd - rangeStart)/7;
        int minRange = rangeStart - 2;
        int maxRange = rangeStart + bottom;
        int topRange = rangeEnd - bottom;
        int bottomRange = rangeEnd + 2;

        int step = 0;
        // darkest carries the running minimum from step to step; -1 means none yet.
        int darkest = -1;

        if (steep) {
            for (; pos <= last; pos++) {
                if (pos > height) {
                    return;
                }
                if (pos > 0 && pos < minXs && cross > 0 && cross < maxXs) {
                    int spot;
                    if (step >= minRange && step <= maxRange) {
                        spot = pixels[rowStride * pos + cross] & 0xff;
                        // The earlier pixel wins ties; only a strictly darker one moves minX/minY.
                        if (darkest >= 0 && spot >= darkest) {
                            spot = darkest;
                        }
                        else {
                            minX = cross;
                            minY = pos;
                        }
                        // Clearing the minimum at the last start-window step makes the end window
                        // search from scratch.
                        if (step == maxRange) {
                            spot = -1;
                        }
                    }
                    else {
                        // Between the windows the minimum is carried unchanged, which is -1 after
                        // the reset.
                        spot = darkest;
                    }
                    if (step >= topRange && step <= bottomRange) {
                        int value = pixels[rowStride * pos + cross] & 0xff;
                        if (spot < 0 || value < spot) {
                            maxX = cross;
                            maxY = pos;
                            spot = value;
                        }
                    }
                    step++;
                    darkest = spot;
                }
                error -= deltaY;
                if (error < 0) {
                    cross += dir;
                    error += deltaX;
                }
            }
        }
        else {
            // Mirror of the steep branch with pos as x and cross as y.
            for (; pos <= last; pos++) {
                if (pos > width) {
                    return;
                }
                if (pos > 0 && pos < maxXs && cross > 0 && cross < minXs) {
                    int spot;
                    if (step >= minRange && step <= maxRange) {
                        spot = pixels[rowStride * cross + pos] & 0xff;
                        if (darkest >= 0 && spot >= darkest) {
                            spot = darkest;
                        }
                        else {
                            minX = pos;
                            minY = cross;
                        }
                        if (step == maxRange) {
                            spot = -1;
                        }
                    }
                    else {
                        spot = darkest;
                    }
                    if (step >= topRange && step <= bottomRange) {
                        int value = pixels[rowStride * cross + pos] & 0xff;
                        if (spot < 0 || value < spot) {
                            maxX = pos;
                            maxY = cross;
                            spot = value;
                        }
                    }
                    step++;
                    darkest = spot;
                }
                error -= deltaY;
                if (error < 0) {
                    cross += dir;
                    error += deltaX;
                }
            }
        }
    }

    /**
     * Try to refine the corners.
     * 
     * @param swap
     *            True to swap top bottom with left right orientation for one
     *            pass.
     */
    private void refineCorners(boolean swap) {

        // The anchor separation picks the trace direction: wider than tall means rotated, and
        // tracing runs up and down from each anchor, otherwise left and right; swap inverts that
        // choice for a second attempt.
        int dx = maxX - minX;
        int dy = maxY - minY;

        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        // Preset here, but each tracer below clears it and may set it again, so a normal return
        // leaves the value from the last tracer (traceDown or traceRight from the second anchor);
        // only the zero-length exits force false.
        lost = true;
        sizeA = 0;
        sizeB = 0;

        boolean rotated = false;
        if (dx > dy) {
            rotated = true;
        }

        if (swap) {
            if (rotated) {
                rotated = false;
            }
            else {
                rotated = true;
            }
        }
        if (rotated) {

            // sizeA pads each traced line at both ends and sizeB widens the box across; e.g. dx
            // 140 gives 20 and 28.
            sizeA = dx / 7;
            sizeB = dx / 5;

            // Reset before each traceUp, whose wide first step may change them.
            leftFlag = true;
            rightFlag = true;
            // Each result is copied at once because the next trace reuses the same Point.
            Point find = traceUp(minX, minY);
            p1x = find.x;
            p1y = find.y;

            find = traceDown(minX, minY);
            p2x = find.x;
            p2y = find.y;

            leftFlag = true;
            rightFlag = true;
            find = traceUp(maxX, maxY);
            p3x = find.x;
            p3y = find.y;

            find = traceDown(maxX, maxY);
            p4x = find.x;
            p4y = find.y;

            // Extend the traced lines at both ends
            dx = p2x - p1x;
            dy = p2y - p1y;

            float d = (float)Math.sqrt((float)dx * (float)dx + (float)dy * (float)dy);
            // A zero length would divide by zero below; returning early leaves the corners traced
            // but not padded.
            if (d == 0) {

                // Not possible to have sized bounding box in this case
                lost = false;
                return;
            }

            // dx is the signed x part of a sizeA step along p1 to p2 and the root gives the y part
            // as a positive length, so p1 always moves up and p2 down. Example: p1 (100,50), p2
            // (104,150), sizeA 20: d ≈ 100.08, dx 0, dy 20, giving (100,30) and (104,170).
            dx = (int)((float)sizeA * (float)dx / d);
            // Truncating dx keeps its size at most sizeA, so the root's argument is never
            // negative.
            dy = (int)Math.sqrt(((float)sizeA * (float)sizeA) - (float)dx * (float)dx);

            p1x -= dx;
            p1y -= dy;
            p2x += dx;
            p2y += dy;

            // Same lengthwise padding for the line traced from the second anchor.
            dx = p4x - p3x;
            dy = p4y - p3y;

            d = (float)Math.sqrt((float)dx * (float)dx + (float)dy * (float)dy);
            if (d == 0) {

                // Not possible to have sized bounding box in this case
                lost = false;
                return;
            }

            dx = (int)((float)sizeA * (float)dx / d);
            dy = (int)Math.sqrt(((float)sizeA * (float)sizeA) - (float)dx * (float)dx);

            p3x -= dx;
            p3y -= dy;
            p4x += dx;
            p4y += dy;

            // Widen the box across the traced lines
            dx = p3x - p1x;
            dy = p3y - p1y;

            d = (float)Math.sqrt((float)dx * (float)dx + (float)dy * (float)dy);
            if (d == 0) {

                // Not possible to have sized bounding box in this case
                lost = false;
                return;
            }

            // Here dx gets the signed y part of a sizeB step along p1 to p3 and dy the x part as a
            // positive length, so p1 moves left and p3 right while their y shifts follow the line.
            // Example: p1 (100,30), p3 (240,34), sizeB 28: dx 0 and dy 28 give p1x 72 and p3x 268.
            dx = (int)((float)sizeB * (float)dy / d);
            dy = (int)Math.sqrt(((float)sizeB * (float)sizeB) - (float)dx * (float)dx);

            p1x -= dy;
            p3x += dy;
            p1y -= dx;
            p3y += dx;

            // Same widening for the p2 and p4 pair.
            dx = p4x - p2x;
            dy = p4y - p2y;

            d = (float)Math.sqrt((float)dx * (float)dx + (float)dy * (float)dy);
            if (d == 0) {

                // Not possible to have sized bounding box in this case
                lost = false;
                return;
            }

            dx = (int)((float)sizeB * (float)dy / d);

            dy = (int)Math.sqrt(((float)sizeB * (float)sizeB) - (float)dx * (float)dx);


            p2x -= dy;
            p4x += dy;
            p2y -= dx;
            p4y += dx;
        }
        else {
            // When not rotated, trace left and right from both dark points
            sizeA = dy / 7;
            // Padding now scales with the vertical anchor separation.
            sizeB = dy / 5;
            // The horizontal tracers do not read leftFlag or rightFlag, so they are not reset in
            // this branch.
            Point find = traceLeft(minX, minY);
            p1x = find.x;
            p1y = find.y;

            find = traceRight(minX, minY);
            p2x = find.x;
            p2y = find.y;

            find = traceLeft(maxX, maxY);
            p3x = find.x;
            p3y = find.y;

            find = traceRight(maxX, maxY);
            p4x = find.x;
            p4y = find.y;

            // Extend the traced lines at both ends
            dx = p2x - p1x;
            dy = p2y - p1y;

            float d = (float)Math.sqrt((float)dx * (float)dx + (float)dy * (float)dy);
            if (d == 0) {

                // Not possible to have sized bounding box in this case
                lost = false;
                return;
            }

            // For a horizontal line dx gets the signed y part and dy the x part as a positive
            // length, so p1 moves left and p2 right while their y shifts follow the line's tilt.
            dx = (int)((float)sizeA * (float)dy / d);
            dy = (int)Math.sqrt(((float)sizeA * (float)sizeA) - (float)dx * (float)dx);

            p1x -= dy;
            p2x += dy;
            p1y -= dx;
            p2y += dx;

            dx = p4x - p3x;
            dy = p4y - p3y;

            d = (float)Math.sqrt((float)dx * (float)dx + (float)dy * (float)dy);
            if (d == 0) {

                // Not possible to have sized bounding box in this case
                lost = false;
                return;
            }

            dx = (int)((float)sizeA * (float)dy / d);
            dy = (int)Math.sqrt(((float)sizeA * (float)sizeA) - (float)dx * (float)dx);

            p3x -= dy;
            p4x += dy;
            p3y -= dx;
            p4y += dx;

            // Widen the box across the traced lines
            dx = p3x - p1x;
            dy = p3y - p1y;

            d = (float)Math.sqrt((float)dx * (float)dx + (float)dy * (float)dy);
            if (d == 0) {

                // Not possible to have sized bounding box in this case
                lost = false;
                return;
            }

            // Widening now runs across a horizontal line: dy is the positive y length, so p1 moves
            // up and p3 down, while dx shifts them sideways along the p1 to p3 line.
            dx = (int)((float)sizeB * (float)dx / d);
            dy = (int)Math.sqrt(((float)sizeB * (float)sizeB) - (float)dx * (float)dx);
            p1x -= dx;
            p3x += dx;
            p1y -= dy;
            p3y += dy;

            dx = p4x - p2x;
            dy = p4y - p2y;

            d = (float)Math.sqrt((float)dx * (float)dx + (float)dy * (float)dy);
            if (d == 0) {

                // Not possible to have sized bounding box in this case
                lost = false;
                return;
            }

            dx = (int)((float)sizeB * (float)dx / d);

            dy = (int)Math.sqrt(((float)sizeB * (float)sizeB) - (float)dx * (float)dx);

            p2x -= dx;
            p4x += dx;
            p2y -= dy;
            p4y += dy;
        }
    }

    /**
     * Trace an edge downward from a point while each pixel stays close to the
     * previous one.
     * 
     * @param x
     *            Initial X coordinate.
     * @param y
     *            Initial Y coordinate.
     * @return The last position reached (the same instance is reused).
     */
    private Point traceDown(int x, int y) {

        // Cleared on entry; only a dead end sets it again.
        lost = false;
        int off = rowStride * y + x;
        // Unlike traceUp there is no contrast test against the seed: only the step from the last
        // accepted pixel is checked.
        int lastPix = pixels[off] & 0xff;
        int maxXS = height - 1;
        int startY = y;

        int nextX = 0;
        int nextY = 0;
        int nextPix = 0;
        boolean leftDown = false;
        boolean rightDown = false;

        // Runs while y is above the last row; the off check below also stops the trace if the next
        // read would pass pixelCount.
        while (y < maxXS) {
            int downY = y + 1;
            off = rowStride * downY + x;
            if (off >= pixelCount) {

                break;
            }

            int bestDif = -1;
            boolean set = false;
            int left = x > 0 ? (pixels[off - 1] & 0xff) : -1;
            int right = x < width - 1 ? (pixels[off + 1] & 0xff) : -1;
            int center = pixels[off] & 0xff;

            int lDif;


            // Same choice as traceUp: among lower-left, lower-right and below, the strictly
            // smallest signed step wins and ties go to the earlier candidate.
            if (left >= 0)  {

                lDif = left - lastPix;
                if (lDif <= maxDiffUp && lDif >= maxDiffDown) {
                    nextY = downY;
                    nextX = x - 1;
                    nextPix = left;
                    bestDif = lDif;
                    set = true;
                }
            }

            if (right >= 0) {
                lDif = right - lastPix;

                if (lDif <= maxDiffUp && lDif >= maxDiffDown && (!set || lDif < bestDif)) {
                    nextY = downY;
                    nextX = x + 1;
                    nextPix = right;
                    bestDif = lDif;
                    set = true;
                }
            }


            lDif = center - lastPix;

            if (lDif <= maxDiffUp && lDif >= maxDiffDown && (!set || lDif < bestDif)) {
                nextY = downY;
                nextX = x;
                nextPix = center;
                bestDif = lDif;
                set = true;
            }

            if (!set) {

                if (y == startY) {
                    // First step: also try two pixels to either side
                    int tLeft = x > 1 ? (pixels[off - 2] & 0xff) : -1;
                    // Probes two columns over on the row below, as traceUp does above.
                    int tRight = x < width - 2 ? (pixels[off + 2] & 0xff) : -1;

                    if (tLeft >= 0 ) {

                        int dif = tLeft - lastPix;
                        if (dif <= maxDiffUp && dif >= maxDiffDown && (!set || dif < bestDif)) {
                            nextX = x - 2;
                            nextY = downY;
                            nextPix = tLeft;
                            set = true;
                            leftDown = true;
                            rightDown = false;
                            bestDif = dif;

                        }
                    }
                    if (tRight >= 0) {
                        int dif = tRight - lastPix;

                        if (dif <= maxDiffUp && dif >= maxDiffDown && (!set || dif < bestDif)) {
                            nextX = x + 2;
                            nextY = downY;
                            nextPix = tRight;
                            set = true;
                            leftDown = false;
                            rightDown = true;
                            bestDif = dif;

                        }
                    }
                }
                else if (leftDown || rightDown) {
                    // Try a sideways step on the current row
                    int tLeft = (x > 0 && leftDown) ? (pixels[off - 1 - rowStride] & 0xff) : -1;
                    // off - rowStride is the current row y; the left probe depends on leftDown,
                    // the right probe on the field rightFlag, last set by refineCorners or by the
                    // wide first step of a trace.
                    int tRight = (x < width - 1 && rightFlag) ? (pixels[off + 1 - rowStride] & 0xff) : -1;

                    if (tLeft >= 0) {
                        int td = tLeft - lastPix;

                        if (td <= maxDiffUp && td >= maxDiffDown && (!set || td < bestDif)) {
                            nextX = x - 1;
                            nextY = y;
                            nextPix = tLeft;
                            set = true;
                            leftDown = true;
                            rightDown = false;
                            bestDif = td;
                        }
                    }
                    if (tRight >= 0) {
                        int td = tRight - lastPix;

                        if (td <= maxDiffUp && td >= maxDiffDown && (!set || td < bestDif)) {
                            nextX = x + 1;
                            nextY = y;
                            nextPix = tRight;
                            set = true;
                            leftDown = false;
                            rightDown = true;
                            bestDif = td;

                        }
                    }

                }

                if (!set) {

                    lost = true;
                    break;
                }
                else if (y == startY) {

                    // A first step taken through the wide probe publishes its side.
                    leftFlag = leftDown;
                    rightFlag = rightDown;
                }
            }
            else {

                // A normal downward step allows sideways moves in both directions again.
                leftDown = true;
                rightDown = true;
            }

            x = nextX;
            y = nextY;
            lastPix = nextPix;
        }
        result.x = x;
        result.y = y;
        return result;
    }

    /**
     * Trace an edge to the left from a point while the pixels stay close to
     * the previous one and to the starting one.
     * 
     * @param x
     *            Initial X coordinate.
     * @param y
     *            Initial Y coordinate.
     * @return The last position reached (the same instance is reused).
     */
    private Point traceLeft(int x, int y) {

        lost = false;
        int off = rowStride * y + x;
        // A step must lie within -6..+6 of the last pixel and under 25 from the seed value kept
        // here.
        int init = pixels[off] & 0xff;
        int lastPix = init;
        int maxXS = height - 1;

        int nextX = 0;
        int nextY = 0;
        int nextPix = 0;
        // canRetry allows one vertical move in the current column after each leftward step, so the
        // trace cannot climb up and down one column forever.
        boolean canRetry = true;

        // Stops at column 1; the off check also ends the trace on row 0, where off falls below
        // rowStride.
        while (x > 1) {
            int leftX = x - 1;
            off = rowStride * y + leftX;
            if (off < rowStride) {

                break;
            }

            int bestDif = -1;
            boolean set = false;
            int up = y > 0 ? (pixels[off - rowStride] & 0xff) : -1;
            int down = y < maxXS ? (pixels[rowStride + off] & 0xff) : -1;
            int center = pixels[off] & 0xff;

            // Same choice as traceUp turned sideways: upper-left, lower-left, then left, with the
            // strictly smallest signed step winning.
            if (up >= 0) {
                int lDif = up - lastPix;
                if (lDif <= maxDiffUp && lDif >= maxDiffDown) {
                    int dif = up - init;
                    if (dif < 0) {
                        dif = -dif;
                    }
                    if (dif < contrastLimit) {
                        set = true;
                        bestDif = lDif;
                        nextPix = up;
                        nextY = y - 1;
                        nextX = leftX;
                    }
                }
            }
            if (down >= 0) {
                int dif = down - lastPix;

                if (dif <= maxDiffUp && dif >= maxDiffDown && (!set || dif < bestDif)) {
                    int fdif = down - init;
                    if (fdif < 0) fdif = -fdif;
                    if (fdif < contrastLimit) {

                        bestDif = dif;
                        set = true;
                        nextPix = down;
                        nextY = y + 1;
                        nextX = leftX;
                    }
                }
            }


            int lDif = center - lastPix;
            if (lDif <= maxDiffUp && lDif >= maxDiffDown && (!set || lDif < bestDif)) {
                int dif = center - init;
                if (dif < 0) {
                    dif = -dif;
                }
                if (dif < contrastLimit) {

                    bestDif = lDif;

                    set = true;
                    nextPix = center;
                    nextY = y;
                    nextX = leftX;
                }
            }

            if (!set) {

                if (canRetry) {
                    // Try a vertical step in the current column
                    int tUp = y > 0 ? (pixels[off - rowStride + 1] & 0xff) : -1;
                    // off + 1 is column x of the current row, so these probe straight up and down
                    // from the current pixel without moving left.
                    int tDown = y < maxXS ? (pixels[off + rowStride + 1] & 0xff) : -1;

                    if (tUp >= 0 ) {

                        lDif = tUp - lastPix;

                        if (lDif <= maxDiffUp && lDif >= maxDiffDown && (!set || lDif < bestDif)) {
                            int dif = tUp - init;
                            if (dif < 0) {
                                dif = -dif;
                            }
                            if (dif < contrastLimit) {

                                nextX = x;
                                nextY = y - 1;
                                bestDif = lDif;
                                nextPix = tUp;
                                set = true;
                            }
                        }
                    }
                    if (tDown >= 0) {
                        lDif = tDown - lastPix;

                        if (lDif <= maxDiffUp && lDif >= maxDiffDown && (!set || lDif < bestDif)) {
                            int dif = tDown - init;
                            if (dif < 0) {
                                dif = -dif;
                            }
                            if (dif < contrastLimit)  {

                                nextX = x;
                                nextY = y + 1;
                                set = true;
                                nextPix = tDown;
                            }
                        }
                    }

                    // Used up whether or not a probe succeeded, so the next stall ends the trace
                    // unless a leftward step comes first.
                    canRetry = false;
                }

                if (!set) {

                    lost = true;
                    break;
                }
            }
            else {
                // A leftward step allows one more vertical retry.
                canRetry = true;
            }

            y = nextY;
            lastPix = nextPix;
            x = nextX;
        }
        result.x = x;
        result.y = y;
        return result;
    }

    /**
     * Trace an edge to the right from a point while each pixel stays close to
     * the previous one.
     * 
     * @param x
     *            Initial X coordinate.
     * @param y
     *            Initial Y coordinate.
     * @return The last position reached (the same instance is reused).
     */
    private Point traceRight(int x, int y) {

        lost = false;

        int off = rowStride * y + x;
        // No seed contrast test here, as in traceDown.
        int lastPix = pixels[off] & 0xff;

        int maxXS = height - 1;
        // This local maxX hides the field of the same name and holds the last column index.
        int maxX = width - 1;

        int nextX = 0;
        int nextY = 0;
        int nextPix = 0;
        boolean canRetry = true;

        while (x < maxX) {
            int rightX = x + 1;
            off = rowStride * y + rightX;
            if (off >= pixelCount) {

                break;
            }

            int bestDif = -1;
            boolean set = false;
            int up = y > 0 ? (pixels[off - rowStride] & 0xff) : -1;
            int down = y < maxXS ? (pixels[rowStride + off] & 0xff) : -1;
            int center = pixels[off] & 0xff;

            int lDif;

            if (up >= 0) {
                lDif = up - lastPix;

                if (lDif <= maxDiffUp && lDif >= maxDiffDown) {

                    bestDif = lDif;

                    set = true;
                    nextPix = up;
                    nextY = y - 1;
                    nextX = rightX;

                }
            }
            if (down >= 0) {
                lDif = down - lastPix;

                if (lDif <= maxDiffUp && lDif >= maxDiffDown && (!set || lDif < bestDif)) {

                    set = true;
                    nextPix = down;
                    nextY = y + 1;
                    nextX = rightX;

                    bestDif = lDif;
                }
            }

            lDif = center - lastPix;

            if (lDif <= maxDiffUp && lDif >= maxDiffDown && (!set || lDif < bestDif)) {

                bestDif = lDif;

                set = true;
                nextPix = center;
                nextY = y;
                nextX = rightX;

            }

            if (!set) {

                if (canRetry) {
                    // Try a vertical step in the current column
                    int tUp = y > 0 ? (pixels[off - 1 - rowStride] & 0xff) : -1;
                    // off - 1 is the current column x, so these probe straight up and down without
                    // moving right.
                    int tDown = y < maxXS ? (pixels[off - 1 + rowStride] & 0xff) : -1;

                    if (tUp >= 0) {
                        lDif = tUp - lastPix;

                        if (lDif <= maxDiffUp && lDif >= maxDiffDown && (!set || lDif < bestDif)) {

                            set = true;
                            nextX = x;
                            nextY = y - 1;
                            bestDif = lDif;
                            nextPix = tUp;
                        }
                    }
                    if (tDown >= 0)  {
                        lDif = tDown - lastPix;

                        if (lDif <= maxDiffUp && lDif >= maxDiffDown && (!set || lDif < bestDif)) {

                            set = true;
                            nextY = y + 1;
                            nextPix = tDown;
                            nextX = x;

                        }
                    }
                }

                if (!set) {

                    lost = true;
                    break;
                }
                // Reached only after a successful retry, since a failure breaks first, so two
                // stalls in a row end the trace.
                canRetry = false;
            }
            else {
                canRetry = true;
            }

            x = nextX;
            y = nextY;
            lastPix = nextPix;
        }
        result.x = x;
        result.y = y;
        return result;
    }

    /**
     * Sum the segment lengths before the start and the end segment; these are
     * the step positions of the barcode ends along the scan line.
     */
    private void computeSegmentRange(ScanLine l, int xStart, int xEnd) {

        // Example: segment lengths 5, 8, 3, 10, 4 with xStart 1 and xEnd 4 give rangeStart 5 and
        // rangeEnd 5 + 8 + 3 + 10 = 26; xEnd must not exceed the number of segments.
        int index = 0;
        int sum = 0;
        for (; index < xStart; index++) {
            sum += l.segments[index].length;
        }
        rangeStart = sum;
        for (; index < xEnd; index++) {
            sum += l.segments[index].length;
        }
        rangeEnd = sum;
    }


    /**
     * Each call lowers holdCounter; when it reaches 0 lost is cleared, e.g. 30 ticks after the
     * last trackNamed, and from then on the counter rests at -1 and every tick clears lost.
     */
    public void tick() {

        if (holdCounter >= 0) holdCounter--;

        if (holdCounter <= 0) {

            lost = false;
        }
    }

    /**
     * Set the internal positions of the corners given start parameters.
     * 
     * @param l
     *            The scan line to track.
     * @param xStart
     *            Index of the first segment of the barcode.
     * @param xEnd
     *            Index of the end segment of the barcode (exclusive).
     */
    void track(ScanLine l, int xStart, int xEnd) {

        // Bad indices or a null line return before any field changes; xEnd is exclusive, so it
        // must exceed xStart.
        if (xStart < 0) {

            return;
        }
        if (xEnd < 0) {

            return;
        }

        if (xEnd <= xStart) {

            return;
        }

        if (l == null) {

            return;
        }

        // Order matters: the ranges set the windows of the darkest-point search, whose anchors
        // then drive refineCorners.
        computeSegmentRange(l, xStart, xEnd);
        findDarkestPoints(l);

        boolean swap = false;
        refineCorners(swap);

        float dx, dy;

        // Verify ratio
        dx = p1x - p2x;
        dy = p1y - p2y;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        // Squared length of the p1 to p2 side; the abs steps above leave the square unchanged.
        float lengthSq1 = dx * dx + dy * dy;
        dx = p3x - p4x;
        dy = p3y - p4y;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        float lengthSq2 = dx * dx + dy * dy;

        // Ratio of squared side lengths folded into 0 to 1; below 0.5 the shorter side is under
        // about 0.71 of the longer, e.g. sides 100 and 60 give 0.36. lengthSq2 of 0 gives infinity, then
        // 0, so the check runs; both 0 give NaN and it is skipped.
        float lrat = lengthSq1 / lengthSq2;
        if (lrat > 1) {
            lrat = 1.0f / lrat;
        }

        if (lrat < 0.5) {

            // When p3 to p4 is the longer side, the box is dropped if that side reaches 0.7 of the
            // anchor distance; otherwise it is dropped if p1 to p2 is at most that. Example:
            // anchors 140 apart give v 98; sides 60 and 120 drop the box, sides 120 and 60 keep
            // it.
            float sizeX = (float)Math.sqrt(lengthSq1);
            float sizeY = (float)Math.sqrt(lengthSq2);

            float nr = (float)(maxX - minX);
            float nb = (float)(maxY - minY);

            float end = (float)Math.sqrt(nr * nr + nb * nb);
            float v = end * 0.7f;
            if (sizeX < sizeY ? sizeY >= v : sizeX <= v) {
                lost = false;
                swap = true;
            }
            // A kept box gets p1 and p2 rebuilt by moving p3 and p4 back along the anchor vector
            // lengthened by sizeB at each end. Example: nr 140, nb 0, sizeB 28: sx 196 and dz 0,
            // so p1 lies 196 left of p3.
            if (lost) {
                // Rebuild one side of the box from the other one
                v = (sizeB * nr / end);
                float sx = nr + v * 2;

                v = (sizeB * nb / end);

                float dz = nb + 2 * v;
                if (swap) {
                    p3x = p1x + (int)sx;
                    p3y = p1y + (int)dz;

                    p4x = p2x + (int)sx;
                    p4y = p2y + (int)dz;
                }
                else {
                    p1x = p3x - (int)sx;
                    p1y = p3y - (int)dz;

                    p2x = p4x - (int)sx;
                    p2y = p4y - (int)dz;
                }
            }
        }
    }

    /**
     * Trace of named barcode incrementally from last known position.
     * 
     * @param l
     *            Initial scan line.
     * @param xStart
     *            Index of the first segment of the barcode.
     * @param xEnd
     *            Index of the end segment of the barcode (exclusive).
     * @param name
     *            Name of the barcode; the previous corners are reused when it
     *            equals the last one
     */
    void trackNamed(ScanLine l, int xStart, int xEnd, String name) {
        // Every call restarts the 30-tick hold, even one that fails validation below.
        holdCounter = 30;

        boolean sameBarcode = false;
        // Names match only when both are non-null and equal; null on either side counts as a new
        // barcode.
        if (lastKey != null && name != null && lastKey.compareTo(name) == 0) {
            sameBarcode = true;
        }
        // Updated before validation, so an invalid call still changes the name used for the next
        // match.
        lastKey = name;
        if (!sameBarcode) {

            // A new name restores the default box colour and clears label, so values from an
            // earlier setValidation are lost here.
            ratio = 0;
            wasLost = false;
            lost = false;
            boxColor = 0x22FFFFFF;
            label = null;


            p1x = 0;
            p1y = 0;
            p2x = 0;
            p2y = 0;
            p3x = 0;
            p3y = 0;
            p4x = 0;
            p4y = 0;
        }
        // Validation runs after the reset, so an invalid call with a new name still clears the
        // previous box.
        if (xStart < 0) {

            return;
        }
        if (xEnd < 0) {

            return;
        }

        if (xEnd <= xStart) {

            return;
        }

        if (l == null) {

            return;
        }

        // Previous corners, kept so the old box can be restored or moved if this frame's result is
        // rejected.
        int l1x = p1x;
        int l1y = p1y;

        int l2x = p2x;
        int l2y = p2y;

        int l3x = p3x;
        int l3y = p3y;

        int l4x = p4x;
        int l4y = p4y;


        // Unlike track, the anchors here are the edge-pattern corners: the darkest points found by
        // scanLineEdges are overwritten with cornerA and cornerB.
        computeSegmentRange(l, xStart, xEnd);
        scanLineEdges(l);

        minX = cornerAX;
        minY = cornerAY;
        maxX = cornerBX;
        maxY = cornerBY;
        // A first pass that ends with lost false is tried again with the trace orientation
        // flipped.
        refineCorners(false);

        if (!lost) {
            refineCorners(true);
        }

        if (!lost) {
            // For a known name a failed refinement falls back to the previous box with lost true;
            // for a new name the method returns with lost false.
            if (sameBarcode) {
                p1x = l1x;
                p1y = l1y;
                p2x = l2x;
                p2y = l2y;
                p3x = l3x;
                p3y = l3y;
                p4x = l4x;
                p4y = l4y;
                lost = true;
            }
            return;
        }


        // Verify ratio
        float dx12 = p1x - p2x;
        float dy12 = p1y - p2y;
        if (dx12 < 0) {
            dx12 = -dx12;
        }
        if (dy12 < 0) {
            dy12 = -dy12;
        }
        float dx34 = p3x - p4x;
        float dy34 = p3y - p4y;
        if (dx34 < 0) {
            dx34 = -dx34;
        }
        if (dy34 < 0) {
            dy34 = -dy34;
        }
        float lengthSq1 = dx12 * dx12 + dy12 * dy12;
        float lengthSq2 = dx34 * dx34 + dy34 * dy34;

        // Lengths of both box sides, compared below with the distance between the two anchor
        // corners.
        float sizeX = (float)Math.sqrt(lengthSq1);
        float sizeY = (float)Math.sqrt(lengthSq2);

        float nr = (float)(maxX - minX);
        float nb = (float)(maxY - minY);

        float endSq = nb * nb + nr * nr;
        float end = (float)Math.sqrt(endSq);
        // swap true keeps the p1 to p2 side and rebuilds p3 to p4 parallel to it; false does the
        // reverse, and a side longer than the anchor distance clears lost instead. Example:
        // distance 100 with sides 50 and 95 gives swap true since 95 >= 90; with 80 instead of 95
        // swap is false.
        float v = end * 0.9f;
        boolean swap;
        if (sizeX < sizeY) {

            if (sizeY > end) {
                lost = false;
                swap = true;
            }
            else {
                swap = sizeY >= v;
            }
        }
        else {
            if (sizeX > end) {
                lost = false;
            }
            swap = true;
        }

        if (lost) {

            if (swap) {

                // Project p3 and p4 onto the p1-p2 line and keep the longer offset
                intersectLines(p3x, p3y, p1x, p1y, p2x, p2y);

                // Copied at once because the second projection overwrites intersectX and
                // intersectY.
                int proj3X = intersectX;
                int proj3Y = intersectY;
                float dx1 = p3x - proj3X;
                float dy1 = p3y - proj3Y;
                float stlen = dx1 * dx1 + dy1 * dy1;

                intersectLines(p4x, p4y, p1x, p1y, p2x, p2y);

                int proj4X = intersectX;
                int proj4Y = intersectY;
                float dx2 = p4x - proj4X;
                float dy2 = p4y - proj4Y;
                float enlen = dx2 * dx2 + dy2 * dy2;

                // Keeps the offset from the line to whichever of p3 and p4 lies farther from it;
                // that vector becomes the spacing of the rebuilt side.
                if (enlen < stlen) {
                    dx2 = p3x - proj3X;
                    dy2 = p3y - proj3Y;
                    enlen = stlen;
                }

                enlen = (float)Math.sqrt(enlen);

                // Span the line over all points and projections
                int lowX = p1x;
                int lowY = p1y;
                int highX = p2x;
                int highY = p2y;
                // Extremes are taken by x when the side runs more across than down, otherwise by
                // y; ties keep the earlier point.
                if (dx12 > dy12) {

                    if (p2x < lowX) {
                        lowX = p2x;
                        lowY = p2y;
                    }
                    if (proj3X < lowX) {
                        lowX = proj3X;
                        lowY = proj3Y;
                    }
                    if (proj4X < lowX) {
                        lowX = proj4X;
                        lowY = proj4Y;
                    }

                    if (highX < p1x) {
                        highX = p1x;
                        highY = p1y;
                    }
                    if (highX < proj3X) {
                        highX = proj3X;
                        highY = proj3Y;
                    }
                    if (highX < proj4X) {
                        highX = proj4X;
                        highY = proj4Y;
                    }
                }
                else {
                    if (p2y < lowY) {
                        lowX = p2x;
                        lowY = p2y;
                    }
                    if (proj3Y < lowY) {
                        lowX = proj3X;
                        lowY = proj3Y;
                    }
                    if (proj4Y < lowY) {
                        lowX = proj4X;
                        lowY = proj4Y;
                    }

                    if (highY < p1y) {
                        highX = p1x;
                        highY = p1y;
                    }
                    if (highY < proj3Y) {
                        highX = proj3X;
                        highY = proj3Y;
                    }
                    if (highY < proj4Y) {
                        highX = proj4X;
                        highY = proj4Y;
                    }
                }

                p1x = lowX;
                p1y = lowY;
                p2x = highX;
                p2y = highY;

                // The new p3 to p4 side is the spanned p1 to p2 side moved by the offset, which
                // makes the box a parallelogram.
                p3x = p1x + (int)dx2;
                p3y = p1y + (int)dy2;

                p4x = p2x + (int)dx2;
                p4y = p2y + (int)dy2;
            }
            else {

                // Project p1 and p2 onto the p3-p4 line and keep the longer offset
                intersectLines(p1x, p1y, p3x, p3y, p4x, p4y);

                // Copied at once because the second projection overwrites intersectX and
                // intersectY.
                int proj1X = intersectX;
                int proj1Y = intersectY;
                float dx1 = p1x - proj1X;
                float dy1 = p1y - proj1Y;
                float stlen = dx1 * dx1 + dy1 * dy1;

                intersectLines(p2x, p2y, p3x, p3y, p4x, p4y);

                int proj2X = intersectX;
                int proj2Y = intersectY;
                float dx2 = p2x - proj2X;
                float dy2 = p2y - proj2Y;
                float enlen = dx2 * dx2 + dy2 * dy2;

                // Keeps the offset from the p3 to p4 line to whichever of p1 and p2 lies farther
                // from it.
                if (enlen < stlen) {
                    dx2 = p1x - proj1X;
                    dy2 = p1y - proj1Y;
                    enlen = stlen;
                }

                enlen = (float)Math.sqrt(enlen);

                // Span the line over all points and projections
                int lowX = p3x;
                int lowY = p3y;
                int highX = p4x;
                int highY = p4y;

                if (dx34 > dy34) {

                    if (p4x < lowX) {
                        lowX = p4x;
                        lowY = p4y;
                    }
                    if (proj1X < lowX) {
                        lowX = proj1X;
                        lowY = proj1Y;
                    }
                    if (proj2X < lowX) {
                        lowX = proj2X;
                        lowY = proj2Y;
                    }

                    if (highX < p3x) {
                        highX = p3x;
                        highY = p3y;
                    }
                    if (highX < proj1X) {
                        highX = proj1X;
                        highY = proj1Y;
                    }
                    if (highX < proj2X) {
                        highX = proj2X;
                        highY = proj2Y;
                    }
                }
                else {
                    if (p4y < lowY) {
                        lowX = p4x;
                        lowY = p4y;
                    }
                    if (proj1Y < lowY) {
                        lowX = proj1X;
                        lowY = proj1Y;
                    }
                    if (proj2Y < lowY) {
                        lowX = proj2X;
                        lowY = proj2Y;
                    }

                    if (highY < p3y) {
                        highX = p3x;
                        highY = p3y;
                    }
                    if (highY < proj1Y) {
                        highX = proj1X;
                        highY = proj1Y;
                    }
                    if (highY < proj2Y) {
                        highX = proj2X;
                        highY = proj2Y;
                    }
                }


                // Mirror case: the spanned p3 to p4 side is kept and p1 to p2 becomes its moved
                // copy.
                p3x = lowX;
                p3y = lowY;
                p4x = highX;
                p4y = highY;

                p1x = p3x + (int)dx2;
                p1y = p3y + (int)dy2;

                p2x = p4x + (int)dx2;
                p2y = p4y + (int)dy2;
            }
        }
        if (lost) {
            float ddx =  p1x - p2x;
            float ddy =  p1y - p2y;

            // Squared length of the longer box side.
            float longest = ddx * ddx + ddy * ddy;

            ddx = p3x - p4x;
            ddy = p3y - p4y;

            float d = ddx * ddx + ddy * ddy;
            if (longest < d) {
                longest = d;
            }
            if (endSq <= 0) {
                float ex = maxX - minX;
                float ey = maxY - minY;
                endSq = ex * ex + ey * ey;
            }

            // Reject a sudden drop of the box size against the previous call
            if (endSq != 0) {
                float newRatio = longest / endSq;

                // Example: previous ratio 2.0 and new 1.5 reject the box because 1.5 < 1.6; ratio
                // still takes the new value, and after a name change ratio is 0, so nothing is
                // rejected.
                if (newRatio < ratio * 0.8)
                    lost = false;
                ratio = newRatio;
            }
        }
        if (!lost) {
            if (sameBarcode) {

                // Move the previous box so that its diagonals cross at the
                // center between the darkest points
                float cx = (minX + maxX) / 2;
                // Both centre coordinates use integer division before turning into float, so odd
                // sums lose the half.
                float cy = (minY + maxY) / 2;
                // Diagonals run l1 to l4 and l2 to l3, and zero x spans become 1. Example: old box
                // (0,0), (100,0), (0,50), (100,50) gives m 0.5, ic1 0, n -0.5, ic2 50 and a
                // crossing at (50,25); a centre of (60,25) moves all four corners 10 to the right.
                float diag1 = l4x - l1x;
                float diag2 = l3x - l2x;
                if (diag1 == 0)
                    diag1 = 1;
                if (diag2 == 0)
                    diag2 = 1;
                float m = (l4y - l1y) / diag1;

                float ic1 = (l1y * l4x - l4y * l1x) / diag1;
                float n = (l3y - l2y) / diag2;
                float ic2 = (l2y * l3x - l3y * l2x) / diag2;

                // Where the two lines y = m*x + ic1 and y = n*x + ic2 meet; equal slopes give a
                // zero divisor, and Java float division then yields infinity or NaN, which the int
                // casts turn into an int limit or 0.
                float px = (ic2 - ic1) / (m - n);
                float py = (m * ic2 - n * ic1) / (m - n);
                int offX = (int)(cx - px);
                int offY = (int)(cy - py);

                p1x = l1x + offX;
                p1y = l1y + offY;
                p2x = l2x + offX;
                p2y = l2y + offY;
                p3x = l3x + offX;
                p3y = l3y + offY;
                p4x = l4x + offX;
                p4y = l4y + offY;
                // The moved box is reported with lost true.
                lost = true;
            }
        }
        wasLost = lost;
    }

    /**
     * Changes only the colour and label; corners and tracking state stay as they are.
     */
    public void setValidation(boolean valid, String label) {

        this.boxColor = !valid ? 0x77FF0000 : 0x7700FF00;
        this.label = label;
    }

    /**
     * Keeps the array reference without copying, so later writes by the caller are seen by the
     * next tracking call; imageLength bounds traceDown and traceRight, and stride may be larger
     * than imageWidth.
     */
    void setImage(byte[] image, int imageLength, int stride, int imageWidth, int imageHeight) {

        pixels = image;
        pixelCount = imageLength;
        rowStride = stride;
        width = imageWidth;
        height = imageHeight;
    }
}
