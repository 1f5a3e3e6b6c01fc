package com.belsarix.barcodegenerator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Scroller;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A View to display multiple LabelDrawer labels
 * in grid layout.
 */
public class BarcodeLabelsView extends View
    implements LabelDialog.LabelSaveListener,
               ScrollList.ScrollListener,
               TouchButton.ButtonListener {

    /// Show/hide dropdown toolbar button
    protected DotButton menu = new DotButton(5);
    /// The toolbar itself
    protected ScrollList toolbar = new ScrollList(this);
    /** Runs the fling's steps on the UI thread, attached or not, so the fling ends its timer. */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /// When toolbar is visible
    protected boolean toolbarVisible = false;

    protected Rect pageRect = new Rect();

    protected float density = 1.0f;
    protected Paint paint =  new Paint();
    protected Rect tempRect = new Rect();

    private LabelDrawer[] labels = null;
    private LabelDrawer defaultLabel = new LabelDrawer();
    private float columnWidth = 10, rowHeight = 10;
    private int pressedIndex = -1;   // Visually pressed label index
    private int selectedIndex = -1; // for label editing
    private String lastName=null, lastPrice=null,
            lastBarcode=null;
    private int lastBarcodeType = 0, lastColor = Color.WHITE;
    // export dimensions in points
    private Rect pageSize = new Rect();
    protected int horizontalMargin = 3, verticalMargin = 3;
    protected int padding = 2;
    // true if temporary adjustments are needed
    private boolean exporting = false;
    private ExportFile exportTarget = null;
    private PdfExportListener exportListener = null;

    /// Weak reference to parent activity
    protected WeakReference<Activity> activityRef = null;

    /// PDF page content height (also scrollable height) in pixels
    private int contentHeight = 0;
    /// PDF page content width (also scrollable width) in pixels
    private int contentWidth = 0;
    // PDF header height when clipping
    private int headerHeight = 0;
    // Height of the empty space in the middle
    // when scroll is disabled because
    // content fits entirely
    private int centerOffset = 0;
    // Scroll offset in pixels
    private int scrollOffset = 0;
    // Scrollable height
    protected int maxScroll = 0;
    // Velocity tracker instance when active
    protected VelocityTracker velocityTracker = null;
    // Scroller component
    protected Scroller scroller = null;
    // Already dragging
    protected boolean scrolling = false;
    // Minimum distance to start scrolling
    protected int touchSlop = 20;
    // Scroll offset captured from initial touch down
    protected int scrollStartOffset = 0;
    // Max fling velocity in pixels per second
    protected float maxFlingVelocity = 10.0f;
    // Fling animation velocity in pixels per second
    protected int flingVelocity = 0;
    // Timer for periodic view redrawing
    private Timer scrollTimer = null;
    // Touch position
    private int touchDownY = 0;
    // Three columns instead of two
    private boolean wideLayout = false;

    public BarcodeLabelsView(Context context) {
        super(context);
        init(context);
    }

    public BarcodeLabelsView(Context context, AttributeSet set) {
        super(context, set);
        init(context);
    }

    public BarcodeLabelsView(Context context, AttributeSet set, int defStyleAttr) {
        super(context, set, defStyleAttr);
        init(context);
    }

    /**
     * @param px a value in points (1/72")
     * @return corresponding value in pixels.
     */
    protected float dpToPx(float px) {
        // 160dpi is reference
        return 160.0f * px / 72.0f * density;
    }

    /**
     * @return parent activity or null
     */
    public Activity getActivity () {
        if (activityRef == null) {
            return null;
        }
        return activityRef.get();
    }

    @Override
    public void onActivated(int id) {
    }

    /**
     * @return label index under given screen position,
     * or -1 if no label hit.
     */
    private int labelIndexAt(int x, int y) {
        // Callers pass y plus scrollOffset, because label bounds are kept unscrolled. The drawing
        // rect is refreshed first because it swaps to page points while exporting.
        getDrawingRect(pageRect);
        int count = labels.length, i;
        for (i = 0; i < count; i++) {
            LabelDrawer item = labels[i];
            if (item == null) {
                continue;
            }
            // Skips labels whose bottom, shifted by the scroll offset, reaches the view's bottom
            // edge, so a label only partly on screen never takes a tap.
            if (item.getBottom() - scrollOffset >= pageRect.bottom) {
                continue;
            }
            // The first hit in array order wins. A tap outside every label returns -1, which the
            // touch code treats as "no label".
            if (item.getBounds().contains(x,y)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param index zero-based number of labels page
     * @return started new PdfDocument page of appropriate size,
     * or throws
     */
    private PdfDocument.Page startPdfPage(PdfDocument doc, int index) {
        PdfDocument.PageInfo.Builder builder = new PdfDocument.PageInfo.Builder(
                pageSize.width(), pageSize.height(), index);
        PdfDocument.PageInfo info = builder.create();
        PdfDocument.Page page = doc.startPage(info);
        return page;
    }

    /**
     * @param fileName filename relative to root external
     *                 storage directory
     * @param target optional structure to change
     *               file path on success
     * @return output stream to access file, null if storage
     * is not mounted, or throws.
     */
    private OutputStream openExportFile(String fileName, ExportFile target)
            throws IOException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            return null;
        }
        // The file goes straight into the root of external storage. Writing there needs the
        // storage permission that GeneratorActivity requests.
        File storage = Environment.getExternalStorageDirectory();
        String folder = storage.getAbsolutePath(); // Root folder
        // Use root folder
        String path = folder + "/" + fileName;
        File file = new File(path);

        // The path is recorded before the file is created. The scanner and the viewer read it
        // later through exportTarget.label.
        if (target != null) {
            // Fill out the structure
            target.label = path;
        }

        // Any earlier export with the same name is replaced rather than appended to.
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();
        OutputStream fos = new FileOutputStream(file);
        return fos;
    }

    /**
     * Add drop-down menu items
     */
    private void initToolbar(Context context) {
        try {
            toolbar.init(context);
            toolbar.clear();
            // These item ids must match the cases in onItemSelected and the ids in
            // updateToolbarItems.
            toolbar.addItem("Export to PDF", 102);
            toolbar.addItem("Change layout", 104);
            toolbar.addItem("Clear", 103);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * @param doc API 19 PdfDocument instance
     *            used to draw and layout
     *            barcode labels.
     */
    private void drawPdfPage(PdfDocument doc) {
        try {
            getDrawingRect(pageRect);
            // Only one page, index 0, is produced. Labels laid out below the page height are cut
            // off by drawLabels.
            PdfDocument.Page page = startPdfPage(doc, 0);
            // Draw labels onto PDF canvas
            drawLabels( page.getCanvas() );
            doc.finishPage(page);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * @param context if null, method fails (returns false)
     */
    private boolean prepareExport(Context context) {
        if (context == null) {
            return false;
        }
        if (exportTarget == null) {
            return false;
        }
        if (!exportTarget.isPdfAvailable()) {
            return false;
        }
        // Runs the whole export synchronously on the caller's thread.
        boolean result = exportPdf(exportTarget);
        System.gc();
        return result;
    }

    // @return PDF filename without path
    private String getPdfFileName() {
        return "labels.pdf";
    }

    // Set to PDF page dimensions
    private void resetPageSize() {
        // Page size in PDF points. It must agree with the fixed numbers used in getDrawingRect
        // while exporting.
        pageSize.set(0,0,
            595,
            842);
    }

    private void initLabels() {
        // Create new ones
        labels =
                new LabelDrawer[30];
        int count = labels.length, k;
        for (k = 0; k < count; k++) {
            LabelDrawer item = new LabelDrawer();
            item.clear();
            labels[k] = item;
        }
    }

    private void clearLabels() {
        int count = labels.length, k;
        for (k = 0; k < count; k++) {
            LabelDrawer item = labels[k];
            if (item != null) {
                item.clear();
            }
        }
        postInvalidate();
    }

    private void startScrollTimer() {
        // Restart
        stopScrollTimer();
        // Daemon timer, so a leftover fling never keeps the process alive. It ticks every 15ms on
        // its own thread, and ScrollTask hands each tick to the UI thread.
        scrollTimer = new Timer(true);
        TimerTask task = new ScrollTask();
        scrollTimer.schedule(task, 0, 15);
    }

    // Safe to call multiple times
    private void stopScrollTimer() {
        if (scrollTimer == null) {
            return;
        }
        scrollTimer.cancel();
        scrollTimer.purge();
        scrollTimer = null;
    }

    // One-time initialization
    private void init(Context context) {
        // 8pt touch slop
        touchSlop = (int )dpToPx(8);
        // Placeholder only. layoutLabels replaces it with four times the view height on every
        // on-screen layout.
        maxFlingVelocity = 3.0f;

        scroller = new Scroller(context);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        initLabels();
        menu.setText("Menu");
        menu.setListener( this );
        initToolbar( context );

        // Setup export structure
        try {
            exportTarget = new ExportFile();
        } catch (Throwable e) {
            exportTarget = null;
        }
    }

    /**
     * Load saved labels
     */
    public void restoreLabels(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            SharedPreferences prefs =
                    activity.getPreferences(Context.MODE_PRIVATE);
            // Keys are "NAME0", "PRICE0" and so on, as written by saveLabels. With a stored COUNT
            // of 0, or no COUNT at all, nothing is restored. A COUNT above the array length ends
            // the loop at the first out-of-range index, and the catch swallows it. Labels restored
            // before that point keep their values.
            int labelCount = prefs.getInt("COUNT", 0), k;
            for (k = 0; k < labelCount; k++) {
                LabelDrawer target = labels[k];
                target.setProductName(prefs.getString("NAME" + k, null));
                target.setPrice(prefs.getString("PRICE" + k, null));
                target.setBarcode(prefs.getString("BARCODE" + k, null),
                        prefs.getInt("TYPE" + k, 0));
                target.setColor(prefs.getInt("COLOR" + k, Color.WHITE));
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * @param canvas where to draw labels.
     */
    protected void drawLabels(Canvas canvas) {
        // Screen y where the page content ends after scrolling. Everything below it is painted as
        // margin background.
        int endMargin = pageRect.top + headerHeight +
                        contentHeight + centerOffset -
                        scrollOffset;
        // The margin strips are drawn only on screen, so the PDF page stays unfilled.
        if (!exporting) {
            // Draw background over margins when scrolling
            if (scrollOffset < headerHeight) {
                tempRect.left = pageRect.left;
                tempRect.right = pageRect.right;
                tempRect.top = pageRect.top;
                tempRect.bottom = tempRect.top +
                        (headerHeight + centerOffset - scrollOffset);
                this.paint.setColor(0xFF5E5E5E);
                canvas.drawRect(tempRect, this.paint);
            }
            if (endMargin < pageRect.bottom) {
                tempRect.left = pageRect.left;
                tempRect.right = pageRect.right;
                tempRect.top = endMargin;
                tempRect.bottom = pageRect.bottom;
                this.paint.setColor(0xFF5E5E5E);
                canvas.drawRect(tempRect, this.paint);
            }
        }
        int paperWidth = pageRect.width(),
            paperHeight = pageRect.height(),
            margin = paperWidth/80, k;

        // Draw labels
        int count = labels.length,
                bottomCut = pageRect.top +
                        headerHeight +
                        (contentHeight + centerOffset);

        for (k = 0; k < count; k++) {
            LabelDrawer item = labels[k];
            // clip labels alignment, if needed
            if (item.getBottom() <= bottomCut) {
                item.draw(canvas, scrollOffset);
                // Highlight selection
                if (pressedIndex == k) {
                    tempRect.set(item.getBounds());
                    tempRect.top -= scrollOffset;
                    tempRect.bottom -= scrollOffset;
                    this.paint.setColor(0x8800FA00);
                    canvas.drawRect(tempRect, this.paint);
                }
            }
        }
        // Draw guidelines
        this.paint.setColor(0x44000000);
        this.paint.setStrokeWidth(1.0f);
        // Horizontal lines (drawn first, vertical are on top)
        int bottom = pageRect.top +
                margin + headerHeight +
                centerOffset - scrollOffset;
        for (float line = (float) bottom;
             line < pageRect.top + paperHeight;
             line += rowHeight) {
            canvas.drawLine(pageRect.left, line,
                pageRect.right, line, this.paint);
        }
        // Vertical lines
        bottom -= margin;
        for (float line = (float) (pageRect.left + margin);
             line < pageRect.left + paperWidth;
             line += columnWidth) {
            canvas.drawLine(line,
                bottom,
                line,
                endMargin,
                this.paint);
        }
    }

    /**
     * Shows message on the screen,
     * disappearing after a while
     * @param text short non-empty text
     */
    public void showToast(String text) {
        try {
            Toast.makeText(getContext(), text,
                    Toast.LENGTH_LONG).show();
        } catch (Throwable e) {
        }
    }
    /**
     * Callback from editor dialog with updates from user
     * @param name product name
     * @param price price text
     * @param barcode barcode string including checksum
     * @param barcodeType barcode type
     * @param color ARGB32 color value
     */
    @Override
    public void onLabelSaved(String name,
            String price, String barcode,
            int barcodeType, int color) {
        try {
            // Edit current selection
            if (selectedIndex < 0) {
                return;
            }
            if (labels.length <= selectedIndex) {
                return;
            }
            LabelDrawer item = labels[selectedIndex];
            item.setProductName(name);
            item.setPrice(price);
            item.setBarcode(barcode, barcodeType);
            item.setColor(color);
            // Remember values for autofill
            lastName = name;
            lastPrice = price;
            lastBarcode = barcode;
            lastBarcodeType = barcodeType;
            lastColor = color;
            postInvalidate();
        } catch (Throwable e) {
        }
    }

    /**
     * Hide drop-down toolbar when some random area
     * outside is tapped by user.
     * @param event user input
     * @return true if tap is consumed and no further
     * processing needed
     */
    protected boolean dismissToolbarOnTap(MotionEvent event) {
        if (!toolbarVisible) {
            return false;
        }
        // Only a fresh press outside the toolbar closes it. That press is consumed, so it does not
        // also select a label or start a scroll.
        if (event.getActionMasked() !=
                MotionEvent.ACTION_DOWN) {
            return false;
        }
        int x = (int)event.getX();
        int y = (int)event.getY();
        if (!toolbar.isTouchInside(x, y)) {
            hideToolbar();
            return true;
        }
        return false;
    }

    /**
     * @param target where to put PDF file
     * @return true on success, false on error.
     */
    public boolean exportPdf(ExportFile target) {
        if (target == null) {
            return false;
        }
        PdfDocument doc = null;
        try {
            // The flag must be set before layoutLabels and drawPdfPage. getDrawingRect then
            // returns page points instead of view bounds. It also turns off scaling, centering and
            // the margin background.
            exporting = true;
            // The PDF is drawn from the top with no highlight. The scroll position is not restored
            // afterwards.
            scrollOffset = 0;
            pressedIndex = -1;
            selectedIndex = -1;
            doc = new PdfDocument();
            resetPageSize();
            layoutLabels();
            drawPdfPage(doc);
            // Create file, export and close
            OutputStream fos =
                    openExportFile(getPdfFileName(),
                            target);
            if (fos == null) {
                doc.close();
                exporting = false;
                layoutLabels();
                postInvalidate();
                return false;
            }
            try { doc.writeTo(fos); } finally {
                doc.close();
                fos.close();
            }
            // Clearing the flag and laying out again returns the labels to screen coordinates. The
            // error path does the same.
            exporting = false;
            // Restore and redraw
            layoutLabels();
            postInvalidate();
            // Success
            return true;
        } catch (Throwable e) {
            exporting = false;
            layoutLabels();
            postInvalidate();
            e.printStackTrace();
            if (doc != null) {
                doc.close();
            }
        }
        // error
        return false;
    }

    // Layout labels onto current paper canvas
    protected void layoutLabels() {
        try {
            // Page size in pixels!
            getDrawingRect(pageRect);
            // Set default, for exporting
            contentWidth = pageRect.width();
            contentHeight = pageRect.height();
            headerHeight = 0;
            maxScroll = 0;
            // Scaled content on-screen only.
            if (!exporting) {
                // Calculate preferred page size
                contentHeight = contentWidth * 782 / 505;
                headerHeight = contentHeight / 80;
                maxScroll = 0;
                // scrolling for a long time until bottom is reached
                maxFlingVelocity = pageRect.height() * 4;
                // Content plus header above and below, minus the view height, clamped at 0. An
                // existing offset is pulled back into the new range.
                maxScroll = contentHeight + 2*headerHeight -
                        pageRect.height();
                if (maxScroll < 0) {
                    maxScroll = 0;
                }
                if (scrollOffset > maxScroll) {
                    scrollOffset = maxScroll;
                }
            }
            // Compute label size to match margins
            int columns = 2,
                rows = 6,
                margin = contentWidth / 80;
            if (wideLayout) {
                columns = 3;
                rows = 4;
            }
            // The division is done on integers before the result is stored as a float. For
            // example, (1010 - 2*12)/2 = 493, and rows give (1564 - 24)/6 = 256.
            columnWidth =
                    (contentWidth - margin*2)/columns;
            if (columnWidth <= 0) {
                columnWidth = 20;
            }
            rowHeight =
                    (contentHeight - margin*2)/rows;

            float x = pageRect.left + margin,
                  y = pageRect.top + margin + headerHeight;
            centerOffset = 0;
            // When the page is shorter than the view, it is centered vertically and scrolling is
            // off. For example, (1800 - 1583)/2 = 108.
            if (!exporting &&
                    contentHeight + headerHeight < pageRect.height()) {
                centerOffset = (pageRect.height() -
                        (contentHeight+headerHeight)) / 2;
                y += centerOffset;
            }

            int count = labels.length,
                pageRight = pageRect.left +
                        pageRect.width();

            // Every slot gets bounds, including those past the visible grid. Wrapping happens when
            // the next column would cross the right edge.
            for (int k = 0; k < count; k++) {
                tempRect.left = (int)x;
                tempRect.top = (int)y;
                tempRect.right = (int)(x + columnWidth);
                tempRect.bottom = (int)(y + rowHeight);

                LabelDrawer item = labels[k];
                item.setBounds(tempRect);

                // Advance horizontally
                x += columnWidth;
                if (x + columnWidth > pageRight) {
                    // Advance vertically,
                    // rewind horizontally
                    x = pageRect.left + margin;
                    y += rowHeight;
                }
            }
            // Dropdown menu at top-right
            int shortSide = pageRect.width();
            if (shortSide > pageRect.height()) {
                shortSide = pageRect.height();
            }
            // % of available width or height
            int side = shortSide / 10;
            int margin2 = (side/4);
            if (margin2 < 0) {
                margin2 = 0;
            }
            float mx = pageRect.right -
                (side + margin2),
                  my = pageRect.top + margin2;
            tempRect.set((int)mx, (int)my,
                    (int)mx + side, (int)my + side);
            menu.layout(tempRect);
            // Position toolbar right-top under dropdown
            mx = pageRect.right - (int) (shortSide * 0.65f);
            my = pageRect.top + margin2 + side + margin2;
            tempRect.set((int) mx, (int) my,
                    (int)pageRect.right - margin2/2,
                    (int)pageRect.bottom - side);
            toolbar.layout(tempRect);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onItemSelected(int index) {
        try {
            hideToolbar();
            System.gc();
            // These ids match the items added in initToolbar.
            switch (index) {
                case 102:
                    this.exportPdfFile();
                    break;
                case 103:
                    this.clearLabels();
                    break;
                case 104:
                    this.toggleLayout();
                    break;
                default:
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Update persistent labels
     */
    public void saveLabels(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            SharedPreferences prefs =
                    activity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            int labelCount = labels.length, k;
            // Always stores all 30 slots. commit writes synchronously, so the data is on disk
            // before the activity goes on pausing or being destroyed.
            edit.putInt("COUNT", labelCount);
            for (k = 0; k < labelCount; k++) {
                LabelDrawer source = labels[k];
                edit.putString("NAME" + k, source.productName());
                edit.putString("PRICE" + k, source.price());
                edit.putString("BARCODE" + k, source.barcode());
                edit.putInt("TYPE" + k, source.barcodeType());
                edit.putInt("COLOR" + k, source.getColor());
            }
            edit.commit();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Paints pageRect only, so it must be refreshed by getDrawingRect before this runs.
     */
    protected void drawBackground(Canvas canvas) {
        paint.setColor(0xFF5E5E5E);
        canvas.drawRect(pageRect, paint);
    }

    /**
     * Call Media scanner to make exported file
     * visible to the outside world.
     * @param path file to scan
     */
    public void scanExportedFile(String path) {
        if (path == null) {
            return;
        }
        try {
            String[] files = {path};
            MediaScannerConnection.scanFile(getContext(),
                files, null, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Edit selected label via dialog.
     */
    public void editSelectedLabel() {
        try {
            if (selectedIndex < 0) {
                return;
            }
            if (labels.length <= selectedIndex) {
                return;
            }
            LabelDrawer item = labels[selectedIndex];
            String name = item.productName(),
                    price = item.price(),
                    barcode = item.barcode();
            int color = item.getColor(),
                barcodeType = item.barcodeType();
            // An empty label opens prefilled with the last saved values instead of its own blank
            // ones.
            if (item.isEmpty()) {
                // Suggest last entered label values
                name = lastName;
                price = lastPrice;
                barcode = lastBarcode;
                barcodeType = lastBarcodeType;
                color = lastColor;
            }
            LabelDialog.showLabelDialog(getContext(),
                    this, "Edit Label",
                    name, price, barcode, barcodeType, color);
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onClicked(int id) {
        // Id 5 is the id given to the menu DotButton.
        if (id == 5) {
            // Toolbar
            try {
                if (toolbarVisible) {
                    hideToolbar();
                } else {
                    showToolbar();
                }
            } catch (Throwable ignore) {
            }
        }
    }

    @Override
    public void onRedraw() {
        postInvalidate();
    }

    /**
     * @param offset scroll offset, range limited.
     */
    public void setScrollOffset(int offset) {
        // Clamps to the range 0 to maxScroll. It only redraws on a real change. It is also called
        // from the fling timer thread.
        int lastOffset = scrollOffset;
        scrollOffset = offset;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
        if (lastOffset == scrollOffset) {
            // Skip
            return;
        }
        postInvalidate();
    }

    /**
     * Call when dropdown toolbar state gets changed.
     * To be overloaded,
     * and marked visually according to current state
     * if appropriate.
     */
    public void updateToolbarItems() {
        try {
            if (toolbar == null) {
                return;
            }
            toolbar.setItemEnabled(102, true);
            toolbar.setItemEnabled(104, true);
            toolbar.setItemEnabled(103, true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScrollChanged( ) {
        postInvalidate();
    }

    /**
     * Show top-right toolbar menu
     */
    public void showToolbar() {
        try {
            toolbarVisible = true;
            updateToolbarItems();
            postInvalidate();
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void getDrawingRect(Rect outRect) {
        if (!exporting) {
            super.getDrawingRect(outRect);
            return;
        }
        if (outRect == null) {
            return;
        }
        // While exporting, this returns a rectangle in PDF points inside the page instead of view
        // bounds. For example, it gives (5, 3, 588, 836), which is 583 by 833.
        int left = this.horizontalMargin +
                        padding,
            top = this.verticalMargin;
        // Instead of View visible bounds, temporary adjust
        outRect.set(left, top,
                595 -
                        (this.horizontalMargin + padding*2),
                842 -
                        2*top);
    }

    /**
     * Hide top-right toolbar menu.
     */
    public void hideToolbar() {
        try {
            toolbarVisible = false;
            postInvalidate();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Export labels to a PDF file and open it
     * in a viewer.
     */
    protected void exportPdfFile() {
        try {
            // Allow user to cancel export
            if (this.exportListener != null) {
                // A listener returning false cancels the export before anything is written.
                if (!exportListener.onPDFExport()) {
                    return;
                }
            }
            boolean success =
                    prepareExport(getContext());
            if (!success) {
                showToast("Error");
                return;
            }
            // Make the exported file visible
            try {
                if (exportTarget != null &&
                        exportTarget.label != null) {
                    scanExportedFile(exportTarget.label);
                }
            } catch (Throwable ignore) {
            }
            openPdfViewer();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Launch standalone PDF file viewer
     */
    protected void openPdfViewer() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        String path = exportTarget.label;
        final String kPdfExtension = ".PDF",
                defaultPdfMime = "application/pdf";
        // Falls back to application/pdf when the lookup gives null.
        String pdfMime = MimeTypeMap.getSingleton().
                getMimeTypeFromExtension(kPdfExtension);
        if (pdfMime == null) {
            pdfMime = defaultPdfMime;
        }
        File file = new File(path);
        Intent intent = new Intent();
        // Pdf file uri
        Uri uri = FileProvider.getUriForFile(activity,
            "com.belsarix.barcodegenerator.provider",
            file);
        // The flags let the viewing app open the content Uri without storage permission of its
        // own.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(uri, pdfMime);
        try {
            activity.startActivityForResult(intent, 10);
        } catch (Throwable e) {
            e.printStackTrace();
            showToast("No app to open PDF");
        }
    }

    // Apply Scroller component
    protected void updateFling() {
        if (scroller.isFinished()) {
            stopFling();
            return;
        }
        // The position is applied even on the last step, so the fling ends exactly at the
        // scroller's final offset.
        boolean result = scroller.computeScrollOffset();
        setScrollOffset(scroller.getCurrY());
        if (!result) {
            stopFling();
        }
    }

    protected void startFling() {
        // Vertical-only fling, bounded to the range 0 to maxScroll.
        scroller.fling(0, scrollOffset, 0,
                flingVelocity,
                0, 0, 0, maxScroll);
        startScrollTimer();
    }

    protected void stopFling() {
        stopScrollTimer();
        if (!scroller.isFinished()) {
            scroller.forceFinished(true);
        }
    }

    protected void toggleLayout() {
        this.wideLayout = !wideLayout;
        layoutLabels();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        getDrawingRect(pageRect);
        if (canvas==null) {
            return;
        }
        drawBackground( canvas );
        drawLabels(canvas);
        menu.draw(canvas);
        if (toolbarVisible) {
            toolbar.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(
            int w, int h,
            int old_w, int old_h) {
        super.onSizeChanged(w, h, old_w, old_h);
        layoutLabels();
    }

    // Also processes scroll gestures
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Order matters. The open toolbar gets the touch first, then the menu button, then an
            // outside tap that closes the toolbar. Only after that is the touch treated as a label
            // tap or scroll.
            if (toolbarVisible) {
                if (toolbar.onTouchEvent(event)) {
                    return true;
                }
            }
            if (menu.onTouchEvent(event, 0)) {
                return true;
            }
            if (dismissToolbarOnTap(event)) {
                return true;
            }
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.addMovement(event);
            int action = event.getActionMasked();
            int x = (int)(event.getX()),
                y = (int)(event.getY());
            switch ( action ) {
                case MotionEvent.ACTION_UP:
                    // The offset follows the finger: moving up by d raises the offset by d from
                    // where it stood at ACTION_DOWN.
                    if (scrolling) {
                        int delta = scrollStartOffset +
                                touchDownY - y;
                        this.setScrollOffset(delta);
                        // Start flinging, if enough velocity
                        startFling();
                    } else {
                        // Cancel scroll and select label tap
                        stopFling();
                        // A tap counts only if the release lands on the same label as the press.
                        int index = labelIndexAt(x, y + scrollOffset);
                        if (pressedIndex == index) {
                            // User just clicked a label
                            selectedIndex = pressedIndex;
                            editSelectedLabel();
                        }
                        pressedIndex = -1;
                        postInvalidate();
                    }
                    // Finish scrolling first
                    scrolling = false;
                    if (velocityTracker!=null) {
                        // Release after scrolling finished
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    int offsetY = y - touchDownY;
                    if (offsetY < 0) {
                        offsetY = -offsetY;
                    }
                    // Past the slop, the gesture becomes a scroll and any pending label press is
                    // dropped.
                    if (offsetY > this.touchSlop) {
                        scrolling = true;
                        // Dismiss label item selection
                        // if scrolling is in progress
                        selectedIndex = -1;
                        pressedIndex = -1;
                    }
                    if (scrolling) {
                        // Velocity is in pixels per second, capped by maxFlingVelocity. It is
                        // negated because content moves opposite to the finger.
                        velocityTracker.computeCurrentVelocity(
                                1000, this.maxFlingVelocity);
                        this.flingVelocity =
                                (int)velocityTracker.getYVelocity(0);
                        // Scrolling moves content opposite to the finger
                        this.flingVelocity = -this.flingVelocity;
                        int delta = scrollStartOffset +
                                touchDownY - y;
                        this.setScrollOffset(delta);
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    pressedIndex = labelIndexAt(x, y + scrollOffset);
                    scrolling = false;
                    touchDownY = y;
                    // A press outside the drawing area neither stops a fling nor resets the scroll
                    // start.
                    if (pageRect.contains(x, y)) {
                        // Stop flinging, if any, without callback
                        stopFling();
                        // Capture scroll offset
                        this.scrollStartOffset = this.scrollOffset;
                    }
                    postInvalidate();
                    break;
                // finger canceled
                case MotionEvent.ACTION_CANCEL:
                    this.pressedIndex = -1;
                    this.scrolling = false;
                    if (velocityTracker!=null) {
                        // Release after scrolling abandonment
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    postInvalidate();
                    return true;
                default:
            }
            // The return value for ACTION_DOWN decides whether the rest of the gesture reaches
            // this view. Here that means only when the press starts on a label.
            return (pressedIndex >= 0);
        } catch (Throwable e) {
            // Errors still consume the event.
            return true;
        }
    }

    public void setActivity(Activity activity) {
        // Only a weak reference is kept, so the view does not hold the activity alive.
        this.activityRef = null;
        if (activity != null) {
            this.activityRef =
                    new WeakReference<>(activity);
        }
    }

    public void setPDFExportListener(PdfExportListener listener) {
        this.exportListener = listener;
    }

    /**
     * Called before PDF export; returning false cancels it.
     */
    public interface PdfExportListener {
        public boolean onPDFExport();
    }

    /**
     * Background scroll raised when
     * a Scroller flinging animation is in progress. Each tick of the timer's thread is handed to
     * the UI thread, which also delivers touch events.
     */
    class ScrollTask extends TimerTask {
        @Override
        public void run() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateFling();
                    } catch (Throwable ignore) {
                    }
                }
            });
        }
    }
}
