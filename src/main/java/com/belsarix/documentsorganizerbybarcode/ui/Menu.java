package com.belsarix.documentsorganizerbybarcode.ui;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.belsarix.barcodegenerator.ScrollList;

import java.lang.ref.WeakReference;

/**
 * The drop-down menu of the organizer's screens: the generator's ScrollList under the names these
 * screens call. A tap on a row reports the item's id.
 */
public class Menu extends ScrollList implements ScrollList.ScrollListener {
	public interface IRedraw {
		public void postRedraw();

		public void onMenuItemSelected(int id);
	}

	private IRedraw _owner;

	public Menu(IRedraw owner) {
		super(null);
		_owner = owner;
		listener = new WeakReference<ScrollListener>(this);
	}

	public void clearList() {
		clear();
	}

	public void makeItemVisible(int id, boolean visible) {
		setItemEnabled(id, visible);
	}

	public void setBounds(Rect rect) {
		layout(rect);
	}

	public boolean handleTouchEvent(MotionEvent event) {
		return onTouchEvent(event);
	}

	public boolean isPointInside(int x, int y) {
		return bounds.contains(x, y);
	}

	public void onScrollChanged() {
		_owner.postRedraw();
	}

	public void onItemSelected(int value) {
		_owner.onMenuItemSelected(value);
	}
}
