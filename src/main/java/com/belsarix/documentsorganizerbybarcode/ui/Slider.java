/*
 * Abstract base for sliders that draw themselves on a Canvas and take MotionEvents directly,
 * without being Views. It holds the state its subclasses share: id, orientation, value, bounds,
 * pointer size and position, hit flags, an anti-aliased Paint, a scratch RectF and a listener.
 * Setting the value, laying out, drawing and handling touch are left to the subclass.
 */
package com.belsarix.documentsorganizerbybarcode.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Base of the drawn sliders: a pointer at _pointerPos on a track in _bounds, for a value from 0 to 1.
 */
public abstract class Slider {
	public interface SliderListener {
		public void onSliderChanged(int id, double value);

		public void sliderredraw();
	}

	protected int _sliderID;
	protected boolean _horizontal;
	protected double _value = 0;
	protected Rect _bounds = new Rect();
	protected RectF _tmpRct = new RectF();
	protected Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected int _pointerW = 4;
	protected int _pointerH = 10;
	protected float _pointerPos = 0;
	protected int _tolerance = 0;
	protected int _hitOffset = 0;
	protected boolean _bHitted = false;
	protected boolean _bSlideHitted = false;
	protected SliderListener _listener = null;

	/**
	 * Only id and orientation are set here; _value stays 0 and _bounds stays an empty Rect until
	 * setValue and setBounds are called.
	 */
	public Slider(int id, boolean horizontal) {
		_sliderID = id;
		_horizontal = horizontal;
	}

	public abstract void setValue(double value);

	public abstract void setBounds(Rect bounds);

	public abstract int getPointerTop();

	public abstract void draw(Canvas canvas);

	public abstract boolean handleTouchEvent(MotionEvent e);
}
