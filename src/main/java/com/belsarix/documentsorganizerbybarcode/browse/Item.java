/*
 * Holds one browse entry: its name, path, a type code from the T_ constants, icon and thumbnail
 * indexes, size, date and display text. It also carries a selection flag that Selection maintains.
 * Two items count as the same entry when their paths match exactly.
 */
package com.belsarix.documentsorganizerbybarcode.browse;

public class Item
{    
    public String _name = null;
    
    public String _path = null;  
   
    public int _type = T_NONE;   
    public int _iconIndex = -1;
    public long _size = 0;  
    public long _date = 0;
    public String _sizeText = null;        
    public String _ext = null;    
    public int _tumbnailIndex = -1;
    public boolean _selected = false;
    public String _imgDate = null;
     
 
    public Item()
    {
    	
    }

    /**
     * Copies every field except _selected, which starts false. A copy is therefore never counted
     * as selected, even when its source is.
     */
    public Item(Item item)
    {
        _name = item._name;
        _path = item._path;
       
        _type = item._type;
        _iconIndex = item._iconIndex;
        _size = item._size;
        _date = item._date;
        _sizeText = item._sizeText;        
        _ext = item._ext;        
        _tumbnailIndex = item._tumbnailIndex;
        _selected = false;
        _imgDate = item._imgDate;
    }

    /**
     * Uses exact, case-sensitive string comparison. A null path on either side makes the result
     * false, so two items without paths never match.
     */
    public boolean isEqualTo(Item item)
    {
        if(item == null)
        {
            return false;
        }
        if(_path == null)
        {
            return false;
        }
        if(item._path == null)
        {
            return false;
        }
        return (_path.compareTo(item._path) == 0);
    }
 
 
    // types
    
    public static final int T_NONE = -1;
    public static final int T_FOLDER = 0;
    public static final int T_FILE = 1;
    public static final int T_PICTURE = 2;
    public static final int T_MUSIC = 3;
    public static final int T_DOC = 4; 
    public static final int T_PDF = 5; 
    public static final int T_EXCEL = 6;
    public static final int T_PPT = 7;
    public static final int T_MOVIE = 8;
    public static final int T_TXT = 9;
    public static final int T_ZIP = 10;
}
