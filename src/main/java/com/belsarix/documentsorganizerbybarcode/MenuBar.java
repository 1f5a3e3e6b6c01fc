/*
 * Draws a horizontal toolbar of items laid out left to right inside a bounds rectangle, and turns
 * taps on it into item clicks. set() derives scale and sizes from display density and builds the
 * item list, and setBounds() stretches the single spacer item so the other items sit on either
 * side of it and fill the width. draw() and hit() both walk the items adding up widths from the
 * left edge, so both depend on the widths that setItemsBounds() computes. handleTouchEvent()
 * follows a press from down to up and reports it to the listener, sending MENU_MORE to showMenu()
 * and every other item to onSelectMenuItemClick().
 */
package com.belsarix.documentsorganizerbybarcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.MotionEvent;

public class MenuBar {
	
	/**
	 * Pixels of movement on either axis from the press point after which the press no longer
	 * counts as a tap.
	 */
	private int _scrollDelta = 20;
	private int _oldX = 0;
	private int _oldY = 0;
	private boolean _isSelected = false;
	private Rect _bounds = new Rect();
	private Rect _tmpRct = new Rect();
	private boolean _bHitted = false;
	protected float _textSize = 10.0f;
	protected int _offset = 0;
	private int _textColor = 0xff101010;
	private int _activeTextColor = 0xff101010;
	private int _backColor = 0x11ffffff;
	private MenuBarListener _listener = null;
	
	/**
	 * Id of the pressed item, or -1; draw() highlights the item with this id, and ACTION_UP fires
	 * a click only while it is still set.
	 */
	private int _hitItem = -1;
	protected MenuBarItem[] _items = null;
	/**
	 * Spacer that is also one of _items; setItemsBounds() gives it whatever width the other items
	 * leave.
	 */
	protected MenuBarItem _midSpace = null;
	
	/**
	 * Read only by loadItems(), so a change takes effect on the next loadItems() call.
	 */
	public boolean _isSelecting = false;
	
	public static final int MENU_NONE = -1;
	
	public static final int MENU_BACK = 0;
	public static final int MENU_CLEARCOUNTS = 1;
	public static final int MENU_MORE = 2;
	public static final int MENU_CSV = 3;
	public static final int MENU_SELECTAL = 4;
	public static final int MENU_PDF = 5; // not used here

	private int _rightOffset = 0;
	
	interface MenuBarListener {
		public void showMenu(float pX, float pY);
		public void hideMenu(MotionEvent mev);
		public void onSelectMenuItemClick(int menuId);
		public void doredraw();
		public int getMenuIDByListIndex(int index);
	}
	
	static class MenuBarItem {
		protected int _id = -1;
		protected String _text = null;
		protected int _width = 0;
		protected boolean _isSpace = false;
	}
	
	private float _fontSize = 2.0f;
	
	protected TextPaint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected float _scale = 1.0f;
	protected Path _path = new Path();
	
	/**
	 * _scale must be set first because _offset, _textSize and the item widths built in loadItems()
	 * all come from pointToPx().
	 */
	public void set(Context ctx) {
		_scale = ctx.getResources().getDisplayMetrics().density;	
	
		_rightOffset = 0;
		_offset = (int)pointToPx(15.0f);
		_textSize = pointToPx(8.0f);
		_textColor = 0xffededee;
		_activeTextColor = 0xffededee;
		_tpaint.setTextSize(_textSize);
		_tpaint.setTypeface(Typeface.DEFAULT_BOLD);
		loadItems();
	}
	
	/**
	 * Points become pixels on a 160 dpi base and are then scaled by density: 15 pt at density 2.0
	 * gives 160*15/72 = 33.3, times 2 = 66.7.
	 */
	protected float pointToPx(float pt) {
		float px = 160.0f * pt / 72.0f;
		px *= _scale;
		return px;
	}

	public void setListener(MenuBarListener lis) {
		this._listener = lis;
	}

	/**
	 * After the rect is copied, the spacer width is recomputed so the layout matches the new
	 * width.
	 */
	public void setBounds(Rect rect) {
		if (rect == null) return;
		_bounds.set(rect);
		setItemsBounds();
	} 

