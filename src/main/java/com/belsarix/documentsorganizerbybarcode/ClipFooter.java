/*
 * Lays out, paints and hit-tests a one-row footer bar with three slots: a cancel label, a
 * stretching middle gap that shows how many items the clipboard holds, and a copy-here or
 * move-here label chosen by the clipboard's action. init, or later reloadItems, measures each
 * label with the shared paint and fills the three-slot item array. setBounds then stretches the
 * gap so the row fills the bar minus the right offset. draw and hit walk the same array left to
 * right, summing widths, so painting and touch mapping stay in step. handleTouchEvent tracks one
 * press, highlights the pressed item through _hitItem and reports a click to the listener on
 * release.
 */
package com.belsarix.documentsorganizerbybarcode;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.belsarix.documentsorganizerbybarcode.browse.Clipboard;

public class ClipFooter {
	
	public static final int FMENU_NONE=-1;
	
	public static final int FMENU_CANCEL=301;
	public static final int FMENU_COPY=303;
	public static final int FMENU_MOVE=304;
	
	/**
	 * Pixels a finger may move from the press point on either axis before the highlight is
	 * dropped.
	 */
	protected int _scrollDelta=20;
	
	/**
	 * Press position from ACTION_DOWN; moves are measured against it, and the release hit-tests it
	 * again.
	 */
	protected int _oldX=0,_oldY=0;
	/**
	 * True while a gesture that began inside the bar is running; move, up and cancel return false
	 * when it is unset.
	 */
	protected boolean _isSelected=false;
	
	private Rect _bounds=new Rect();
	private Rect _tmpRct=new Rect();
	private TextPaint _paint=new TextPaint(Paint.ANTI_ALIAS_FLAG);;
	private boolean _bHitted=false;
	private float _textSize=10;
    private int _offset=0;
	private int _textColor=0xff3b3b43;
	private int _activeTextColor=0xff3b3b43;
	
	private ClipMenuListener _listener=null;
	private float _scale=1;
	
	/**
	 * Id of the pressed and highlighted item, or FMENU_NONE when nothing is pressed.
	 */
	private int _hitItem=FMENU_NONE;
	
	private FooterMenuItem _items[]=new FooterMenuItem[3];
	
	private FooterMenuItem _midSpace=null;
	private int _rightOffset=0;
	
	private int _imageWidth=0, _imageHeight=0;
	
	private int _itemsNum=0;
	private String _itemText="",_itemsText="";
	
	private String _workingText="";
	
	private int _animeStep=0;
	
	/**
	 * Converts points to pixels at 160 per inch times _scale, e.g. 12 pt gives 12*160/72 ≈ 26.7 px
	 * at scale 1.
	 */
	protected float pointToPx(float point){
    	 int ppi = 160;
    	 return (point*ppi/72)*_scale;
     }
	
	public ClipFooter(){}
	
	public void init(Context ctx, Clipboard clipboard, int offset, int rightOffset, float fontSize, int color, int activeColor){
		try{
			_rightOffset=rightOffset;
			_offset=offset;
			_textSize=fontSize;
			_textColor = color;
			_activeTextColor=activeColor;
			_paint.setTextSize(_textSize);
			_paint.setTypeface(Typeface.DEFAULT);
			
			Resources r = ctx.getResources();
	    	// Without resources the strings and items stay unset, so draw paints only the empty
	    	// background.
	    	if(r==null) return;
	    	
	    	_itemText = r.getString(R.string.item);
	    	_itemsText = r.getString(R.string.items);
	    	_workingText = r.getString(R.string.writing);
	    	
			loadItems(ctx,clipboard);
		}catch(Throwable t){
			t.printStackTrace();
		}
	}
	
	/**
	 * Call after the clipboard's count or action changes; rebuilds all three items and
	 * re-stretches the gap against the current bounds.
	 */
	public void reloadItems(Context ctx, Clipboard clipboard){
		try{
			loadItems(ctx,clipboard);
		}catch(Throwable t){
			t.printStackTrace();
		}
	}
	
