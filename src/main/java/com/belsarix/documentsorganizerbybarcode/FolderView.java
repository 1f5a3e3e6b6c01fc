/*
 * Draws one folder's listing as a scrollable list of rows and turns touches into taps, long
 * presses, drags, flings and scroll-thumb drags. Slot 0 is a ".." row and slot n shows folder item
 * n-1. A Folder holds the items, sort and selection, while this view keeps the scroll offset, the
 * touched slot and the layout metrics. It calls Folder, Clipboard, Delete and the FBDlg host for
 * file actions, dialogs and messages. init must run before layout and drawing, and on a size
 * change resetWidths must come before initScroll. Java timers drive flings, long presses, thumb
 * hiding and the copy animation; fling and long-press steps are posted to the main looper.
 */
package com.belsarix.documentsorganizerbybarcode;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Scroller;

import com.belsarix.documentsorganizerbybarcode.browse.Clipboard;
import com.belsarix.documentsorganizerbybarcode.browse.Delete;
import com.belsarix.documentsorganizerbybarcode.browse.Folder;
import com.belsarix.documentsorganizerbybarcode.browse.Item;
import com.belsarix.documentsorganizerbybarcode.browse.TumbnailManager;
import com.belsarix.documentsorganizerbybarcode.ui.ConfirmDlg;
import com.belsarix.documentsorganizerbybarcode.ui.Menu;
import com.belsarix.documentsorganizerbybarcode.ui.MenuCircleBtn;
import com.belsarix.documentsorganizerbybarcode.ui.PushBtn;
import com.belsarix.documentsorganizerbybarcode.ui.PushCircleBtn;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the listener interfaces of the headers, footer, menu, dialogs, Folder, Clipboard and
 * Delete, so their results come back to this one object; init registers it with most of them.
 */