	public void draw(Canvas canvas) {
		int saveCount = canvas.save();
		// clip area
		canvas.clipRect(_bounds);
		// Stroke width is one fifteenth of the bar height, e.g. a 45 px bar gives 3 px for the
		// bottom line and the separators.
		float lineWidth = (float)_bounds.height() / 15.0f;
		// back base
		// framed
		float storeStrokeW = _paint.getStrokeWidth();
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		_paint.setColor(_backColor);
		canvas.drawRect(_bounds, _paint);
		_paint.setColor(0xff101010);
		_paint.setStrokeWidth(lineWidth);
		canvas.drawLine(_bounds.left, _bounds.bottom, _bounds.right, _bounds.bottom, _paint);
		_paint.setStrokeWidth(storeStrokeW);
		if (_items != null) {
			int x = _bounds.left;
			int y = _bounds.top;
			_tpaint.setColor(_textColor);
			int h = _bounds.height();
			int len = _items.length;
			// Separators span 70% of the height, centred: for h = 45, ysegw = 31 and yseg = 7, so
			// xseg is the separator's top y at top + 7.
			int ysegw = (int)(h * 0.7f);
			int yseg = (h-ysegw) / 2;
			int xseg = _bounds.top + yseg;
			// Copying the bounds keeps the highlight's top and bottom at the bar's; only left and
			// right are changed per item.
			_tmpRct.set(_bounds);
			for (int ii=0; ii<len; ++ii) {
				MenuBarItem item = _items[ii];
				if (item == null) continue;
				if (!item._isSpace) {
					// Spacer items are not drawn but still move x on by their width below.
					if (item._id == _hitItem) {
						// highlight background
						_tmpRct.left = x;
						_tmpRct.right = x + item._width;
						_paint.setStyle(Paint.Style.FILL_AND_STROKE);
						_paint.setColor(0x33ffffff);
						canvas.drawRect(_tmpRct, _paint);
					}
					switch (item._id) {
					case MENU_BACK:
						drawMenuBack(canvas, x, item);
						break;
					case MENU_MORE:
						drawMenuMore(canvas, x, item);
						break;
					default:
						{
							if (item._text != null) {
								_tpaint.setColor(0xff101010);
								int dx = _offset / 2;
								// Baseline chosen to centre the text vertically: for h = 45 and
								// _textSize = 20, (45 - 20) / 2 = 12.5 truncates to 12, so the
								// baseline sits at top + 33.
								int dy = y + h - (int)((h - _textSize) / 2.0f);
								canvas.drawText(item._text, 0, item._text.length(), x + dx, dy, _tpaint);
								// split
								_paint.setStrokeWidth(lineWidth);
								_paint.setStyle(Paint.Style.STROKE);
								_paint.setColor(0xff101010);
								// Only items that go through this default branch get a separator
								// at their right edge; BACK and MORE have none.
								canvas.drawLine(x + item._width, xseg, x + item._width, xseg + ysegw, _paint);
								_paint.setStrokeWidth(storeStrokeW);
							}
						}
						break;
					}
				}
				x += item._width;
			}
		}
		// restore clip
		canvas.restoreToCount(saveCount);
	}
	
	/**
	 * Draws a left-pointing chevron whose apex is szSide in from x at the vertical centre, with
	 * arms hSide to the right and 1.05 * hSide up and down; the stroke width is restored
	 * afterwards so later drawing is unaffected.
	 */
	private void drawMenuBack(Canvas canvas, int x, MenuBarItem item) {
		int szSide = (int)pointToPx(7.0f);
		int hSide = (int)pointToPx(5.0f);
		float thickness = pointToPx(2.0f);
		float storeStrokeW = _paint.getStrokeWidth();
		int h = _bounds.height();
		float ymul = 1.05f;
		float ysize = ymul * (float)hSide;
		float cy = _bounds.top + (h / 2);
		_paint.setStrokeWidth(thickness);
		_paint.setColor(0xff101010);
		_paint.setStyle(Paint.Style.STROKE);
		_path.reset();
		_path.moveTo((float)(x + szSide + hSide), cy - ysize);
		_path.lineTo((float)(x + szSide), cy);
		_path.lineTo((float)(x + szSide + hSide), cy + ysize);
		canvas.drawPath(_path, _paint);
		_paint.setStrokeWidth(storeStrokeW);
	}
	
	private void drawWebMenuBack(Canvas canvas, int x, MenuBarItem item) {
		float thickness = pointToPx(0.7f);
		int h = _bounds.height();
		float cy = _bounds.top + (h / 2);
		float halfSide = item._width * 0.4f;
		float cx = (item._width - halfSide) / 2.0f;
		float halfArrowH = 3.0f * halfSide / 8.0f;
		float storeStrokeW = _paint.getStrokeWidth();
		_paint.setStrokeWidth(thickness);
		_paint.setColor(0xffededee);
		_paint.setStyle(Paint.Style.STROKE);
		canvas.drawLine((float)x + cx, cy, (float)x + cx + halfSide, cy, _paint);
		canvas.drawLine((float)x + cx, cy, (float)x + cx + halfArrowH, cy - halfArrowH, _paint);
		canvas.drawLine((float)x + cx, cy, (float)x + cx + halfArrowH, cy + halfArrowH, _paint);
		_paint.setStrokeWidth(storeStrokeW);
	}

