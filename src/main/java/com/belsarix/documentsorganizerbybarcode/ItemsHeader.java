/*
 * Draws a one-row list header with a name label on the left and either a size or a date label on
 * the right, plus a small triangle beside the label of the current sort, and turns taps on those
 * labels into sort changes. init measures the label widths with the shared paint, and both draw
 * and hit position everything from those widths and the rectangle given to setBounds, so both
 * calls must come first. handleTouchEvent records which label a press lands on, and a release over
 * the same label toggles the sort through changeSort and reports it via SortListener. It also asks
 * the listener to redraw, so the press highlight appears and then clears.
 */
package com.belsarix.documentsorganizerbybarcode;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.belsarix.documentsorganizerbybarcode.browse.Folder;

public class ItemsHeader
{
	private Rect						_bounds = new Rect();
	
	/**
	 * Scratch rectangle reused by init to measure text and by draw to build the highlight box.
	 */
	private Rect						_tmpRct = new Rect();
	private TextPaint					_paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * Set by any press inside the bounds, so that later move events for that gesture are also
	 * reported as consumed.
	 */
	private boolean						_bHitted = false;
	private float						_textSize = 10.0f;
	private int							_textColor = 0xFF3B3B43;

	private int							_nameWidth = 0;
	private int							_sizeWidth = 0;
	private int							_dateWidth = 0;
	
	private boolean						_useDateSort = false;
	
	private SortListener				_listener = null;
	
	private String						_nameText = "";
	private String						_sizeText = "";
	private String						_dateText = "";
	
	private static final int			HIT_NAME = 11;
	private static final int			HIT_SIZE = 12;
	private static final int			HIT_DATE = 13;
	/**
	 * -1 means no label is pressed, otherwise one of the HIT_ values; draw reads it to paint the
	 * highlight.
	 */
	private int							_hitType = -1;
	
	private int							_sort = Folder.SORT_NAME_AZ;
	
	private Path						_path = new Path();
	private float						_indicatorWidth = 10.0f;
	private float						_indicatorOffset = 2.0f;
	
	public void setUseDateSort(boolean val) {_useDateSort = val; }
	
	public void setSort(int sort) {_sort = sort; }

	public ItemsHeader()
	{
	}
	