public class FolderView extends View
		         	   implements PushBtn.ButtonListener, Folder.FolderListener,
                                  ItemsHeader.SortListener, PathHeader.PathListener,
                                  TumbnailManager.TumbnailListener, Menu.IRedraw, NameDlg.OnNameListener, SelectHeader.SelectMenuListener,
                                  ConfirmDlg.ConfirmDlgResultListener, Delete.DeleteListener, Clipboard.ClipListener,
                                  ClipFooter.ClipMenuListener {
		    
    private static RectF _oval = new RectF();
	public static final int BTN_NONE = -1;
    public static final int BACK_BTN = 1;
    public static final int MENU_BTN = 2;
    /**
     * Menu item ids: loadMenu passes them to Menu.addItem, prepareMenu shows or hides each by id,
     * and onMenuItemSelected switches on them.
     */
    public static final int MENU_NEW_FOLDER = 101;
    public static final int MENU_SORT_BY_SIZE = 103;
    public static final int MENU_SORT_BY_DATE = 104;
    public static final int MENU_REFRESH = 105;
    public static final int MENU_MOVE = 106;
    public static final int MENU_RENAME = 107;
    public static final int MENU_SEND = 108;
    public static final int MENU_UNZIP = 109;
    public static final int MENU_SEARCH = 110;
    public static final int MENU_ASSIGN = 111;

    /**
     * Context codes passed to the name and confirm dialogs; onNameReady, isNameDuplicate and
     * actionConfirmed switch on them to tell which request a result answers.
     */
    public static final int ACTION_NEW_FOLDER = 7001;
    public static final int ACTION_DELETE = 7002;
    public static final int ACTION_RENAME = 7003;
    public static final int ACTION_SEARCH = 7004;

    /**
     * Host dialog, held weakly; dlg() returns null once it has been collected, so callers check it
     * before use.
     */
    protected WeakReference<FBDlg>  _dlg = null;
	protected Rect					_drawRect = new Rect();
	protected Paint 				_paint = new Paint();
    protected Paint                 _paintImg = new Paint();
	protected Paint                 _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    protected Paint                 _tpaintD = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    protected TextPaint             _tPaintInfo = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	protected Rect                  _tmpRect = new Rect();
    protected Rect                  _textRect = new Rect();
    protected RectF                 _tmpRectF = new RectF();
	/**
	 * init recomputes margins, row size, spacing and text size from the display density before the
	 * first layout.
	 */
	protected int                   _marginX = 2;
	protected int                   _marginY = 2;
    /**
     * Combined height of the top header band and the sort header, set by setBackBtnBounds; list
     * rows start at this offset in content coordinates.
     */
    protected int                   _viewHeaderY = 0;
	protected int                   _itemHeight = 30;
	protected int                   _itemWidth = 10;
    protected int                   _itemStart = 1;
    protected int                   _itemEnd = 1;
    /**
     * Gap between rows. drawFolder, hit and initScroll all use a row pitch of _itemHeight +
     * _space.
     */
    protected int                   _space = 10;
    protected float                 _textSize = 12;
    protected float                 _scale = 1.0f;
    /**
     * Content offset in pixels, kept within 0.._maxScrollY by scrollTo and restoreScroll; the
     * headers scroll with it as well.
     */
    protected int                   _scrollY = 0;
    protected int                   _maxScrollY = 0;
    protected VelocityTracker       _velocityTracker = null;
    protected Scroller              _scroller = null;
    protected boolean				_isScrolling = false;
    
    /**
     * Distance in pixels a finger must pass, on either axis, before a press turns into a drag and
     * stops counting as a tap.
     */
    protected int                   _scrollDelta = 20;
    protected int                   _startScrollY = 0;
    /**
     * Upper bound for the fling velocity in pixels per second; initScroll resets it from the item
     * count.
     */
    protected float                 _maxVelocity = 10;
    protected int                   _velocity = 0;
    protected int                   _oldX = 0;
    protected int                   _oldY = 0;
    /**
     * True while a gesture that began inside the view is being tracked; ACTION_MOVE, ACTION_UP and
     * the pointer actions leave other gestures alone.
     */
    protected boolean               _isSelected = false;
    protected int                   _activePointerId = 0;
    
    private long                    _startTime = 0;
    private int                     _startScroll = 0;
    /**
     * Each timer runs on its own daemon thread: _timer steps flings, _timerHit waits for a long
     * press, _timerHideScroll hides the thumb, and _timerAnime repaints during copy and move.
     */
    private Timer                   _timer = null;
    private Timer                   _timerHit = null;
    private Timer                   _timerHideScroll = null;
    private Timer                   _timerAnime = null;

    protected boolean               _twoItemsPerRow = false;
    /**
     * Smallest width one column may have; two columns are used only when both fit at this width.
     */
    protected int                   _minTaktWidth = 300;

    protected int                   _textHeight = 0;

    protected long                  _lastHitTime = 0;

    protected PushCircleBtn _backButton = null;
    protected MenuCircleBtn         _menuButton = new MenuCircleBtn(MENU_BTN);
    protected Menu                  _menu = new Menu(this);
    protected boolean               _menuVisible = false;

    protected boolean               _hideSystemUIOnTouch = false;

    private int                     _editedButton = BTN_NONE;

    private ItemsHeader             _itemsHeader = new ItemsHeader();
    private PathHeader              _pathHeader = new PathHeader();
    private SelectHeader            _selectHeader = new SelectHeader();
    private ClipFooter              _clipFooter = new ClipFooter();
    private Progress                _progress = new Progress();

    private int                     _selectedMetricsTakt = -1;
    private boolean                 _drawMetricsSelection = false;
    private Path                    _path = new Path();

    private int                     _screenHeight = 100;


    /**
     * Every constructor runs init straight away, so the Folder, menus and metrics exist before the
     * first onSizeChanged or onDraw.
     */
    public FolderView(Context context) {
        super(context);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        init(context);
    }

    public FolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        init(context);
	}

    public FolderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        init(context);
    }

    /**
     * Only stores the flag. onTouchEvent clears it on the first press inside the view, and nothing
     * else in this class reads it.
     */
    public void hideSystemUIOnThouch(boolean v) {
        _hideSystemUIOnTouch = v;
    }

	/**
	 * Paints back to front: background, headers, list rows, clip footer, then the top band for the
	 * current mode, the menu button and the thumb, and the menu last so it covers the rest. Any
	 * exception ends the frame without being rethrown.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
        try {
            getDrawingRect(_drawRect);
            drawBackground(canvas);
            drawHeader(canvas);
            drawFolder(canvas);
            // The clip footer appears only while the clipboard holds something and the listing is
            // not the root.
            if (!_clip._isEmpty && _folder != null && !_folder._isRoot) {
                drawClipFooter(canvas);
            }
            // A busy folder takes precedence over selection mode: progress is drawn over the path
            // band, and the menu button stays in its unscrolled look in both cases.
            if (_folder != null && _folder._bussy) {
                drawProgress(canvas);
                _menuButton.setScrolled(false);
                _menuButton.draw(canvas);
                if (_scrollerVisible) {
                    drawScroller(canvas);
                }
            } else if (_folder != null && _folder.isSelectionVisible()) {
                drawSelectHeader(canvas);
                _menuButton.setScrolled(false);
                _menuButton.draw(canvas);
                if (_scrollerVisible) {
                    drawScroller(canvas);
                }
            } else if (_scrollerVisible) {
                // Once the list has moved more than a fifth of a row, the menu button switches to
                // its scrolled look; with 96 px rows that happens after 19 px.
                if (_scrollY > _itemHeight / 5) {
                    _menuButton.setScrolled(true);
                    _menuButton.draw(canvas);
                } else {
                    _menuButton.setScrolled(false);
                    _menuButton.draw(canvas);
                }
                drawScroller(canvas);
            } else {
                if (_scrollY > _itemHeight / 5) {
                    _menuButton.setScrolled(true);
                    _menuButton.draw(canvas);
                } else {
                    _menuButton.setScrolled(false);
                    _menuButton.draw(canvas);
                }
            }
            if(_backButton != null) {
                _backButton.draw(canvas);
            }
            if(_menuVisible == true) {
                _menu.draw(canvas);
            }
        }catch(Throwable t) {

        }
	}

    /**
     * Maps _scrollY linearly onto the track, which is the view height less the thumb. With an 1800
     * px view, a 58 px thumb, _maxScrollY 4046 and _scrollY 2043, the top is 1742*2043/4046 = 879.
     * A zero range returns the top edge and so avoids dividing by zero.
     */
    protected int getScrolerTop() {
        if(_maxScrollY <= 0) return _drawRect.top;
        return _drawRect.top + (_drawRect.height()-_scrollBtnHeight)*_scrollY/_maxScrollY;
    }

    protected void drawScroller(Canvas canvas) {
        // The thumb is a translucent grey rounded bar _scrollerWidth wide with a corner radius of
        // a third of that, inset from the right edge by a fifth of its width.
        int radius = _scrollerWidth/3;
        int top = getScrolerTop();
        _tmpRectF.top = top;
        _tmpRectF.bottom = top+_scrollBtnHeight;
        _tmpRectF.left = (float)(_drawRect.right-(int)(_scrollerWidth*1.2f));
        _tmpRectF.right = (float)( _tmpRectF.left + (float)_scrollerWidth );
        _paint.setColor(0xAA5E5E5E);
        canvas.drawRoundRect(_tmpRectF,radius,radius, _paint);
    }

	protected void drawBackground(Canvas canvas) {
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
        _paint.setColor(_backColor);
		canvas.drawRect(_drawRect, _paint);
	}

	protected void drawFolder(Canvas canvas) {
        if(_folder == null) return;

        _tpaint.setTextSize(_textSize);
        _tpaint.setTypeface(Typeface.MONOSPACE);
        _tpaint.setColor(_textColor);

        _tpaintD.setTextSize(_textSize*0.9f);
        _tpaintD.setColor(0xAA3B3B43);

        _tPaintInfo.setTextSize(_textSize*0.75f);
        _tPaintInfo.setColor(_itemIndexColor);

        // Height of a digit in the name font is kept in _textHeight; the icon size is read from
        // the folder on every frame.
        _tpaint.getTextBounds("0",0,1,_textRect);
        _textHeight = _textRect.height();
        _iconHeight = _folder.getIconHeight();
        _iconWidth = _folder.getIconWidth();

        // Rows are laid out in content coordinates from _viewHeaderY, and only rows that overlap
        // the window from _scrollY to _scrollY plus the view height are drawn, shifted up by
        // _scrollY. With pitch 67, header 120 and _scrollY 200, the row at 120 ends at 187 and is
        // skipped, while the row at 187 is drawn at -13, partly hidden.
        int y = _viewHeaderY;
		int startRow = 0;
        // The slot count includes the ".." row, so an empty folder gives 1.
        int rowCount = _folder.getItemsCount()+1;
        int maxY = _drawRect.height();
		while(startRow < rowCount) {
            if(y+_itemHeight+_space > _scrollY && y < _scrollY+maxY) {
                drawRow(canvas, y-_scrollY, startRow);
            }
			// In two-column mode each row holds two slots, so the slot index steps by 2.
			if(_twoItemsPerRow == true) {
				startRow += 2;
			} else {
				startRow++;
            }
            y += _itemHeight+_space;
			// Stops once the next row would start below the visible window, so later rows are
			// never visited.
			if(y > _scrollY+maxY) break;
		}

        // A count of 1, meaning only the ".." row, draws the empty message. Otherwise the folder
        // loads thumbnails after the visible items have marked the ones they need.
        if(1 == rowCount) {
            drawEmptyFolder(canvas);
        } else {
            _folder.loadTumbnails();
        }
	}

	protected void drawSelection(Canvas canvas, int x, int y) {
	}

	/**
	 * Draws one or two adjacent slots left to right, each _itemWidth wide: slot 0 becomes the ".."
	 * row and slot n shows folder item n-1. A slot for which getItem yields null stays empty.
	 */
	protected void drawRow(Canvas canvas, int y, int startRow) {
        int x = _marginX+_drawRect.left;
        int width = _itemWidth;
        if(_twoItemsPerRow == true) {
            width = _itemWidth;
        }
        int itemCnt = 1;
        if(_twoItemsPerRow == true) {
            itemCnt += 1;
        }
        int idx = startRow;
        for(int i = 0; i < itemCnt; i++) {
            if(idx == 0) {
                drawBackItem(canvas, x, y);
            } else {
                Item item = _folder.getItem(idx - 1);
                if (item != null) {
                    drawItem(canvas, item, x, y, idx);
                }
            }

            idx++;

            x += width;
        }

	}

    // custom colors
    protected int _backColor = 0xFFEDEDEE;
    protected int _textColor = 0xFF1167A8;
    protected int _itemIndexColor = 0xFF1167A8;
    protected int _lineColor = 0xFF5E5E5E;
    protected int _valuesColor = 0xFF210900;
    protected int _infoColor = 0xFF3B3B43;
    protected int _btn_textColor = 0xFF210900;
    protected int _selectColor = 0xAAF3B848;
    protected int _hitColor = 0x88949086;

    private int _maxPlayBtnSize = 24;

    private Folder _folder = null;
    private int _hitItem = -1;
    private int _possibleHitItem = -1;

    private int _iconOffset = 20;
    private int _iconMargin = 2;
    private int _sizeSpace = 20;
    private int _iconWidth = 0;
    private int _iconHeight = 0;

    private int _scrollBtnHeight = 20;
    private int _scrollerWidth = 20;
    private int _scrollerHitWidth = 20;
    private boolean _scrollerVisible = false;
    private boolean _scrollBtnHit = false;
    private int _scrollBtnHitOffset = 0;

    private Calendar _calendar = null;
    private Locale _locale = null;
    private String _prevDate = null;
    private boolean _longPressDetected = false;
    /** Set at ACTION_DOWN when that touch stopped a running fling. */
    private boolean _stoppedFling = false;
    /** Runs the timers' steps on the UI thread, attached or not, so a fling ends its timer. */
    private Handler _uiHandler = new Handler(Looper.getMainLooper());
    private Clipboard _clip = new Clipboard();
    private String _renamePath = null;
    private String _renameFile = null;
    private String _searchText = null;
    public boolean _filesSelectMode = false;

    public FBDlg dlg() {
        if(_dlg == null) return null;
        return _dlg.get();
    }

    /**
     * Paints the touched highlight when slot 0 is the hit slot, then ".." after the icon column
     * and the folder's back icon centred inside that column.
     */
    private void drawBackItem(Canvas canvas, int x, int y) {
        if (_hitItem == 0) {
            _paint.setColor(_hitColor);
            _paint.setStyle(Paint.Style.FILL_AND_STROKE);
            _tmpRect.top = y;
            _tmpRect.bottom = y + _itemHeight;
            _tmpRect.left = x;
            _tmpRect.right = x + _itemWidth;
            canvas.drawRect(_tmpRect, _paint);
        }

        boolean resized = false;
        int top = y;
        x += _iconOffset+_iconMargin;
        int widthForText = _itemWidth-(_iconOffset+_iconMargin);

        String text = "..";
        _tpaint.getTextBounds(text, 0, text.length(), _textRect);
        // Baseline that centres text of this height in the row: with a 96 px row and 30 px text,
        // the baseline is y + 96 - 33 = y + 63, so the text covers y+33 to y+63.
        y = y + _itemHeight - (_itemHeight - _textRect.height()) / 2;

        // If ".." is wider than the space after the icon column, the font shrinks by 10% per step
        // until it fits; the size is reset after drawing so later rows start at _textSize again.
        if (_textRect.width() > widthForText) {
            resized = true;
            float oldSize = _tpaint.getTextSize();
            float size = (float)(oldSize*0.9);
            _tpaint.setTextSize(size);
            text = "..";
            _tpaint.getTextBounds(text, 0, text.length(), _textRect);
            while (_textRect.width() > widthForText) {
                size = (float)(size*0.9);
                _tpaint.setTextSize(size);
                text = "..";
                _tpaint.getTextBounds(text, 0, text.length(), _textRect);
            }
        }

        canvas.drawText(text, x, y, _tpaint);
        if (resized) {
            _tpaint.setTextSize(_textSize);
        }
        // The icon is centred vertically in the row and horizontally in the _iconOffset column.
        y = top+(_itemHeight - _iconHeight)/2;
        x -= (_iconOffset+_iconMargin);
        drawBackIcon(canvas, x+(_iconOffset-_iconWidth)/2, y);
    }

	/**
	 * Draws one item row: highlight, an optional date label, the name fitted to the free width, a
	 * size column at the right, and an icon or thumbnail in the left column. x and y give the
	 * row's top-left corner in view coordinates.
	 */
	private void drawItem(Canvas canvas, Item item, int x, int y, int idx) {
        // The touched highlight takes precedence. A selected item gets the selection colour
        // instead, extended by a quarter of the row gap above and below.
        if (_hitItem == idx) {
            _paint.setColor(_hitColor);
            _paint.setStyle(Paint.Style.FILL_AND_STROKE);
            _tmpRect.top = y;
            _tmpRect.bottom = y + _itemHeight;
            _tmpRect.left = x;
            _tmpRect.right = x + _itemWidth;
            canvas.drawRect(_tmpRect, _paint);
        }
        else if (item._selected) {
            _paint.setColor(_selectColor);
            _paint.setStyle(Paint.Style.FILL_AND_STROKE);
            int expand = _space / 4;
            _tmpRect.top = y - expand;
            _tmpRect.bottom = y + _itemHeight + expand;
            _tmpRect.left = x;
            _tmpRect.right = x + _itemWidth;
            canvas.drawRect(_tmpRect, _paint);
        }

        String text = item._name;

        boolean printDate = false;
        boolean printPrevDate = false;
        // Date labels apply only to pictures and movies, and only when the folder's
        // mayDrawImageDatesSort agrees. A label is printed only when it differs from the previous
        // drawn item's date, so items that share a date appear under one label.
        if (item._type == Item.T_PICTURE || item._type == Item.T_MOVIE) {
            if (_folder.mayDrawImageDatesSort()) {
                if (item._imgDate != null) {
                    if (item._imgDate.length() > 0) {
                        // A cached empty date means no date is known, and no label is drawn.
                        if ((_prevDate == null) ||
                                (_prevDate.compareTo(item._imgDate) != 0)) {
                            printDate = true;
                        } else {
                            printPrevDate = true;
                        }
                    }
                } else if (((item._type == Item.T_PICTURE) && (text.startsWith("IMG_"))) ||
                        ((item._type == Item.T_MOVIE) && (text.startsWith("VID_")))) {
                    // file names like IMG_yyyyMMdd_... carry the capture date
                    try {
                        // For "IMG_20190304_101530.jpg" the last '_' is at index 12, giving year
                        // "2019", month "03" and day "04", the characters between the month and
                        // that underscore. Names whose last underscore is before index 12 are
                        // skipped.
                        int sep = text.lastIndexOf('_');
                        if (sep >= 4 * 3) {
                            String year = text.substring(4, 4 * 2);
                            String month = text.substring(4 * 2, 4 * 2 + 2);
                            String day = text.substring(4 * 2 + 2, sep);
                            int yearValue = Integer.valueOf(year);
                            // The year must lie strictly between 2000 and 2200, the month between
                            // 1 and 12 and the day between 1 and 31. A name that fails these
                            // checks leaves _imgDate null, so it is parsed again on the next draw.
                            if (yearValue > 2000 && yearValue < 2200) {
                                int m = Integer.valueOf(month);
                                if (m > 0 && m <= 12) {
                                    int d = Integer.valueOf(day);
                                    if (d > 0 && d <= 31) {
                                        // The calendar is cleared and only its month is set, so
                                        // getDisplayName gives that month's long name in the
                                        // default locale. The label is the year, two spaces, the
                                        // month name, a space and the day as written.
                                        _calendar.clear();
                                        _calendar.set(Calendar.MONTH, m - 1);

                                        item._imgDate = year + "  " + _calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, _locale) + " " + day;
                                        if ((_prevDate == null) ||
                                                (_prevDate.compareTo(item._imgDate) != 0)) {
                                            printDate = true;
                                        } else {
                                            printPrevDate = true;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable t) {
                        // A parse failure caches an empty date, so the name is not parsed again.
                        item._imgDate = "";
                    }

                }
            }
        }

        boolean resized = false;
        boolean clip = false;
        int top = y;
        int xo = x;
        x += _iconOffset+_iconMargin;
        // The name's width excludes both the icon column on the left and the size column on the
        // right.
        int widthForText = _itemWidth-(_iconOffset+_iconMargin)-_sizeSpace;

		_tpaint.getTextBounds(text, 0, text.length(), _textRect);
        y = y + _itemHeight - (_itemHeight-_textRect.height())/2;
        int nameY = y;
		if(printDate) {

            _tpaintD.getTextBounds(item._imgDate, 0, item._imgDate.length(), _textRect);
            // The date label is right-aligned to the row's edge in the smaller grey font, with its
            // baseline half the text size below the row top.
            int szx = xo + _itemWidth - _textRect.width();
            int szy = (int)(_textSize/2)+top;
            canvas.drawText(item._imgDate, szx, szy, _tpaintD);

            // When a date label is drawn, the name baseline is recomputed from the date text's
            // height instead of the name's. The name is measured again for the fit check below.
            nameY = top+_itemHeight-(_itemHeight-_textRect.height() )/2;
            _tpaint.getTextBounds(text, 0, text.length(), _textRect);

            // Keeping the label lets following items with the same date skip theirs.
            _prevDate = item._imgDate;
        } else if (!printPrevDate) {
			_prevDate = null;
		}

        // Shrinks by 10% per step down to 60% of _textSize, then clips instead. With _textSize 20
        // the sizes run 18, 16.2, 14.58, 13.12, 11.81, and at 11.81 clipping turns on. The size
        // test follows the measurement, so that last step sets clip even if the text now fits.
        if (_textRect.width() > widthForText) {
            resized = true;
            float oldSize = _tpaint.getTextSize();
            float size = (float)(oldSize*0.9);
            _tpaint.setTextSize(size);
            _tpaint.getTextBounds(text, 0, text.length(), _textRect);
            float min_size = _textSize*0.6f;
            while (_textRect.width() > widthForText) {
                size = (float)(size*0.9);
                _tpaint.setTextSize(size);
                _tpaint.getTextBounds(text, 0, text.length(), _textRect);
                if(size < min_size) {
                    clip = true;
                    break;
                }
            }
		}

        // Clipping confines the name to the space between the icon column and the size column,
        // within the row's height; the canvas state is restored right after drawing.
        if (clip) {
            int saveCount = canvas.save();
            _textRect.left = x - 1;
            _textRect.right = xo + _itemWidth - _sizeSpace;
            _textRect.top = top;
            _textRect.bottom = top + _itemHeight;
            canvas.clipRect(_textRect, Region.Op.INTERSECT);
            canvas.drawText(text, x, nameY, _tpaint);
            canvas.restoreToCount(saveCount);
        } else {
            canvas.drawText(text, x, nameY, _tpaint);
        }
		if(resized) {
			_tpaint.setTextSize(_textSize);
		}

        // A file shows its size text at three quarters of the font. When it fits, it is
        // right-aligned half a margin inside the row edge; otherwise it starts at the column's
        // left edge. A null size text draws nothing.
        if(item._type != Item.T_FOLDER) {
            String szText = item._sizeText;
            if(szText != null) {
                _tpaint.setTextSize(_textSize*0.75f);
                int szx = xo+_itemWidth-_sizeSpace;
                _tpaint.getTextBounds(szText, 0, szText.length(), _textRect);
                int dx = _sizeSpace-_marginX/2-_textRect.width();
                if(dx > 0) {
                    szx += dx;
                }
                canvas.drawText(szText,szx,y,_tpaint);
                _tpaint.setTextSize(_textSize);
            }
        } else {
            String szText = "-";
            // At the root, a folder shows its own size text, or "-", right-aligned to the row
            // edge. Inside a folder, it shows "-" at full font size, centred in the size column.
            if(_folder._isRoot == true) {
                szText = item._sizeText;
                if (szText == null) szText = "-";
                _tpaint.setTextSize(_textSize*0.75f);
                int szx = xo+_itemWidth;
                _tpaint.getTextBounds(szText, 0, szText.length(), _textRect);
                szx = szx - _textRect.width();
                canvas.drawText(szText,szx,y,_tpaint);
                _tpaint.setTextSize(_textSize);
            } else {
                int szx = xo + _itemWidth - _sizeSpace;
                _tpaint.getTextBounds(szText, 0, szText.length(), _textRect);
                int dx = (_sizeSpace - _textRect.width())/2;
                if (dx > 0) {
                    szx += dx;
                }

                canvas.drawText(szText,szx,y,_tpaint);
            }
        }
		// Moves x and y back to the icon column and centres the icon within it.
		y = top+(_itemHeight - _iconHeight)/2;
        x -= (_iconOffset+_iconMargin);
        x += (_iconOffset-_iconWidth)/2;

		// A picture or movie with a thumbnail index draws its bitmap at the row's top-left corner,
		// and a movie gets its type icon painted over a drawn thumbnail. Without an index, the
		// type icon is drawn and the item is marked for the folder to load its thumbnail.
		if(item._type == Item.T_PICTURE || item._type == Item.T_MOVIE) {
			if(item._tumbnailIndex >= 0) {
                if (item._type == Item.T_MOVIE) {
                    if(drawTumbnail(canvas, xo, top, x, y, item)) {
                        drawIcon(canvas, x, y, item);
                    }
                } else {
                    drawTumbnail(canvas, xo, top, x, y, item);
                }
			} else {
                drawIcon(canvas, x, y, item);
                _folder.markMustLoadTumbnail(item);
			}
		} else {
            drawIcon(canvas, x, y, item);
        }
	}

    /**
     * Shows the localised empty message in white at twice the text size, centred horizontally and
     * one text height above the vertical centre. It is skipped while the folder is loading or
     * without a host, and the paint's colour and size are reset afterwards.
     */
    private void drawEmptyFolder(Canvas canvas) {
        try {
            FBDlg dlg = dlg();
            if (null == dlg) {
                return;
            }
            if (_folder.isLoading()) {
                return;
            }
            float size = _textSize * 2.0f;
            _tpaint.setTextSize(size);
            _tpaint.setColor(Color.WHITE);
            String m = dlg.getContext().getString(R.string.empty);
            if (null == m) {
                return;
            }
            _tpaint.getTextBounds(m, 0, m.length(), _textRect);
            int dx = (_drawRect.width() - _textRect.width()) / 2;
            int dy = (_drawRect.height() - _textRect.height()) / 2 - _textRect.height();
            canvas.drawText(m,_drawRect.left + dx, _drawRect.top + dy, _tpaint);
            _tpaint.setColor(_textColor);
            _tpaint.setTextSize(_textSize);
        } catch (Throwable t) {
        }
    }

    /**
     * Stores the host weakly; dlg() returns it until it is collected.
     */
    public void setDlg(FBDlg dlg) {
        _dlg = new WeakReference<FBDlg>(dlg);
    }

    /**
     * Initialises the folder with the host's context, maps the path through getCardNamePath and
     * drops one leading slash, then loads the listing and the path header. Does nothing without a
     * host; any error is printed and swallowed.
     */
    public void loadFiles(String path) {
        try {
            FBDlg dlg = dlg();
            if(null == dlg) {
                return;
            }

            _folder.init(dlg.getContext());

            path = _folder.getCardNamePath(path);
            if(path != null) {
                if(path.startsWith("/")) {
                    path = path.substring(1);
                }
            }

            _folder.setPath(path);
            _folder.loadFiles();
            _pathHeader.load(_folder);
            postInvalidate();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Returns null instead of throwing when the folder fails.
     */
    public String getPath() {
        try {
            return _folder.getPath();
        } catch(Throwable t) {
            return null;
        }
    }

	/**
	 * Sets up paints, calendar and locale, a fresh Folder bound to this view, the menu entries,
	 * and every size derived from display density, then lays out the headers and the scroll range.
	 * Calling it again replaces the Folder and its listing.
	 */
	public void init(Context context) {
        _paintImg.setColor(Color.WHITE);
        _paintImg.setStyle(Paint.Style.FILL_AND_STROKE);

        _calendar = Calendar.getInstance();
        _locale = Locale.getDefault();

        _folder = new Folder(this);
        _folder.setTumbnailListener(this);
        _clip.setListener(this);
        if(_backButton != null) {
            _backButton.setText("Play");
            _backButton.setListener(this);
        }
        _menuButton.setText("Menu");
        _menuButton.setListener(this);
        loadMenu(context);

		// Density becomes _scale, which pointToPx reads, so it must be set before any size below
		// is computed.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		_scale = dm.density;
        _marginX = (int)pointToPx(3);
		_marginY = (int)pointToPx(10);
        _maxPlayBtnSize = (int)pointToPx(FBDlg.MAX_CIRCLE_BTN_SIZE);

        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        _screenHeight = screenHeight;

        int minScreenSize = screenWidth <= screenHeight ? screenWidth : screenHeight;

        // A view whose shorter screen side is at most pointToPx(200) pixels gets the smaller base
        // size.
        float halfSize = 8.5f;
        if(minScreenSize <= (int)pointToPx(200)) {
            halfSize = 7.5f;
        } else {
            halfSize = 8.5f;
        }

        halfSize = (int)pointToPx(halfSize);

        _scrollBtnHeight = (int)pointToPx(26);
        _scrollerWidth = (int)pointToPx(6);
        _scrollerHitWidth = (int)pointToPx(16);

        // At density 2, pointToPx(8.5) = 160*8.5/72*2 = 37.8, which is cut to 37, so rows are
        // (int)(37*2.6) = 96 px. That gives thumbnails requested at 96x96, an icon margin of 8,
        // icon and size columns of 96, a row gap of 12 and a text size of 31.08.
        _itemHeight = (int)(halfSize * 2.6);
        _folder.setTumbnailSize(_itemHeight, _itemHeight);

        _iconMargin = _itemHeight/12;
        _iconOffset = _itemHeight*6/6;

        _sizeSpace = _iconOffset;

        _space = _itemHeight/8;
        _textSize = halfSize*8.4f/10;

        // Touch slop and an initial fling cap; initScroll later resets the cap from the item
        // count.
        _scrollDelta = (int)pointToPx(10);
        _maxVelocity = (float)(_screenHeight*3);
        _scroller = new Scroller(context);

        _minTaktWidth = (int)pointToPx(140);

        Resources resources = context.getResources();
        String name = null;
        String size = null;
        String date = null;

        // Header labels stay null when resources are unavailable, and are passed to the sort and
        // path headers as they are.
        if(null != resources) {
            name = resources.getString(R.string.name);
            size = resources.getString(R.string.size);
            date = resources.getString(R.string.date);
        }
        _itemsHeader.init(_textSize*1.05f,_infoColor, name,size,date);
        _itemsHeader.setListener(this);
        _itemsHeader.setSort(_folder.getSort());
        float ratio = 0.8f;
        _pathHeader.init(_iconOffset,_textSize*ratio,_infoColor,_textColor,name,size);
        _pathHeader.initScroller(context,_scale);
        _pathHeader.setListener(this);
        _pathHeader.load(_folder);
        _selectHeader.init(context,_iconOffset/5,(int)(_itemHeight*0.9f),_textSize*ratio,_infoColor,_textColor);
        _selectHeader.setListener(this);
        _clipFooter.init(context,_clip,_iconOffset/5,_iconOffset/5,_textSize*ratio*1.1f,0xFFDDDDDD,0xFF949086);
        _clipFooter.setListener(this);
        _progress.init(_iconOffset,_textSize*ratio,0xFFDDDDDD);

        // Widths and header bounds depend on the density values above, and the scroll range
        // depends on both, hence this order.
        resetWidths();
        initScroll();
	}

    /**
     * Rebuilds the menu from string resources in a fixed order; prepareMenu later hides the
     * entries that do not apply. A missing resource stops the build at that entry and keeps the
     * entries already added.
     */
    private void loadMenu(Context context) {
        try {
            _menu.init(context);
            _menu.clearList();
            Resources resources = context.getResources();
            String title;
            title = resources.getString(R.string.menu_newfolder);
            _menu.addItem(title,MENU_NEW_FOLDER);
            title = resources.getString(R.string.menu_move);
            _menu.addItem(title,MENU_MOVE);
            title = resources.getString(R.string.menu_rename);
            _menu.addItem(title,MENU_RENAME);
            title = resources.getString(R.string.menu_send);
            _menu.addItem(title,MENU_SEND);
            title = resources.getString(R.string.menu_unzip);
            _menu.addItem(title,MENU_UNZIP);
            title = resources.getString(R.string.menu_search);
            _menu.addItem(title,MENU_SEARCH);
            title = resources.getString(R.string.menu_sortsize);
            _menu.addItem(title,MENU_SORT_BY_SIZE);
            title = resources.getString(R.string.menu_sortdate);
            _menu.addItem(title,MENU_SORT_BY_DATE);
            title = resources.getString(R.string.menu_assign);
            _menu.addItem(title,MENU_ASSIGN);
            title = resources.getString(R.string.menu_refresh);
            _menu.addItem(title,MENU_REFRESH);
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Removes the listeners that init set, except the menu button's and the reference Menu
     * received at construction.
     */
    public void clear() {
        try {
            _itemsHeader.setListener(null);
            _pathHeader.setListener(null);
            _folder.clearListeners();
            _selectHeader.setListener(null);
            _clip.setListener(null);
            _clipFooter.setListener(null);
        } catch(Throwable t) {
        }
    }

    /**
     * A new size can switch between one and two columns, so widths and header bounds are
     * recomputed before the scroll range, which depends on both.
     */
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh)
    {
        super.onSizeChanged(w, h, ow, oh);
        resetWidths();
        initScroll();

        postInvalidate();
    }

    /**
     * Scales by 160/72 and then by display density: at density 2, a value of 10 gives 44.4 pixels.
     */
    protected float pointToPx(float point) {
        return (160 * point/72)*_scale;
    }

	/**
	 * Two columns are used only when the view is wider than tall and the full width holds two
	 * minimum columns. A 1920x1080 view at density 2 gives _itemWidth 1894 against 2*622, so each
	 * column is 947 wide. This must run before setBackBtnBounds, which sizes the headers from
	 * _itemWidth.
	 */
	protected void resetWidths() {
		getDrawingRect(_drawRect);

        final int w = _drawRect.width();
        final int h = _drawRect.height();
		_itemWidth = w - _marginX*2;

        _itemStart = _itemWidth/15;
        _itemEnd = _itemWidth/35;

        if(w > h) {
            if(_itemWidth >= _minTaktWidth*2) {
                _twoItemsPerRow = true;
            } else {
                _twoItemsPerRow = false;
            }
        } else {
            _twoItemsPerRow = false;
        }

        if(_twoItemsPerRow) {
            _itemWidth /= 2;
        }
        setBackBtnBounds();
    }

    /**
     * Hides the thumb, drops any thumb grab and stops the hide timer. The hide timer's task calls
     * it directly on its own thread, so repainting goes through postInvalidate.
     */
    protected void hideScroller(final boolean redraw) {
        try {
            _scrollBtnHit = false;
            stopHideScrollerTimer();
            _scrollerVisible = false;
            if (redraw) {
                postInvalidate();
            }
        } catch(Throwable t) {
        }
    }

    /**
     * Hides the thumb after 900 ms when the list is within a fifth of a row of the top, and after
     * 3 s otherwise. The schedule repeats, but its first run stops the timer through hideScroller.
     */
    private void startHideScrollerTimer() {
        try {
            stopHideScrollerTimer();
            _timerHideScroll = new Timer(true);
            HideScrollerTask wrk = new HideScrollerTask();
            if (_scrollY <= _itemHeight / 5) {
                _timerHideScroll.schedule(wrk, 900, 900);
            } else {
                _timerHideScroll.schedule(wrk, 3000, 3000);
            }
        } catch (Throwable t) {

        }
    }

    private void stopHideScrollerTimer() {
        if(_timerHideScroll == null) {
            return;
        }

        try {
            _timerHideScroll.cancel();
            _timerHideScroll.purge();
            _timerHideScroll = null;
        } catch(Throwable t) {

        }
    }

    class HideScrollerTask extends TimerTask {
        public void run() {
            try {
                hideScroller(true);
            } catch(Throwable t) {
            }
        }
    }

    /**
     * Cancels any running fling timer first, so at most one is active.
     */
    private void startTimer() {
        stopTimer();
        _timer = new Timer(true);
        TimeScrollWorker wrk = new TimeScrollWorker();
        // The timer's own daemon thread ticks every 15 ms, and each fling step is handed to the
        // UI thread.
        _timer.schedule(wrk,0,15);
    }

    private void stopTimer() {
        if(_timer == null) return;
        _timer.cancel();
        _timer.purge();
        _timer = null;
    }

    /**
     * Flings from the current offset with the last drag velocity, bounded to 0.._maxScrollY; the
     * timer then applies each step.
     */
    protected void startScroll() {
        _scroller.fling(0, _scrollY, 0, _velocity, 0, 0, 0, _maxScrollY);
        startTimer();
    }

    /**
     * Cancels the step timer and forces the Scroller to finish, so a step already posted finds it
     * done and does nothing more.
     */
    protected void stopScroll() {
        stopTimer();
        if(!_scroller.isFinished()) {
            _scroller.forceFinished(true);
        }
    }

    /**
     * Advances the Scroller to the current time and applies its position; the timer is cancelled
     * once the fling is over.
     */
    protected void onTimerScroll() {
        if (_scroller.isFinished()) {
            stopScroll();
            return;
        }
        boolean more = _scroller.computeScrollOffset();
        int yo = _scroller.getCurrY();
        scrollTo(yo);
        if(more == false) {
            stopScroll();
        }
    }

    /**
     * Clamps to 0.._maxScrollY. An unchanged offset returns early, with no repaint and no clearing
     * of the thumbnail queue; a changed one drops queued thumbnail loads.
     */
    public void scrollTo(int y) {
        final int oldY = _scrollY;
        _scrollY = y;
        if (_scrollY < 0) _scrollY = 0;
        if (_scrollY > _maxScrollY) _scrollY = _maxScrollY;
        if(oldY == _scrollY) return;
        _folder.clearTumbnailsQueue();
        postInvalidate();
    }

    private void syncScroll() {
    }

    /**
     * Offers each event to the controls in front first, and the first one that handles it ends
     * dispatch. The order is the back button, the open menu, the thumb while visible, the menu
     * button, a press outside the open menu, the sort header, the top band for the current mode,
     * the clip footer, and last the list. Any exception consumes the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // The first press inside the view clears the flag.
            if(_hideSystemUIOnTouch) {
                int action = MotionEventCompat.getActionMasked(ev);
                if(action == MotionEvent.ACTION_DOWN) {
                    final int x = (int) ev.getX();
                    final int y = (int) ev.getY();
                    getDrawingRect(_drawRect);
                    if (_drawRect.contains(x, y)) {
                        _hideSystemUIOnTouch = false;
                    }
                }
            }
            if(_backButton != null) {
                boolean handled = _backButton.handleTouchEvent(ev, 0);
                if (handled) return true;
            }
            if (_menuVisible) {
                boolean handled = _menu.handleTouchEvent(ev);
                if (handled) return true;
            }

            if (!_scrollerVisible) {
                boolean handled = _menuButton.handleTouchEvent(ev, 0);
                if (handled) return true;
                handled = hideMenuIfNeeded(ev);
                if (handled) return true;
                handled = _itemsHeader.handleTouchEvent(ev, _scrollY);
                if (handled) return true;
                if (_folder != null && _folder._bussy) {
                    handled = _progress.handleTouchEvent(ev);
                    if (handled) return true;
                } else if (_folder != null && _folder.isSelectionVisible()) {
                    handled = _selectHeader.handleTouchEvent(ev);
                    if (handled) return true;
                } else {
                    handled = _pathHeader.handleTouchEvent(ev, _scrollY);
                    if (handled) return true;
                }
                if (!_clip._isEmpty && _folder != null && !_folder._isRoot) {
                    handled = _clipFooter.handleTouchEvent(ev);
                    if (handled) return true;
                }
            } else {
                // Grabbing the thumb also closes the menu.
                boolean handled = handleTouchScrollButton(ev);
                if(handled == true) {
                    _menuVisible = false;
                    return true;
                }

                handled = _menuButton.handleTouchEvent(ev, 0);
                if (handled) return true;
                handled = hideMenuIfNeeded(ev);
                if (handled) return true;
                handled = _itemsHeader.handleTouchEvent(ev, _scrollY);
                if (handled) return true;
                if (_folder != null && _folder._bussy) {
                    handled = _progress.handleTouchEvent(ev);
                    if (handled) return true;
                } else if (_folder != null && _folder.isSelectionVisible()) {
                    handled = _selectHeader.handleTouchEvent(ev);
                    if (handled) return true;
                } else {
                    handled = _pathHeader.handleTouchEvent(ev, _scrollY);
                    if (handled) return true;
                }
                if (!_clip._isEmpty && _folder != null && !_folder._isRoot) {
                    handled = _clipFooter.handleTouchEvent(ev);
                    if (handled) return true;
                }
            }

            if (handleTouchEventScroll(ev)) return true;
            return super.onTouchEvent(ev);
        } catch(Throwable t) {
            return true;
        }
    }

    /**
     * A press outside the open menu closes it and consumes the press, so it neither opens nor
     * selects anything; presses inside and all other actions pass on.
     */
    protected boolean hideMenuIfNeeded(MotionEvent ev) {
        if (!_menuVisible) return false;
        int action = MotionEventCompat.getActionMasked(ev);
        if(action == MotionEvent.ACTION_DOWN) {
            final int x = (int) ev.getX();
            final int y = (int) ev.getY();
            if (!_menu.isPointInside(x, y)) {
                hideMenu();
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Tracks one gesture on the list. A press records the anchor and the touched slot and starts
     * the long-press timer, and movement past _scrollDelta turns it into a drag. On release the
     * list either flings or, for a tap, opens or selects the slot. The velocity tracker lives from
     * the first event until release or cancel.
     */
    public boolean handleTouchEventScroll(MotionEvent ev) {
        if (_velocityTracker == null) {
            _velocityTracker = VelocityTracker.obtain();
        }
        _velocityTracker.addMovement(ev);
        int action = MotionEventCompat.getActionMasked(ev);
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                _longPressDetected = false;
                _hitItem = -1;
                _possibleHitItem = -1;
                getDrawingRect(_drawRect);
                _isScrolling = false;
                _isSelected = false;
                if (_drawRect.contains(x, y)) {
                    _stoppedFling = _timer != null;
                    stopScroll();
                    _isSelected = true;
                    _oldX = x;
                    _oldY = y;
                    // Only this pointer drives the drag until another finger takes over.
                    _activePointerId = MotionEventCompat.getPointerId(ev, MotionEventCompat.getActionIndex(ev));
                    _startScrollY = _scrollY;
                    // headerHandleTouch reports false in this class, so the slot under the finger
                    // is highlighted. The long-press timer starts only outside selection mode,
                    // where a plain tap already selects.
                    boolean handled = headerHandleTouch(ev);
                    if (!handled) {
                        hit(_oldX, _oldY);
                        if (null != _folder && !_folder.isSelectionVisible()) {
                            startHitTimer();
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves from a gesture that did not start inside the view are not consumed.
                if (!_isSelected) return false;
                int dy = y - _oldY;
                if (dy < 0) dy = -dy;
                // Past _scrollDelta vertically, the gesture becomes a drag: the long-press timer
                // stops and the highlight clears. The thumb appears only when the range exceeds
                // two thirds of the view width and the list has scrolled past the header.
                if (dy > _scrollDelta) {
                    stopHitTimer();
                    _isScrolling = true;
                    _hitItem = -1;
                    _possibleHitItem = -1;
                    if (_maxScrollY > 2 * _drawRect.width() / 3) {
                        if (_scrollY > _viewHeaderY) {
                            stopHideScrollerTimer();
                            _scrollerVisible = true;
                        }
                    }
                } else {
                    int dx = x - _oldX;
                    if (dx < 0) dx = -dx;
                    // Horizontal movement past the slop also ends the tap, though the list still
                    // follows only the vertical difference.
                    if (dx > _scrollDelta) {
                        stopHitTimer();
                        _isScrolling = true;
                        _hitItem = -1;
                        _possibleHitItem = -1;
                    }
                }
                if (_isScrolling) {
                    _selectedMetricsTakt = -1;
                    // Velocity is measured in pixels per second, capped at _maxVelocity, and
                    // negated, because dragging upward gives a negative y velocity but must raise
                    // _scrollY.
                    _velocityTracker.computeCurrentVelocity(1000, _maxVelocity);
                    _velocity = (int) VelocityTrackerCompat.getYVelocity(_velocityTracker, _activePointerId);
                    _velocity = -_velocity;
                    // The position follows the finger from the anchor: pressed at y 500 with
                    // _scrollY 300, a finger at 420 scrolls to 380.
                    scrollTo(_startScrollY + _oldY - y);
                    headerCancelTouch();
                    if (_drawMetricsSelection) {
                        _drawMetricsSelection = false;
                        postInvalidate();
                    }
                } else {
                    headerHandleTouch(ev);
                }
                break;

            case MotionEvent.ACTION_UP:
                stopHitTimer();
                // After release the thumb is scheduled to hide, and the slot touched at press time
                // is kept before the fields are cleared.
                if (_scrollerVisible) startHideScrollerTimer();
                int tmpHitItem = _hitItem;
                if (_hitItem < 0) tmpHitItem = _possibleHitItem;
                _hitItem = -1;
                _possibleHitItem = -1;

                postInvalidate();
                if (!_isSelected) return false;
                boolean wasHit = false;
                // A drag ends with a final position and a fling from the last measured velocity.
                if (_isScrolling) {
                    scrollTo(_startScrollY + _oldY - y);
                    startScroll();
                } else {
                    // A tap counts only if its ACTION_DOWN stopped no fling. The first touch on a
                    // moving list only stops it.
                    if (!_stoppedFling) wasHit = true;
                    stopScroll();
                    if (wasHit) {
                        boolean h = headerHandleTouch(ev);
                        if (h) wasHit = false;
                    }
                }
                _isScrolling = false;
                if (_velocityTracker != null) {
                    _velocityTracker.recycle();
                    _velocityTracker = null;
                }
                // hit runs again at the press point, and the tap counts only if it finds the same
                // slot. A press above the list leaves both at -1, and openItem then ignores it. A
                // long press that already fired suppresses the tap.
                if (wasHit && !_longPressDetected) {
                    hit(_oldX, _oldY);
                    if (tmpHitItem == _hitItem) {
                        if (null != _folder && _folder.isSelectionVisible()) {
                            selectItem(tmpHitItem);
                        } else {
                            openItem(tmpHitItem);
                        }
                    }
                    _hitItem = -1;
                }
                return true;

            // Cancel clears all gesture state and the velocity tracker without opening anything.
            case MotionEvent.ACTION_CANCEL:
                stopHitTimer();
                if(_scrollerVisible) startHideScrollerTimer();
                _hitItem = -1;
                _possibleHitItem = -1;
                postInvalidate();
                if(!_isSelected) return false;
                _isSelected = false;
                _isScrolling = false;
                if(_velocityTracker != null) {
                    _velocityTracker.recycle();
                    _velocityTracker = null;
                }
                headerCancelTouch();
                return true;

            // A lifted extra finger matters only during a drag.
            case MotionEvent.ACTION_POINTER_UP:
                if (!_isSelected) return false;
                if(!_isScrolling) return false;

                onSecondaryPointerUp(ev);
                break;

            // A new finger during a drag becomes the active pointer and the new reference point
            // for position and velocity.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!_isSelected) return false;
                if(!_isScrolling) return false;
                final int pi = MotionEventCompat.getActionIndex(ev);
                _oldX = (int)MotionEventCompat.getX(ev, pi);
                _oldY = (int)MotionEventCompat.getY(ev, pi);
                _activePointerId = MotionEventCompat.getPointerId(ev, pi);
                break;
        }

        if(_isSelected) {
            return true;
        }

        return false;
	}

    /**
     * If the lifted finger was the active one, the other of the first two pointers takes over, and
     * the velocity history is cleared so the fling uses only the new finger's movement.
     */
    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pid = MotionEventCompat.getActionIndex(ev);
        if (MotionEventCompat.getPointerId(ev, pid) == _activePointerId) {
            final int index = (pid == 0) ? 1 : 0;
            _oldX = (int) MotionEventCompat.getX(ev, index);
            _oldY = (int) MotionEventCompat.getY(ev, index);
            _activePointerId = MotionEventCompat.getPointerId(ev, index);
            if(_velocityTracker != null) {
                _velocityTracker.clear();
            }
        }
    }


    /**
     * Recomputes the fling cap and the scroll range from the slot count. The cap grows with the
     * count: 150 items give 151 slots and factor 6, so a 2000 px screen allows 12000 px/s.
     */
    protected void initScroll() {
        if(_folder == null) {
            _scrollY = 0;
            _maxScrollY = 0;
            return;
        }
        int speedCorrector = 3;
        int itmCnt = _folder.getItemsCount()+1;
        if(itmCnt > 10) speedCorrector = 4;
        if(itmCnt > 40) speedCorrector = 5;
        if(itmCnt > 100) speedCorrector = 6;
        if(itmCnt > 200) speedCorrector = 10;
        _maxVelocity = (float)(_screenHeight*speedCorrector);
        // In two columns, slots are rounded up to rows, so 51 slots make 26 rows.
        if(_twoItemsPerRow == true) {
            itmCnt++;
            itmCnt /= 2;
        }

        int h = _itemHeight + _space;

        getDrawingRect(_drawRect);
        int height = _drawRect.height();

        // The range is content height minus view height, plus one spare row when positive. 51 rows
        // of 108, margin 44, header 186 and an 1800 px view give 5508+44+186-1800 = 3938, then
        // 4046. Content that fits gives 0 and no spare row.
        _maxScrollY = itmCnt * h + _marginY+_viewHeaderY - height;
        if(_maxScrollY < 0) _maxScrollY = 0;
        if(_maxScrollY > 0) _maxScrollY += h;
        if(_scrollY > _maxScrollY) _scrollY = _maxScrollY;
    }

    /**
     * Only the menu button is handled here, and it toggles the menu.
     */
    @Override
    public void onClick(int buttonId) {
        switch(buttonId) {
            case MENU_BTN:
                try {
                    if (_menuVisible == false) {
                        showMenu();
                    } else {
                        hideMenu();
                    }
                } catch(Throwable t) {
                }
                break;
        }
    }

    /**
     * Ignored during a drag, when scrollTo already repaints on every move.
     */
    @Override
    public void redraw() {
        if (_isScrolling) return;
        postInvalidate();
    }

    @Override
    public void playClick(int buttonId) {
    }

    /**
     * Lays out the fixed controls from the current rect and row size. A top band of 0.9 row height
     * holds the path, select and progress headers, with the sort header below it at 1.05 row
     * height. The menu button sits at the band's right, and the menu panel and clip footer follow.
     * _viewHeaderY ends as the sum of the two bands, where list rows begin.
     */
    protected void setBackBtnBounds() {
        try {
            int w = _drawRect.width();
            int h = _drawRect.height();
            // With 96 px rows the band is 86, the button 78 unless _maxPlayBtnSize is smaller, the
            // inset (86-78)/2 = 4 and the sort header 100, so rows start at 186.
            int byMargin = (int) (_itemHeight * 0.9f);
            int bw = (int) (_itemHeight * 0.82f);
            if (bw > _maxPlayBtnSize) {
                bw = _maxPlayBtnSize;
            }
            int bwMargin2 = (byMargin - bw) / 2;
            if (bwMargin2 < 0) bwMargin2 = 0;
            // The back button, when present, takes the bottom-right corner with the same inset.
            int x1 = _drawRect.right - bw - bwMargin2;
            int y1 = _drawRect.bottom - bw - bwMargin2;
            _tmpRect.set(x1, y1, x1 + bw, y1 + bw);
            if(_backButton != null) {
                _backButton.setBounds(_tmpRect);
            }

            y1 = _drawRect.top + bwMargin2;
            _tmpRect.set(x1, y1, x1 + bw, y1 + bw);
            _menuButton.setBounds(_tmpRect);

            // The sort header is indented like the icons. _iconWidth is set in drawFolder, so
            // before the first frame it is 0 and the indent is half the icon column.
            int x0 = (_iconOffset - _iconWidth) / 2;
            int threshold = _drawRect.left + _marginX + x0;
            int top = _drawRect.top;
            _viewHeaderY = byMargin;
            _tmpRect.set(_drawRect.left, top, _drawRect.right, top + _viewHeaderY);
            _pathHeader.setBounds(_tmpRect);
            _selectHeader.setBounds(_tmpRect);
            _progress.setBounds(_tmpRect);
            top += _viewHeaderY;
            int bh = (int) (_itemHeight * 1.05f);
            _viewHeaderY += bh;
            _tmpRect.set(threshold, top, threshold + _itemWidth - x0 * 2, top + bh);
            _itemsHeader.setBounds(_tmpRect);

            // The menu panel covers the right 55% of one column, from below the path header to one
            // row above the bottom. The clip footer is a band along the bottom as tall as the top
            // band.
            x1 = _drawRect.right - (int)(_itemWidth * 0.55f);
            y1 = _drawRect.top + _pathHeader.getHeight();
            int y1b = _drawRect.bottom - _itemHeight;
            int x1b = _drawRect.right - _marginX;
            _tmpRect.set(x1, y1, x1b, y1b);
            _menu.setBounds(_tmpRect);

            _tmpRect.set(_drawRect.left,_drawRect.bottom - byMargin,_drawRect.right,_drawRect.bottom);
            _clipFooter.setBounds(_tmpRect);

        } catch(Throwable t) {
        }
    }

    /**
     * The sort header scrolls with the content and is skipped once its bottom is above the current
     * offset.
     */
    protected void drawSortHeader(Canvas canvas) {
        try {
            if (_itemsHeader == null) return;
            if (_itemsHeader.getBottom() < _scrollY) return;
            _itemsHeader.draw(canvas, _scrollY);
        } catch(Throwable t) { }
    }

    /**
     * Both hooks do nothing here and report no touch handled; a subclass may override them.
     */
    protected void headerCancelTouch() {
    }

    protected boolean headerHandleTouch(MotionEvent event) {
        return false;
    }

    /**
     * Hidden in selection mode, where the select header takes the band; otherwise drawn at the
     * scroll offset like the sort header.
     */
    protected void drawPathHeader(Canvas canvas) {
        try {
            if (_folder != null && _folder.isSelectionVisible()) return;
            if (_pathHeader == null) return;
            if (_pathHeader.getBottom() < _scrollY) return;
            int saveCount = canvas.save();
            _pathHeader.draw(canvas, _scrollY);
            canvas.restoreToCount(saveCount);
        } catch(Throwable t) {
        }
    }

    /**
     * While the clipboard is working, the footer shows the file being processed; otherwise it is
     * drawn in its normal state.
     */
    protected void drawClipFooter(Canvas canvas) {
        try {
            if(_clipFooter == null) return;
            int saveCount = canvas.save();
            if(_clip._working) {
                _clipFooter.drawWorking(canvas,_clip._currentFile);
            } else {
                _clipFooter.draw(canvas);
            }
            canvas.restoreToCount(saveCount);
        } catch(Throwable t) {
        }
    }

    protected void drawSelectHeader(Canvas canvas) {
        try {
            if(_folder == null) return;
            if(_folder.isSelectionVisible() == false) return;
            if (_selectHeader == null) return;
            int saveCount = canvas.save();
            _selectHeader.draw(canvas);
            canvas.restoreToCount(saveCount);
        } catch(Throwable t) {
        }
    }

    protected void drawProgress(Canvas canvas) {
        try {
            if(_folder == null) return;
            if(_folder._bussy == false) return;
            if(_progress == null) return;
            int saveCount = canvas.save();
            _progress.draw(canvas);
            canvas.restoreToCount(saveCount);
        } catch(Throwable t) {
        }
    }

    protected void drawHeader(Canvas canvas) {
        drawPathHeader(canvas);
        drawSortHeader(canvas);
    }

	/**
	 * Maps a view point to a slot and stores it in _hitItem for highlighting, ignoring points
	 * above the list or left of the view. With pitch 67, header 120 and _scrollY 100, a press at y
	 * 300 gives content y 280, row 4 and slot 4, which is folder item 3. In two columns a point
	 * past the first column adds one slot, and the slot may lie past the last item.
	 */
	protected void hit(int x, int y) {
        long now = SystemClock.elapsedRealtime();
		getDrawingRect(_drawRect);
        y = _scrollY + y - _drawRect.top - _viewHeaderY;
        x = x - _drawRect.left;
		if(y < 0) return;
		if(x < 0) return;

        if(_folder == null) return;

        _lastHitTime = now;

        int row = y/(_itemHeight+_space);
        int offset = x - _marginX;
        int slot = row * (_twoItemsPerRow == true ? 2 : 1);
        if(_twoItemsPerRow == true && offset > _itemWidth) {
            slot++;
            offset -= _itemWidth;
        }

        _hitItem = slot;
        postInvalidate();
	}

    public Folder folder() {
        return _folder;
    }

    /**
     * Recomputes the range first, clamping _scrollY to it, then repaints.
     */
    @Override
    public void postRedraw() {
        initScroll();
        postInvalidate();
    }

    /**
     * Slot 0 goes up a level and a folder slot opens that folder. A file slot opens in another
     * app, or is selected in files-select mode. Negative slots and slots without an item do
     * nothing.
     */
    private void openItem(int itemIdx) {
        if(_folder == null) {
            return;
        }
        if(itemIdx < 0) {
            return;
        }
        try {
            if (itemIdx == 0) {
                goBack();
                return;
            }
            Item item = _folder.getItem(itemIdx - 1);
            if(item == null) return;
            if(item._type == Item.T_FOLDER) {
                openFolder(item);
            } else {
                if (_filesSelectMode) {
                    selectItem(itemIdx);
                } else {
                    openFile(item);
                }
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Slot 0, the ".." row, is never selected; other slots pass their item index, one less than
     * the slot, to the folder.
     */
    private void selectItem(int itemIdx) {
        if(_folder == null) {
            return;
        }
        if(itemIdx <= 0) {
            return;
        }
        try {
            _folder.selectItem(itemIdx - 1);
            postInvalidate();
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Gives haptic feedback and hides the thumb without a separate repaint before moving up, and
     * only when the folder allows it.
     */
    public void goBack() {
        try {
            if (_folder == null) {
                return;
            }
            if (!canGoBack()) {
                return;
            }
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            hideScroller(false);
            _folder.goBack();
            postInvalidate();
        } catch(Throwable t) {
        }
    }

    @Override
    public void doredraw() {
        postInvalidate();
    }

    /**
     * The folder receives the current offset together with the item it should open.
     */
    public void openFolder(Item item) {
        try {
            if (_folder == null) {
                return;
            }
            if (item == null) {
                return;
            }
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            hideScroller(false);
            _folder.openFolder(item, _scrollY);
        } catch(Throwable t) {
        }
    }

    /**
     * Zeroes both offset and range; because scrollTo clamps to _maxScrollY, nothing scrolls until
     * initScroll or restoreScroll runs again.
     */
    @Override
    public void resetScroll() {
        _scrollY = 0;
        _maxScrollY = 0;
    }

    /**
     * Asks another app to view the file through this app's FileProvider authority, granting read
     * and write access. The MIME type comes from the extension without its dot, so ".pdf" looks up
     * "pdf", and a missing or unknown extension sends an empty type. When no app can view it, the
     * no_app message is shown.
     */
    private void openFile(Item item) {
        FBDlg dlg = dlg();
        if(null == dlg) {
            return;
        }
        try {
            if (_folder == null) {
                return;
            }
            if (item == null) {
                return;
            }
            hideScroller(true);
            String fullPath = item._path;

            File file = new File(fullPath);
            String ext = item._ext;
            String mimetype = null;
            if (ext != null && ext.length() > 1) {
                String bare_ext = ext.substring(1);
                MimeTypeMap myMime = MimeTypeMap.getSingleton();
                mimetype = myMime.getMimeTypeFromExtension(bare_ext);
            }
            if (mimetype == null) mimetype = "";
            Intent intentOpen = new Intent();
            Context context = dlg.getContext();
            Uri data = FileProvider.getUriForFile(context, "com.belsarix.documentsorganizerbybarcode.provider", file);
            intentOpen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intentOpen.setAction(Intent.ACTION_VIEW);
            intentOpen.setDataAndType(data, mimetype);

            context.startActivity(intentOpen);
        } catch(ActivityNotFoundException e) {
            dlg.msgShort(R.string.no_app);
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

	/**
	 * Draws the folder's icon for the item at the current icon size; a negative icon index or a
	 * missing drawable draws nothing.
	 */
	protected void drawIcon(Canvas canvas, int x, int y, Item item) {
        if(item == null) return;
        int index = item._iconIndex;
        if(index < 0) return;
        Drawable dr = _folder.getIcon(index);
        if(dr == null) return;
        try {
            dr.setBounds(x, y, x + _iconWidth, y + _iconHeight);
            dr.draw(canvas);
        } catch(Throwable t) {
        }
	}

    /**
     * Draws the cached bitmap at the row's top-left corner, not at the icon position, and returns
     * true only then; otherwise it draws the type icon and returns false.
     */
    protected boolean drawTumbnail(Canvas canvas, int xo, int top, int x, int y, Item item) {
        if(item == null) return false;
        if(item._tumbnailIndex < 0) {
            drawIcon(canvas, x,y, item);
            return false;
        }

        Bitmap img = _folder.getTumbnail(item);
        if(img == null) {
            drawIcon(canvas, x,y, item);
            return false;
        }

        canvas.drawBitmap(img, xo,top,_paintImg);

        return true;
    }

    protected void drawBackIcon(Canvas canvas, int x, int y) {
        int index = _folder.getBackIconIndex();
        if(index < 0) return;
        Drawable dr = _folder.getIcon(index);
        if(dr == null) return;
        try {
            dr.setBounds(x, y, x + _iconWidth, y + _iconHeight);
            dr.draw(canvas);
        } catch(Throwable t) {
        }
    }

    /**
     * initScroll runs first, so the stored offset is clamped against the range of the current
     * listing.
     */
    @Override
    public void restoreScroll(int scrollY) {
        initScroll();
        _scrollY = scrollY;
        if (_scrollY > _maxScrollY) _scrollY = _maxScrollY;
        if (_scrollY < 0) _scrollY = 0;
    }

    /**
     * Reports false when there is no folder or the folder throws.
     */
    public boolean canGoBack() {
        if(_folder == null) {
            return false;
        }
        try {
            return _folder.canGoBack();
        } catch(Throwable t) {
            return false;
        }
    }

    /**
     * Turns an item index into a slot by adding one for the ".." row, so that item shows the
     * touched highlight.
     */
    @Override
    public void restoreHitItemIndex(int i) {
        _hitItem = i + 1;
    }

    /**
     * A press held 850 ms without becoming a drag is a long press; the worker posts that step to
     * the UI thread.
     */
    private void startHitTimer() {
        stopHitTimer();
        _timerHit = new Timer(true);
        TimeHitWorker wrk = new TimeHitWorker();
        _timerHit.schedule(wrk, 850, 850);
    }

    private void stopHitTimer() {
        if(_timerHit == null) return;
        try {
            _timerHit.cancel();
            _timerHit.purge();
            _timerHit = null;
        } catch(Throwable t) {
        }
    }

    /**
     * Runs on the UI thread, handed on by the timer's task. The timer is cancelled first, so the
     * repeating schedule fires only once.
     */
    protected void onTimeHit() {
        try {
            stopHitTimer();
            onLongTouch();
        } catch(Throwable t) {

        }
    }

    /**
     * Hands each tick to the UI thread, where the fling state is read and changed.
     */
    class TimeScrollWorker extends TimerTask {
        public void run() {
            _uiHandler.post(new Runnable() {
                public void run() {
                    try {
                        onTimerScroll();
                    } catch(Throwable t) {

                    }
                }
            });
        }
    }

    class TimeHitWorker extends TimerTask {
        public void run() {
            _uiHandler.post(new Runnable() {
                public void run() {
                    try {
                        // a release that came first has stopped the timer and keeps its tap
                        if (_timerHit != null) onTimeHit();
                    } catch(Throwable t) {

                    }
                }
            });
        }
    }

    /**
     * The sort chosen in the items header is passed to the folder, then the view repaints.
     */
    @Override
    public void onSortChanged(int sort) {
        _folder.setSort(sort);
        postInvalidate();
    }

    /**
     * A tap on a path segment jumps to that level; as in goBack and openFolder, it gives haptic
     * feedback and hides the thumb first.
     */
    @Override
    public void onPathChanged(int segment) {
        try {
            if (_folder == null) {
                return;
            }
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            hideScroller(false);
            _folder.goToPathSegment(segment);
            postInvalidate();
        } catch(Throwable t) {
        }
    }

    /**
     * Brings the path header and the sort header back in line with the folder's current path and
     * sort.
     */
    @Override
    public void folderChanged() {
        try {
            _pathHeader.load(_folder);
            _itemsHeader.setUseDateSort(_folder.useDateSort());
            _itemsHeader.setSort(_folder.getSort());
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Drags the thumb. A press in the right strip _scrollerHitWidth wide and inside the thumb
     * grabs it and stops any fling; moves and the release map the thumb top back to an offset.
     * Every event of a grabbed gesture returns true.
     */
    public boolean handleTouchScrollButton(MotionEvent event) {
        if(_scrollerVisible == false) return false;
        int action = MotionEventCompat.getActionMasked(event);
        final int x = (int)event.getX();
        final int y = (int)event.getY();
        switch(action) {
            case MotionEvent.ACTION_DOWN:
                _scrollBtnHit = false;
                getDrawingRect(_drawRect);
                if(_drawRect.contains(x, y)) {
                    if (x >= _drawRect.right - _scrollerHitWidth) {
                        int top = getScrolerTop();
                        if (y >= top && y < top + _scrollBtnHeight) {
                            stopHideScrollerTimer();
                            _scrollBtnHit = true;
                            stopScroll();
                            _scrollBtnHitOffset = y - top;
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                startHideScrollerTimer();
                if (!_scrollBtnHit) {
                    return false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (!_scrollBtnHit) {
                    return false;
                }
                getDrawingRect(_drawRect);
                // Inverse of getScrolerTop, keeping the grab offset: with track 1742 and range
                // 4046, a finger at 900 that grabbed 20 px into the thumb gives 880*4046/1742 =
                // 2043. A track of zero or less leaves the offset unchanged.
                int h = _drawRect.height()-_scrollBtnHeight;
                if(h > 0) {
                    int top = (y - _scrollBtnHitOffset - _drawRect.top) * _maxScrollY / h;
                    scrollTo(top);
                }
                break;

            case MotionEvent.ACTION_UP:
                startHideScrollerTimer();
                if (!_scrollBtnHit) {
                    return false;
                }
                getDrawingRect(_drawRect);
                h = _drawRect.height()-_scrollBtnHeight;
                if(h > 0) {
                    int top = (y - _scrollBtnHitOffset - _drawRect.top) * _maxScrollY / h;
                    scrollTo(top);
                }
                return true;
        }
        if (_scrollBtnHit) return true;
        return false;
    }

    /**
     * Closes the menu, then runs the chosen action; errors are printed and swallowed.
     */
    @Override
    public void onMenuItemSelected(int menuId) {
        try {
            hideMenu();
            System.gc();

            switch (menuId) {
                case MENU_SORT_BY_SIZE:
                    sortBySize();
                    break;

                case MENU_SORT_BY_DATE:
                    sortByDate();
                    break;

                case MENU_REFRESH:
                    refresh(true);
                    break;

                case MENU_NEW_FOLDER:
                    createNewFolder();
                    break;

                case MENU_MOVE:
                    addToClipboardForMove();
                    break;

                case MENU_RENAME:
                    rename();
                    break;

                case MENU_SEND:
                    send();
                    break;

                case MENU_UNZIP:
                    unzip();
                    break;

                case MENU_SEARCH:
                    search();
                    break;

                case MENU_ASSIGN:
                    assignToBarcode();
                    break;
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Hides the thumb while the menu is open and sets which entries apply to the current mode.
     */
    public void showMenu() {
        try {
            _scrollerVisible = false;
            _menuVisible = true;
            prepareMenu();
            postInvalidate();
        } catch(Throwable t) {
        }
    }

    public void hideMenu() {
        try {
            _scrollerVisible = false;
            _menuVisible = false;
            postInvalidate();
        } catch(Throwable t) {
        }
    }

    /**
     * Rejects null, empty and names of 256 characters or more, and names containing '*', '?', a
     * newline or a tab; every other character, '/' included, passes.
     */
    @Override
    public boolean isNameValid(String name, int ctx) {
        if(null == name) return false;
        try {
            if(name.length() <= 0) return false;
            if(name.length() >= 256) return false;
            if(name.indexOf('*') >= 0) return false;
            if(name.indexOf('?') >= 0) return false;
            if(name.indexOf('\n') >= 0) return false;
            if(name.indexOf('\t') >= 0) return false;
        } catch(NumberFormatException e) {
            return true;
        }
        return true;
    }

    /**
     * Opens the name dialog with "NewFolder" filled in; the answer comes back through onNameReady
     * with ACTION_NEW_FOLDER.
     */
    protected void createNewFolder() {
        try {
            FBDlg dlg = dlg();
            if(null == dlg) {
                return;
            }
            Resources resources = dlg.getContext().getResources();
            if(null == resources) {
                return;
            }
            String title = resources.getString(R.string.menu_newfolder);
            dlg.showNameDlg(ACTION_NEW_FOLDER, title, "NewFolder", this);
        } catch (Throwable t) {
        }
    }

    /**
     * Reads the selected item's name and folder path before the selection is cancelled and keeps
     * them for onNameReady and isNameDuplicate. If either is null, no dialog opens.
     */
    protected void rename() {
        try {
            FBDlg dlg = dlg();
            if(null == dlg) {
                return;
            }
            Resources resources = dlg.getContext().getResources();
            if(null == resources) {
                return;
            }
            if (_folder == null) {
                return;
            }
            String title = resources.getString(R.string.menu_rename);
            _renamePath = null;
            _renameFile = null;
            _renameFile = _folder.getSelectedItemName();
            _renamePath = _folder.getSelectedItemPath();
            if(_renameFile == null || _renamePath == null) {
                return;
            }
            cancelSelection();
            dlg.showNameDlg(ACTION_RENAME, title, _renameFile, this);
        } catch (Throwable t) {
        }
    }

    /**
     * Routes the dialog result by context. A new folder is created and announced, a rename is
     * applied and the listing refreshed, and a non-empty search text starts a search and sets its
     * progress label.
     */
    @Override
    public void onNameReady(String name, int ctx) {
        try {
            if (ctx == ACTION_NEW_FOLDER) {
                _folder.makeNewFolder(name, _scrollY);
                FBDlg dlg = dlg();
                if (null == dlg) {
                    return;
                }
                dlg.msgShort(R.string.folderready);
            } else if(ctx == ACTION_RENAME) {
                _folder.rename(_renamePath, _renameFile, name);
                _folder.refresh(_scrollY, true);
            } else if(ctx == ACTION_SEARCH) {
                _searchText = name;
                if(null == _searchText) return;
                if(_searchText.length() <= 0) return;
                _folder.search(_searchText);
                _progress.setText("Searching: \"" + _searchText+"\"");
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Errors count as no duplicate.
     */
    @Override
    public boolean isNameDuplicate(String name, int ctx) {
        if(null == name) return false;
        try {
            // For a rename, the check is against the file system in the renamed item's folder. For
            // a new folder, it is against the current listing; a search text may match a name.
            if(ctx == ACTION_RENAME) {
                if(null == _renamePath) return false;
                File file = new File(_renamePath, name);
                if (file.exists()) return true;
            } else if (ctx != ACTION_SEARCH) {
                return _folder.isNameListed(name);
            }
        } catch(Throwable t) {

        }
        return false;
    }

    /**
     * Three modes. At the root only refresh is shown. With a selection, the actions on it show,
     * with rename and unzip only for a single selected item and assign only outside files-select
     * mode. Otherwise the folder-level actions show, with sort by size when the folder uses date
     * sort and sort by date when it does not.
     */
    public void prepareMenu() {
        try {
            if(_menu == null) return;
            if(_folder == null) return;
            if(_folder._isRoot) {
                _menu.makeItemVisible(MENU_REFRESH,true);
                _menu.makeItemVisible(MENU_NEW_FOLDER,false);
                _menu.makeItemVisible(MENU_MOVE,false);
                _menu.makeItemVisible(MENU_RENAME,false);
                _menu.makeItemVisible(MENU_SEND,false);
                _menu.makeItemVisible(MENU_UNZIP,false);
                _menu.makeItemVisible(MENU_SEARCH,false);
                _menu.makeItemVisible(MENU_SORT_BY_SIZE,false);
                _menu.makeItemVisible(MENU_SORT_BY_DATE,false);
                _menu.makeItemVisible(MENU_ASSIGN,false);
            } else if(_folder.isSelectionVisible()) {
                _menu.makeItemVisible(MENU_REFRESH,false);
                _menu.makeItemVisible(MENU_NEW_FOLDER,false);
                _menu.makeItemVisible(MENU_MOVE,true);
                if (_filesSelectMode) {
                    _menu.makeItemVisible(MENU_ASSIGN, false);
                } else {
                    _menu.makeItemVisible(MENU_ASSIGN, true);
                }
                _menu.makeItemVisible(MENU_SEARCH,false);
                if(_folder.getSelectedItemsCount() == 1) {
                    _menu.makeItemVisible(MENU_RENAME,true);
                    if(_folder.canUnzipSelection()) {
                        _menu.makeItemVisible(MENU_UNZIP,true);
                    } else {
                        _menu.makeItemVisible(MENU_UNZIP,false);
                    }
                } else {
                    _menu.makeItemVisible(MENU_RENAME,false);
                    _menu.makeItemVisible(MENU_UNZIP,false);
                }
                if(_folder.canSendSelection()) {
                    _menu.makeItemVisible(MENU_SEND,true);
                } else {
                    _menu.makeItemVisible(MENU_SEND,false);
                }
                _menu.makeItemVisible(MENU_SORT_BY_SIZE,false);
                _menu.makeItemVisible(MENU_SORT_BY_DATE,false);
            } else {
                _menu.makeItemVisible(MENU_REFRESH,true);
                _menu.makeItemVisible(MENU_NEW_FOLDER,true);
                _menu.makeItemVisible(MENU_MOVE,false);
                _menu.makeItemVisible(MENU_RENAME,false);
                _menu.makeItemVisible(MENU_SEND,false);
                _menu.makeItemVisible(MENU_UNZIP,false);
                _menu.makeItemVisible(MENU_ASSIGN,false);
                _menu.makeItemVisible(MENU_SEARCH,true);
                if(_folder.useDateSort()) {
                    _menu.makeItemVisible(MENU_SORT_BY_SIZE, true);
                    _menu.makeItemVisible(MENU_SORT_BY_DATE, false);
                } else {
                    _menu.makeItemVisible(MENU_SORT_BY_SIZE, false);
                    _menu.makeItemVisible(MENU_SORT_BY_DATE, true);
                }
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }
    /**
     * Changes the folder's sort and mirrors the result in the items header.
     */
    protected void sortBySize() {
        if(_folder == null) {
            return;
        }
        _folder.sortBySize();
        _itemsHeader.setUseDateSort(_folder.useDateSort());
        _itemsHeader.setSort(_folder.getSort());

        postInvalidate();
    }

    protected void sortByDate() {
        if(_folder == null) {
            return;
        }
        _folder.sortByDate();
        _itemsHeader.setUseDateSort(_folder.useDateSort());
        _itemsHeader.setSort(_folder.getSort());

        postInvalidate();
    }

    /**
     * Runs on the UI thread after the hold delay. The flag is set before any check, so even a long
     * press that selects nothing suppresses the tap on release. Selection starts only on an item
     * slot outside the root, with no selection shown and no clipboard work running.
     */
    protected void onLongTouch() {
        _longPressDetected = true;
        int item_idx = _hitItem;
        if(item_idx <= 0) return;
        if (_folder == null) return;
        if (_folder._isRoot) return;
        if (_folder.isSelectionVisible()) return;
        if (_clip._working) return;
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        selectItem(item_idx);
        _hitItem = -1;
        postInvalidate();
    }

    @Override
    public void onSelectMenuItemClick(int id) {
        try {
            switch (id) {
                // Back cancels, select all selects all, copy adds to the clipboard, and delete deletes
                // after confirmation.
                case SelectHeader.SMENU_BACK:
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    cancelSelection();
                    break;

                case SelectHeader.SMENU_SELECT_ALL:
                    selectAll();
                    break;

                case SelectHeader.SMENU_COPY:
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    addToClipboard();
                    break;

                case SelectHeader.SMENU_DELETE:
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                    // empty clip first
                    _clip.clear();
                    postInvalidate();

                    askToDelete();
                    break;
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Also closes the menu, whose entries depend on selection mode.
     */
    protected void cancelSelection() {
        try {
            if (_folder == null) {
                return;
            }
            if (_folder.isSelectionVisible() == false) {
                return;
            }
            _folder.cancelSelection();
            if (_menuVisible) {
                hideMenu();
            }
            postInvalidate();
        } catch(Throwable t) {

        }
    }

    protected void selectAll() {
        try {
            if (_folder == null) {
                return;
            }
            if (_folder.isSelectionVisible() == false) {
                return;
            }
            _folder.selectAll();
            postInvalidate();
        } catch(Throwable t) {

        }
    }

    /**
     * Returns true when the key was used here: to cancel a selection, or to refuse leaving while
     * the clipboard is working and there is no level to go back to. False leaves the key to the
     * caller.
     */
    public boolean handleBackKey() {
        if(_folder != null) {
            if (_folder.isSelectionVisible()) {
                cancelSelection();
                return true;
            }
        }
        FBDlg dlg = dlg();
        if(_clip._working == true && canGoBack() == false) {
            // cannot go back
            if(dlg != null) {
                dlg.msgShort(R.string.runningtasks);
            }
            return true;
        }
        return false;
    }

    /**
     * Asks for confirmation; actionConfirmed receives ACTION_DELETE and then deletes.
     */
    private void askToDelete() {
        FBDlg dlg = dlg();
        if(null == dlg) {
            return;
        }
        dlg.confirmAction(ACTION_DELETE, this, R.string.confirm_delete);
    }

    @Override
    public void actionConfirmed(int ctx) {
        if(ctx == ACTION_DELETE) {
            try {
                deleteSelection();
            } catch(Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @Override
    public void onDeleteFinish() {
        try {
            refresh(true);
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onDeleteError() {
    }

    /**
     * Hands the current selection to Delete with this view as listener, then ends selection mode
     * and shows the deleted message; onDeleteFinish reloads the listing.
     */
    public void deleteSelection() {
        Delete.deleteSelection(_folder.getSelection(), this);
        cancelSelection();
        FBDlg dlg = dlg();
        if(null == dlg) {
            return;
        }
        dlg.msgShort(R.string.deleted);
    }

    @Override
    public void onClipMenuItemClick(int id) {
        try {
            switch(id) {
                // Cancel empties the clipboard; copy and move paste by copy or move into the current
                // folder.
                case ClipFooter.FMENU_CANCEL:
                    _clip.clear();
                    cancelSelection();
                    postInvalidate();
                    break;

                case ClipFooter.FMENU_COPY:
                    cancelSelection();
                    copy();
                break;

                case ClipFooter.FMENU_MOVE:
                    cancelSelection();
                    move();
                break;
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The folder receives the current offset together with the change-check flag.
     */
    public void refresh(boolean checkChanges) {
        try {
            if(_folder == null) return;
            _folder.refresh(_scrollY, checkChanges);
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * After a move finishes, the clipboard is emptied, a message is shown and the listing reloads
     * without the change check.
     */
    @Override
    public void onMoveEnd() {
        try {
            _clip.clear();

            FBDlg dlg = dlg();
            if(dlg != null) {
                dlg.msgShort(R.string.moved);
            }

            refresh(false);
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onCopyEnd() {
        try {
            _clip.clear();

            FBDlg dlg = dlg();
            if(dlg != null) {
                dlg.msgShort(R.string.copied);
            }

            refresh(false);
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Lets the host decide how to handle a name clash; without a host, or on any error, it returns
     * 10.
     */
    @Override
    public int getActionForDuplicateFile(String fileName) {
        int res = 10;
        try {
            FBDlg dlg = dlg();
            res = dlg.resolveFileConflict(fileName);
        } catch(Throwable t) {
            res = 10;
        }
        return res;
    }

    /**
     * Records the current folder as source together with the selection, marks the clip as a copy,
     * reloads the footer and ends selection mode; the paste happens later from the footer.
     */
    private void addToClipboard() {
        if(_folder == null) {
            return;
        }
        String path = _folder.getPath();
        if(path == null) {
            return;
        }
        _clip.setSrcPath(path);
        _clip.addSelection(_folder.getSelection());
        _clip.setActionToCopy();
        _clipFooter.reloadItems(getContext(),_clip);
        cancelSelection();
        postInvalidate();
    }

    /**
     * Same as addToClipboard, except the clip is marked as a move.
     */
    private void addToClipboardForMove() {
        if(_folder == null) {
            return;
        }
        String path = _folder.getPath();
        if(path == null) {
            return;
        }
        _clip.setSrcPath(path);
        _clip.addSelection(_folder.getSelection());
        _clip.setActionToMove();
        _clipFooter.reloadItems(getContext(),_clip);
        cancelSelection();
        postInvalidate();
    }

    /**
     * Pastes into the folder shown now; an empty clipboard does nothing.
     */
    private void copy() {
        if(_clip._isEmpty) return;
        _clip.copy(_folder.getPath());
    }

    private void move() {
        if(_clip._isEmpty) return;
        _clip.move(_folder.getPath());
    }

    @Override
    public void onCopyStarted() {
        startAnimationTimer();
    }

    @Override
    public void onMoveStarted() {
        startAnimationTimer();
    }

    /**
     * Repaints every 80 ms once a copy or move starts, so the footer can show the file in
     * progress; the task runs on the timer thread, hence postInvalidate.
     */
    private void startAnimationTimer() {
        try {
            stopAnimationTimer();
            _timerAnime = new Timer(true);
            TimeAnimeWorker wrk = new TimeAnimeWorker();
            _timerAnime.schedule(wrk, 80, 80);
        } catch(Throwable t) {
        }
    }

    private void stopAnimationTimer() {
        if(_timerAnime == null) {
            return;
        }

        try {
            _timerAnime.cancel();
            _timerAnime.purge();
            _timerAnime = null;
        } catch(Throwable t) {
        }
    }

    class TimeAnimeWorker extends TimerTask {
        public void run() {
            try {
                postInvalidate();
            } catch(Throwable t) {
            }
        }
    }

    /**
     * Returns 0 outside selection mode or on error.
     */
    public int getSelectedItemsCount() {
        try {
            if(null == _folder) {
                return 0;
            }
            if(_folder.isSelectionVisible() == false) {
                return 0;
            }
            return _folder.getSelectedItemsCount();
        } catch(Throwable t) {
            return 0;
        }
    }

    public String getSelectedItemPath(int index) {
        try {
            if(null == _folder) {
                return null;
            }
            if(_folder.isSelectionVisible() == false) {
                return null;
            }
            return _folder.getSelectedItemPath(index);
        } catch(Throwable t) {
            return null;
        }
    }

    /**
     * Lets the host send the selection, but only when the folder reports that it can be sent.
     */
    protected void send() {
        try {
            if(null == _folder) return;
            if(_folder.canSendSelection() == false) return;
            FBDlg dlg = dlg();
            if(null == dlg) return;
            dlg.sendFiles();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Shows a message, extracts the selected archive, ends selection mode and reloads the listing,
     * then shows a second message.
     */
    protected void unzip() {
        try {
            if(null == _folder) return;
            if(_folder.canUnzipSelection() == false) return;
            FBDlg dlg = dlg();
			dlg.msg("Extracting files");
            _folder.fastUnzip();
            cancelSelection();
            _folder.refresh(_scrollY, false);
            dlg.msg("Ready");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Opens the name dialog with no text filled in; onNameReady starts the search with the entered
     * text.
     */
    protected void search() {
        try {
            FBDlg dlg = dlg();
            if(null == dlg) {
                return;
            }
            Resources resources = getContext().getResources();
            if(null == resources) {
                return;
            }
            if (_folder == null) {
                return;
            }
            String title = resources.getString(R.string.menu_search);
            _searchText = null;
            cancelSelection();
            dlg.showNameDlg(ACTION_SEARCH, title, "", this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void sortChanged(int sort) {
        try {
            _itemsHeader.setSort(sort);
        } catch(Throwable t) {

        }
    }

    /**
     * Passes the path to the host; nothing happens without one.
     */
    @Override
    public void notifyMTP(String filePath) {
        try {
            FBDlg dlg = dlg();
            if (null == dlg) {
                return;
            }
            dlg.notifyMTP(filePath);
        } catch(Throwable t) {
        }
    }

    @Override
    public void notifyMTP(String[] filePaths) {
        try {
            FBDlg dlg = dlg();
            if (null == dlg) {
                return;
            }
            dlg.notifyMTP(filePaths);
        } catch(Throwable t) {
        }
    }

    public String[] getSelectedItemsPaths() {
        return _folder.getSelectedItemsPaths();
    }

    /**
     * Hands the request to the host; nothing happens without one.
     */
    private void assignToBarcode() {
        try {
            FBDlg dlg = dlg();
            if(null == dlg) return;
            dlg.assignToBarcode();
        } catch(Throwable t) {

        }
    }
}
