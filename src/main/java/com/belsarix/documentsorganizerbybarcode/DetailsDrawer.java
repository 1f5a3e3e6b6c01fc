/*
 * Paints a text caption for a scanner view callback: when enabled and holding non-empty details,
 * it draws a translucent rounded box across the given bounds and word-wraps the text inside it.
 * drawCustomInfo makes two passes over the same measured character widths, one counting lines for
 * the box height and one drawing them, using the same break rule so the count matches what is
 * drawn. The box sits at the top of the bounds when hY is at or above bounds.top, and at the
 * bottom otherwise.
 */
package com.belsarix.documentsorganizerbybarcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

import com.belsarix.barcodescansdk.BelsarixSDKCustomInfoDraw;

public class DetailsDrawer implements BelsarixSDKCustomInfoDraw{

	protected String _details=null;
	protected TextPaint _paint= new TextPaint(Paint.ANTI_ALIAS_FLAG);
	protected RectF _tmpRectF = new RectF();
	protected Rect _tmpRect = new Rect();
	protected boolean _mustDraw=false;
	/**
	 * Per-character advance widths; only the first 150 characters of the details are measured,
	 * wrapped or drawn.
	 */
	protected float _widths[]=new float[150];
	
	private float _scale=1;

	public void init(Context ctx){
		// Must run before drawing for sizes to follow screen density; otherwise _scale stays 1.
		_scale = ctx.getResources().getDisplayMetrics().density;
	}
	
	public void mustDraw(boolean val){
		_mustDraw=val;
	}
	
	public void setDetails(String details){
		_details = details;
	}
	
	protected float pointToPx(float point){
   	 int ppi = 160;
   	 return (point*ppi/72)*_scale;
	}

	@Override
	public void drawCustomInfo(Canvas canvas, Rect bounds, int hX, int hY) {
		
		if(!_mustDraw) return;
		
		if(_details==null) return;
		
		if(_details.length()<=0) return;
		
    	try{
    		int bW = bounds.width();
        	
    		// Line height in px: 12 pt is 12*160/72 ≈ 26.7, times density, e.g. 53 at density 2;
    		// the font is 0.58 of that.
    		int txtSize = (int)pointToPx(12);
    		
    		// Corner radius uses integer division, e.g. 50 for a 600 px width.
    		float capR = bW/12;
    		
        	//bg
    		_tmpRectF.set(bounds);
    		
    		int txtXOffset = bW/20;
    		int txtX = bounds.left+txtXOffset;
    		
	    	_paint.setTextSize(txtSize*.58f);
	    	_paint.setColor(0xffededee);
	    	
	    	_paint.setStyle(Paint.Style.FILL_AND_STROKE);
			_paint.setStrokeWidth(1);
			
			boolean bottomDetailBoxes = hY<=bounds.top;
			
			int txtNum = _details.length();
	    	if(txtNum>_widths.length) txtNum=_widths.length;
	    	int lineHeight=1;
	    	float lineWidth=0;
	    	_paint.getTextWidths(_details, 0, txtNum, _widths);
	    	// Text area is the width less a twentieth on each side, e.g. 540 of 600.
	    	float maxW=bW-(txtXOffset*2);
	    	
	    	char ch;
	    	int lastSpacePos=-1;
	    	int lineStartIx=0;
	    	//count the wrapped lines
	    	for(int q=0;q<txtNum;q++){
	    		ch = _details.charAt(q);
	    		// Spaces, tabs and newlines are not measured and only mark a break point; a
	    		// newline does not force a new line.
	    		if(ch==' ' || ch=='\t' || ch=='\n'){
	    			lastSpacePos=q;
	    			continue;
	    		}
	    		
	    		lineWidth+=_widths[q];
	    		// E.g. a 100 px limit and 20 px letters on "aaa bbb": the third b brings the width
	    		// to 120, the last space is at 3, so the second line starts at 4.
	    		if(lineWidth>maxW){ 
	    			lineHeight++;
	    			//resume right after the last break; a word wider than the line breaks where it
	    			//overflows, after one character at least
	    			lineStartIx=lastSpacePos<lineStartIx?Math.max(q,lineStartIx+1):lastSpacePos+1;
	    			q=lineStartIx-1;
	    			lineWidth=0;
	    			continue;
	    		}
	    	}
	    	
	    	int bTop = bounds.top;
	    	// One text row per counted line, so the box fits the wrapped text.
	    	int boxH = lineHeight*txtSize;
	    	if(!bottomDetailBoxes){
	    		bTop = bounds.top+(bounds.height()-boxH);
	    	}
	    	_tmpRectF.top = bTop;
	    	_tmpRectF.bottom=_tmpRectF.top+boxH;
	    	//draw box
	    	_paint.setColor(0x77000000);
	    	canvas.drawRoundRect(_tmpRectF, capR, capR, _paint);
	    	
	    	//draw text
	    	_paint.setColor(0xffededee);
	    	_paint.setStyle(Paint.Style.FILL_AND_STROKE);
	        // The whole string's bounds height is used to center every line's baseline in its
	        // txtSize row.
	        _paint.getTextBounds(_details, 0, _details.length(), _tmpRect);
	        
	        int txtY = bTop;
	        lineWidth=0;
	    	lineStartIx=0;
	    	lastSpacePos=-1;
	        for(int q=0;q<txtNum;q++){
	    		ch = _details.charAt(q);
	    		if(ch==' ' || ch=='\t' || ch=='\n'){
	    			lastSpacePos=q;
	    			continue;
	    		}
	    		
	    		lineWidth+=_widths[q];
	    		if(lineWidth>maxW){ 
	    			// A word wider than the line ends it where it overflows, as when counting.
	    			boolean inWord=lastSpacePos<lineStartIx;
	    			int lineEnd=inWord?Math.max(q,lineStartIx+1):lastSpacePos;
	    			// Skips drawing when a break lands at the line start, which would give an
	    			// empty line.
	    			if(lineStartIx<lineEnd){
	    				txtY+=txtSize;
	    				int ty = txtY- ((txtSize-_tmpRect.height())/2);
	    				canvas.drawText(_details, lineStartIx, lineEnd, txtX, ty, _paint);
	    			}
	    			
	    			lineStartIx=inWord?lineEnd:lastSpacePos+1;
	    			//resume at the start of the new line
	    			q=lineStartIx-1;
	    			lineWidth=0;
	    			continue;
	    		}
	    	}
	    	
	    	// Text after the final break never overflowed, so it is drawn here as the last line.
	    	if(lineStartIx<txtNum){
	    		//last line
				txtY+=txtSize;
				int ty = txtY- ((txtSize-_tmpRect.height())/2);
				canvas.drawText(_details, lineStartIx, txtNum, txtX, ty, _paint);	    					
            }
	    	
    	}catch(Throwable t){t.printStackTrace();}
	}

}
