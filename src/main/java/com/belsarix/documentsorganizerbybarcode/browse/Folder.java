/*
 * Keeps a file browser's current location as a stack of path segments whose first entry is a
 * storage card's label, lists or searches that location on background threads into an item list
 * the UI reads, sorts it, and handles selection, thumbnails, new folders, renames and unzipping.
 * Navigation calls (openFolder, goBack, goToPathSegment, refresh, search) edit the segment stacks,
 * recompute sort settings, clear the selection, notify the listener and start a ListFilesThread or
 * SearchThread. Each thread runs a synchronized load, refresh or search method and then a
 * synchronized end method that restores scroll or redraws. Because those methods all lock the
 * Folder itself, a listing and a search run one after the other, never at once. buildPath turns
 * the first segment into a card's path through _cards, so init must run before anything is listed.
 */
package com.belsarix.documentsorganizerbybarcode.browse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.StatFs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Folder {
	

	/**
	 * Sort codes that sortItems maps to comparators; SORT_NONE (-1) matches no case, so sortItems
	 * leaves the list in the order it was filled, which is how search results keep their discovery
	 * order.
	 */
	public final static int SORT_NONE = -1;
	public final static int SORT_NAME_AZ = 0;
	public final static int SORT_NAME_ZA = 1;
	public final static int SORT_SIZE_AZ = 2;
	public final static int SORT_SIZE_ZA = 3;
	public final static int SORT_DATE_AZ = 4;
	public final static int SORT_DATE_ZA = 5;
	

	/**
	 * Used both to split a path into segments and to join them back, and also between used and
	 * total size in a card's size text.
	 */
	public static final String DIR_DIV = "/";
	
	/**
	 * Three parallel lists with one entry per segment: the segment name, the scroll position of
	 * the parent list when this segment was opened, and the folder name to highlight on returning.
	 * Every push and pop touches all three so their indexes stay aligned; entry 0 is a card label,
	 * not a folder name.
	 */
	private ArrayList<String> 		_dirsPath = new ArrayList<String>();
	private ArrayList<Integer> 		_dirsScroll = new ArrayList<Integer>();
	private ArrayList<String> 		_dirsName = new ArrayList<String>();
	
	
	/**
	 * Built in init; createItem and recognizeFile read its icon indexes, so a listing before init
	 * throws and the listing's catch block ends it.
	 */
	private IconManager				_icons = null;
	/**
	 * Held weakly so this object does not keep an Activity or other Context alive.
	 */
	private WeakReference<Context>	_contextRef = null;
	
	
	/**
	 * The list the UI draws; loading fills this list in place, while a refresh builds a new list
	 * and assigns it here in one step.
	 */
	private ArrayList<Item>  		_items = new ArrayList<Item>();
	/**
	 * Guards every change and read of the listed items, which the list and search threads fill
	 * while the UI draws and selects them.
	 */
	private final Object			_itemsLock = new Object();
	private FolderListener			_listener = null;
	
	
	/**
	 * Set when a thread starts and nulled by the matching end method; isLoading reports on the
	 * list thread only.
	 */
	private ListFilesThread			_listThread = null;
	private SearchThread			_searchThread = null;
	
	
	/**
	 * When false, createItem skips files that File.isHidden reports as hidden.
	 */
	protected boolean				_showHidden = true;
	/**
	 * Turned on by buildPath or resetSortSettings when a segment is named DCIM in any case, and
	 * set directly by sortBySize and sortByDate.
	 */
	protected boolean				_useDateSort = false;
	
	/**
	 * Starts at name A–Z; searchFilesPrv sets it to -1 so results are not re-sorted.
	 */
	protected int					_sortOrder = SORT_NAME_AZ;
	
	/**
	 * One comparator of each kind, reused by every sortItems call.
	 */
	protected CompAZ				_comparatorAZ = new CompAZ();
	protected CompZA				_comparatorZA = new CompZA();
	protected CompSizeAZ			_comparatorSizeAZ = new CompSizeAZ();
	protected CompSizeZA			_comparatorSizeZA = new CompSizeZA();
	protected CompDateAZ			_comparatorDateAZ = new CompDateAZ();
	protected CompDateZA			_comparatorDateZA = new CompDateZA();
	
	
	/**
	 * -1 means skip restoring the scroll after a load (set by openFolder); endOfListFilesThread
	 * turns a negative value into 0 after a refresh. The name, when set, is the folder to
	 * highlight once the list is loaded.
	 */
	private int						_scrollToRestore = 0;	
    private String					_nameToRestore = null;
    
    
	/**
	 * Its queue is cleared whenever a new listing or search starts, so pending thumbnails of the
	 * old list are dropped.
	 */
	protected TumbnailManager		_tumbnails = new TumbnailManager();
	
	protected Selection				_selection = new Selection();
	
    
    /**
     * While true the list holds search hits: goBack leaves search mode, and openFolder rebuilds
     * the path from the hit's absolute path.
     */
    protected boolean				_isSearching = false;
    
    
    /**
     * True from the start of searchFilesPrv until endOfSearchFilesThread; goBack and
     * goToPathSegment ignore calls while it is set.
     */
    public boolean					_bussy = false;
    
    /**
     * The query, lowercased by searchFilesPrv; the counter counts hits since the last partial
     * redraw and is shared across all recursion levels of searchDir.
     */
    protected String				_search = null;
    protected int					_searchCounter = 0;
    
    
    /**
     * True when the list shows storage cards rather than the contents of a folder.
     */
    public boolean 					_isRoot = false;
    
    /**
     * Filled by loadSDCards; code that reads its length expects that to have run first.
     */
    protected SDCard[]              _cards = null;   
    

    
    public Folder(FolderListener listener) {
    	_listener = listener;
    }
    

    
    /**
     * Detaches both listeners; background threads that finish later check _listener for null and
     * skip their callbacks.
     */
    public void clearListeners() {
    	_listener = null;
    	_tumbnails.setListener(null);
    }
    
    
    public void setTumbnailListener(TumbnailManager.TumbnailListener listener) {
    	_tumbnails.setListener(listener);
    }
    
    
    
    /**
     * A null context clears only this object's reference; the thumbnail manager keeps whatever
     * context it had.
     */
    public void setContext(Context context) {
    	_contextRef = null;
    	if (context==null) return;
    	_contextRef = new WeakReference<Context>(context);
    	_tumbnails.setContext(context);
    }
    
    
    
    
    protected Context getContext() {
    	if (_contextRef==null) return null;
    	return _contextRef.get();    	
    }
    
    
    
    
    /**
     * The order matters: the context is stored first, then icons are built, then cards are read,
     * since listing needs both icons and cards.
     */
    public void init(Context context) {
    	setContext(context);
    	_icons = new IconManager(context);
    	loadSDCards(context);
    }
    
    

    
    
    
    /**
     * Empties the segment stack, which buildPath then treats as the card level.
     */
    private void clearPath() {
    	_dirsPath.clear();
        _dirsScroll.clear();
        _dirsName.clear();
        synchronized (_itemsLock) { _items.clear(); }
    }
    
    
    
    
    
    /**
     * Splits on "/" into segments, each with scroll 0 and no name to restore; for example
     * "SD/DCIM/Camera" gives the three segments SD, DCIM and Camera. Java's split drops trailing
     * empty strings and keeps a leading one, so "/a" gives an empty first segment. A null path
     * leaves the stack empty, which shows the card list.
     */
    public void setPath(String path) {
    	clearPath();
    	if (path==null) return;

    	try {
    		String[] folders = path.split(DIR_DIV);
	    	if (folders == null) return;
	    	
	    	for (String f : folders) {
	    		_dirsPath.add(f);
    			_dirsScroll.add(0);
    			_dirsName.add(null);
	    	}
    	}
    	catch (Throwable t) {}
    }
    
    
    
    
    
    /**
     * Null at the card level or when the first segment matches no card label; otherwise an
     * absolute path ending in "/".
     */
    public String getPath() {    	    	
    	return buildPath();
    }
    
    
    
    
    
    /**
     * Starts a refresh that builds the new list aside, so the old list stays on screen until the
     * new one is assigned.
     */
    public synchronized void refreshFiles() {
    	try {
    		_tumbnails.clearQueue();
    		_listThread = new ListFilesThread(true);
    		_listThread.start();
    	}
    	catch (Throwable t) { }
    }
    
    
    
    
    /**
     * Starts a full load, which empties the list first so the UI watches it fill.
     */
    public synchronized void loadFiles() {
        try {
        	_tumbnails.clearQueue();
            _listThread = new ListFilesThread(false);
            _listThread.start();
        }
        catch (Throwable t) { }
    }
    

    
    

    
    /**
     * Runs on the list thread after loading ends. After a refresh a -1 scroll becomes 0 so the
     * view is always positioned; after a load a -1 (set by openFolder) skips restoreScroll. The
     * name is highlighted after the scroll is restored, then a redraw is posted.
     */
    protected synchronized void endOfListFilesThread(boolean bRefresh) {
    	try {
	    	_listThread = null;
	    	    	
	    	if (_listener != null) {
	    		if (bRefresh && _scrollToRestore < 0) _scrollToRestore = 0;
	    		
	    		if (_scrollToRestore >= 0) _listener.restoreScroll(_scrollToRestore);
	    		if (_nameToRestore != null) restoreHitItemByName();
	    		_listener.postRedraw();
	    	}
	    	
	    	System.gc();
    	}
    	catch (Throwable t) { }
    }
    
    
    
    

    /**
     * Runs on the list thread. It clears the list and resets the scroll, then lists the current
     * folder, or the cards when buildPath returns null. A missing or unreadable folder leaves the
     * list empty.
     */
    public synchronized void loadFilesPrv() {
    	try {
	    	_isRoot = false;
	    	synchronized (_itemsLock) { _items.clear(); }
	    	
	    	if (_listener != null) _listener.resetScroll();    	
	    	
	    	String path = buildPath();
	    	if (path == null) { loadCards(); return; }
	    	
	    	File folder = new File(path);
	    	if (folder == null) return;
	    	
	    	if (folder.exists() == false) return;
	
	    	String[] fileNames = folder.list();
	    	if (fileNames == null) return;
	    	
	    	// redraw the partially loaded list every 100 items
	    	int redrawCounter = 0;
	        for (String name : fileNames) {
	        	createItem(path, name, _items);
	        	
	        	redrawCounter++;
	        	if (redrawCounter > 100) {
	        		if (_listener != null) {	
			        	sortItems(_items);
		        		_listener.postRedraw();
	        		}
	        		
	        		redrawCounter = 0;
	        	}
	        }
	        
	        
	        // Final sort covering the items added since the last partial redraw.
	        sortItems(_items);
    	}
    	catch (Throwable t) {
    		t.printStackTrace();
    	}
    }
    
    
    
    
    
    
    /**
     * Runs on the list thread. Unlike loadFilesPrv it fills a separate list and swaps it in only
     * when done, so the UI keeps the old items meanwhile; a missing or unreadable folder swaps in
     * an empty list. At the card level it falls back to clearing and rebuilding the card list in
     * place.
     */
    public synchronized void refreshFilesPrv() {
    	try {
	    	_isRoot = false;
	    	
	    	String path = buildPath();
	    	if (path == null) {
	    		synchronized (_itemsLock) { _items.clear(); }
	    		if (_listener != null) _listener.resetScroll();    	
	    		loadCards();
	    		return;
	    	}
	    	
	    	ArrayList<Item> newList = new ArrayList<Item>();
	    	
	    	
	    	File folder = new File(path);
	    	if (folder.exists() == false) {
	    		_items = newList;
	    		return;
	    	}
	
	        String[] fileNames = folder.list();
	        if (fileNames == null) {
	    		_items = newList;
	        	return;
	        }

	        
	        for (String name : fileNames) {
	        	createItem(path, name, newList);
	        }
	        
	        
	        sortItems(newList);
	        _items = newList;
	        
	        
	        // Lets the thumbnail manager match its work to the swapped-in list.
	        _tumbnails.updateTumbnailAfterRefresh(_items);
    	}
    	catch (Throwable t) {
    		t.printStackTrace();
    	}
    }
    
    
    

    /**
     * Re-reads the cards each time the card level is shown, so their sizes are current, then adds
     * one folder item per card.
     */
    private void loadCards() {
    	loadSDCards(getContext());
    	_isRoot = true;
    	int count = _cards.length;
    	for (int i = 0; i < count; i++) createCardItem(i);
    }
    

    
    
    /**
     * A card becomes a folder item whose name is the card label, so opening it pushes a segment
     * that getStoragePath resolves. The size text is used over total in GB: a 32.0 GB card with
     * 12.5 GB free shows "19.5/32GB" (decimal sign per locale); a card whose size is 0 shows "-".
     */
    private void createCardItem(int index) {
    	try {
	    	SDCard card = _cards[index];
	    	Item item = new Item();
	    	item._name = card._name;
	    	item._path = card._path;
	    	item._type = Item.T_FOLDER;
	    	item._iconIndex = _icons._folder;
	    	
	    	double size = getCardSize(index);
	    	if (size > 0) {
	    		double avail = getCardAvailableSize(index);	    		
	    		// Despite the name this is the used space, total minus available.
	    		double totalSize = size - avail;	    		
	    		NumberFormat nf = NumberFormat.getInstance();
		    	nf.setMaximumFractionDigits(1);
		    	
		    	String szSize = nf.format(totalSize) + DIR_DIV + nf.format(size); 
		    	item._sizeText = szSize + "GB";
	    	}
	    	else item._sizeText = "-";
	    	
	    	synchronized (_itemsLock) { _items.add(item); }
    	}
    	catch (Throwable t) {}
    }
    
    
    
    
    /**
     * Ignores a null or empty query. resetSortSettings picks name A–Z in search mode, though
     * searchFilesPrv then switches to -1 for the search itself.
     */
    public void search(String value) {
    	if (value == null) return;
    	if (value.length() <= 0) return;
    	
    	_search = value;
    	
    	_isSearching = true;
    	
    	resetSortSettings();
        
        _selection.clear();
        	        
        searchFiles();
    }


    
    
    /**
     * Posts a redraw as soon as the thread starts, before any results are in.
     */
    public synchronized void searchFiles() {
    	try {
    		_tumbnails.clearQueue();

    		_searchThread = new SearchThread();
    		_searchThread.start();
    		
    		if (_listener != null) _listener.postRedraw();
    	}
    	catch (Throwable t) { }
    }
    
    
    
    
    
    
    /**
     * Clearing _bussy here lets goBack and goToPathSegment work again.
     */
    protected synchronized void endOfSearchFilesThread() {
    	try {
    		_bussy = false;
    		_searchThread = null;
    		
    		if (_listener != null) _listener.postRedraw();
    		
    		System.gc();
    	}
    	catch (Throwable t) { }
    }
	
	
	
	
    
    
    /**
     * Runs on the search thread. It sets the sort to -1 and tells the listener, so the sortItems
     * calls here and in searchDir leave hits in the order found. It lowercases the query once so
     * searchDir can compare against lowercased names, then searches from the current folder down;
     * at the card level buildPath is null and nothing is searched.
     */
    public synchronized void searchFilesPrv() {
    	try {
	    	if (_search == null) return;

	    	_sortOrder = -1;
	    	if (_listener != null) _listener.sortChanged(_sortOrder);
	    	
	    	_search = _search.toLowerCase();	    	
	    	
	    	_searchCounter = 0;
	    	_bussy = true;

	    	synchronized (_itemsLock) { _items.clear(); }
	    	if (_listener != null) _listener.resetScroll();    	
	    	
	    	String path = buildPath();
	    	if (path == null) return;
	    	
	    	File folder = new File(path);
	    	searchDir(folder, path);
	    	
	    	sortItems(_items);
    	}
    	catch (Throwable t) {
    		t.printStackTrace();
    	}
    }
    
    
    
    
    
    
    /**
     * Depth-first walk: each entry's lowercased name is tested for the query, and every subfolder
     * is descended into whether or not its own name matched. Because the counter is checked after
     * each entry and only hits increase it, a partial sort and redraw happen after the 21st hit,
     * then after every 21 more.
     */
    private void searchDir(File folder, String path) {
    	try {
	    	String[] fileNames = folder.list();
	    	if (fileNames == null) return;	    		    	
	    	int count = fileNames.length;
	    	
	    	String fullPath = path + DIR_DIV;
	    	File subFolder = null;
	    	String subPath = null;
	    	String name = null;
	    	for (int i = 0; i < count; i++) {
	    		name = fileNames[i];
	    		subPath = fullPath + name;
	    		subFolder = new File(subPath);
	    		
	    		if (name.toLowerCase().contains(_search)) {
	    			createItem(fullPath, fileNames[i], _items);
	    			
	    			_searchCounter++;	    			
	    		}
	    		    		
	    		
	    		if (subFolder.isDirectory()) searchDir(subFolder, subPath);
	    		
	    		
	    		if (_searchCounter > 20) {
	    			_searchCounter = 0;
	    				
	    			if (_listener != null) {	
				        sortItems(_items);
	            		_listener.postRedraw();
	    			}
	    		}
	    	}
	    	
	    		    	
	    	sortItems(_items);
    	}
    	catch (Throwable t) {
    		t.printStackTrace();
    	}
    }
     
	
	
	
    
    
    
	/**
	 * Builds an absolute path from the card path of segment 0 plus the other segments, each
	 * followed by "/": segments Internal, DCIM, Camera with card Internal at /mnt/a give
	 * "/mnt/a/DCIM/Camera/". Returns null for an empty stack or an unknown card label. As a side
	 * effect it turns on date sorting when any segment after the first is DCIM; it never turns it
	 * off.
	 */
	private String buildPath() {
        StringBuilder sb = new StringBuilder();
        
        int count = _dirsPath.size();
        if (count <= 0) return null;
                        
        String start = _dirsPath.get(0);                
        String path = getStoragePath(start);
        if (path == null) return null;
        
        sb.append(path);
        sb.append(DIR_DIV);
        
        
        String folder = null;
        
        for (int i = 1; i < count; i++) {
        	folder = _dirsPath.get(i);
        	if (_useDateSort == false) {
        		if (folder.compareToIgnoreCase("DCIM") == 0) this._useDateSort = true;
        	}
        	
        	sb.append(folder);
        	sb.append(DIR_DIV);
        }
        
        return sb.toString();
    }
    
    
    
    /**
     * Exact, case-sensitive label match; the first matching card wins and null slots are skipped.
     */
    protected String getStoragePath(String storageName) {
    	if (storageName == null) return null;
    	
    	SDCard card = null;
        int count = _cards.length;
        for (int i = 0; i < count; i++) {
        	card = _cards[i];
        	if (card == null) continue;
        	if (card._name.compareTo(storageName) == 0) return card._path; 
        }
        
        return null;
    }
    
    
    
    
    /**
     * Reverse of buildPath: the first card whose path is a prefix of the given path swaps that
     * prefix for its label, so with card SD at /mnt/b, "/mnt/b/Docs/x" becomes "SD/Docs/x". The
     * order of _cards decides which card wins when paths nest, and a path under no card is
     * returned unchanged.
     */
    public String getCardNamePath(String path) {
    	if (path == null) return null;
    	if (path.length() <= 0) return null;
    	
    	SDCard card = null;
        int count = _cards.length;
        for (int i = 0; i < count; i++) {
        	card = _cards[i];
        	if (card == null) continue;
        	
        	if (path.startsWith(card._path)) {
        		String restPath = path.substring(card._path.length());
        		return card._name + restPath;
        	}
        }        
        
        return path;
    }
    
    
    
    
    /**
     * In search mode only name A–Z is set. Otherwise the DCIM flag is recomputed from every
     * segment, including the first: entering a DCIM path switches to newest-first date order,
     * leaving one while sorted by date falls back to name A–Z, and in any other case the current
     * order is kept.
     */
    protected void resetSortSettings() {
    	if (_isSearching) {
    		_sortOrder = SORT_NAME_AZ;
    		return;
    	}
    	
    	boolean wasDateSort = _useDateSort;
    	_useDateSort = false;
    	
    	int dirsCount = _dirsPath.size();
    	// _useDateSort was just set false, so this test is true only when date sorting was on
    	// before.
    	if (dirsCount <= 0) {
    		if (_useDateSort != wasDateSort) {        		
        		if (_sortOrder == SORT_DATE_AZ || _sortOrder == SORT_DATE_ZA) _sortOrder = SORT_NAME_AZ;        	
        	}
    		return;
    	}
    	
    	
    	
    	String folder = null;
    	for (int i = 0; i < dirsCount; i++) {
    		folder = _dirsPath.get(i);
    		if (folder == null) continue;
    		
    		if (_useDateSort == false) {
        		if (folder.compareToIgnoreCase("DCIM") == 0) {
        			this._useDateSort = true;
        			break;
        		}
        	}    		
    	}
    	
    	
    	if (_useDateSort != wasDateSort) {
    		if (_useDateSort == false) {        		
        		if (_sortOrder == SORT_DATE_AZ || _sortOrder == SORT_DATE_ZA) _sortOrder = SORT_NAME_AZ;        		
        	}
    		else _sortOrder = SORT_DATE_ZA;
    	} 
    }
    
    
    
    
    
    /**
     * parentDir must end with "/", since the path is plain concatenation. Folders get the folder
     * icon and no size or date. Files get an extension from the last dot, lowercased and dot
     * included ("a.tar.GZ" gives ".gz", a name with no dot gives null), then type, size, date and
     * size text.
     */
    private void createItem(String parentDir, String fileName, ArrayList<Item> items) {    	
    	if (fileName==null || parentDir == null) return;
    	
    	String fullPath = parentDir + fileName;
    	
	    File file = new File(fullPath);
	    if (file.isHidden() && _showHidden==false) return;
    	
    	Item item = new Item();
    	item._name = fileName;
    	item._path = fullPath;
    	item._type = Item.T_FILE;

         
        if (file.isDirectory()) {
         	item._type = Item.T_FOLDER;
         	item._iconIndex = this._icons._folder;
         }
         else {
         	item._type = Item.T_FILE;
         	
         	String ext = null;
         	
         	int i = fileName.lastIndexOf('.');
         	if (i >= 0) {
         		ext = fileName.substring(i);
         		if (ext != null) ext = ext.toLowerCase();
         	}
         	
         	item._ext = ext;
         	
         	recognizeFile(item);
         	
         	long size = file.length();
         	item._size = size;
         	
         	item._date = file.lastModified();
         	         	
         	// Size text picks the first unit below 300: 500000 bytes is 488.3 KB, not below 300,
         	// so it becomes 0.48 MB and shows "0.5MB".
         	float s = (float)size / 1024.0f;
         	if (s < 300.0f) {        		
        		NumberFormat nf = NumberFormat.getInstance();        		
        		nf.setMaximumFractionDigits(1);         		
         		item._sizeText = nf.format(s) + "KB"; 
         	} 
         	else {
         		s = s / 1024.0f;
         		if (s < 300.0f) {        		
             		NumberFormat nf = NumberFormat.getInstance();             		
             		nf.setMaximumFractionDigits(1);
             		item._sizeText = nf.format(s) + "MB"; 
             	}
         		else {
         			s = s / 1024.0f;
             		NumberFormat nf = NumberFormat.getInstance();
             		nf.setMaximumFractionDigits(1);
             		item._sizeText = nf.format(s) + "GB";         			 
         		}
         	}
         }
         
         // Added under the lock because items may be the list the UI is reading.
         synchronized (_itemsLock) { items.add(item); }
    }
    
    
    
    
    
    /**
     * Starts from the plain file icon and keeps it when the extension is null or unknown;
     * otherwise the first group with an exact match on the lowercased extension sets both type and
     * icon.
     */
    private void recognizeFile(Item item) {
    	if (item == null) return;
    	
    	item._iconIndex = _icons._file;
    	
    	String ext = item._ext;
    	if (ext == null) return;
    	
    	if (ext.compareTo(".jpg")==0 || ext.compareTo(".jpeg")==0 ||
    		ext.compareTo(".png")==0 || ext.compareTo(".tif")==0 ||
    		ext.compareTo(".bmp")==0 || ext.compareTo(".tiff")==0 ||
    		ext.compareTo(".gif")==0 || ext.compareTo(".webp")==0) {
    		item._type = Item.T_PICTURE;
    		item._iconIndex = _icons._image;
    		return;
    	}
    	
    	if (ext.compareTo(".pdf")==0) {
    		item._type = Item.T_PDF;
    		item._iconIndex = _icons._pdf;
    		return;
    	}
    	
    	if (ext.compareTo(".mp3")==0 || ext.compareTo(".wav")==0 ||
    		ext.compareTo(".xtab")==0 || ext.compareTo(".mid")==0 ||
    		ext.compareTo(".ogg")==0) {
    		item._type = Item.T_MUSIC;
    		item._iconIndex = _icons._music;
    		return;
    	}
    	
    	if (ext.compareTo(".doc")==0 || ext.compareTo(".docx")==0) {
    		item._type = Item.T_DOC;
    		item._iconIndex = _icons._doc;
    		return;
    	}
    	
    	if (ext.compareTo(".xls")==0 || ext.compareTo(".xlsx")==0 ||
    		ext.compareTo(".csv")==0) {
    		item._type = Item.T_EXCEL;
    		item._iconIndex = _icons._excel;
    		return;
    	}
    	
    	if (ext.compareTo(".avi")==0 || ext.compareTo(".mpeg")==0 ||
    		ext.compareTo(".mp4")==0 || ext.compareTo(".mpg")==0) {
    		item._type = Item.T_MOVIE;
    		item._iconIndex = _icons._video;
    		return;
    	}
    	
    	if (ext.compareTo(".ppt")==0 || ext.compareTo(".pptx")==0) {
    		item._type = Item.T_PPT;
    		item._iconIndex = _icons._ppt;
    		return;
    	}
    	
    	if (ext.compareTo(".txt")==0) {
    		item._type = Item.T_TXT;
    		item._iconIndex = _icons._txt;
    		return;
    	}
    	
    	if (ext.compareTo(".zip")==0) {
    		item._type = Item.T_ZIP;
    		item._iconIndex = _icons._zip;
    		return;
    	}
    }
    
    
    
    
    /**
     * Sort codes with no comparator, such as -1 during search, leave the list as it is; the sort
     * itself holds the lock so the UI never reads a half-sorted list.
     */
    private void sortItems(ArrayList<Item> items) {
    	if (items == null) return;
    	
    	Comparator<Item> comp = null;
    	
    	switch (_sortOrder) {
    		case SORT_NAME_AZ:
    			comp = _comparatorAZ;
    			break;
    			
    		case SORT_NAME_ZA:
    			comp = _comparatorZA;
    			break;
    			
    		case SORT_SIZE_AZ:
    			comp = _comparatorSizeAZ;
    			break;
    			
    		case SORT_SIZE_ZA:
    			comp = _comparatorSizeZA;
    			break;
    			
    		case SORT_DATE_AZ:
    			comp = _comparatorDateAZ;
    			break;
    			
    		case SORT_DATE_ZA:
    			comp = _comparatorDateZA;
    			break;
    	}
    	
    	if (comp == null) return;
    	
    	synchronized (_itemsLock) { Collections.sort(items, comp); }
    }
    
    
    
    
    public int getSort() { return _sortOrder; }
    
    
    
    public boolean isNameSort() {
    	if (_sortOrder == SORT_NAME_AZ) return true;
    	if (_sortOrder == SORT_NAME_ZA) return true;
    	 
    	return false;
    }
    
    
    
    
    /**
     * True for name and date orders; false for size orders and for -1 during a search.
     */
    public boolean mayDrawImageDatesSort() {
    	if (_sortOrder == SORT_NAME_AZ) return true;
   	 	if (_sortOrder == SORT_NAME_ZA) return true;
   	 	if (_sortOrder == SORT_DATE_AZ) return true;
   	 	if (_sortOrder == SORT_DATE_ZA) return true;
    	
    	return false;
    }
    
    
    
    
    
    /**
     * Stores the order and re-sorts the current list at once; the listener is not told.
     */
    public void setSort(int value) {
    	_sortOrder = value;
    	
    	sortItems(_items);
    }
    
    
    
    
    public int getItemsCount() {
    	if (_items == null) return 0;
    	synchronized (_itemsLock) { return _items.size(); }
    }
    
    
    
    
    
    /**
     * Returns null for any index outside the list, so the UI can ask while a thread is shrinking
     * or refilling it.
     */
    public Item getItem(int i) {    	
    	if (i < 0) return null;
    	if (_items == null) return null;    	
    	synchronized (_itemsLock) {
    		if (i >= _items.size()) return null;
    	
    		return _items.get(i);
    	}
    }
    
    
    
    
    
    /**
     * Ignored while a search thread runs. In search mode it leaves search, restores name A–Z if
     * the order was -1, and refreshes the current folder at scroll 0. Otherwise it pops the last
     * segment, taking that segment's saved scroll and name so the parent list returns to where it
     * was with the folder just left highlighted; popping the only segment shows the card list.
     */
    public void goBack() {
    	if (_bussy) return;
    	
    	if (_isSearching) {
    		_isSearching = false;
    		
    		if (_sortOrder == -1) _sortOrder = SORT_NAME_AZ;
    		if (_listener != null) _listener.sortChanged(_sortOrder);
    		
    		refresh(0, true);
    		return;
    	}
    	
    	
    	   	
    	if (_dirsPath == null) return;
    	
    	_scrollToRestore = 0;
    	
    	
    	
    	
    	int count = _dirsPath.size();
    	if (count <= 0) return;
    	
    	_scrollToRestore = _dirsScroll.get(count - 1);
    	_nameToRestore = _dirsName.get(count - 1);
    	
    	_dirsPath.remove(count - 1);
    	_dirsScroll.remove(count - 1);
    	_dirsName.remove(count - 1);

    	resetSortSettings();
    	
        _selection.clear();
    	
    	if (_listener != null) _listener.folderChanged();
    	
    	loadFiles();
    }
    
    
    
    
    /**
     * Keeps the first i segments, where i must be below the current count; i = 0 shows the card
     * list. The restore values come from the last segment removed, the child of the target: with
     * A, B, C and i = 1, C and then B are removed, so the scroll is A's when B was opened and the
     * name to highlight is B.
     */
    public void goToPathSegment(int i) {
    	if (_bussy) return;
    	
    	if (_dirsPath == null) return;
    	if (i < 0) return;
    	
    	try {
    		
	    	_scrollToRestore = 0;
	    	
	    	int count = _dirsPath.size();
	    	if (count <= 0) return;
	    	if (i >= count) return;
	    	
	    	// drop the trailing segments until only i remain
	    	count = _dirsPath.size();
	    	while (count > i) {
	    		
	        	_scrollToRestore = _dirsScroll.get(count - 1);
	        	_nameToRestore = _dirsName.get(count - 1);
	        	
	        	_dirsPath.remove(count - 1);
	        	_dirsScroll.remove(count - 1);
	        	_dirsName.remove(count - 1);
	        	
	        	count = _dirsPath.size();
	    	}
	    	
	    	resetSortSettings();
	    		    	
	    	_selection.clear();
	        	    	
	    	if (_listener != null) _listener.folderChanged();
	    	
	    	loadFiles();
    	}
    	catch (Throwable t) { t.printStackTrace(); }
    }
    
    
    
    
    
    /**
     * Only folder items open. The -1 scroll makes endOfListFilesThread skip the scroll restore
     * after loading. A normal open pushes the folder with the caller's current scroll and the
     * folder's own name, so a later goBack can return to this spot.
     */
    public void openFolder(Item item, int lastScrollPosition) {
    	if (item == null) return;
    	if (item._type != Item.T_FOLDER) return;
    	
    	
    	_scrollToRestore = -1;
    	_nameToRestore = null;
    	if (_listener != null) _listener.resetScroll();
    	
    	if (_isSearching) {
	    	try {
	    		// A search hit is reached by rebuilding the path, from its card's name on, from its
	    		// absolute path.
	    		setPath(getCardNamePath(item._path));
	    		
	    		resetSortSettings();
		    	
		        _selection.clear();    		
		        
		        _isSearching = false;
	    	    	
		    	if (_listener != null) _listener.folderChanged();
		    	
		    	loadFiles();
	    	}
	    	catch (Throwable t) { }
	    	
	    	return;
    	}
    	
    	
    	
    	
    	_dirsPath.add(item._name);
    	_dirsScroll.add(lastScrollPosition);
    	_dirsName.add(item._name);

    	resetSortSettings();
    	
        _selection.clear();
    	
    	if (_listener != null) _listener.folderChanged();
    	
    	loadFiles();
    }
    
    
    
    
    
    /**
     * In search mode the search runs again only when listIsChanged is true; otherwise the folder
     * is refreshed with the old list kept visible, and the given scroll is restored afterwards.
     */
    public void refresh(int scrollPosition, boolean listIsChanged) {
    	_scrollToRestore = scrollPosition;
        _nameToRestore = null;        
        
        _selection.clear();        
    	
        if (_isSearching) { 
       	 	if (listIsChanged) searchFiles();
       	 	return;
        }
          
        if (_listener != null) _listener.folderChanged();
    	
    	refreshFiles();
    }
    
    
    
    
    
    public int getPathSegmentsCount() {
    	if (_dirsPath == null) return 0;
    	return _dirsPath.size();
    }
    
    
    
    
    
    public String getPathSegment(int i) {
    	if (_dirsPath == null) return null;
    	if (i < 0) return null;
    	if (i >= _dirsPath.size()) return null;
    	
    	return _dirsPath.get(i);
    }
    
    
    
    
    
    public Drawable getIcon(int index) {    	
    	if (_icons == null) return null;
    	return _icons.getIcon(index);
    }
    
    
    
    public int getBackIconIndex() {    	
    	if (_icons == null) return -1;
    	return _icons._back;
    }
    
    
    
    
    
    public int getIconWidth() { 
    	if (_icons == null) return 0;   	
    	return _icons._iconWidth;
    }
    
    
    
    
    public int getIconHeight() {   
    	if (_icons == null) return 0; 
    	return _icons._iconHeight;
    }
    
    
    
    
    
    /**
     * Search mode can always go back; otherwise any segment, the card label included, allows going
     * back.
     */
    public boolean canGoBack() {
    	if (_isSearching) return true;
    	
    	if (_dirsPath == null) return false;
    	
    	return _dirsPath.size() > 0;
    }
    
    
    
    
    /**
     * Only the list thread counts; a running search does not make this true.
     */
    public boolean isLoading() {
    	return this._listThread != null;
    }
    
    
    
    
    

    
    
    /**
     * Finds the first folder item whose name matches exactly; a file with the same name is passed
     * over, and nothing happens if no folder matches.
     */
    protected void restoreHitItemByName() {
    	if (_listener == null) return;
    	if (_nameToRestore == null) return;
    	
    	try {    		    		
	    	int count = _items.size();
	    	int index = -1;
	    	Item item = null;
	    	for (int i = 0; i < count; i++) {
	    		item = _items.get(i);
	    		if (item == null) continue;
	    		
	    		if (item._type != Item.T_FOLDER) continue;
	    		if (item._name == null) continue;
	    		
		    	if (item._name.compareTo(_nameToRestore) == 0) {
		    		index = i;
		    		break;
		    	}
	    	}    	
	    	if (index < 0) return;
	    	
	    	_listener.restoreHitItemIndex(index);
    	}
    	catch (Throwable t) { }
    }
    
    
    
    
    
    
    /**
     * Starts the thumbnail manager only when its isQueueFull reports true.
     */
    public void loadTumbnails() {
    	if (_tumbnails.isQueueFull() == false) return;
    	
    	_tumbnails.start();
    }
    
    
    
    
    
    public Bitmap getTumbnail(Item item) {
    	return _tumbnails.getTumbnail(item);
    }
    
    
    
    
    
    public void markMustLoadTumbnail(Item item) {
    	_tumbnails.addToQueue(item, false);
    }
    
    
    
    
    
    public void setTumbnailSize(int width, int height) {
    	_tumbnails.setTumbnailSize(width, height);
    }
    
    
    
    
    public void clearTumbnailsQueue() {
    	try { _tumbnails.clearQueue(); }
    	catch (Throwable t) { }
    }
    
    

    
    
    
    /**
     * Case-insensitive, so "docs" is reported as listed when "Docs" is in the list.
     */
    public boolean isNameListed(String name) {
    	if (name == null) return false;
    	
    	try {
            if (_items == null) return false;
            
            synchronized (_itemsLock) {
                int count = _items.size();
                Item item = null;
                for (int i = 0; i < count; i++) {
                	item = _items.get(i);
                	if (item == null) continue;
                    if (name.compareToIgnoreCase(item._name) == 0) return true;
                }
            }
    	}
    	catch (Throwable t) {}
    	
    	return false;
    }
    
    
    
    
    
    /**
     * Creates the folder only inside an existing current folder and only if the name is not
     * already taken. It then resets the scroll and reloads, and the given scroll and the new name
     * are restored once loading ends.
     */
    public void makeNewFolder(String name, int scrollPosition) {
    	if (name == null) return;
    	
    	try {	    	
	    	String path = buildPath();
	    	if (path == null) return;
	    	
	    	File folder = new File(path);
	    	if (folder == null) return;
	    	
	    	if (folder.exists() == false) return;
	    	
	    	String folderName = path + name + DIR_DIV;
	    	folder = new File(folderName);
	    	
	    	if (folder.exists()) return;
	    	folder.mkdir();
	    	
	    	_scrollToRestore = scrollPosition;
	        _nameToRestore = name;
	    	
	        if (_listener != null) _listener.resetScroll();
	    	loadFiles();
    	}
    	catch (Throwable t) { }
    }
    
    
    
    
    
    
    public void rename(String dir, String oldName, String newName) {
    	if (dir == null) return;
    	if (oldName == null) return;
    	if (newName == null) return;
    	
    	try {
            File oldFile = new File(dir, oldName);
            File newFile = new File(dir, newName);
            
            // A name that is taken, or a folder without write access, renames nothing.
            if (!oldFile.renameTo(newFile)) return;
            
            // For a file the listener gets the new and old absolute paths; for a folder both
            // entries of the array stay null.
            if (_listener != null) {
            	String[] paths = new String[2];
            	if (newFile.isDirectory() == false) {
            		paths[0] = newFile.getAbsolutePath();
            		paths[1] = oldFile.getAbsolutePath();
            	}
            	_listener.notifyMTP(paths);
            }
            
            System.gc();
    	}
    	catch (Throwable t) {}
    }
    
    
    
    
    public boolean useDateSort() { return this._useDateSort; }
    
    
    
    
    
    /**
     * Clears the date flag so the date-based default is not chosen again, then sorts smallest
     * first.
     */
    public void sortBySize() {
    	this._useDateSort = false;
    	setSort(SORT_SIZE_AZ);
    }
    
    
    
    
    /**
     * Sets the date flag and sorts newest first.
     */
    public void sortByDate() {
    	this._useDateSort = true;
    	setSort(SORT_DATE_ZA);
    }
    
    
    
    
    public boolean isSelectionVisible() { return _selection._visible; }    
    
    
    
    
    public int getSelectedItemsCount() {
    	return _selection.getItemsCount();
    }
    
    
    
    
    
    public String getSelectedItemPath(int index) {
    	if (_selection == null) return null;
    	
    	return _selection.getItemPath(index);
    }
    
    
    
    
    
    public boolean canSendSelection() {
    	return _selection.canBeSend();
    }
    
    
    
    
    
    /**
     * True only for exactly one selected item of zip type; any exception while checking gives
     * false.
     */
    public boolean canUnzipSelection() {
    	try {
    		if (_selection.getItemsCount() != 1) return false;
    		
    		Item item = _selection._items.get(0);
    		if (item == null) return false;
    		
    		if (item._type != Item.T_ZIP) return false;
    	}
    	catch (Throwable t) { return false; }
    	
    	return true;
    }
    
    
    
    
    public void cancelSelection() {
    	_selection.clear();
    }
    
    
    
    
    public void selectAll() {
        synchronized (_itemsLock) { _selection.addAll(_items); }
    }
    
    
    
    
    
    /**
     * Toggles the item's selection according to its _selected flag; out-of-range indexes are
     * ignored.
     */
    public void selectItem(int index) {
    	if (index < 0) return;
    	if (_items == null) return;
    	Item item;
    	synchronized (_itemsLock) {
    		if (index >= _items.size()) return;
    		item = _items.get(index);
    	}
    	if (item._selected) _selection.remove(item);
    	else _selection.add(item);
    }
    
    
    
    
    public Selection getSelection() { return _selection; }
    
    
    
    
    /**
     * Reads the first selected item, so it expects the selection to hold at least one item.
     */
    public String getSelectedItemName() {
    	if (_selection._items == null) return null;
    	
    	Item item = _selection._items.get(0);
    	if (item == null) return null;
    	
    	return item._name;
    }
    
    
    
    /**
     * Returns the folder of the first selected item with its trailing "/": "/a/b/c.pdf" gives
     * "/a/b/". A path with no "/" gives null.
     */
    public String getSelectedItemPath() {
    	if (_selection._items == null) return null;
    	
    	Item item = _selection._items.get(0);
    	if (item == null) return null;
    	
    	String path = item._path;
    	if (path == null) return null;
    	
    	int p = path.lastIndexOf(DIR_DIV);
    	if (p < 0) return null;
    	return path.substring(0, p + 1);
    }
    
    
    
    /**
     * Slots for null selection entries stay null; an empty selection gives null rather than an
     * empty array.
     */
    public String[] getSelectedItemsPaths() {
    	if (_selection._items == null) return null;
    	
    	int count = _selection._items.size();
    	if (count <= 0) return null;
    	
    	String[] arr = new String[count];
    	
    	Item item = null;
    	for (int i = 0; i < count; i++) {    		
    		item = _selection._items.get(i);
    		if (item == null) continue;
    		
    		arr[i] = item._path;
    	}
    	
    	return arr;
    }
    
    
    
    /**
     * Each slot is built with the Item(Item) constructor; null entries leave null slots.
     */
    public Item[] cloneSelectedItems() {
    	if (_selection._items == null) return null;
    	
    	int count = _selection._items.size();
    	if (count <= 0) return null;
    	
    	Item[] arr = new Item[count];
    	
    	Item item = null;
    	for (int i = 0; i < count; i++) {
    		item = _selection._items.get(i);
    		if (item == null) continue;
    		
    		arr[i] = new Item(item);
    	}
    	
    	return arr;
    }
    
    
    
    
    
    /**
     * Works only while the selection is shown and holds exactly one zip item, and extracts it into
     * the current folder.
     */
    public void fastUnzip() {
    	if (_selection._visible == false) return;
    	
    	if (_selection.getItemsCount() != 1) return;
    	
    	Item item = _selection._items.get(0);
    	if (item == null) return;
    	if (item._type != Item.T_ZIP) return;
    	
    	String path = getPath();
    	if (path == null) return;
    	unzip(path, item);
    }
    
    
    
    
    /**
     * Extracts into a new folder named after the archive minus its last extension, for example
     * scan.zip into scan, or scan_1, scan_2 and so on when those exist. A name whose only dot is
     * the first character keeps its full name. The method stops if the folder cannot be created.
     */
    public void unzip(String toDir, Item item) {
    	if (toDir == null) return;
    	if (item == null) return;
    	
    	try {
	    	if (item._type != Item.T_ZIP) return;
	    	
	    	
	    	String name = item._name;
	    	String parent = null;
	    	String dirPath = null;
	    	int i = name.lastIndexOf('.');
	    	if (i > 0) {
	    		parent = name.substring(0, i);
	    		dirPath = toDir + DIR_DIV + parent;
	    	}
	    	else dirPath = toDir + DIR_DIV + name;	    	
	    			
			File folder = new File(dirPath);
			
			// pick a free folder name: name, name_1, name_2, ...
			i = 1;
			String newPath = dirPath;
			while (folder.exists()) {
				newPath = dirPath + "_" + i;
				folder = new File(newPath);
				i++;
			}
	    			
			boolean res = folder.mkdirs();
			if (res == false) return;
			
			// The trailing separator keeps a sibling such as scan_10 from passing the prefix test
			// for base scan_1.
			String basePath = folder.getCanonicalPath() + File.separator;
			
			FileInputStream fin = new FileInputStream(item._path);
		    ZipInputStream zin = new ZipInputStream(fin);
		    
		    try {
                ZipEntry ze = zin.getNextEntry();
                byte[] buffer = new byte[50000];
                BufferedOutputStream outStrem = null;
                FileOutputStream buffout = null;
                while (ze != null) {
                	// entries that would land outside the target folder are skipped
                	File target = new File(newPath + DIR_DIV + ze.getName());
                	// Resolves the entry against the target folder and skips any entry whose
                	// canonical path falls outside it.
                	if (!target.getCanonicalPath().startsWith(basePath)) {
                		ze = zin.getNextEntry();
                		continue;
                	}
                	
                	if (ze.isDirectory()) {
                		File dir = new File(newPath + DIR_DIV + ze.getName());
                		dir.mkdirs();
                	}
                	else {
	                	try {
	                		// an archive need not list the folders that its files sit in
	                		target.getParentFile().mkdirs();
		                	buffout = new FileOutputStream(newPath + DIR_DIV + ze.getName());
		                	outStrem = new BufferedOutputStream(buffout);
			                
			                int read = 0;
			                do {
			                    read = zin.read(buffer);
			                    if (read>0) outStrem.write(buffer, 0, read);
			                }
			                while (read>0);
	                	}
	                	catch (Throwable t) { t.printStackTrace(); }
	                	
		                // Closing the entry after a failed write lets the loop go on to the next
		                // entry.
		                zin.closeEntry();
		                
		                if (outStrem != null) outStrem.close();
		                if (buffout != null) buffout.close();
                	} 
                	
                	ze = zin.getNextEntry(); 
                }
		    }
		    catch (Throwable t) { t.printStackTrace(); }
		    		        
	        zin.close();
    	}
    	catch (Throwable t) { t.printStackTrace(); }

        System.gc();
    }
    
    
    
    
    
    
    
    
    
    
    //*************** SDCARD ***************
    
    
    
    
    
    protected static class SDCard {
    	protected String	_path = null;
    	protected String 	_name = null;
    	/**
    	 * Both in GB, filled by initSize; they stay 0 if StatFs fails, which createCardItem shows
    	 * as "-".
    	 */
    	protected double 	_size = 0;
    	protected double	_available = 0;

    	
    	
    	/**
    	 * Multiplies block counts by block size and divides by 2^30: 7,812,500 blocks of 4096
    	 * bytes are 32,000,000,000 bytes, about 29.8 GB.
    	 */
    	public void initSize() {
    		try {
	    		StatFs fs = new StatFs(_path);	            
	            long blockSize = fs.getBlockSize();
	            
	            // sizes are kept in GB
	            double blocks = fs.getBlockCount();
	            _size = blocks * blockSize;
	            _size = _size / 1073741824.0f;
	            
	            blocks = fs.getAvailableBlocks();
	            _available = blocks * blockSize;
	            _available = _available / 1073741824.0f;
    		}
    		catch (Throwable t) { t.printStackTrace(); }
    	}
    }
    
    
    
    
    
    /**
     * Replaces _cards on every call with one entry per storage found by CardReader, using its
     * labels and paths at the same index. If filling fails partway, the new array keeps null
     * slots, which the lookups skip.
     */
    protected void loadSDCards(Context context) {
    	try {
	    	CardReader reader = new CardReader();
	    	reader.findStorageOptions(context);
	    	int count = reader.count;
	    	
	    	_cards = new SDCard[count];
	    	
	    	for (int i = 0; i < count; i++) {
	    		SDCard card = new SDCard();
	    		card._name = reader.labels[i];
	    		card._path = reader.paths[i];
	    		card.initSize();
	    		_cards[i] = card;
	    	}
	    	
	    	System.gc();
    	}
    	catch (Throwable t) {}
    }
    
    
    
    
    
    /**
     * Returns 0 for a bad index or when the cards have not been loaded.
     */
    public double getCardSize(int index) {
		if (index < 0) return 0;
		
		try {
			if (index >= _cards.length) return 0;        	
			return _cards[index]._size;
		}
		catch (Throwable t) {}		
		
		return 0;
	}
	
	
	
	
    
	public double getCardAvailableSize(int index) {
		if (index < 0) return 0;
		
		try {
			if (index >= _cards.length) return 0;        	
			return _cards[index]._available;
		}
		catch (Throwable t) {}		
		
		return 0;
	}
	
	
	
	
	
	
	
	
	/**
	 * Runs the refresh or load and then always calls endOfListFilesThread, even after an
	 * exception, so _listThread is cleared and the listener hears about it.
	 */
	protected class ListFilesRunnable implements Runnable {
		
	    private boolean _bRefresh = false;

	    
	    protected ListFilesRunnable(boolean bRefresh) {
	    	this._bRefresh = bRefresh;
	    }

	    
        @Override
        public void run() {
            try {
                if (_bRefresh) refreshFilesPrv();
                else loadFilesPrv();
            }
            catch (Throwable t) {}
	          
            endOfListFilesThread(_bRefresh);
        }
    }

    
    
    
    protected class ListFilesThread extends Thread {

        public ListFilesThread(boolean bRefresh) {
            super(new ListFilesRunnable(bRefresh));
        }

    }
    
    
    
    
    
    
    /**
     * Runs the search and then always calls endOfSearchFilesThread, so _bussy is cleared even if
     * the search throws.
     */
    protected class SearchRunnable implements Runnable {
		
	    public SearchRunnable() {}
	    
        @Override
        public void run() {
            try { searchFilesPrv(); }
            catch (Throwable t) {}
	          
            endOfSearchFilesThread();
        }
    }
    
    
    
    protected class SearchThread extends Thread {

        public SearchThread() {
            super(new SearchRunnable());
        }

    }
    
	
	
    
    
    
    /**
     * Folders come before files, then names in case-insensitive A–Z order; null items and null
     * names sort last.
     */
    protected static class CompAZ implements Comparator<Item> {
        @Override
        public int compare(Item item1, Item item2) {
        	if (item1 == null) return 1;
        	if (item2 == null) return -1;
        	
        	if (item1._type == Item.T_FOLDER) {
        		if (item2._type != Item.T_FOLDER) return -1;
        	}
        	else {
        		if (item2._type == Item.T_FOLDER) return 1;
        	}
        	
        	String s1 = item1._name;
        	String s2 = item2._name;
        	if (s1 == null) return 1;
        	if (s2 == null) return -1;
        	
        	return s1.compareToIgnoreCase(s2);
        }
    }  

    
    
    
    /**
     * Folders still come first; only the name order is reversed.
     */
    protected static class CompZA implements Comparator<Item> {
        @Override
        public int compare(Item item1, Item item2) {
        	if (item1 == null) return 1;
        	if (item2 == null) return -1;
        	
        	if (item1._type == Item.T_FOLDER) {
        		if (item2._type != Item.T_FOLDER) return -1;
        	}
        	else {
        		if (item2._type == Item.T_FOLDER) return 1;
        	}
        	
        	String s1 = item1._name;
        	String s2 = item2._name;
        	if (s1 == null) return 1;
        	if (s2 == null) return -1;
        	
        	return s2.compareToIgnoreCase(s1);
        }
    }  

    
    
    
    
    /**
     * Folders come first and are ordered by name A–Z, since they carry no size; files follow,
     * smallest first.
     */
    protected static class CompSizeAZ implements Comparator<Item> {
        @Override
        public int compare(Item item1, Item item2) {
        	if (item1 == null) return 1;
        	if (item2 == null) return -1;
        	
        	if (item1._type == Item.T_FOLDER) {
        		if (item2._type != Item.T_FOLDER) return -1;
        		
        		String s1 = item1._name;
            	String s2 = item2._name;
            	if (s1 == null) return 1;
            	if (s2 == null) return -1;
            	
            	return s1.compareToIgnoreCase(s2);
        	}
        	else {
        		if (item2._type == Item.T_FOLDER) return 1;
        	}
        	
        	if (item1._size > item2._size) return 1;
        	if (item1._size < item2._size) return -1;
        	
        	return 0;
        }
    }
    
    
    
    
    
    /**
     * Folders come first, still in name A–Z order; files follow, largest first.
     */
    protected static class CompSizeZA implements Comparator<Item> {
        @Override
        public int compare(Item item1, Item item2) {
        	if (item1 == null) return 1;
        	if (item2 == null) return -1;
        	
        	if (item1._type == Item.T_FOLDER) {
        		if (item2._type != Item.T_FOLDER) return -1;
        		
        		String s1 = item1._name;
            	String s2 = item2._name;
            	if (s1 == null) return 1;
            	if (s2 == null) return -1;
            	
            	return s1.compareToIgnoreCase(s2);
        	}
        	else {
        		if (item2._type == Item.T_FOLDER) return 1;
        	}
        	
        	if (item1._size > item2._size) return -1;
        	if (item1._size < item2._size) return 1;
        	
        	return 0;
        }
    }
    
    
    
    
    /**
     * Folders come first by name A–Z; files follow, oldest modification time first.
     */
    protected static class CompDateAZ implements Comparator<Item> {
        @Override
        public int compare(Item item1, Item item2) {
        	if (item1 == null) return 1;
        	if (item2 == null) return -1;
        	
        	if (item1._type == Item.T_FOLDER) {
        		if (item2._type != Item.T_FOLDER) return -1;
        		
        		String s1 = item1._name;
            	String s2 = item2._name;
            	if (s1 == null) return 1;
            	if (s2 == null) return -1;
            	
            	return s1.compareToIgnoreCase(s2);
        	}
        	else {
        		if (item2._type == Item.T_FOLDER) return 1;
        	}
        	
        	if (item1._date > item2._date) return 1;
        	if (item1._date < item2._date) return -1;
        	
        	return 0;
        }
    }
    
    
    
    
    
    /**
     * Folders come first by name A–Z; files follow, newest modification time first.
     */
    protected static class CompDateZA implements Comparator<Item> {
        @Override
        public int compare(Item item1, Item item2) {
        	if (item1 == null) return 1;
        	if (item2 == null) return -1;
        	
        	if (item1._type == Item.T_FOLDER) {
        		if (item2._type != Item.T_FOLDER) return -1;
        		
        		String s1 = item1._name;
            	String s2 = item2._name;
            	if (s1 == null) return 1;
            	if (s2 == null) return -1;
            	
            	return s1.compareToIgnoreCase(s2);
        	}
        	else {
        		if (item2._type == Item.T_FOLDER) return 1;
        	}
        	
        	if (item1._date > item2._date) return -1;
        	if (item1._date < item2._date) return 1;
        	
        	return 0;
        }
    }
    
    
    
    
    
    
    /**
     * postRedraw, resetScroll, restoreScroll, sortChanged and restoreHitItemIndex are called from
     * the list and search threads as well as the caller's thread, so implementations must cope
     * with being called off the UI thread.
     */
    public interface FolderListener {    	
    	void folderChanged();
    	void postRedraw();
    	void resetScroll();
    	void restoreScroll(int scroll);
    	void restoreHitItemIndex(int index);
    	void sortChanged(int sort);
    	
    	
    	void notifyMTP(String path);
    	void notifyMTP(String[] paths);
    }
}