	private void drawWebMenuForward(Canvas canvas, int x, MenuBarItem item) {
		float thickness = pointToPx(0.7f);
		int h = _bounds.height();
		float cy = _bounds.top + (h / 2);
		float halfSide = item._width * 0.4f;
		float cx = (item._width - halfSide) / 2.0f;
		float halfArrowH = 3.0f * halfSide / 8.0f;
		float storeStrokeW = _paint.getStrokeWidth();
		_paint.setStrokeWidth(thickness);
		_paint.setColor(0xffededee);
		_paint.setStyle(Paint.Style.STROKE);
		canvas.drawLine((float)x + cx, cy, (float)x + cx + halfSide, cy, _paint);
		canvas.drawLine((float)x + cx + halfSide, cy, (float)x + cx + halfSide - halfArrowH, cy - halfArrowH, _paint);
		canvas.drawLine((float)x + cx + halfSide, cy, (float)x + cx + halfSide - halfArrowH, cy + halfArrowH, _paint);
		_paint.setStrokeWidth(storeStrokeW);
	}

	/**
	 * Three dots of radius r are placed 3r apart, so the group spans 8r (r + 3r + 3r + r) and is
	 * centred in the item; its first centre is at x + (width - 8r) / 2 + r.
	 */
	private void drawMenuMore(Canvas canvas, int x, MenuBarItem item) {
		float radius = pointToPx(1.7f);
		int h = _bounds.height();
		float cy = _bounds.top + (h / 2);
		float cx = x + ((item._width - 8.0f * radius) / 2);
		cx = cx + radius;
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		_paint.setColor(0xff101010);
		canvas.drawCircle(cx, cy,  radius, _paint);
		cx = cx + radius * 3.0f;
		canvas.drawCircle(cx, cy,  radius, _paint);
		cx = cx + radius * 3.0f;
		canvas.drawCircle(cx, cy,  radius, _paint);
	}
	
	/**
	 * Returns the id of the item under the point, or -1 when the point is outside the bounds, on
	 * the spacer, or there are no items; it finds the first item whose accumulated right edge lies
	 * past x.
	 */
	private int hit(int x, int y) {
		if (_items == null) return -1;
		if (x < _bounds.left) return -1;
		if (x > _bounds.right) return -1;
		if (y < _bounds.top) return -1;
		if (y > _bounds.bottom) return -1;
		int edge = _bounds.left;
		int len = _items.length;
		if (len <= 0) return -1;
		for (int ii=0; ii<len; ++ii) {
			MenuBarItem item = _items[ii];
			if (item == null) continue;
			edge = edge + item._width;
			if (x < edge) {
				// hitted
				if (!item._isSpace) {
					return item._id;
				}
				return -1;
			}
			// beyond the right edge of the last item
			if (ii == len - 1 && _midSpace != null && !item._isSpace) {
				return item._id;
			}
		}
		return -1;
	}

	/**
	 * Returns true while a press that began inside the bar is in progress and on the up or cancel
	 * that ends it, otherwise false; any exception also gives false.
	 */
	public boolean handleTouchEvent(MotionEvent mev) {
		// check if pointer is captured
		try {
			int action = mev.getActionMasked();
			int xDelta;
			int yDelta;
			int x = (int) mev.getX();
			int y = (int) mev.getY();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				_isSelected = false;
				_hitItem = -1;
				if (!_bounds.contains(x, y))
					break;
				_isSelected = true;
				_oldX = x;
				_oldY = y;
				_hitItem = hit(_oldX, _oldY);
				if (_listener != null) {
					// The listener's popup is closed and a redraw is requested so the pressed item
					// shows its highlight.
					_listener.hideMenu(mev);
					_listener.doredraw();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!_isSelected)
					return false;
				// A click needs the release inside the bar and the item still held; the fresh hit
				// at the press point drops the click if the items were reloaded or resized since
				// the down.
				if (_hitItem >= 0 && _bounds.contains(x, y)) {
					int itemHitUp = hit(_oldX, _oldY);
					if (_hitItem == itemHitUp) {
						if (_listener != null) {
							if (_hitItem == MENU_MORE) {
								showMenu();
							}
							else {
								_listener.onSelectMenuItemClick(_hitItem);
							}
						}
					}
				}
				_hitItem = -1;
				if (_listener != null) {
					_listener.doredraw();
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!_isSelected)
					return false;
				xDelta = x - _oldX;
				if (xDelta < 0)
					xDelta = -xDelta;
				// Moving past _scrollDelta on either axis cancels the tap for the rest of this
				// press, while _isSelected stays true so the bar keeps taking the events until up.
				if (xDelta > _scrollDelta) {
					_hitItem = -1;
					break;
				}
				yDelta = y - _oldY;
				if (yDelta < 0)
					yDelta = -yDelta;
				if (yDelta > _scrollDelta) {
					_hitItem = -1;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				if (!_isSelected)
					return false;
				_isSelected = false;
				_hitItem = -1;
				if (_listener != null) {
					_listener.doredraw();
				}
				return true;
			default:
				break;
			}

		} catch (Throwable throwable) {
			return false;
		}

		return _isSelected;
	}

