/*
 * Draws a vertical list of file rows on a Canvas and turns touches on those rows into add, open
 * and remove callbacks. Row 0 is an add row showing a plus sign, and row r shows item r - 1, so
 * the list is (1 + item count) × _itemHeight tall. init is expected before addItem, because it
 * creates the icon manager and sets _itemHeight, which addItem uses for icon detection and the
 * list height. A gesture runs through handleTouchEvent: down marks the pressed row in _hitItem,
 * move drops it if the finger leaves that row, and up calls hit. hit reports the row through
 * setSelection to the weakly held listener.
 */
package com.belsarix.documentsorganizerbybarcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.belsarix.documentsorganizerbybarcode.browse.IconManager;
import com.belsarix.documentsorganizerbybarcode.browse.TumbnailManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FilesList {
	/**
	 * setBounds, init and addItem reset the bottom to top + (1 + item count) × _itemHeight, so the
	 * row count, not the caller's rectangle, decides the height.
	 */
	protected Rect _bounds = new Rect();
	protected RectF _rctF = new RectF();
	/**
	 * Scratch rectangle shared by the row painters; drawItem reuses it at the end for the remove
	 * mark's bar.
	 */
	protected Rect _tmpRect = new Rect();
	protected Rect _textRect = new Rect();
	protected int _firstVisibleItem = 0;
	protected int _itemHeight = 0;
	protected int _itemPadding = 0;
	protected float _stroke = 1f;
	protected Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected TextPaint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	protected int _oldX = 0;
	protected int _oldY = 0;
	/**
	 * Set by a down inside _bounds and kept until up or cancel; while set, handleTouchEvent
	 * reports the gesture as consumed.
	 */
	protected boolean _isSelected = false;
	/**
	 * Held weakly, so the list does not keep its listener alive.
	 */
	protected WeakReference<FileListListener> _listener = null;
	private static final int COLOR_SELECTION = 0xFFF3B848;
	private static final int COLOR_TEXT = 0xFF210900;
	private static final int COLOR_FRAME = 0xFF949086;
	private ArrayList<FileItem> _items = new ArrayList<FileItem>(); ;
	/**
	 * Row index (0 = add row) last given to setSelection; up and cancel reset it to -1.
	 */
	private int _selectedItem = -1;
	/**
	 * Row pressed in the current gesture, or -1; that row is drawn with the selection colour.
	 */
	private int _hitItem = -1;
	protected float _scale = 1f;
	private int _maxItemHeight = 24;
	private float _textHeiht = 10;
	private IconManager _icons = null;
	private int _iconWidth = 0;
	private int _iconHeight = 0;
	/**
	 * Side of the square thumbnail and width of the icon column; at density 1 it is 33 px.
	 */
	private int _imageSpace = 0;
	protected Paint _paintImg = new Paint();
	private WeakReference<Context> _context = null;

	public interface FileListListener {
		public void postRedraw();
		public void onFileItemSelected(int itemId, String path);
		public void onFileItemRemove(int itemId, String path);
		public void onFilesAdd();
	}

	protected class FileItem{
		protected String _name = "";
		protected String _path = "";
		/**
		 * -1 means drawIcon draws nothing; otherwise an index chosen by recognizeFileIcon.
		 */
		protected int _iconIndex = -1;
		/**
		 * Thumbnail; when present it is drawn instead of the indexed icon.
		 */
		protected Bitmap _icon = null;
	}

	public void setListener(FileListListener listener) {
		_listener = null;
		if (listener != null) {
			_listener = new WeakReference<FileListListener>(listener);
		}
	}

	public FilesList() {
	}

	public int getItemsCount() {
		return _items.size();
	}
	
	/**
	 * Also forgets the pressed and selected rows, whose indices would otherwise point past the
	 * emptied list.
	 */
	public void clearList() {
		try {
			_items.clear();
			_selectedItem = -1;
			_hitItem = -1;
		}
		catch (Throwable t) {
		}
	}
	
	/**
	 * Takes an item index, not a row index; out-of-range values give null.
	 */
	public FileItem getItem(int item) {
		if (item < 0) return null;
		try {
			if (item >= _items.size()) {
				return null;
			}
			return _items.get(item);
		}
		catch (Throwable t) {
			return null;
		}
	}

	public void addItem(String path) {
		if (path == null) {
			return;
		}
		try {
			FileItem item = new FileItem();
			item._path = path;
			try {
				// The name is the last path segment: "/sdcard/docs/a.pdf" gives "a.pdf". For "/"
				// split returns no tokens, so the name is the whole path.
				String []tokens = path.split("/");
				if (tokens == null) return;
				final int len = tokens.length;
				if (len > 0) {
					item._name = tokens[len - 1];
				}
				else {
					item._name = path;
				}
				// Failures in naming or icon detection are caught here, so the item is still
				// added.
				recognizeFileIcon(item);
			}
			catch (Throwable t) {
			}
			_items.add(item);
			// size() already includes the new item: two items at _itemHeight 37 give 3 × 37 = 111.
			final int h = (1 + _items.size()) * _itemHeight;
			_bounds.bottom = _bounds.top + h;
		}
		catch (Throwable t) {
		}
	}

	public void init(Context c) {
		_paintImg.setColor(Color.WHITE);
		_paintImg.setStyle(Paint.Style.FILL_AND_STROKE);
		_context = null;
		if (c != null) {
			_context = new WeakReference<Context>(c);
		}
		_icons = new IconManager(c);
		// Screen density feeds pointToPx, so row sizes scale with the display.
		_scale = c.getResources().getDisplayMetrics().density;
		// At density 1 this gives 37 px; the clamps below keep it between 22 and 51 px.
		_itemHeight = (int)pointToPx(17);
		_imageSpace = (int)pointToPx(15);
		_maxItemHeight = (int)pointToPx(23);
		if (_itemHeight > _maxItemHeight)
			_itemHeight = _maxItemHeight;
		int min = (int)pointToPx(10);
		if (_itemHeight < min)
			_itemHeight = min;
		_tpaint.setColor(COLOR_TEXT);
		final int h = (1 + _items.size()) * _itemHeight;
		_bounds.bottom = _bounds.top + h;
        // 37 × 0.42 = 15.54 px text; the add row draws its plus sign at 1.9 times this.
        _textHeiht = _itemHeight * 0.42f;
        _tpaint.setTextSize(_textHeiht);
        _tpaint.setTypeface(Typeface.MONOSPACE);
	}

	/**
	 * Treats pt as points at 160 dpi scaled by density: 17 pt at density 1 is 160 × 17 / 72 =
	 * 37.78.
	 */
	protected float pointToPx(float pt) {
		return 160f * pt / 72f * _scale;
	}

	/**
	 * Save, clip and restore keep the clip from affecting what the view draws after the list.
	 */
	public void draw(Canvas c) {
		try {
			int rc = c.save();
			c.clipRect(_bounds);
			drawBack(c);
			drawFace(c);
			c.restoreToCount(rc);
		}
		catch (Throwable t) {
		}
	}

	protected void drawFrame(Canvas c) {
		try {
			float sw = _tpaint.getStrokeWidth();
			_tpaint.setStrokeWidth(_stroke);
			_tpaint.setColor(COLOR_FRAME);
			_tpaint.setStyle(Paint.Style.STROKE);
			c.drawRect(_bounds, _tpaint);
			_tpaint.setStrokeWidth(sw);
		}
		catch (Throwable t) {
		}
	}

	/**
	 * Row tops fall at 0, _itemHeight, 2 × _itemHeight and so on; the add row comes first.
	 */
	protected void drawFace(Canvas c) {
		int y = 0;
		_iconWidth = getIconWidth();
		_iconHeight = getIconHeight();
		int count = _items.size();
		_tpaint.setTypeface(Typeface.DEFAULT);
		final int height = _bounds.height();
		drawAddItem(c, y);
		y += _itemHeight;
		for (int i = 0; i < count; i++) {
			drawItem(c, i, y);
			y += _itemHeight;
		}
	}
	
	protected void getSelectedItemBounds(Rect r) {
		if (r == null) return;
		// The row index already counts the add row.
		int offset = _selectedItem * _itemHeight;
		r.left = _bounds.left;
		r.right = _bounds.right;
		r.top = _bounds.top + offset;
		r.bottom = r.top + _itemHeight;
	}
	
	/**
	 * Fills the add row with the selection colour while it is pressed, with a faint tint
	 * otherwise.
	 */
	protected void drawAddItem(Canvas c, int y) {
		try {
			_tmpRect.left = _bounds.left;
			_tmpRect.right = _bounds.right;
			_tmpRect.top = _bounds.top + y;
			_tmpRect.bottom = _tmpRect.top + _itemHeight;
			if (_hitItem == 0) {
				_paint.setColor(COLOR_SELECTION);
				_paint.setStyle(Paint.Style.FILL_AND_STROKE);
				float corners = _itemHeight / 4;
				_rctF.set(_tmpRect);
				c.drawRoundRect(_rctF, corners, corners, _paint);
			}
			else {
				_paint.setColor(0x2200AA00);
				_paint.setStyle(Paint.Style.FILL_AND_STROKE);
				float corners = _itemHeight / 4;
				_rctF.set(_tmpRect);
				c.drawRoundRect(_rctF, corners, corners, _paint);
			}
			_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			int y1 = _itemHeight / 2;
			float s = _textHeiht * 1.9f;
			_tpaint.setTextSize(s);
			_tpaint.setTypeface(Typeface.MONOSPACE);
			_tpaint.setColor(COLOR_TEXT);
			String str = "+";
			_tpaint.getTextBounds(str, 0, str.length(), _textRect);
			// Centres the "+" horizontally; the baseline below centres its measured bounds
			// vertically.
			int x = _tmpRect.left + (_tmpRect.width() - _textRect.width()) / 2;
			y = _tmpRect.top + _itemHeight - (_itemHeight - _textRect.height()) / 2;
			c.drawText(str, x, y, _tpaint);
			// Restores the normal size so the file rows are not drawn at 1.9 times.
			_tpaint.setTextSize(_textHeiht);
			_tpaint.setTypeface(Typeface.MONOSPACE);
		}
		catch (Throwable t) {
		}
	}

	/**
	 * Lays a row out as: left margin of half a row height, icon column, name, then a square of one
	 * row height on the right holding the remove mark.
	 */
	protected void drawItem(Canvas c, int index, int y) {
		try {
			final int dimen = _itemHeight / 2;
			_tmpRect.left = _bounds.left;
			_tmpRect.right = _bounds.right;
			_tmpRect.top = _bounds.top + y;
			_tmpRect.bottom = _tmpRect.top + _itemHeight;
			// Row numbers run one ahead of item indices because of the add row.
			if (index + 1 == _hitItem) {
				_paint.setColor(COLOR_SELECTION);
				_paint.setStyle(Paint.Style.FILL_AND_STROKE);
				float corners = _itemHeight / 4;
				_rctF.set(_tmpRect);
				c.drawRoundRect(_rctF, corners, corners, _paint);
			}
			_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			FileItem item = _items.get(index);
			if (item._icon != null) {
				// Centres the _imageSpace-sized thumbnail vertically in the row.
				c.drawBitmap(item._icon, _bounds.left + dimen, _tmpRect.top + (_itemHeight - _imageSpace) / 2, _paintImg);
			}
			else {
				drawIcon(c, _bounds.left + dimen, _tmpRect.top + (_itemHeight - _iconHeight) / 2, item);
			}
			String str = item._name;
			_tpaint.setTextSize(_textHeiht);
			_tpaint.setTypeface(Typeface.MONOSPACE);
			_tpaint.setColor(COLOR_TEXT);
			_tpaint.getTextBounds(str, 0, str.length(), _textRect);
			
			// Leaves out the left margin, the icon column and the right-hand square kept for the
			// remove mark.
			final int availWidth = _bounds.width() - dimen - _imageSpace - _itemHeight;
			int x = _tmpRect.left + dimen + _imageSpace;
			// shrink the text until it fits, but not below 60% of the normal size
			if (_textRect.width() > availWidth) {
				float textSize = (float)(_tpaint.getTextSize() * 0.9);
				_tpaint.setTextSize(textSize);
				_tpaint.getTextBounds(str, 0, str.length(), _textRect);
				float minSize = _textHeiht * 0.6f;
				// From 15.54 the sizes go 13.99, 12.59, 11.33, 10.20, 9.18; the floor is 9.32, so
				// a name that never fits ends at 9.18.
				while (true) {
					if (_textRect.width() > availWidth) {
						textSize *= 0.9;
						_tpaint.setTextSize(textSize);
						_tpaint.getTextBounds(str, 0, str.length(), _textRect);
						if (textSize < minSize)
							break;
					}
					else {
						break;
					}
				}
			}
			// The baseline sits at the bottom of the vertically centred text box: row 37, text 11
			// gives top + 24.
			int y1 = _tmpRect.top + _itemHeight - (_itemHeight - _textRect.height()) / 2;
			c.drawText(str, x, y1, _tpaint);
			
			
			// The remove mark is a circle centred in the right-hand square.
			int circleX = _bounds.right - _itemHeight / 2;
			int circleY = _tmpRect.top + _itemHeight / 2;
			int radius = (int)(_imageSpace / 3);
			_tpaint.setColor(0xAAFF0000);
			_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			c.drawCircle(circleX, circleY, radius, _tpaint);
			_tpaint.setColor(0xFFEDEDEE);
			// The bar is a minus sign: with _imageSpace 33 the radius is 11, so the bar is 10 px
			// wide (half-width 5) and 2 px high (5 / 4 = 1).
			radius = (int)(radius / 2f);
			_tmpRect.left = circleX - radius;
			_tmpRect.right = circleX + radius;
			radius = radius / 4;
			_tmpRect.top = circleY - radius;
			_tmpRect.bottom = circleY + radius;
			c.drawRect(_tmpRect, _tpaint);
		}
		catch (Throwable t) {
		}
	}

	public void setBounds(Rect r) {
		_bounds.set(r);
		_itemPadding = _itemHeight / 15;
		// A row of 37 px gives 0.925, which is raised to the 1 px minimum.
		_stroke = _itemHeight / 40f;
		if (_stroke < 1f) _stroke = 1f;
		final int h = (1 + _items.size()) * _itemHeight;
		_bounds.bottom = _bounds.top + h;
	}

	/**
	 * Returns true for any event of a gesture that began inside _bounds.
	 */
	public boolean handleTouchEvent(MotionEvent ev) {
		final int action = ev.getActionMasked();
		switch (action){
		case MotionEvent.ACTION_DOWN:
			final int touchX = (int) ev.getX();
			final int touchY = (int) ev.getY();
			_isSelected = false;
			_hitItem = -1;
			if (_bounds.contains(touchX, touchY)) {
				_isSelected = true;
				_oldX = touchX;
				_oldY = touchY;
				hitItemOnDown(_oldX, _oldY);
				if (_listener != null) {
					_listener.get().postRedraw();
				}	
			}
			break;
		case MotionEvent.ACTION_MOVE:
		{
			if (!_isSelected)
				return false;
			final int x = (int)ev.getX();
			final int y = (int)ev.getY();
			this.handleMove(x, y);
		}
		break;
		case MotionEvent.ACTION_UP:
		{
			if (!_isSelected) {
				_hitItem = -1;
				if (_listener != null) {
					_listener.get().postRedraw();
				}
				return false;
			}
			final int x = (int)ev.getX();
			final int y = (int)ev.getY();
			// The right-hand square is the remove zone; a tap counts as a removal only if both
			// down and up land in it.
			final int iconSpaceLeft = _bounds.right - _itemHeight;
			final boolean fromRightSide = _oldX > iconSpaceLeft && x > iconSpaceLeft;
			// Uses the down position, so a tap is decided by where it started, once move has not
			// cancelled it.
			this.hit(_oldX, _oldY, fromRightSide);
			_hitItem = -1;
			_selectedItem = -1;
			if (_listener != null) {
				_listener.get().postRedraw();
			}
			return true;
		}
		case MotionEvent.ACTION_CANCEL:
		{
			_hitItem = -1;
			_selectedItem = -1;
			if (_listener != null) {
				_listener.get().postRedraw();
			}
			if (!_isSelected) {
				return false;
			}
			_isSelected = false;
			return true;
		}
		default:
			break;
		}
		if (_isSelected)
			return true;
		return false;
	}
	
	public FileItem getSelectedItem() {
		// Row 0 is the add row; row r holds item r - 1.
		if (_selectedItem < 1) return null;
		if (_selectedItem > _items.size()) return null;
		FileItem item = _items.get(_selectedItem - 1);
		if (item == null) return null;
		return item;
	}
	
	public void clearVisibleSelection() {
		_hitItem = -1;
		if (_listener != null) {
			_listener.get().postRedraw();
		}
	}

	protected void hit(int x, int y, boolean fromRightSide) {
		if (!_bounds.contains(x, y)) return;//touched outside

		y = y - _bounds.top;
		final int count = _items.size() + 1;
		final int h = _bounds.height();

		int offset = 0;
		for (int i = 0; i < count; i++) {
			// A y exactly on a border goes to the upper row: with rows of 37, y = 37 is row 0 and
			// y = 40 is row 1.
			if (_itemHeight + offset < y) {
				offset += _itemHeight;
				continue;
			}
			// Selects only if the row under the start point is still the pressed one, which
			// handleMove resets to -1 if the finger strayed.
			if (i == _hitItem) {
				setSelection(i, fromRightSide);
			}
			break;
		}
	}
	
	protected void hitItemOnDown(int x, int y) {
		_hitItem = -1;
		if (!_bounds.contains(x, y)) return;//touched outside
		y = y - _bounds.top;
		final int count = _items.size() + 1;
		final int h = _bounds.height();

		int offset = 0;
		for (int i = 0; i < count; i++) {
			if (_itemHeight + offset < y) {
				offset += _itemHeight;
				continue;
			}
			_hitItem = i;
			break;
		}
	}

	/**
	 * Keeps the press while the finger stays in the same row; leaving the row or the bounds
	 * cancels it.
	 */
	protected void handleMove(int x, int y) {
		if (_hitItem < 0) return;
		if (!_bounds.contains(x, y)) { //touched outside
			_hitItem = -1;
			if (_listener != null) {
				_listener.get().postRedraw();
			}
			return;
		}
		y = y - _bounds.top;
		final int count = _items.size() + 1;
		final int h = _bounds.height();

		int offset = 0;
		for (int i = 0; i < count; i++) {
			if (_itemHeight + offset < y) {
				offset += _itemHeight;
				continue;
			}
			if (i != _hitItem) {
				_hitItem = -1;
				if (_listener != null) {
					_listener.get().postRedraw();
				}
			}
			break;
		}
	}

	/**
	 * item is a row index: 0 triggers onFilesAdd, and r > 0 acts on item r - 1. Nothing is stored
	 * when no listener is attached.
	 */
	public void setSelection(int item, boolean fromRightSide) {
		try {
			if (_listener == null) return;
			FileListListener l = _listener.get();
			if (l == null) return;
			_selectedItem = item;
			l.postRedraw();
			if (_selectedItem > 0) {
				FileItem fi = getItem(_selectedItem - 1);
				if (fi == null) return;
				_hitItem = -1;// clear selection
				if (fromRightSide)
					l.onFileItemRemove(_selectedItem, fi._path);
				else
					l.onFileItemSelected(_selectedItem, fi._path);
			}
			else {
				l.onFilesAdd();
			}
		}
		catch (Throwable t) {
		}
	}

	/**
	 * Empty hook drawn under the rows inside the clip.
	 */
	protected void drawBack(Canvas c) {
	}

	/**
	 * Like clearList, but it keeps _selectedItem.
	 */
	private void clearItems() {
		if (_items != null)
			_items.clear();
		_hitItem = -1;
	}
	
	public boolean isPointInside(int x, int y) {
		if (_bounds == null) return false;
		if (_bounds.contains(x, y)) return true;
		return false;
	}
	
	/**
	 * Starts from the generic file icon, which is kept for missing paths and unknown extensions.
	 * Folders get the folder icon.
	 */
	private void recognizeFileIcon(FileItem fi) {
		if (fi == null) return;
		fi._iconIndex = _icons._file;
		if (fi._path == null) {
			return;
		}
		File file =  new File(fi._path);
		if (!file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			fi._iconIndex = _icons._folder;
			return;
		}
		// The extension runs from the last dot of the whole path, including the dot: "/x/Scan.JPG"
		// gives ".jpg".
		int lastDot = fi._path.lastIndexOf('.');
		if (lastDot < 0)
			return;
		String ext = fi._path.substring(lastDot);
		if (ext == null) return;
		ext = ext.toLowerCase();
		if (ext.compareTo(".jpg") == 0 ||
			ext.compareTo(".jpeg") == 0 ||
			ext.compareTo(".png") == 0 ||
			ext.compareTo(".tif") == 0 ||
			ext.compareTo(".bmp") == 0 ||
			ext.compareTo(".tiff") == 0 ||
			ext.compareTo(".gif") == 0 ||
			ext.compareTo(".webp") == 0) {
			fi._iconIndex = _icons._image;
			if (_context != null) {
				// Image thumbnails need the stored Context. Video thumbnails below are made from
				// the path alone.
				fi._icon = TumbnailManager.createImageTumbnail(_context.get(), fi._path, _imageSpace, _imageSpace);
			}
			return;
		}
		
		if (ext.compareTo(".pdf") == 0) {
			fi._iconIndex = _icons._pdf;
			return;
		}
		
		if (ext.compareTo(".mp3") == 0 ||
			ext.compareTo(".wav") == 0 ||
			ext.compareTo(".xtab") == 0 ||
			ext.compareTo(".mid") == 0 ||
			ext.compareTo(".ogg") == 0) {
			fi._iconIndex = _icons._music;
			return;
		}
		
		if (ext.compareTo(".doc") == 0 ||
			ext.compareTo(".docx") == 0) {
			fi._iconIndex = _icons._doc;
			return;
		}
		
		if (ext.compareTo(".xls") == 0 ||
			ext.compareTo(".xlsx") == 0 ||
			ext.compareTo(".csv") == 0) {
			fi._iconIndex = _icons._excel;
			return;
		}
		
		if (ext.compareTo(".avi") == 0 ||
			ext.compareTo(".mpeg") == 0 ||
			ext.compareTo(".mp4") == 0 ||
			ext.compareTo(".mpg") == 0) {
			fi._iconIndex = _icons._video;
			fi._icon = TumbnailManager.createVideoTumbnail(fi._path, _imageSpace, _imageSpace);
			return;
		}
		if (ext.compareTo(".ppt") == 0 ||
			ext.compareTo(".pptx") == 0) {
			fi._iconIndex = _icons._ppt;
			return;
		}
		
		if (ext.compareTo(".txt") == 0) {
			fi._iconIndex = _icons._txt;
			return;
		}
		
		if (ext.compareTo(".zip") == 0) {
			fi._iconIndex = _icons._zip;
			return;
		}
	}
	
	public Drawable getIcon(int index) {
		if (_icons == null) return null;
		return _icons.getIcon(index);
	}
	
	/**
	 * Both sizes are 0 before init creates the icon manager.
	 */
	public int getIconWidth() {
		if (_icons == null) return 0;
		return _icons._iconWidth;
	}
	public int getIconHeight() {
		if (_icons == null) return 0;
		return _icons._iconHeight;
	}

	/**
	 * The icon is scaled into an _iconWidth × _iconHeight box at (x, y); drawFace refreshes those
	 * sizes before each pass.
	 */
	protected void drawIcon(Canvas c, int x, int y, FileItem item) {
		if (item == null) return;
		if (item._iconIndex < 0) return;
		Drawable icon = getIcon(item._iconIndex);
		if (icon == null) return;
		try {
			icon.setBounds(x, y, x + _iconWidth, y + _iconHeight);
			icon.draw(c);
		}
		catch (Throwable t) {
		}
	}
}
