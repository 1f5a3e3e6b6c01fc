/*
 * Hosts a FilesList as an Android View: it passes its drawing rectangle, canvas and touch events
 * to the list and measures its own height from the list's row count. It also acts as the list's
 * listener. It turns redraw requests into postInvalidate, and the add, open and remove callbacks
 * into FilesListViewListener calls that carry only the path. setItem and addFiles each clear the
 * list, add one row per non-null document path and request a new layout.
 */
package com.belsarix.documentsorganizerbybarcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class FilesListView extends View implements FilesList.FileListListener {
	/**
	 * Initialised by set in every constructor, so it is ready before any measure, draw or touch.
	 */
	private FilesList _filesList = new FilesList();
	private Rect _drawRect = new Rect();
	private Paint _paint = new Paint();
	protected int _backColor = 0xFFEDEDEE;
	/**
	 * Held strongly, unlike the list's reference back to this view; free clears it.
	 */
	private FilesListViewListener _listener = null;
	
	public interface FilesListViewListener {
		public void onOpenFile(String path);
		public void onRemoveFile(String path);
		public void onAddFiles();
	}
	
	public FilesListView(Context context) {
		super(context);
		
		this.setLayerType(LAYER_TYPE_SOFTWARE, null);
		
		set(context);
	}
	
	public FilesListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.setLayerType(LAYER_TYPE_SOFTWARE, null);
		
		set(context);
	}
	
	public FilesListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.setLayerType(LAYER_TYPE_SOFTWARE, null);
		
		set(context);
	}
	
	public void setListener(FilesListViewListener listener) {
		_listener = listener;
	}
	
	/**
	 * init runs before setListener, so row height and text size exist before any callback can ask
	 * for a redraw.
	 */
	private void set(Context c) {
		_filesList.init(c);
		_filesList.setListener(this);
	}
	
	/**
	 * Detaches both directions, so neither the list nor the outer listener gets further callbacks.
	 */
	protected void free() {
		_filesList.setListener(null);
		_listener = null;
	}
	
	public void redraw() {
		postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		try {
			// Paints the whole view first; the list then draws only inside its own clipped bounds.
			getDrawingRect(_drawRect);
			_paint.setStyle(Paint.Style.FILL_AND_STROKE);
			_paint.setColor(_backColor);
			canvas.drawRect(_drawRect, _paint);
			_filesList.draw(canvas);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
	  super.onSizeChanged(w,h,oldw,oldh);
	  getDrawingRect(_drawRect);
	  // setBounds replaces the bottom with the row-count height, so the list may be shorter or
	  // taller than h.
	  _filesList.setBounds(_drawRect);
	  postInvalidate();
	}
	
	public void addFiles(DocItem parent) {
		try {
			_filesList.clearList();
			if (parent == null) return;
			// Reads the document list directly; null entries are skipped.
			int count = parent._docs.size();
			for (int i = 0; i < count; i++) {
				DocPath dp = parent._docs.get(i);
				if (dp != null) {
					this._filesList.addItem(dp._path);
				}
			}
			// as in setItem: the height follows the row count
			requestLayout();
			postInvalidate();
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			// super runs first so base View handling still happens; a true from the list wins, and
			// an exception also consumes the event.
			boolean bBase = super.onTouchEvent(ev);
			boolean bHandled = _filesList.handleTouchEvent(ev);
			if (bHandled)
				return true;
			return bBase;
		}
		catch (Throwable t) {
			return true;
		}
	}

	@Override
	public void postRedraw() {
		postInvalidate();
	}

	public void setItem(DocItem treeItem) {
		if (_filesList == null) return;
		try {
			_filesList.clearList();
			// A null item leaves only the add row, and layout is still requested so the view
			// shrinks to it.
			if (treeItem == null) {
				requestLayout();
				postInvalidate();
				return;
			}
			int count = treeItem.getDocumentsCount();
			for (int i = 0; i < count; i++) {
				DocPath dp = treeItem.getDocument(i);
				if (dp != null) {
					this._filesList.addItem(dp._path);
				}
			}
			requestLayout();
			postInvalidate();
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	@Override
	public void onFileItemSelected(int itemId, String path) {
		if (_listener == null) return;
		try {
			_listener.onOpenFile(path);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onFileItemRemove(int itemId, String path) {
		if (_listener == null) return;
		try {
			_listener.onRemoveFile(path);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	@Override
	public void onFilesAdd() {
		if (_listener == null) return;
		try {
			_listener.onAddFiles();
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w, h;
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Two files at a row height of 37 give 111; AT_MOST 100 yields 100, EXACTLY uses the given
		// size, and UNSPECIFIED keeps 111. Width falls back to 300 only when unspecified.
		h = _filesList._bounds.height();

		if (widthMode == MeasureSpec.EXACTLY
				|| widthMode == MeasureSpec.AT_MOST) {
			w = widthSize;
		} else {
			w = 300;
		}

		if (heightMode == MeasureSpec.EXACTLY) {
			h = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			h = Math.min(h, heightSize);
		}
		this.setMeasuredDimension(w, h);
	}
}