	public void setListener(ClipMenuListener listener){
		_listener = listener;
	}
	
	public void setBounds(Rect bounds){
		_bounds.set(bounds);
		
		// The gap takes whatever width the fixed labels leave, so it must be recomputed whenever
		// the bar size changes.
		setItemsBounds();
	}
	
	public void draw(Canvas canvas){
		//bg
		
		_paint.setColor(0xff3b3b43);
		_tmpRct.set(_bounds);
    	canvas.drawRect(_tmpRct, _paint);
    	
    	canvas.clipRect(_tmpRct, Region.Op.INTERSECT);
    	
    	int x = _bounds.left;
    	int y = _bounds.top;
		
		int color;
		color = _textColor;
		_paint.setColor(color);
		// Bar height, used to center images vertically and to place text baselines.
		int itemPos = _bounds.height();
		for(FooterMenuItem item: _items){
			if(item==null) continue;
			if(!item._isSpace){
				//item
			
				if(item._id == _hitItem){
					// The counter's text bounds may have replaced _tmpRct, so the bar's height is
					// set again.
					_tmpRct.top = _bounds.top;
					_tmpRct.bottom = _bounds.bottom;
					_tmpRct.left = x;
	    			_tmpRct.right = x+item._width;
	    			_paint.setColor(0xff5e5e5e);
	    			canvas.drawRect(_tmpRct, _paint);
				}
				
				if(item._drawable!=null){
					try{
						int imgX = x+(item._width-_imageWidth)/2;
						int imgY = y+(itemPos-_imageHeight)/2;
						item._drawable.setBounds(imgX, imgY,imgX+_imageWidth, imgY+_imageHeight);
						item._drawable.draw(canvas);
					}catch(Throwable t){}
				}else if(item._text!=null){
					_paint.setColor(0xffdddddd);
					// Baseline sits half the spare height above the bottom: with height 48 and
					// text size 20, (48-20)/2=14, so it lands 34 px below the top.
					int ty = y+itemPos-(int)((itemPos-_textSize)/2);
					// Half of _offset pads the left; loadItems added the full _offset to the
					// width, so an 80 px label in a 104 px slot starts 12 px in.
					canvas.drawText(item._text,x+(_offset/2),ty, _paint);
				}
			}else{
				//space
				if(_itemsNum>0){
					String txt = _itemsNum+" ";
					if(_itemsNum>1)
						txt = txt+_itemsText;
					else
						txt = txt+_itemText;
					
					_paint.getTextBounds(txt, 0, txt.length(), _tmpRct);
					
					canvas.drawText(txt,x+(item._width-_tmpRct.width())/2,y+itemPos-(int)((itemPos-_textSize)/2), _paint);
				}
			}
    		
    		// Items are laid end to end, so each starts where the previous one's width ends.
    		x+=item._width;
		}
    	
	}
	
	/**
	 * Paints a busy state instead of the menu: a translucent block that advances one step per
	 * call, then the working text followed by msg, so repeated redraws animate it.
	 */
	public void drawWorking(Canvas canvas, String msg){
		
		_paint.setColor(0xff3b3b43);
		_tmpRct.set(_bounds);
    	canvas.drawRect(_tmpRct, _paint);
    	
    	canvas.clipRect(_tmpRct, Region.Op.INTERSECT);
    	
    	int w = _bounds.width();
    	int x = _bounds.left, imgX = w/18;
    	
    	// Step is a 25th of the width, at least 2 px; e.g. a 500 px bar moves the block 20 px per
    	// call.
    	int v = _bounds.width()/25;
    	if(v<2) v=2;
    	
    	x += (_animeStep*v);
    	_animeStep++;
    	
    	// Once the block reaches the right edge, the next call starts it again at the left.
    	if(x+v>=_bounds.right){
    		_animeStep=0;
    	}
    	
		_tmpRct.top = _bounds.top;
		_tmpRct.bottom = _bounds.bottom;
		_tmpRct.left = x;
		_tmpRct.right= x+imgX;
    	
		_paint.setColor(0x99949086);
    	canvas.drawRect(_tmpRct, _paint);
    	
    	x = _bounds.left;
    	int y = _bounds.top;
		
		int color = _textColor;
		_paint.setColor(color);
		int itemPos = _bounds.height();
		
		String mtxt = _workingText+"  "+msg;
		_paint.setColor(0xffdddddd);
		int ty = y+itemPos-(int)((itemPos-_textSize)/2);
		canvas.drawText(mtxt,x+(_offset/2),ty, _paint);
		
		
	}
	
