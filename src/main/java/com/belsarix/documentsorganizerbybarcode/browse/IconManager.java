/*
 * Loads a fixed set of twelve drawables from the app's resources once, at construction, and
 * records each one's array position in a public index field, so callers pass a field such as _pdf
 * to getIcon. The folder drawable's intrinsic width and height serve as the common icon size. An
 * index field stays -1 for any drawable that was not reached, and getIcon turns that, or any other
 * out-of-range index, into null.
 */
package com.belsarix.documentsorganizerbybarcode.browse;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.belsarix.documentsorganizerbybarcode.R;

public class IconManager
{
	 /**
	  * Both stay 0 when no context was given or the folder drawable is missing; they come from
	  * that one drawable only.
	  */
	 public int _iconWidth = 0;
     public int _iconHeight = 0;
     
     private Drawable []_icons = null;
     
     /**
      * Each index is assigned only after its drawable is stored. If loading throws partway, the
      * later fields remain -1 and their array slots stay null.
      */
     public int _folder = -1;
     public int _file = -1;
     public int _music = -1;
     public int _back = -1;
     public int _image = -1;
     public int _video = -1;
     public int _zip = -1;
     public int _excel = -1;
     public int _txt = -1;
     public int _doc = -1;
     public int _pdf = -1;
     public int _ppt = -1;
     
     public IconManager(Context context)
     {
         super();
         createIcons(context);
     }
    
     private void createIcons(Context context)
     {
     	clearIcons();
     	if(context == null)
     	{
     		return;
     	}
     	try
     	{
             // The twelve slots match the twelve index fields below. Adding an icon means
             // enlarging this array and assigning the next free index.
             _icons = new Drawable[12];
             Resources res = context.getResources();
             
             Drawable icon = null;
             
             icon = res.getDrawable(R.drawable.folder);
                        
             if(icon != null)
             {
                 _iconWidth = icon.getIntrinsicWidth();
                 _iconHeight = icon.getIntrinsicHeight();
             }
                         
             _icons[0] = icon;
             _folder = 0;
             
             icon = res.getDrawable(R.drawable.file);
             _icons[1] = icon;
             _file = 1;
                     
             icon = res.getDrawable(R.drawable.back);
             _icons[2] = icon;
             _back = 2;
             
        
             icon = res.getDrawable(R.drawable.music);             
             _icons[3] = icon;
             _music = 3;
   
             icon = res.getDrawable(R.drawable.image);             
             _icons[4] = icon;
             _image= 4;
             
             icon = res.getDrawable(R.drawable.video);           
             _icons[5] = icon;
             _video = 5;
             
             icon = res.getDrawable(R.drawable.zip); 
             _icons[6] = icon;
             _zip = 6;
             
             icon = res.getDrawable(R.drawable.excel); 
             _icons[7] = icon;
             _excel = 7;
             
             icon = res.getDrawable(R.drawable.txt); 
             _icons[8] = icon;
             _txt = 8;
             
             icon = res.getDrawable(R.drawable.pdf);                 
             _icons[9] = icon;
             _pdf = 9;
             
             icon = res.getDrawable(R.drawable.doc);                
             _icons[10] = icon;
             _doc = 10;
             
             icon = res.getDrawable(R.drawable.ppt);               
             _icons[11] = icon;
             _ppt = 11;
             
     	}
     	catch(Throwable th)
     	{
     		// A failure is only logged. The constructor still completes with whatever icons were
     		// loaded before it.
     		th.printStackTrace();
     	}
     }
     
     private void clearIcons()
     {
    	 if(_icons == null)
    	 {
    		 return;
    	 }
    	 
    	 _icons = null;
     }
     
     public Drawable getIcon(int index)
     {     
         if(_icons == null)
         {
             return null;
         }
         if(index < 0)
         {
             return null;
         }
         if(index >= _icons.length)
         {
             return null;
         }
         return _icons[index];
     }
}
