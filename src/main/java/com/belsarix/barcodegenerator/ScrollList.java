/*
 * Draws and scrolls a vertical list of text items inside a rectangle the owner supplies, with
 * tap-to-select, drag scrolling and flings. The owner calls init, then layout, feeds touches to
 * onTouchEvent and calls draw when the listener's onScrollChanged asks for a redraw. allItems
 * holds every added item; visibleItems holds only enabled ones and is what drawing, hit-testing
 * and scroll limits use. setScrollOffset keeps scrollOffset within 0..maxScroll, and a fling runs
 * a Scroller stepped by a background Timer whose ticks are posted back to the main thread.
 */
package com.belsarix.barcodegenerator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.Scroller;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/*
 * A simple scrolling list.
 */
public class ScrollList {

	/**
	 * Callbacks for the owner: onScrollChanged asks for a redraw whenever offset, highlight or
	 * press state changes, and onItemSelected receives the tapped item's value.
	 */
	public interface ScrollListener {
		public void onScrollChanged();

		public void onItemSelected(int value);
	};

	protected class ListItem {
		protected String text = "";
		protected int value = 0;
		protected boolean visible = true;
	}

	/**
	 * Timer tasks run on the timer's own background thread, so each tick hands updateScroll and the
	 * listener calls it triggers to the main thread, which also delivers touch events.
	 */
	class ScrollTask extends TimerTask {
		@Override
		public void run() {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					updateScroll();
				}
			});
		}
	};

	protected Rect bounds = new Rect();
	protected RectF roundBounds = new RectF();
	/**
	 * Scratch rectangle shared by updateContentBounds (content area for hit-testing and
	 * background) and drawItem (one row), so touch code recomputes it before testing.
	 */
	protected Rect itemBounds = new Rect();
	protected Rect textBounds = new Rect();
	protected int padding = 0;
	protected int scrollOffset = 0; // current scroll offset in pixels
	protected int extraSpace = 0;
	protected int maxScroll = 0; // maximum scroll offset
	protected int spacing = 0;
	protected int itemHeight = 0; // height of one item
	protected int gap = 0;
	protected float strokeWidth = 1f;
	protected Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	protected int touchDownX = 0;
	protected int touchDownY = 0;
	protected boolean pressed = false;
	protected boolean swiping = false;
	protected VelocityTracker velocityTracker = null;
	/**
	 * Held weakly so the list does not keep its owner alive; callers still check for a null
	 * reference.
	 */
	protected WeakReference<ScrollListener> listener = null;
	protected boolean scrolling = false;
	protected int touchSlop = 20;
	protected int startScroll = 0;
	protected float maxFlingVelocity = 10.0f;
	protected int flingVelocity = 0;
	protected int activePointerId = 0;
	protected Scroller scroller = null;
	protected boolean compact = false;
	/**
	 * Non-null only while a fling is animating; ACTION_UP uses this to tell a tap that stops a
	 * fling from a tap that selects.
	 */
	private Timer scrollTimer = null;
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private ArrayList<ListItem> allItems = new ArrayList<ListItem>();
	private ArrayList<ListItem> visibleItems = new ArrayList<ListItem>();
	private int pressedIndex = -1;
	/**
	 * Index into visibleItems drawn with the highlight fill, or -1 for none.
	 */
	private int highlightedIndex = -1;
	protected float density = 1f;
	private int maxItemHeight = 24;
	private float minTextSize = 10f;

	public ScrollList(ScrollListener l) {
		listener = null;
		if (l != null)
			listener = new WeakReference<ScrollListener>(l);
	}

	/**
	 * For example, 10 items of 37 px in a 200 px area give 370 - 200 = 170, plus 40 (a fifth of
	 * the height) of extra room at the end, so maxScroll is 210. Content that fits leaves
	 * maxScroll at 0 and no scrolling.
	 */
	private void updateMaxScroll() {
		maxScroll = visibleItems.size() * this.itemHeight;
		maxScroll -= bounds.height();
		if (maxScroll < 0)
			maxScroll = 0;
		else
			maxScroll += this.bounds.height() / 5;
	}

	/**
	 * When the active finger lifts, the other of the first two pointers takes over. The drag
	 * baseline resets to the current offset so the list does not jump, and the velocity history is
	 * cleared so the lifted finger's motion does not feed a fling.
	 */
	private void handlePointerUp(MotionEvent event) {
		int pointerIndex = event.getActionIndex();
		int pointerId = event.getPointerId(pointerIndex);
		if (pointerId == this.activePointerId) {
			// pick a new touch down point
			int newPointerId = pointerIndex == 0 ? 1 : 0;

			this.touchDownX = (int) event.getX(newPointerId);
			this.touchDownY = (int) event.getY(newPointerId);

			this.activePointerId = event.getPointerId(newPointerId);
			this.startScroll = this.scrollOffset;

			if (this.velocityTracker != null)
				this.velocityTracker.clear();
		}
	}

	private void startScrollTimer() {
		stopScrollTimer();

		this.scrollTimer = new Timer(true);
		ScrollTask task = new ScrollTask();
		// Ticks every 15 ms starting at once; the timer thread is a daemon, so it does not hold
		// the process open.
		this.scrollTimer.schedule(task, 0, 15);
	}

	private void stopScrollTimer() {
		if (this.scrollTimer == null)
			return;

		this.scrollTimer.cancel();
		// Clearing the field after cancelling is what marks "no fling running" for the tap test in
		// onTouchEvent.
		this.scrollTimer.purge();

		this.scrollTimer = null;
	}

	protected float dpToPx(float dp) {
		// Scales by 160/72 and screen density. For example, 3 at density 1 gives about 6.67, so
		// init sets touchSlop to 6.
		return ((dp * 160) / 72f) * this.density;
	}

	public int getItemCount() {
		return this.visibleItems.size();
	}

	/**
	 * Indexes the visible list, not allItems, so indices match drawing and hit-testing. An
	 * out-of-range index gives null.
	 */
	public ListItem getItem(int index) {
		if (index < 0)
			return null;

		try {
			if (index >= visibleItems.size())
				return null;

			return visibleItems.get(index);
		} catch (Throwable e) {
			return null;
		}
	}

	protected void selectAt(int x, int y) {
		if (!bounds.contains(x, y))
			return;

		// we are positive about being inside our bounds
		y += scrollOffset - bounds.top;

		int count = visibleItems.size();
		int i = 0;
		int h = bounds.height();
		int offset = 0;

		for (; i < count; i++) {
			// Item i covers content rows up to (i+1)*itemHeight inclusive. With itemHeight 40, y =
			// 55 fails for item 0 (40) and matches item 1 (80); y exactly 40 still picks item 0.
			if (itemHeight + offset >= y) {
				selectItem(i);
				return;
			} else {
				offset += this.itemHeight;
				// Stops once past the visible window, so a touch below the last item selects
				// nothing.
				if (offset > scrollOffset + h)
					return;
			}
		}
	}

	/**
	 * Every item carrying this value is toggled, duplicates included, and the visible list and
	 * scroll limits are rebuilt.
	 */
	public void setItemEnabled(int value, boolean enabled) {
		try {
			int count = allItems.size();
			int i = 0;

			for (; i < count; i++) {
				ListItem item = allItems.get(i);
				if (item != null && item.value == value)
					item.visible = enabled;
			}

			this.refreshVisibleItems();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must run before layout and touch handling: it creates the Scroller used by flings and sets
	 * the sizes layout derives from.
	 */
	public void init(Context context) {
		density = context.getResources().getDisplayMetrics().density;

		touchSlop = (int) dpToPx(3f);
		maxFlingVelocity = (int) dpToPx(1000f);
		// At density 1 this is 37 px; the 23-unit cap (51 px) and the 10-unit floor (22 px) bound
		// it on very large or small densities.
		itemHeight = (int) dpToPx(17f);
		maxItemHeight = (int) dpToPx(23f);

		if (itemHeight > maxItemHeight)
			itemHeight = maxItemHeight;

		int min = (int) dpToPx(10f);
		if (itemHeight < min)
			itemHeight = min;

		scroller = new Scroller(context);

		// setup some defaults
		textPaint.setColor(0xFFDDDFDE);
	}

	public void draw(Canvas canvas) {
		try {
			int save = canvas.save();
			// Clipping lets partly scrolled rows at the top and bottom be cut off cleanly instead
			// of drawing outside the list.
			canvas.clipRect(bounds);
			drawBackground(canvas);
			drawItems(canvas);
			canvas.restoreToCount(save);
		} catch (Throwable e) {

		}
	}

	protected void drawItem(Canvas canvas, int index, int offsetY) {
		try {
			int textLeft = this.itemHeight / 2;
			itemBounds.left = bounds.left;
			itemBounds.right = bounds.right;
			itemBounds.top = bounds.top + offsetY;
			itemBounds.bottom = itemBounds.top + this.itemHeight;

			if (index == highlightedIndex) {
				fillPaint.setColor(0xFFF3B848);

				fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

				// The integer division happens before conversion, so a 37 px row gets a corner
				// radius of 9.
				float r = this.itemHeight / 4;
				roundBounds.set(itemBounds);
				canvas.drawRoundRect(roundBounds, r, r, fillPaint);
			}

			textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			String text = this.visibleItems.get(index).text;

			textPaint.setColor(0xFFDDDFDE);
			textPaint.getTextBounds(text, 0, text.length(), textBounds);
			// The baseline sits half the spare height above the row bottom. For example, a 40 px
			// row with 16 px text has its baseline at top + 28, which centres the glyph box
			// vertically.
			canvas.drawText(text, itemBounds.left + textLeft, itemBounds.top
					+ this.itemHeight - ((itemHeight - textBounds.height()) / 2),
					textPaint);
		} catch (Throwable e) {
		}
	}

	public void layout(Rect bounds) {
		this.bounds.set(bounds);

		// Compact mode raises rows to the maximum height.
		if (this.compact && this.maxItemHeight > this.itemHeight)
			this.itemHeight = this.maxItemHeight;

		// Integer arithmetic: a 37 px row gives 518 / 30 = 17 px text.
		this.textPaint.setTextSize(this.itemHeight * 14 / 30);
		this.gap = this.compact ? this.itemHeight / 18 : this.itemHeight / 15;
		this.strokeWidth = itemHeight / 40f;
		if (this.compact)
			this.strokeWidth /= 2f;
		if (this.strokeWidth < 1f)
			this.strokeWidth = 1f;

		// Scroll limits depend on the new height, so they are recomputed after every layout.
		updateMaxScroll();
	}

	public void addItem(String text, int value) {
		if (text == null)
			return;

		try {
			ListItem item = new ListItem();
			item.text = text;
			item.value = value;
			item.visible = true;
			allItems.add(item);
			// New items start visible, so they join both lists.
			visibleItems.add(item);

			updateMaxScroll();
		} catch (Throwable e) {

		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();

		velocityTracker.addMovement(event);

		boolean result = false;
		int action = event.getActionMasked();
		int x = (int) event.getX();
		int y = (int) event.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			scrolling = false;
			pressed = false;
			swiping = false;
			this.highlightedIndex = -1;
			// Recomputes the content area, which drawItem may have left as a single row. A press
			// only starts inside the rows that exist, so the empty space below a short list does
			// not capture touches.
			this.updateContentBounds();

			if (itemBounds.contains(x, y))  {
				pressed = true;
				touchDownX = x;
				touchDownY = y;
				activePointerId = event.getPointerId(MotionEventCompat.getActionIndex(event));
				startScroll = scrollOffset;
				updateHighlight(touchDownX, touchDownY);
				if (this.listener != null)
					this.listener.get().onScrollChanged();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			this.highlightedIndex = -1;
			if (this.listener != null)
				this.listener.get().onScrollChanged();

			if (!pressed)
				return false;

			pressed = false;
			scrolling = false;
			swiping = false;

			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}

			result = true;
			break;
		case MotionEvent.ACTION_UP:
			if (!pressed) {
				this.highlightedIndex = -1;
				if (this.listener != null)
					this.listener.get().onScrollChanged();
				return false;
			}

			boolean click = false;

			if (scrolling) {
				// Applies the final drag position before the fling starts from it.
				setScrollOffset(startScroll + touchDownY - y);
				startFling();
			} else {
				// A tap counts as a selection only if no fling was running and no sideways swipe
				// was seen. A tap that stops a moving list does not select anything.
				click = scrollTimer == null && !swiping;
				stopFling();
			}

			scrolling = false;

			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}

			if (click)
				selectAt(touchDownX, touchDownY);

			swiping = false;

			if (this.listener != null)
				this.listener.get().onScrollChanged();

			result = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!pressed)
				return false;
			// the finger that drives the scroll, which ACTION_POINTER_DOWN may have handed on
			y = (int) event.getY(Math.max(0, event.findPointerIndex(activePointerId)));
			int diff = y - touchDownY;
			int absDiff = diff < 0 ? -diff : diff;

			// Moving more than touchSlop vertically turns the press into a drag and drops the
			// highlight, so a scroll never selects.
			if (absDiff > touchSlop) {
				scrolling = true;
				this.highlightedIndex = -1;
				if (this.listener != null)
					this.listener.get().onScrollChanged();
			}
			if (scrolling) {
				// Units of 1000 give pixels per second, capped at maxFlingVelocity. The sign is
				// flipped because dragging down scrolls towards offset 0.
				velocityTracker.computeCurrentVelocity(1000,
						maxFlingVelocity);
				flingVelocity = (int) VelocityTrackerCompat.getYVelocity(
						velocityTracker, activePointerId);

				flingVelocity = -flingVelocity;
				// The offset follows the finger from where the press began: dragging up 50 px from
				// startScroll 100 gives 150, clamped by setScrollOffset.
				setScrollOffset(startScroll + touchDownY - y);
			} else {

				int absXDiff = x - touchDownX;
				if (absXDiff < 0)
					absXDiff = -absXDiff;

				// A sideways move of at least one row height marks a swipe, which suppresses the
				// click on release.
				if (absXDiff >= itemHeight) {
					swiping = true;
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (!pressed)
				return false;

			// Extra fingers matter only while dragging; the new finger then drives the scroll from
			// the current offset.
			if (!scrolling)
				return false;

			int pointerIndex = event.getActionIndex();
			touchDownX = (int) event.getX(pointerIndex);
			touchDownY = (int) event.getY(pointerIndex);

			activePointerId = event.getPointerId(pointerIndex);
			startScroll = scrollOffset;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (!pressed)
				return false;

			// we dropped scrolling so we need to readjust the starting position
			// of our scroll or the new touch position
			if (!scrolling)
				return false;

			handlePointerUp(event);

			break;
		}

		if (result)
			return true;

		// Returning true while a press is active keeps the caller sending this gesture's later
		// events.
		if (pressed)
			return true;

		return false;
	}

	public void clear() {
		try {
			this.allItems.clear();
			this.maxScroll = 0;
			this.scrollOffset = 0;
			this.pressedIndex = -1;
			this.visibleItems.clear();
		} catch (Throwable e) {

		}
	}

	/**
	 * The listener is notified only when the clamped value actually changes, so repeated drags at
	 * an edge cause no redraws.
	 */
	public void setScrollOffset(int offset) {
		int oldOffset = this.scrollOffset;

		scrollOffset = offset;

		if (scrollOffset < 0)
			scrollOffset = 0;

		if (scrollOffset > maxScroll)
			scrollOffset = maxScroll;

		if (oldOffset == scrollOffset)
			return;

		if (this.listener != null)
			this.listener.get().onScrollChanged();
	}

	protected void updateHighlight(int x, int y) {
		this.highlightedIndex = -1;

		// Same row mapping as selectAt, but it only marks the row for drawing and never notifies
		// the listener.
		if (!bounds.contains(x, y))
			return;
		
		// we are positive about being inside our bounds
		y += scrollOffset - bounds.top;

		int count = visibleItems.size();
		int i = 0;
		int h = bounds.height();
		int offset = 0;

		for (; i < count; i++) {
			if (itemHeight + offset >= y) {
				this.highlightedIndex = i;
				return;
			} else {
				offset += this.itemHeight;
				if (offset > scrollOffset + h)
					return;
			}
		}
	}

	protected void drawBackground(Canvas canvas) {
		try {
			textPaint.setColor(0xd1000000);
			textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

			this.updateContentBounds();
			// Only the occupied rows get the translucent backing, not the full bounds.
			float r = this.itemHeight / 4;

			roundBounds.set(itemBounds);
			canvas.drawRoundRect(roundBounds, r, r, textPaint);
		} catch (Throwable e) {

		}
	}

	protected void updateContentBounds() {
		itemBounds.left = bounds.left;
		itemBounds.right = bounds.right;
		itemBounds.top = bounds.top;
		itemBounds.bottom = bounds.bottom;

		int count = getItemCount();
		int contentHeight = count * this.itemHeight;

		// For example, three 37 px rows in a 200 px area shrink the content rectangle to 111 px
		// tall.
		if (itemBounds.height() > contentHeight)
			itemBounds.bottom = itemBounds.top + contentHeight;
	}

	/**
	 * pressedIndex is set and a redraw requested even for an out-of-range index. onItemSelected
	 * fires only for an existing item. Without a listener, the call does nothing.
	 */
	public void selectItem(int index) {
		try {
			ScrollListener sl = this.listener.get();
			if (sl == null)
				return;

			this.pressedIndex = index;

			sl.onScrollChanged();

			ListItem item = this.getItem(this.pressedIndex);
			if (item == null)
				return;

			this.highlightedIndex = -1;
			sl.onItemSelected(item.value);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	protected void drawItems(Canvas canvas) {
		int offset = 0;
		int count = this.visibleItems.size();
		int i = 0;

		textPaint.setTypeface(Typeface.DEFAULT);

		int itemsHeight = bounds.height();

		for (; i < count; i++) {
			// Rows whose bottom edge is above the scroll offset are skipped. The first drawn row
			// may start at a negative offset and is clipped by draw.
			if (itemHeight + offset >= scrollOffset)
				drawItem(canvas, i, offset - scrollOffset);
			offset += itemHeight;

			// Stops after the first row that reaches past the bottom of the visible window.
			if (offset > scrollOffset + itemsHeight)
				return;
		}
	}

	public boolean isTouchInside(int x, int y) {
		if (this.bounds == null)
			return false;

		this.updateContentBounds();
		if (this.itemBounds.contains(x, y))
			return true;

		return false;
	}

	protected void startFling() {
		// Flings only vertically, from the current offset, and the Scroller keeps the result
		// within 0..maxScroll.
		scroller.fling(0, scrollOffset, 0, flingVelocity, 0, 0, 0, maxScroll);

		startScrollTimer();
	}

	protected void stopFling() {
		stopScrollTimer();

		if (!scroller.isFinished())
			scroller.forceFinished(true);
	}

	/**
	 * Runs on the main thread for each timer tick. It copies the Scroller's position into
	 * scrollOffset until the animation ends, then stops the timer.
	 */
	protected void updateScroll() {
		if (scroller.isFinished()) {
			stopFling();
			return;
		}

		boolean hasMore = scroller.computeScrollOffset();

		setScrollOffset(scroller.getCurrY());

		if (!hasMore)
			stopFling();
	}

	/**
	 * Rebuilds visibleItems from allItems in insertion order, keeping only items still marked
	 * visible, and keeps the scroll within the new content.
	 */
	public void refreshVisibleItems() {
		try {
			int count = this.allItems.size();
			ListItem item = null;
			int i = 0;

			this.visibleItems.clear();

			for (; i < count; i++) {
				item = this.allItems.get(i);
				if (item != null && item.visible) {
					this.visibleItems.add(item);
				}
			}
			updateMaxScroll();
			// Re-clamps the current offset, since removing items can shrink maxScroll below it.
			setScrollOffset(scrollOffset);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
