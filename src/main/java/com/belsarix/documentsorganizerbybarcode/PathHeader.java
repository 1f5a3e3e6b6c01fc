/*
 * Draws a one-line, horizontally scrollable breadcrumb of a folder's path and turns taps on its
 * labels into path-change callbacks. load builds the segment list from a Folder, measuring each
 * label with the paint that init configured, so init must come first. initScroll and
 * makeLastSegmentVisible then scroll so the deepest folder is in view. handleTouchEvent either
 * drags the strip, ending in a Scroller fling stepped by a timer on the main thread, or reports a
 * tap through PathListener.onPathChanged. The offset _scrollX is shared by draw, hit and the
 * scroll code, and each visible change asks the listener to doredraw.
 */
package com.belsarix.documentsorganizerbybarcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.Scroller;

import com.belsarix.documentsorganizerbybarcode.browse.Folder;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PathHeader {
	/**
	 * Implemented by the host view: doredraw requests a repaint, and onPathChanged receives the
	 * tapped segment index, where 0 is Home and i+1 is folder path segment i.
	 */
	public static interface PathListener {
		public void doredraw();
		public void onPathChanged(int id);
	}
	
	/**
	 * How far the content is shifted left in pixels; scrollTo keeps it between 0 and _maxScrollX.
	 */
	protected int _scrollX = 0;
	protected int _maxScrollX = 0;
	
	protected VelocityTracker _velocityTracker = null; 
	protected Scroller _scroller = null;
	protected boolean _isScrolling = false;
	protected boolean _verticalStroke = false;
	protected int _scrollDelta = 20;
	/**
	 * _scrollX at the moment the current drag began, so MOVE can derive the new offset from total
	 * finger travel instead of adding up small deltas.
	 */
	protected int _startScrollX = 0;
	
	protected float _maxVelocity = 10;
	/**
	 * Negated horizontal velocity from the latest dragging MOVE, in pixels per second; startScroll
	 * flings with it.
	 */
	protected int _velocity = 0;
	
	protected int _oldX = 0;
	protected int _oldY = 0;
	protected boolean _isSelected = false;
	
	protected int _activePointerId = 0;
	
	// scroll timer
	private Timer _timer = null;
	private Handler _uiHandler = new Handler(Looper.getMainLooper());
	/** Set at ACTION_DOWN when that touch stopped a running fling. */
	private boolean _stoppedFling = false;
	
	private Rect _bounds = new Rect();
	private Rect _tmpRct = new Rect();
	private TextPaint _paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	
	private boolean _bHitted = false;
	
	private float _textSize = 10;
	private int _startOffset = 0;
	private int _textColor = 0xff3b3b43;
	private int _activeTextColor = 0xff3b3b43;
	
	private PathListener _listener = null;
	
	protected ArrayList<Segment> _segments = new ArrayList<Segment>();
	
	/**
	 * Segment pressed at ACTION_DOWN, drawn highlighted; it goes back to -1 as soon as a drag
	 * starts or the gesture ends.
	 */
	private int _hitSegment = -1;
	
	private float _scale = 1;
	
	/**
	 * Sum of all segment widths measured in load; initScroll needs it to find the scroll range.
	 */
	private int _itemsWidth = 0;
	
	private float [] _widthsSpace = new float[1];
	private int _spaceWidth = 0;
	
	/**
	 * Must run before any touch reaches stopScroll or startScroll, which use _scroller. Converts
	 * the 10 pt drag threshold and the 200 pt velocity cap to pixels; a later setBounds replaces
	 * _maxVelocity.
	 */
	protected void initScroller(Context context, float scale) {
		_scale = scale;
		_scrollDelta = (int)pointToPx(10);	
		_maxVelocity = (int)pointToPx(200);
		_scroller = new Scroller(context);
		initScroll();
	}
	
	protected float pointToPx(float pt) {
		// 160/72 converts points to pixels at 160 dpi, about 2.22 px per point, then _scale
		// multiplies: 10 pt at scale 1.5 gives about 33.3 px.
		float px = (160/72.0f) * pt; 
		px *= (float)_scale;
		return px;
	}
	
	public void clear() {
		_segments.clear();
	}
	
	public void load(Folder folder) {
		// The list is emptied first, so a null folder leaves the header with nothing to draw.
		clear();
		// add segments
		if(null == folder) {
			return;
		}
		int count = folder.getPathSegmentsCount();
		Segment home = new Segment();
		if(count > 0) {
			// Home, index 0, gets the " /" separator only when a path follows it; each later
			// segment except the last gets one too.
			home._name = "Home /";
		} else {
			home._name = "Home";
		}
		_segments.add(home);
		for(int i = 0; i < count; ++ i) {
			String name = folder.getPathSegment(i);
			if(null == name) {
				name = "";
			} else if(name.length() > 20) {
				// Names longer than 20 characters are cut to 17 plus "...", so a 25-character name
				// shows as its first 17 characters and the ellipsis.
				name = name.substring(0, 17) + "...";
			}
			Segment segment = new Segment();
			if(i < count - 1) {
				segment._name = name + " /";
			} else {
				segment._name = name;
			}
			_segments.add(segment);
		}
		_itemsWidth = 0;
		int n = _segments.size();
		for(int i = 0; i < n; ++ i) {
			Segment segment = _segments.get(i);
			if(null == segment) {
				continue;
			}
			// Widths come from the current paint, so init must already have set the text size and
			// _spaceWidth; each segment carries one space of padding that draw and hit both step
			// by.
			_paint.getTextBounds(segment._name, 0, segment._name.length(), _tmpRct);
			segment._width = _tmpRct.width() + _spaceWidth;
			_itemsWidth += segment._width;
		}
		// initScroll recomputes the range from the new total width and resets to 0, then the
		// offset jumps to the maximum so the last folder name ends at the right edge.
		initScroll();
		makeLastSegmentVisible();
	}	
		
	public void init(int startOffset, float textSize, int textColor, int activeTextColor, String fontFamily, String fallbackFamily) {
		try {
			_startOffset = startOffset;
			_textSize = textSize;
			_textColor = textColor;
			_activeTextColor = activeTextColor;
			
			_paint.setTextSize(_textSize);
			_paint.setTypeface(Typeface.MONOSPACE);
			// Rounded to the nearest pixel because segment widths and offsets are integers.
			_spaceWidth = (int)(getSpaceWidth() + 0.5f);
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	public void setListener(PathListener listener) {
		_listener = listener;
	}
	
	public void setBounds(Rect bounds) {
		_bounds.set(bounds);
		int height = _bounds.height();
		// Caps fling speed at four bounds widths per second, overriding the value initScroller
		// set.
		_maxVelocity = 4 * _bounds.width();
		// A new width changes the scroll range, so the offset is recomputed and again moved to
		// show the last segment.
		initScroll();
		makeLastSegmentVisible();
	}
	
	private float getSpaceWidth() {
		_paint.getTextWidths(" ", _widthsSpace);
		return _widthsSpace[0];
	}
	
	public void draw(Canvas c, int topPix) {
		_paint.setColor(0xffdddddd);
		_tmpRct.set(_bounds);
		// topPix lifts the whole strip upward; the background and the bottom rule move with it.
		_tmpRct.top -= topPix;
		_tmpRct.bottom -= topPix;
		c.drawRect(_tmpRct, _paint);
		_paint.setColor(0xff949086);
		c.drawLine(_bounds.left, _bounds.bottom - topPix, _bounds.right, _bounds.bottom - topPix, _paint);
		// The clip is applied to c without a save or restore here, so it stays in effect for
		// whatever the caller draws next on the same canvas.
		c.clipRect(_tmpRct, Region.Op.INTERSECT);
		int start = _bounds.left + _startOffset;
		start -= _scrollX;
		// Centers text in the part of the strip still showing: top 0, text size 20, height 40 and
		// topPix 0 give a baseline of 0+20+10 = 30.
		int baseline = (int)(_bounds.top + _textSize + (_bounds.height() - topPix - _textSize) / 2.0f);
		int textColor = _textColor;
		int height = _bounds.height();
		int alphaPart = 0xff000000;
		int alpha = 255;
		// Text fades with how much of the strip remains: height 40 and topPix 10 give 255*30/40 =
		// 191 as the alpha byte, which is ANDed into the color's own alpha while RGB is kept.
		alpha *= (height - topPix);
		alpha /= height;
		alpha <<= 24;
		alpha &= 0xff000000;
		alphaPart = 0x00ffffff;
		alphaPart |= alpha;
		textColor &= alphaPart;
		_paint.setColor(textColor);
		int n = _segments.size();
		for(int i = 0; i < n; ++ i) {
			Segment segment = _segments.get(i);
			if(null == segment) {
				continue;
			}
			// Segments lying wholly left of the visible area are skipped but still advance start
			// by their width; those past the right edge are drawn and clipped.
			if(start + segment._width > _bounds.left) {
				// if hitted, fill rect behind the text
				if(i == _hitSegment) {
					// The highlight starts one space left of the text and, for every segment
					// except the last, stops a space short of its end, so it covers the label
					// without its trailing padding.
					_tmpRct.left = start - _spaceWidth;
					_tmpRct.right = start + segment._width;
					if(i > 0 && i < n - 1) {
						_tmpRct.right -= _spaceWidth;
					} else if(0 == i && n > 1) {
						_tmpRct.right -= _spaceWidth;
					}
					_paint.setColor(0xff949086);
					c.drawRect(_tmpRct, _paint);
					_paint.setColor(textColor);
					c.drawText(segment._name, start, baseline, _paint);
					_paint.setColor(textColor);
				} else {
					// last segment draws with "effect"
					if(i > 0 && i == n - 1) {
						_paint.setColor(0xff1167a8 & alphaPart);
						c.drawText(segment._name, start, baseline, _paint);
						_paint.setColor(textColor);
					} else {
						c.drawText(segment._name, start, baseline, _paint);
					}
				}
			}
			start += segment._width;
		}
	}
	
	/**
	 * Returns the index of the segment under a point, or -1 outside the bounds, in the leading
	 * offset, or past the last segment. x is shifted by _scrollX into content coordinates and
	 * compared with running segment ends: offset 10, widths 50 and 80, x 70 and no scroll give
	 * ends 60 then 140, so index 1.
	 */
	protected int hit(int x, int y) {
		if(x < _bounds.left) {
			return -1;
		}
		if(x > _bounds.right) {
			return -1;
		}
		if(y < _bounds.top) {
			return -1;
		}
		if(y > _bounds.bottom) {
			return -1;
		}
		x += _scrollX;
		if(x < _startOffset) {
			return -1;
		}
		int minX = _startOffset;
		int n = _segments.size();
		for(int i = 0; i < n; ++ i) {
			Segment segment = _segments.get(i);
			if(null == segment) {
				continue;
			}
			minX += segment._width;
			if(x < minX) {
				return i;
			} 
		}
		return -1;
	}
	
	/**
	 * Leaves the offset alone when everything fits; otherwise scrolls fully right.
	 */
	protected void makeLastSegmentVisible() {
		if(_maxScrollX <= 0) {
			return;
		}
		_scrollX = _maxScrollX;
	}
	
	/**
	 * Returns true while a gesture that began inside the bounds is in progress, so the caller
	 * keeps routing it here; any exception is swallowed and reported as handled. y is shifted by
	 * topPix to match the stored bounds while the strip is drawn raised.
	 */
	public boolean handleTouchEvent(MotionEvent event, int topPix) {
		try {
			if (_velocityTracker == null) {
		        _velocityTracker = VelocityTracker.obtain();
		    }
		    _velocityTracker.addMovement(event);

		    final int action = event.getActionMasked();

		    // The finger that drives the scroll: the first one, until ACTION_POINTER_DOWN hands on.
		    final int index = Math.max(0, event.findPointerIndex(_activePointerId));
		    final int x = (int) event.getX(index);
		    final int y = (int) event.getY(index) + topPix;

		    switch (action) {
		    case MotionEvent.ACTION_MOVE: {
		    	if (!_isSelected) {
		    		return false;
		    	}

		        // Calculate the distance moved
		        int deltaX = x - _oldX;
		        if(deltaX < 0) {
		        	deltaX = -deltaX;
		        }

		        // Horizontal travel beyond _scrollDelta latches dragging on for the rest of the
		        // gesture; a mostly vertical move only sets _verticalStroke.
		        if(deltaX > _scrollDelta) {
		        	_isScrolling = true;
		        } else {
		        	int deltaY = y - _oldY;
		        	if(deltaY < 0) {
		        		deltaY = -deltaY;
		        	}
		        	if(deltaY > _scrollDelta) {
		        		if(deltaY > deltaX) {
		        			_verticalStroke = true;
		        		}
		        	}
		        }
		        if(_isScrolling) {
		        	// cancel hit if happens
			        _hitSegment = -1;
			        // Velocity is in pixels per second, capped at _maxVelocity, and negated
			        // because moving the finger left must increase _scrollX.
			        _velocityTracker.computeCurrentVelocity(1000, _maxVelocity);
			        _velocity = (int)VelocityTrackerCompat.getXVelocity(_velocityTracker, _activePointerId);
			        _velocity = -_velocity;
		        	// The offset follows total finger travel: a drag started at scroll 100 with
		        	// the finger at 200, now at 150, gives 100+200-150 = 150.
		        	scrollTo(_startScrollX + _oldX - x);
		        }
		        break;
		    }

		    case MotionEvent.ACTION_UP: {
		    	if (!_isSelected) {
		    		return false;
		    	}
		    	boolean hit = false;
		    	if(_isScrolling) {
		    		scrollTo(_startScrollX + _oldX - x);
		    		// Hands the last measured velocity to a fling that continues the motion on the
		    		// timer.
		    		startScroll();
		    	} else {
		    		// No tap is reported when its ACTION_DOWN stopped a running scroll.
		    		hit = true;
		    		if(_stoppedFling) {
		    			hit = false;
		    		}
		    		stopScroll();
		    	}
		    	_isScrolling = false;
		    	_verticalStroke = false;
		        if(null != _velocityTracker) {
		        	_velocityTracker.recycle();
		        	_velocityTracker = null;
		        }
		        // A tap counts only if it ends inside the bounds and the segment under the down
		        // point still matches the one highlighted at down.
		        if(hit && _bounds.contains(x, y)) {
		        	int segIndex = hit(_oldX, _oldY);
		        	if(_hitSegment == segIndex) {
		        		if(null != _listener) {
		        			_listener.onPathChanged(_hitSegment);
		        		}
		        	}
		        }
		        _hitSegment = -1;
		        if(null != _listener) {
    				_listener.doredraw();
    			}
		        return true;
		    }

		    case MotionEvent.ACTION_DOWN: {
		    	_verticalStroke = false;
		    	_isScrolling = false;
		    	_isSelected = false;
		    	_hitSegment = -1;
		        if(_bounds.contains(x, y)) {
		        	// Remember where we started
			        _stoppedFling = _timer != null;
			        stopScroll();
			        
		        	_isSelected = true;
			        _oldX = x;
			        _oldY = y;

			        // Save the ID of this pointer
			        _activePointerId = event.getPointerId(MotionEventCompat.getActionIndex(event));
			        // Start offset for the drag computed on MOVE.
			        _startScrollX = _scrollX;
			        _hitSegment = hit(_oldX, _oldY);
			        if(null != _listener) {
	    				_listener.doredraw();
	    			}
		        }
		    	break;
		    }

		    case MotionEvent.ACTION_POINTER_DOWN: {
		    	if (!_isSelected) {
		    		return false;
		    	}
		    	if(!_isScrolling) {
		    		return false;
		    	}
		    	// follow the newly pressed pointer
		        final int pointerIndex = event.getActionIndex();
		        _oldX = (int) event.getX(pointerIndex);
		        _oldY = (int) event.getY(pointerIndex);
		        _activePointerId = event.getPointerId(pointerIndex);
		        // Rebasing origin and start offset on the new finger keeps the strip from jumping
		        // by the distance between the two fingers.
		        _startScrollX = _scrollX;
		        break;
		    }

		    case MotionEvent.ACTION_POINTER_UP: {
		    	if (!_isSelected) {
		    		return false;
		    	}
		    	if(!_isScrolling) {
		    		return false;
		    	}
		        break;
		    }
		    // Cancel ends the gesture with neither a tap nor a fling and clears the highlight.
		    case MotionEvent.ACTION_CANCEL: {
		    	if (!_isSelected) {
		    		return false;
		    	}
		    	_isSelected = false;
		    	_isScrolling = false;
	        	_verticalStroke = false;
		        if(null != _velocityTracker) {
		        	_velocityTracker.recycle();
		        	_velocityTracker = null;
		        }
		        _hitSegment = -1;
		        if(null != _listener) {
    				_listener.doredraw();
    			}
		        return true;
		    }
		    }
			if(_isSelected) {
				return true;
			}
			return false;
		} catch(Throwable t) {
			return true;
		}
	}
	
	public int getBottom() {
		if(null == _bounds) {
			return -1;
		}
		return _bounds.bottom;
	}
	
	protected void initScroll() {
		_scrollX = 0;
		_maxScrollX = 0;
		// Content width plus the leading offset on both sides minus the visible width, floored at
		// 0: items 500, offset 10 and width 300 give 220.
		_maxScrollX = (_itemsWidth + _startOffset + _startOffset);
		_maxScrollX -= _bounds.width();
		if(_maxScrollX < 0) {
			_maxScrollX = 0;
		}
		if(_maxScrollX > 0 && _scrollX > _maxScrollX) {
			_scrollX = _maxScrollX;
		}
	}
	
	private void startTimer() {
		stopTimer();
		// A daemon timer ticks every 15 ms and hands each step to the UI thread, where scrollTo
		// and doredraw run.
		_timer = new Timer(true);
		ScrollWorker work = new ScrollWorker();
		_timer.schedule(work, 0, 15);
	}
	/**
	 * Each tick only posts work, so the scroller and offset are touched on the main thread alone;
	 * an exception in one step is dropped.
	 */
	class ScrollWorker extends TimerTask {
		@Override
		public void run() {
			_uiHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						onTimerScroll();
					} catch(Throwable t) {
					}
				}
			});
		}
	}
	private void stopTimer() {
		if(null == _timer) {
			return;
		}
		_timer.cancel();
		_timer.purge();
		_timer = null;
	}
	
	protected void startScroll() {
		// Flings from the current offset, bounded to 0.._maxScrollX horizontally, with no vertical
		// motion.
		_scroller.fling(_scrollX, 0, _velocity, 0, 0, _maxScrollX, 0, 0);
		this.startTimer();
	}
	
	protected void stopScroll() {
		this.stopTimer();
		// Ticks already posted can still run after the timer is cancelled; with the scroller
		// force-finished they only stop again.
		if(!_scroller.isFinished()) {
			_scroller.forceFinished(true);
		}
	}
	
	protected void onTimerScroll() {
		if(_scroller.isFinished()) {
			stopScroll();
			return;
		}
		boolean finished = true;
		// computeScrollOffset returns false once the fling has ended; that final position is still
		// applied before stopping.
		finished = _scroller.computeScrollOffset();
		scrollTo(_scroller.getCurrX());
		if(!finished) {
			stopScroll();
		}
	}
	
	/**
	 * Clamps the requested offset to the scroll range and asks for a redraw only when the value
	 * really changed, so repeated moves at an edge trigger nothing.
	 */
	public void scrollTo(int offset) {
		int curScrollX = _scrollX;
		_scrollX = offset;
		if(_scrollX < 0) {
			_scrollX = 0;
		}
		if(_scrollX > _maxScrollX) {
			_scrollX = _maxScrollX;
		}
		if(curScrollX == _scrollX) {
			return;
		}
		if(null != _listener) {
			_listener.doredraw();
		}
	}
	
	/**
	 * One label of the path, with its measured width including one space of padding.
	 */
	static class Segment {
		protected int _width;
		protected String _name = "";
	}
	public int getHeight() {
		if(null == _bounds) {
			return 0;
		}
		return _bounds.height();
	}
}