	/**
	 * Maps a point to an item id by summing widths from the left edge; outside the bar (edges
	 * inclusive), on the gap or past the last item it returns -1. E.g. cancel 104 px and gap 426
	 * px from left 0: x=50 gives FMENU_CANCEL, x=300 gives -1, x=600 the copy or move id.
	 */
	protected int hit(int x,int y){
		 
		if(x<_bounds.left) return -1;
		if(x>_bounds.right) return -1;
		if(y<_bounds.top) return -1;
		if(y>_bounds.bottom) return -1;
		
		int cx = _bounds.left;
		
		for(FooterMenuItem item: _items){
			if(item==null) continue;
			cx+=item._width;
			if(x<cx){
				if(item._isSpace) return -1;
				return item._id;
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns true while a press that started in the bar is being tracked; an exception is also
	 * reported as handled.
	 */
	public boolean handleTouchEvent(MotionEvent ev){
		
		try{
			int act = ev.getActionMasked();
			int x = (int)ev.getX();
			int y = (int)ev.getY();
			switch (act) {
	        case MotionEvent.ACTION_DOWN:
	        	
	        	_isSelected=false;
	        	_hitItem =FMENU_NONE;
	        	if(_bounds.contains(x, y)){
	        		_isSelected=true;
	        		
	        		_oldX=x;
	        		_oldY=y;
	        		
	        		_hitItem = hit(_oldX,_oldY);
	        		
	        		if(_listener!=null){
		        		_listener.doredraw();
		        	}
	        	}
	        	
	        	
	            break;
	            
	        case MotionEvent.ACTION_UP:
	        	if(!_isSelected) return false;
	        	
	        	// The click fires only if an item is still highlighted (no drag beyond
	        	// _scrollDelta) and the finger lifts inside the bar.
	        	if(_hitItem>=0 && _bounds.contains(x, y)){
	        	
		        	// The press point is hit-tested against the current layout, and the click is
		        	// sent only if it still maps to the same item.
		        	int h = hit(_oldX,_oldY);
		        	if(_hitItem == h){
		        		if(_listener!=null)
		        			_listener.onClipMenuItemClick(_hitItem);
		        	}
	        	}
	        	_hitItem =FMENU_NONE;
	        	
	        	if(_listener!=null){
	        		_listener.doredraw();
	        	}
	            return true;
	        case MotionEvent.ACTION_MOVE:
	        	if(!_isSelected) return false;
	        	
	        	int xd = x-_oldX;
	        	if(xd<0) xd=-xd;
	        	boolean movedsignificant = false;
	        	if(xd>_scrollDelta) movedsignificant=true;
	        	int yd = y-_oldY;
	        	if(yd<0) yd=-yd;
	        	if(yd>_scrollDelta) movedsignificant=true;
	        	
	        	// A drag past _scrollDelta on either axis, e.g. 25 px with the default 20, drops
	        	// the highlight so the release clicks nothing, while _isSelected stays set.
	        	if(movedsignificant){
	        		_hitItem =FMENU_NONE;
	        	}
	        	break;
	        	
	        case MotionEvent.ACTION_CANCEL:
	        	if(!_isSelected) return false;
	        	_isSelected = false;
	        	_hitItem =FMENU_NONE;
	        	if(_listener!=null){
	        		_listener.doredraw();
	        	}
	            return true;
			}
			
			if(_isSelected) return true;
		
	        return false;
		}catch(Throwable t){
			return true;
		}
	}
	
	public int getBottom(){
		if(_bounds==null) return -1;
		return _bounds.bottom;
	}
	
	public int getHeight(){
		if(_bounds==null) return 0;
		return _bounds.height();
	}
	
	/**
	 * Text size and typeface are reset first because every label width below is measured with this
	 * paint.
	 */
	private void loadItems(Context ctx, Clipboard clipboard){
		try{
			Resources r = ctx.getResources();
	    	if(r==null) return;
	    	
	    	_itemsNum = clipboard.getItemsCount();
	    	
			FooterMenuItem item;
			
			_paint.setTextSize(_textSize);
			_paint.setTypeface(Typeface.DEFAULT);
	    	
			//cancel
			item = new FooterMenuItem();
			item._text=r.getString(R.string.cancel);
			item._isSpace=false;
			
			_paint.getTextBounds(item._text, 0, item._text.length(), _tmpRct);
		
			// Width is the measured text width plus _offset, e.g. 80 px text with offset 24 gives
			// 104 px.
			item._width = _tmpRct.width()+_offset;
			item._id=ClipFooter.FMENU_CANCEL;
			_items[0] = item;
			
			//space
			item = new FooterMenuItem();
			item._drawable=null;
			item._text="";
			item._isSpace=true;
			item._width=0;
			item._id=ClipFooter.FMENU_NONE;
			_items[1] = item;
			// Kept so setItemsBounds can resize the gap directly.
			_midSpace = item;
			
			// Action 1 gives the move label and FMENU_MOVE; any other value gives copy.
			if(clipboard.getAction() == 1){
				//move
				item = new FooterMenuItem();
				item._text=r.getString(R.string.movehere);
				item._isSpace=false;
				
				_paint.getTextBounds(item._text, 0, item._text.length(), _tmpRct);
			
				item._width = _tmpRct.width()+_offset;
				item._id=ClipFooter.FMENU_MOVE;
				_items[2] = item;
				
			}else{
				//copy
				item = new FooterMenuItem();
				item._text=r.getString(R.string.copyhere);
				item._isSpace=false;
				
				_paint.getTextBounds(item._text, 0, item._text.length(), _tmpRct);
			
				item._width = _tmpRct.width()+_offset;
				item._id=ClipFooter.FMENU_COPY;
				_items[2] = item;
			}
			
			setItemsBounds();
		}catch(Throwable t){
			t.printStackTrace();
		}
    	
	}
	
	/**
	 * Gives the gap the bar width left after the fixed items and _rightOffset, never negative;
	 * e.g. 720-(104+150)-40 = 426. Does nothing until loadItems has created the gap.
	 */
	private void setItemsBounds(){
		try{
			if(_midSpace==null) return;
			
			int mustWidth=0;
			for(FooterMenuItem item: _items){
				if(item==null || item==_midSpace) continue;
				mustWidth+=item._width;
			}
			
			int remainW = _bounds.width()-mustWidth-_rightOffset;
			if(remainW<0) remainW=0;
			_midSpace._width = remainW;
		}catch(Throwable t){}
	}
	
	/**
	 * Receives FMENU_CANCEL, FMENU_COPY or FMENU_MOVE on a click, and doredraw whenever the
	 * highlight changes.
	 */
	public static interface ClipMenuListener{
		void onClipMenuItemClick(int item);
		void doredraw();
	}
	
	/**
	 * One slot in the bar; _isSpace marks the gap, which draw fills with the count and hit never
	 * reports.
	 */
	static class FooterMenuItem{
		public int _id=-1;
		public String _text=null;
		public Drawable _drawable=null;
		public int _width=0;
		public boolean _isSpace=false;
	}
}