	public int getBottom() {
		return _bounds.bottom;
	}
	
	public int getHeight() {
		return _bounds.height();
	}
	
	/**
	 * Rebuilds _items and replaces _midSpace.
	 */
	void loadItems() {
		if (_isSelecting) {
			loadItemsSelect();
		}
		else {
			loadItemsMain();
		}
	}
	
	void loadItemsMain() {
		_items = new MenuBarItem[3];
		
		Rect rect = new Rect();
		_tpaint.setTextSize(_textSize);
		MenuBarItem item;
		
		{
			// back
			item = new MenuBarItem();
			item._text = "Back";
			item._isSpace = false;
			_tpaint.getTextBounds(item._text, 0, item._text.length(), rect);
			// Back has a fixed width of 35 pt plus _offset, whatever its text measures.
			item._width = (int)(pointToPx(35.0f) + _offset);
			item._id = MENU_BACK;
			_items[0] = item;
		}

		{
			// sep
			item = new MenuBarItem();
			item._text = "";
			item._isSpace = true;
			item._width = 0;
			item._id = -1;
			_items[1] = item;
			// The spacer starts at width 0; setItemsBounds() at the end of this method sizes it.
			_midSpace = item;
		}
		
		{
			// more
			item = new MenuBarItem();
			item._text = "More";
			item._isSpace = false;
			item._width = (int)pointToPx(27.0f);
			item._id = MENU_MORE;
			_items[2] = item;
		}

		setItemsBounds();
	}
	
	void loadItemsSelect() {
		_items = new MenuBarItem[4];
		
		Rect rect = new Rect();
		_tpaint.setTextSize(_textSize);
		MenuBarItem item;
		
		{
			// back
			item = new MenuBarItem();
			item._text = "Back";
			item._isSpace = false;
			_tpaint.getTextBounds(item._text, 0, item._text.length(), rect);
			item._width = (int)(pointToPx(35.0f) + _offset);
			item._id = MENU_BACK;
			_items[0] = item;
		}
		
		{
			// sep
			item = new MenuBarItem();
			item._text = "";
			item._isSpace = true;
			item._width = 0;
			item._id = -1;
			_items[1] = item;
			_midSpace = item;
		}
		
		{
			// select all
			item = new MenuBarItem();
			item._text = "Select all";
			item._isSpace = false;
			_tpaint.getTextBounds(item._text, 0, item._text.length(), rect);
			// Select all is as wide as its measured text plus _offset; draw() puts half of _offset
			// to the left of the text.
			item._width = rect.width() + _offset;
			item._id = MENU_SELECTAL;
			_items[2] = item;
		}
		
		{
			// more
			item = new MenuBarItem();
			item._text = "More";
			item._isSpace = false;
			item._width = (int)pointToPx(27.0f);
			item._id = MENU_MORE;
			_items[3] = item;
		}

		setItemsBounds();
	}
	
	/**
	 * The spacer gets the bounds width minus all other widths minus _rightOffset, clamped at 0: a
	 * 1080 px bar with items of 143 and 60 px leaves 877. Every entry other than the spacer must
	 * be non-null here.
	 */
	protected void setItemsBounds() {
		if (_midSpace == null) return;
		if (_items == null) return;
		int len = _items.length;
		if (len <= 0) return;
		
		int width = 0;
		for (int ii=0; ii<len; ++ii) {
			MenuBarItem item = _items[ii];
			if (item == _midSpace) continue;
			width += item._width;
		}
		
		float availW = (float)(_bounds.width() - width) - (float)_rightOffset;
		if (availW < 0.0f) availW = 0.0f;
		
		_midSpace._width = (int)availW;
	}
	
	/**
	 * Anchors the popup at the bar's bottom-right corner; exceptions from the listener are
	 * swallowed.
	 */
	void showMenu() {
		if (_listener == null) return;
		try {
		int x = _bounds.left + _bounds.width();
		int y = _bounds.top + _bounds.height();
		_listener.showMenu(x, y);
		} catch (Throwable t) {}
	}

}
