/*
 * Builds small bitmaps for picture and movie items on a background thread and keeps at most 150 of
 * them, tying each one to its item through the item's _tumbnailIndex. Items enter a shared queue
 * through addToQueue, and start or addToQueue launch a TumbnailsThread. That thread holds this
 * manager's monitor while createTumbsPrv walks the queue, buffers results three at a time and
 * merges them into _tumbs; endOfCreateTumbs then empties the queue, clears _thread and notifies
 * the listener. Without a context set through setContext, images are decoded straight from their
 * files.
 */
package com.belsarix.documentsorganizerbybarcode.browse;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TumbnailManager
{
	// interface listenera, ktoremu budeme hlasit tumbnail
	public static interface TumbnailListener
	{
		/**
		 * Called from the worker thread at the end of each run, not on the UI thread.
		 */
		public void redraw();
	}
	
	/**
	 * Cap on _tumbs. mergeNewTumbnails drops the oldest entries beyond it.
	 */
	protected static final int MAX_TUMBNAILS = 150;
	// arraylist bitmap thumbnailov
	protected ArrayList<TumbInfo> _tumbs = new ArrayList<TumbInfo>();	
	// arraylist poloziek, ktore chceme vykreslit, teda na ktore chceme mat thumbnail
	protected ArrayList<Item> _queue = new ArrayList<Item>();	
	
	/**
	 * Size of the batch buffer. createTumbsPrv merges into _tumbs each time the buffer fills.
	 */
	protected static final int NEW_TUMBS_SIZE = 3;
	
	protected Bitmap []_newTumbs = new Bitmap[NEW_TUMBS_SIZE];
	protected Item []_newTumbsItems = new Item[NEW_TUMBS_SIZE];
	protected int _newTumbsSize = 0; 
		
	protected int _tumbnailWidth = 10;
	protected int _tumbnailHeight = 10;
	
	protected TumbnailListener _listener = null;
	
	private TumbnailsThread _thread = null;
	private BitmapFactory.Options _opts = new BitmapFactory.Options();
	/**
	 * Held through a weak reference, so getContext returns null once the context has been
	 * collected.
	 */
	private WeakReference<Context> _contextRef = null;

	public void setContext(Context context)
	{
		_contextRef = null;
		if(context == null)
		{
			return;
		}
		_contextRef = new WeakReference<Context>(context);
	}
	protected Context getContext()
	{
		if(_contextRef == null)
		{
			return null;
		}
		return _contextRef.get();
	}
	
	protected void setListener(TumbnailListener listener)
	{
		_listener = listener;
	}	
	// prida thumbnail do queue
	public void addToQueue(Item item, boolean startNow)
	{
		if(item == null)
		{
			return;
		}
		// A queue above 100 is dropped whole before adding. Otherwise a repeat of the same
		// reference is ignored. The thread starts here only when startNow is set, none is running
		// and more than 10 items are queued; start() also handles smaller queues.
		// The worker thread reads and clears the queue too, so it is changed under its lock.
		synchronized(_queue)
		{
			int size = _queue.size();
			//vycistime
			if(size > 100)
			{
				clearQueue();
			}
			// kontrola duplikatov
			else
			{
				for(int i=0; i<size; i++)
				{
					Item it = _queue.get(i);
					if(it == item)
					{
						return;
					}
				}
			}
			_queue.add(item);
		}
		if(!startNow)
		{
			return;
		}
		if(_thread != null)
		{
			return;
		}
		if(_queue.size() <= 10)
		{
			//startujeme uloh az pri 10
			return;
		}
		// Example: with no thread running and an 11th item just queued, this call launches the
		// worker.
		createTumbs();		
	}
	// vycisti queue
	public void clearQueue()
	{
		synchronized(_queue)
		{
			_queue.clear();
		}
	}
	// kvoli velkosti
	public void setTumbnailSize(int width, int height)
	{
		_tumbnailWidth = width;
		_tumbnailHeight = height;
	}
	
	/**
	 * Only T_PICTURE and T_MOVIE produce a bitmap; every other type yields null. createTumbsPrv
	 * still stores that null, so such items get an index whose bitmap is null.
	 */
	protected Bitmap createTumbnail(Context context, Item item)
	{
		if(item == null)
		{
			return null;
		}
		if(item._type == Item.T_PICTURE)
		{
			return createImageTumbnail(context, item._path, item);			
		}
		if(item._type == Item.T_MOVIE)
		{
			return createVideoTumbnail(item._path);
		}
		return null;		
	}
	
	protected Bitmap createImageTumbnail(Context context, String path, Item item)
	{
		if(path == null)
		{
			return null;
		}		
		Bitmap bmp = null;
		// Any file larger than 22,000 bytes gets sample size 5, for example a file of 30,000
		// bytes. A file of 22,000 bytes or less is decoded with sample size 1.
		int insample = 1;
		if(item._size > 22 * 1000)
		{
			insample = 5;
		}
		else if(item._size > 500 * 1000)
		{
			insample =20;
		}
		else if(item._size > 1 * 1000000)
		{
			insample =30;
		}		
		
		String exactPath = path;
		boolean hasThumbFile = false;
		if(context != null)
		{
			// A MediaStore mini thumbnail is already small, so it is decoded with sample size 1.
			String thumbPath = TumbnailManager.getThumbnailPath(context, path);		
			if(thumbPath != null)
			{
				exactPath =thumbPath;
				insample = 1;
				hasThumbFile = true;
			}
		}	
		_opts.inJustDecodeBounds = false;
		_opts.inSampleSize = insample;
		
		if(hasThumbFile)
		{
			// skusime s vyssim insample ak sa nepodari s 1
			bmp = null;
			try
			{
				bmp = BitmapFactory.decodeFile(exactPath, _opts);
			}
			catch(Throwable th)
			{
				
			}
			// If the thumbnail file cannot be decoded, the original file is decoded instead, with
			// the size-based sample size computed again.
			if(bmp == null)
			{
				if(item._size > 22 * 1000)
				{
					insample = 5;
				}
				else if(item._size > 500 * 1000)
				{
					insample =20;
				}
				else if(item._size > 1 * 1000000)
				{
					insample =30;
				}	
				_opts.inSampleSize = insample;
				bmp = BitmapFactory.decodeFile(path, _opts);
			}
		}
		else
		{			
			bmp = BitmapFactory.decodeFile(exactPath, _opts);
		}
		if(bmp == null)
		{
			return null;
		}
		// Scales and centre-crops the decoded bitmap to the configured size, then recycles the
		// full decode.
		Bitmap thumbBmp = ThumbnailUtils.extractThumbnail(bmp, _tumbnailWidth, _tumbnailHeight);
		bmp.recycle();
		return thumbBmp;
	}
	
	protected Bitmap createVideoTumbnail(String path)
	{
		if(path == null)
		{
			return null;
		}
		Bitmap bmp = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);			
		if(bmp == null)
		{
			return null;
		}
		Bitmap resized  = ThumbnailUtils.extractThumbnail(bmp, _tumbnailWidth, _tumbnailHeight);
		bmp.recycle();
		return resized;
	}
	
	// zacne vytvarat thumbnaily
	public void start()
	{
		// Does nothing while a thread exists or while the queue is empty. Unlike addToQueue, it
		// starts the worker for any non-empty queue.
		if(_thread != null)
		{
			return;
		}
		if(_queue.size() <= 0)
		{
			return;
		}
		createTumbs();
	}
	
	// vytvori thumbnaily
	protected synchronized void createTumbs()
	{
		// The worker's run holds this same monitor for its whole life. A call made while an
		// earlier worker is still working therefore blocks until that worker finishes.
		try
		{
			if(_queue.size() <= 0)
			{
				return;
			}
			
			_thread = new TumbnailsThread();
			_thread.start();
			
		}
		catch(Throwable th1)
		{		
			
		}
	}
	
	protected void createTumbsPrv()
	{
		try
		{
			resetNewTumbs();
			Context context = getContext();
			// The queue size is read under the queue lock on every pass. Items queued while this
			// loop runs are still processed if they arrive before it ends.
			for(int i=0; ; i++)
			{
				Item item;
				synchronized(_queue)
				{
					if(i >= _queue.size())
					{
						break;
					}
					item = _queue.get(i);
				}
				if(item == null)
				{
					continue;
				}
				Bitmap thumbnail = createTumbnail(context, item);			
				// Null bitmaps are buffered too, so every non-null queued item receives a slot.
				addToNewTumbs(item,thumbnail);
				try
				{
					Thread.sleep(5);				
				}
				catch(Throwable th)
				{
					
				}			
				if(_newTumbsSize >= _newTumbs.length)
				{
					mergeNewTumbnails();
				}
			}	
			// Merges whatever is left in a partly filled buffer. Example: with 8 items, two full
			// batches of 3 were merged inside the loop, and the last 2 are merged here.
			mergeNewTumbnails();
			
		}
		catch(Throwable th)
		{
		
		}
	}
	
	// pridanie novovtvorenych tumbnailov do _tumbs
	protected void mergeNewTumbnails()
	{
		// Example: 149 stored thumbnails plus 3 new ones give 152, so 2 are removed. The first two
		// entries lose their index, the remaining 147 are renumbered 0 to 146, and the new ones
		// get 147 to 149.
		if(_newTumbsSize <= 0)
		{
			return;
		}
		int oldSize = _tumbs.size();
		int wholeSize = _newTumbsSize + oldSize;
		int toAdd = _newTumbsSize;
		// Maximalne mnozstvo thumbov
		int to_remove = 0;
		if(wholeSize > MAX_TUMBNAILS)
		{
			to_remove = wholeSize - MAX_TUMBNAILS;
			wholeSize = wholeSize - to_remove;
		}
		// odstrani ak tu nie je miesto
		if(to_remove > 0)
		{
			ArrayList<TumbInfo> tumbs_new = new ArrayList<TumbInfo>(wholeSize);
			// Evicted items are reset to -1 so that their index no longer points into the rebuilt
			// list.
			for(int i=0; i<to_remove; i++)
			{
				TumbInfo tumbToRemove = _tumbs.get(i);
				if(tumbToRemove == null)
				{
					continue;
				}
				// tento tumb chceme vyhodit ale item uz nemusi byt v _items!!! teda zaindexujeme ho teraz!
				if(tumbToRemove._item == null)
				{
					continue;
				}				
				// tento by sme mohli vyhodit
				tumbToRemove._item._tumbnailIndex = -1;				
			}
			int addSize = 0;			
			int indexAkt = to_remove;
			// Survivors are copied in order and their items renumbered, because every position
			// shifts down by to_remove. Entries with no item are dropped.
			while(indexAkt < oldSize)
			{
				TumbInfo th = _tumbs.get(indexAkt);
				if(th != null)
				{
					if(th._item != null)
					{
						tumbs_new.add(th);
						th._item._tumbnailIndex = addSize;
						addSize++;
					}
				}
				indexAkt++;
			}
			int addAkt = 0;
			while(addAkt < toAdd)
			{
				TumbInfo newTumb = new TumbInfo();
				newTumb._item = _newTumbsItems[addAkt];
				newTumb._tumb = _newTumbs[addAkt];
				if(newTumb._item != null)
				{				
					tumbs_new.add(newTumb);
					newTumb._item._tumbnailIndex = addSize;
					addSize++;
				}
				addAkt++;
			}
			_tumbs = tumbs_new;
		}
		else
		{
			int indexAkt = 0;
			while(indexAkt < toAdd)
			{
				TumbInfo newTumb = new TumbInfo();
				newTumb._item = _newTumbsItems[indexAkt];
				newTumb._tumb = _newTumbs[indexAkt];
				if(newTumb._item != null)
				{
					_tumbs.add(newTumb);
					newTumb._item._tumbnailIndex = oldSize;		
					oldSize++;
				}
				indexAkt++;
			}
		}		
		// the buffer is free again for the next group
		resetNewTumbs();
	} 
	
	public Bitmap getTumbnail(Item item)
	{
		if(item == null)
		{
			return null;
		}
		
		// An index can be stale, for example on a copy made with Item(Item), which carries the
		// index but is a different object. The identity check below returns null in that case.
		int index = item._tumbnailIndex;
		if(index < 0)
		{
			return null;
		}
		if(index >= _tumbs.size())
		{
			return null;
		}
		TumbInfo tumbInfo = _tumbs.get(index);
		if(tumbInfo == null)
		{
			return null;
		}
		if(tumbInfo._item != item)
		{
			return null;
		}	
		return tumbInfo._tumb;
	}
	
	// updatne co je mozne udrzat
	// po refreshnuti adaptera napr. po narvatni novych poloziek, chceme udrzat stary tumbnail
	protected void updateTumbnailAfterRefresh(ArrayList<Item> items)
	{
		// Used after a list reload creates new Item objects. A new item whose path matches a
		// stored entry takes over that entry's index and becomes its item, so getTumbnail's
		// identity check passes for it. This costs one comparison per item per stored thumbnail.
		if(items == null)
		{
			return;
		}
		try
		{
			if(_tumbs == null)
			{
				return;
			}
			int tumbSize = _tumbs.size();
			if(tumbSize <= 0)
			{
				return;
			}
			int itemsSize = items.size();
			for(int i=0; i<itemsSize; i++)
			{
				Item item = items.get(i);
				if(item == null)
				{
					continue;
				}
				for(int k=0; k<tumbSize; k++)
				{
					TumbInfo ti = _tumbs.get(k);
					if(ti == null)
					{
						continue;
					}
					if(item.isEqualTo(ti._item))
					{
						item._tumbnailIndex = ti._item._tumbnailIndex;
						ti._item = item;						
					}
				}
			}
		}
		catch(Throwable th)
		{
			
		}
	}
	
	protected void endOfCreateTumbs()
	{
		try
		{
			// Runs on the worker thread even when createTumbsPrv failed. Clearing the queue here
			// drops any items added after the loop's last size check.
			clearQueue();
			_thread = null;
			if(_listener != null) 
			{
				_listener.redraw();
			}
			System.gc();
		}
		catch(Throwable th)
		{
			
		}
	}	
	
	protected void addToNewTumbs(Item item, Bitmap tumb)
	{
		// Precondition: _newTumbsSize is below NEW_TUMBS_SIZE. createTumbsPrv keeps this rule by
		// merging as soon as the buffer fills.
		_newTumbs[_newTumbsSize] = tumb;
		_newTumbsItems[_newTumbsSize] = item;
		_newTumbsSize++;
	}
	
	protected void resetNewTumbs()
	{
		int size = _newTumbs.length;
		_newTumbsSize = 0;
		for(int i=0; i<size; i++)
		{
			_newTumbs[i] = null;
			_newTumbsItems[i] = null;
		}
	}
	
	public boolean isQueueFull()
	{
		if(_queue == null)
		{
			return false;
		}
		return _queue.size() > 0;
	}
	
	/**
	 * Looks up the image's MediaStore ID by its exact file path, then queries the mini thumbnail
	 * stored for that ID and returns its file path. Every error is caught. An unmatched path makes
	 * the ID read fail, so the result is null whenever either lookup finds nothing.
	 */
	public static String getThumbnailPath(Context context, String filePath)
    {
        try
        {
            long imageID = 0;

            String thumbnailPath = null;

            ContentResolver contentResolver = context.getContentResolver();
            String[] cursorBildSpalten = { android.provider.MediaStore.Images.Media._ID };

            // ID des Bildes zum Dateipfad suchen
            Cursor cursor = contentResolver.query(
            		android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
            		cursorBildSpalten,
            		MediaStore.Images.Media.DATA + " = ? ", 
            		new String[] {filePath},
            		null);

            if (cursor == null)
            {
                return null;
            }
            try
            {
                int spalteIndexIDBild = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Images.Media._ID);
                cursor.moveToFirst();
                imageID = cursor.getLong(spalteIndexIDBild);
            }
            finally
            {
                cursor.close();
            }

            // Pfad des Mini-Thumbnails lesen
            cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(contentResolver, imageID, MediaStore.Images.Thumbnails.MINI_KIND, null);
            if(cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                thumbnailPath = cursor.getString(cursor.getColumnIndexOrThrow(android.provider.MediaStore.Images.Thumbnails.DATA));
                cursor.close();
            }
            else
            {
            	thumbnailPath = null;
            	if(cursor != null)
            	{
            		cursor.close();
            	}
            }

            return thumbnailPath;
        }
        catch(Throwable th)
        {
        	return null;
        }
    }
	
	/**
	 * Static variant that takes the target size from its callers. It creates fresh decode options
	 * on every call, so it shares no fields with the queued worker. If the MediaStore thumbnail
	 * cannot be decoded, it falls back to the original file at sample size 10.
	 */
	public static Bitmap createImageTumbnail(Context context, String path, int width, int height)
	{
		if(path == null)
		{
			return null;
		}		
		Bitmap bmp = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		String exactPath = path;
		boolean hasThumbFile = false;
		if(context != null)
		{
			String thumbPath = TumbnailManager.getThumbnailPath(context, path);		
			if(thumbPath != null)
			{
				exactPath =thumbPath;				
				hasThumbFile = true;
			}
		}	
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		
		if(hasThumbFile)
		{
			// skusime s vyssim insample ak sa nepodari s 1
			bmp = null;
			try
			{
				bmp = BitmapFactory.decodeFile(exactPath, opts);
			}
			catch(Throwable th)
			{
				
			}
			if(bmp == null)
			{
				
				opts.inSampleSize = 10;
				bmp = BitmapFactory.decodeFile(path, opts);
			}
		}
		else
		{			
			bmp = BitmapFactory.decodeFile(exactPath, opts);
		}
		if(bmp == null)
		{
			return null;
		}
		Bitmap thumbBmp = ThumbnailUtils.extractThumbnail(bmp, width, height);
		bmp.recycle();
		return thumbBmp;
	}
	public static Bitmap createVideoTumbnail(String path, int width, int height)
	{
		if(path == null)
		{
			return null;
		}
		Bitmap bmp = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);			
		if(bmp == null)
		{
			return null;
		}
		Bitmap resized  = ThumbnailUtils.extractThumbnail(bmp, width, height);
		bmp.recycle();
		return resized;
	}
	
	
	/**
	 * Pairs a bitmap with the item it was made for. getTumbnail compares against this item
	 * reference, and updateTumbnailAfterRefresh replaces it.
	 */
	static class TumbInfo
	{
		protected Item _item = null;
		protected Bitmap _tumb = null;
	}
	
	protected class TumbnailsThread extends Thread
	{
		public TumbnailsThread()
		{
			super(new CreateTumbnailsRunnable());
		}	
	}
	
	protected class CreateTumbnailsRunnable implements Runnable
	{
	    public CreateTumbnailsRunnable()
	    {
	    	
	    }
	    @Override
	    public void run()
	    {	   
	    	// Holding the manager's monitor for the whole run makes workers wait for one another
	    	// and for createTumbs.
	    	synchronized(TumbnailManager.this)
	    	{	    	
		    	try
		    	{
		    		createTumbsPrv();	    	
		    	}
		    	catch(Throwable th)
		    	{
		    		
		    	}
		    	endOfCreateTumbs();
	    	}
	    }   
	};
    
}