	public void init(float textSize, int textColor, String nameText, String sizeText, String dateText)
	{
		try
		{
			_textSize = textSize;
			// The triangle's width and its gap from the label are both half the text size, so 20px
			// text gives a 10px triangle with a 10px gap.
			_indicatorWidth = _textSize / 2.0f;
			_indicatorOffset = _indicatorWidth;
			_textColor = textColor;
			
			_nameText = nameText;
			_sizeText = sizeText;
			_dateText = dateText;
			
			// Reset first so that a null label counts as zero width in draw and hit.
			_nameWidth = 0;
			_sizeWidth = 0;
			_dateWidth = 0;
			
			_paint.setTextSize(_textSize);
			_paint.setTypeface(Typeface.DEFAULT);
			if(_nameText != null)
			{
				_paint.getTextBounds(_nameText, 0, _nameText.length(), _tmpRct);
				_nameWidth = _tmpRct.width();
			}
			if(_sizeText != null)
			{
				_paint.getTextBounds(_sizeText, 0, _sizeText.length(), _tmpRct);
				_sizeWidth = _tmpRct.width();
			}
			if(_dateText != null)
			{
				_paint.getTextBounds(_dateText, 0, _dateText.length(), _tmpRct);
				_dateWidth = _tmpRct.width();
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	public interface SortListener
	{
		void onSortChanged(int sort);
		void doredraw();
	}
	
	public void setListener(SortListener listener)
	{
		_listener = listener;
	}
	
	public void setBounds(Rect rect)
	{
		_bounds.set(rect);

		int h = _bounds.height();
	}

	public void draw(Canvas canvas, int offsetY)
	{
		if(_hitType == HIT_NAME)
		{
			// The name highlight spans from one gap left of the label to one gap past the
			// triangle: with left 0, name width 60, gap 5 and triangle 5 it covers -5 to 75.
			_tmpRct.left = (int)(_bounds.left - _indicatorOffset);
			// offsetY moves the drawing up as the content scrolls; handleTouchEvent adds the same
			// offset back to touch y.
			_tmpRct.top = _bounds.top - offsetY;
			_tmpRct.bottom = _bounds.bottom - offsetY;
			_tmpRct.right = (int)(_bounds.left + _nameWidth + _indicatorOffset * 2 + _indicatorWidth + 0.5f);
			
			_paint.setColor(0xFF949086);
			canvas.drawRect(_tmpRct, _paint);
		}
		else if(_hitType == HIT_SIZE)
		{
			// Mirror of the name box, anchored at the right edge around the size label and the
			// triangle to its left.
			_tmpRct.right = (int)(_bounds.right + _indicatorOffset);
			_tmpRct.top = _bounds.top - offsetY;
			_tmpRct.bottom = _bounds.bottom - offsetY;
			_tmpRct.left = (int)(_bounds.right - _sizeWidth - _indicatorOffset * 2 - _indicatorWidth - 0.5f);
			
			_paint.setColor(0xFF949086);
			canvas.drawRect(_tmpRct, _paint);
		}
		else if(_hitType == HIT_DATE)
		{
			_tmpRct.right = (int)(_bounds.right + _indicatorOffset);
			_tmpRct.top = _bounds.top - offsetY;
			_tmpRct.bottom = _bounds.bottom - offsetY;
			_tmpRct.left = (int)(_bounds.right - _dateWidth - _indicatorOffset * 2 - _indicatorWidth - 0.5f);
			
			_paint.setColor(0xFF949086);
			canvas.drawRect(_tmpRct, _paint);
		}
		
		_paint.setColor(_textColor);
		
		int x = _bounds.left;
		// Baseline is the top plus the text size, lowered by half the spare height to centre the
		// text: top 0, height 40, size 20 gives 30.
		int y = (int)(_bounds.top + _textSize - offsetY + (_bounds.height() - _textSize) / 2.0f);
		if(_nameText != null)canvas.drawText(_nameText, x, y, _paint);
		
		// Only one right-hand column is shown, chosen by _useDateSort.
		if(!_useDateSort)
		{
			x = _bounds.right - _sizeWidth;
			if(_sizeText != null)canvas.drawText(_sizeText, x, y, _paint);
		}
		else
		{
			x = _bounds.right - _dateWidth;
			if(_dateText != null)canvas.drawText(_dateText, x, y, _paint);
		}
		
		// The triangle's top sits 0.4 of the text size above the baseline, and it is 0.6 of its
		// width tall.
		float yy = y - _textSize * 4.0f / 10.0f;
		float dx = _indicatorWidth / 2.0f;
		float dy = _indicatorWidth * 0.6f;
		
		_path.reset();
		float xx = 0;
		switch(_sort)
		{
		// A-Z draws an upward triangle with its apex at the top middle; the Z-A cases draw it
		// pointing down.
		case Folder.SORT_NAME_AZ:
			xx = _bounds.left + _nameWidth + _indicatorOffset;
			_path.moveTo(xx + dx, yy);
			_path.lineTo(xx + _indicatorWidth, yy + dy);
			_path.lineTo(xx, yy + dy);
			_path.lineTo(xx + dx, yy);
			
			canvas.drawPath(_path, _paint);
			break;
		case Folder.SORT_NAME_ZA:
			xx = _bounds.left + _nameWidth + _indicatorOffset;
			_path.moveTo(xx, yy);
			_path.lineTo(xx + _indicatorWidth, yy);
			_path.lineTo(xx + dx, yy + dy);
			_path.lineTo(xx, yy);
			
			canvas.drawPath(_path, _paint);
			break;
		case Folder.SORT_SIZE_AZ:
			// Size and date triangles are drawn only while their column is visible, so a sort on
			// the hidden column shows no indicator.
			if(!_useDateSort)
			{
				// Right-hand triangles sit left of their label, with one gap between.
				xx = _bounds.right - _sizeWidth - _indicatorWidth - _indicatorOffset;
				_path.moveTo(xx + dx, yy);
				_path.lineTo(xx + _indicatorWidth, yy + dy);
				_path.lineTo(xx, yy + dy);
				_path.lineTo(xx + dx, yy);
				
				canvas.drawPath(_path, _paint);
			}
			break;
		case Folder.SORT_SIZE_ZA:
			if(!_useDateSort)
			{
				xx = _bounds.right - _sizeWidth - _indicatorWidth - _indicatorOffset;
				_path.moveTo(xx, yy);
				_path.lineTo(xx + _indicatorWidth, yy);
				_path.lineTo(xx + dx, yy + dy);
				_path.lineTo(xx, yy);
				
				canvas.drawPath(_path, _paint);
			}
			break;
		case Folder.SORT_DATE_AZ:
			if(_useDateSort)
			{
				xx = _bounds.right - _dateWidth - _indicatorWidth - _indicatorOffset;
				_path.moveTo(xx + dx, yy);
				_path.lineTo(xx + _indicatorWidth, yy + dy);
				_path.lineTo(xx, yy + dy);
				_path.lineTo(xx + dx, yy);
				
				canvas.drawPath(_path, _paint);
			}
			break;
		case Folder.SORT_DATE_ZA:
			if(_useDateSort)
			{
				xx = _bounds.right - _dateWidth - _indicatorWidth - _indicatorOffset;
				_path.moveTo(xx, yy);
				_path.lineTo(xx + _indicatorWidth, yy);
				_path.lineTo(xx + dx, yy + dy);
				_path.lineTo(xx, yy);
				
				canvas.drawPath(_path, _paint);
			}
			break;
		}
		
		
	}
	
	/**
	 * Classifies by x alone: from the left edge through the name triangle is the name zone, which
	 * wins if zones overlap; from the right label's triangle to the right edge is size or date;
	 * anything between returns -1. With left 0, name 60, gap 5, triangle 5, x up to 70 hits the
	 * name.
	 */
	protected int hit(int x, int y)
	{
		int res = -1;
		if(x < _bounds.left)return res;
		if(x > _bounds.right)return res;
		
		if(x <= _bounds.left + _nameWidth + _indicatorOffset + _indicatorWidth)
		{
			res = HIT_NAME;
		}
		else if(!_useDateSort)
		{
			if(x >= _bounds.right - _sizeWidth - _indicatorOffset - _indicatorWidth)
			{
				res = HIT_SIZE;
			}
		}
		else
		{
			if(x >= _bounds.right - _dateWidth - _indicatorOffset - _indicatorWidth)
			{
				res = HIT_DATE;
			}
		}
		
		return res;
	}
	
	public boolean handleTouchEvent(MotionEvent e, int offsetY)
	{
		try
		{
			int action = e.getActionMasked();
			int x = (int)(e.getX());
			// Converts screen y into the header's unscrolled space, the inverse of the shift in
			// draw.
			int y = (int)(e.getY()) + offsetY;
			
			switch (action) 
			{
			case MotionEvent.ACTION_DOWN:
				// Each press starts afresh; a press outside the bounds leaves -1, so the matching
				// release is not consumed.
				_hitType = -1;
				_bHitted = false;
				if(_bounds.contains(x, y))
				{
					_hitType = hit(x, y);
					_bHitted = true;
					if(_listener != null)
					{
						_listener.doredraw();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if(_hitType < 0)return false;
				
				if(_bounds.contains(x, y))
				{
					int h = hit(x, y);
					// The sort changes only if the release lands on the same label as the press,
					// so sliding off a label cancels the tap.
					if(h == _hitType)
					{
						changeSort();
						if(_listener != null)
						{
							_listener.onSortChanged(_sort);
						}
					}
				}
				_hitType = -1;
				if(_listener != null)
				{
					_listener.doredraw();
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				_hitType = -1;
				if(_listener != null)
				{
					_listener.doredraw();
				}
				return true;
			}
			// Moves and other actions after a press inside the bounds are reported as consumed.
			if(_bHitted)return true;
		}
		catch(Throwable t)
		{
			// Any failure is swallowed and the event is still reported as consumed.
			return true;
		}
		
		return false;
	}
	
	private void changeSort()
	{
		
		// Tapping the name or size column flips its direction if it is the current sort, otherwise
		// it starts at that column's A-Z sort.
		if(_hitType == HIT_NAME)
		{
			if(_sort == Folder.SORT_NAME_AZ)
			{
				_sort = Folder.SORT_NAME_ZA;
			}
			else
			{
				_sort = Folder.SORT_NAME_AZ;
			}
		}
		else if(_hitType == HIT_SIZE)
		{
			if(_sort == Folder.SORT_SIZE_AZ)
			{
				_sort = Folder.SORT_SIZE_ZA;
			}
			else
			{
				_sort = Folder.SORT_SIZE_AZ;
			}
		}
		else if(_hitType == HIT_DATE)
		{
			// Switching to the date column from another sort starts at SORT_DATE_ZA, unlike name
			// and size, which start at their A-Z sorts.
			if(_sort == Folder.SORT_DATE_ZA)
			{
				_sort = Folder.SORT_DATE_AZ;
			}
			else
			{
				_sort = Folder.SORT_DATE_ZA;
			}
		}
	}
	
	public int getBottom()
	{
		if(_bounds == null)return -1;
		return _bounds.bottom;
	}
	
	public int getHeight()
	{
		if(_bounds == null)return 0;
		return _bounds.height();
	}
}
