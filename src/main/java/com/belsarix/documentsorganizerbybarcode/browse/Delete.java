/*
 * Deletes the files and folders of a Selection and reports their paths to a DeleteListener.
 * deleteSelection removes a lone file at once on the caller's thread. Any other selection is
 * copied into a new Delete, whose DeleteThread runs deletePrv and then endOfDeleteThread, which
 * calls onDeleteFinish and passes the item paths to notifyMTP. Folders are emptied depth-first
 * before they are removed, because File.delete fails on a non-empty directory.
 */
package com.belsarix.documentsorganizerbybarcode.browse;

import java.io.File;
import java.util.ArrayList;

/**
 * Selection of items
 * specialized for delete.
 */
public class Delete {
	protected ArrayList<Item> _items = new ArrayList<Item>();
	protected DeleteListener _listener = null;
	private DeleteThread _deleteThread = null;

	
	
	public interface DeleteListener {
		public void onDeleteFinish();
		public void onDeleteError();
		public void notifyMTP(String[] s);
	}
	
	
	protected Delete() {
	}
	
	protected void setListener(DeleteListener listener) {
		_listener = listener;
	}
	
	
	
	protected void setItems(final Selection selection) {
		// The list is cleared first, so a reused instance never keeps items from an earlier
		// selection; null entries are dropped here.
		_items.clear();
		
		if (selection == null)
			return;
		
		if (selection._items == null)
			return;
		
		final int length = selection._items.size();
		Item item = null;
		
		for (int i = 0; i < length; ++i) {
			item = selection._items.get(i);
			
			if (item == null)
				continue;
			
			_items.add(item);
		}
	}
	
	
	protected synchronized void start() {
		try {
			_deleteThread = new DeleteThread();
			_deleteThread.start();
		} catch(Throwable t) {
		}
	}
	
	protected class DeleteThread extends Thread {
		public DeleteThread() {
			super(new DeleteRunnable());
		}
	}
	
	protected class DeleteRunnable implements Runnable {
		@Override
		public void run() {
			try {
				deletePrv();
			} catch (Throwable t) {
			}

			endOfDeleteThread();
		}
	}
	
	/**
	 * End of delete thread.
	 */
	protected synchronized void endOfDeleteThread() {
		try {
			_deleteThread = null;
			if (_listener != null)
				_listener.onDeleteFinish();
			// On this path the listener is told the deletion has finished before it receives the
			// paths.
			notifyMTPOnDelete(_listener, _items);
			System.gc();
		} catch(Throwable t) {
		}
	}
	
	
    public synchronized void deletePrv() {
    	try {
    		if (_items == null)
    			return;
    		
    		final int length = _items.size();
    		
    		for (int i = 0; i < length; ++i)
    			deleteItem(_items.get(i));
    	} catch(Throwable t) {
    		t.printStackTrace();
    	}
    }
	
    
    public static void deleteSelection(final Selection selection,
    		final DeleteListener listener) {
		if (selection == null)
			return;
		try {
			// A single non-folder item is deleted on the calling thread, and the listener hears of
			// it only when the delete succeeds. A failed delete is not reported. Any other size,
			// including an empty selection, goes to the background thread.
			if (selection._items.size() == 1) {
				Item item = selection._items.get(0);
				
				// type 0 is a folder
				if (item._type != Item.T_FOLDER) {
					if (deleteFile(item)) {
						if (listener != null) {
							notifyMTPOnDelete(listener, selection._items);
							listener.onDeleteFinish();
						}
					}
					return;
				}
			}
			
			Delete d = new Delete();
			d.setListener(listener);
			d.setItems(selection);
			d.start();
				
		} catch (Throwable t) {
			t.printStackTrace();
		}
    }
	
	
	protected static boolean deleteItem(final Item item) {
		if (item == null)
			return false;
		
		try {
			return item._type == Item.T_FOLDER ?
					deleteFolder(item) : deleteFile(item);
		} catch (Throwable t) {
			return false;
		}
	}
	
	
	protected static boolean deleteFile(final Item item) {
		if (item == null)
			return false;
		
		if (item._type == Item.T_FOLDER)
			return false;
		
		String s = item._path;
		
		if (s == null)
			return false;
		
		return (new File(s)).delete();
	}
	
	protected static boolean deleteFolder(final Item item) {
		if (item == null)
			return false;
		
		if (item._type != Item.T_FOLDER)
			return false;
		
		String path = item._path;
		
		if (path == null)
			return false;
		
		// The trailing slash lets child paths be built by concatenation, e.g. "/docs/a" becomes
		// "/docs/a/" and then "/docs/a/scan.pdf".
		path = path + "/";
		
		File folder = new File(path);
		
		if (!folder.exists())
			return false;
		
		String[] list = folder.list();
		
		// list() returns null when the path is not a directory or cannot be read, so a plain
		// delete is tried instead.
		if (list == null)
			return folder.delete();
		
		String pathToCheck = null;
		File fileToCheck = null;
		for (String element : list) {
			pathToCheck = path + element;
			
			fileToCheck = new File(pathToCheck);
			
			if (fileToCheck.isDirectory())
				deleteDirAndMembers(fileToCheck, pathToCheck);
			else
				fileToCheck.delete();
		}
		
		// Only the result for the folder itself is returned; if any child survived, this delete
		// fails because the folder is not empty.
		return folder.delete();
	}
	
	/**
	 * Works the same way as deleteFolder but starts from a File and skips the existence check. The
	 * results of nested calls are ignored, so the final delete decides the outcome.
	 */
	protected static boolean deleteDirAndMembers(final File folder,
			final String parentPath) {
		String path = parentPath + "/";
		String[] list = folder.list();
		
		if (list == null)
			return folder.delete();
		
		String pathToCheck = null;
		File fileToCheck = null;
		for (String element : list) {
			pathToCheck = path + element;
			
			fileToCheck = new File(pathToCheck);
			
			if (fileToCheck.isDirectory())
				deleteDirAndMembers(fileToCheck, pathToCheck);
			else
				fileToCheck.delete();
		}
		
		return folder.delete();
	}
	
	protected static void notifyMTPOnDelete(final DeleteListener listener, final ArrayList<Item> items) {
		if (listener == null)
			return;
		
		if (items == null)
			return;
		
		try {
			final int length = items.size();
			if (length <= 0)
				return;
			
			// The array is sized to all items, so the slot of a null item stays null in what the
			// listener receives.
			String[] s = new String[length];
			
			Item item = null;
			for (int i = 0; i < length; ++i) {
				item = items.get(i);
				
				if (item == null)
					continue;
				
				s[i] = item._path;
			}
			
			listener.notifyMTP(s);
			
		} catch(Throwable t) {
		}
	}

}
