package com.belsarix.documentsorganizerbybarcode.browse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Holds the items to copy or move and runs the transfer on a background thread, asking the
 * listener how to handle name clashes.
 */
public class Clipboard {
    public static final int COPY = 0;
    public static final int MOVE = 1;
    
    /**
     * The DONT_ASK answers apply their choice to every later clash in the same run without asking
     * again.
     */
    public static final int DUPLICATE_SKIP = 10;
    public static final int DUPLICATE_OVERWRITE = 11;
    public static final int DUPLICATE_SKIP_DONT_ASK = 12;
    public static final int DUPLICATE_OVERWRITE_DONT_ASK = 13;
    
    
    protected ArrayList<Item> _items = new ArrayList<Item>();
    protected boolean _isFull = false;
    protected ClipListener _listener = null;
    protected int _action = COPY;
    protected String _dstPath = null;
    protected String _srcPath = null;
    private CopyThread _copyThread = null;
    private MoveThread _moveThread = null;
    protected boolean _ask = true;
    protected int _duplicateAction = DUPLICATE_SKIP;

    protected static final int BUFFER_SIZE = 100000;

    
    
    
    public interface ClipListener {
    	public void onCopyStarted();
    	public void onMoveStarted();
    	public void onCopyEnd();
    	public void onMoveEnd();
    	/**
    	 * This is asked for each existing destination until a DONT_ASK answer; any value not
    	 * listed above is treated as DUPLICATE_SKIP.
    	 */
    	public int getActionForDuplicateFile(String fileName);
    	/**
    	 * This receives the paths touched by a finished operation.
    	 */
    	public void notifyMTP(String[] s);
    }
    
    public boolean _isEmpty = true;
    public boolean _working = false;
    public String _currentFile = null;

    
    /**
     * Sets clipboard's listener.
     */
    public void setListener(ClipListener listener) {
    	_listener = listener;
    }
    
    /**
     * Sets clipboard's action to copy.
     */
    public void setActionToCopy() {
    	_action = COPY;
    }
    
    /**
     * Sets clipboard's action to move.
     */
    public void setActionToMove() {
    	_action = MOVE;
    }
    
    /**
     * Gets clipboard's action.
     */
    public int getAction() {
    	return _action;
    }
    
    
    /**
     * Clears clipboard.
     */
    public void clear() {
    	// Only the item list is reset; the source path, action and listener stay.
    	_items.clear();
    	
    	_isEmpty = true;
    }
    
    
    /**
     * Sets clipboard's source path.
     * @param s
     * 		Source path string
     */
    public void setSrcPath(final String s) {
    	_srcPath = s;
    }
    
    /**
     * Adds selection to clipboard.
     * @param selection
     */
    public void addSelection(final Selection selection) {
    	Item item = null;
    	
    	if (selection == null)
    		return;
    	
    	if (selection._items == null)
    		return;
    	
    	final int length = selection._items.size();
    	for (int i = 0; i < length; ++i) {
    		item = selection._items.get(i);

    		addItem(item);
    	}
    	
    	
    	// _isEmpty is cleared whenever the selection had entries, even if all of them were null or
    	// already present.
    	if (length > 0)
    		_isEmpty = false;
    }
    
    /**
     * Adds item to clipboard.
     * @param item
     */
    private void addItem(final Item item) {
		if (item == null)
			return;
		
		final int length = _items.size();
		Item existing = null;
		
		String path = item._path;
		String existingPath = null;
		
		if (path == null)
			return;
		
		for (int i = 0; i < length; ++i) {
			existing = _items.get(i);
			
			existingPath = existing._path;
			if (existingPath == null)
				continue;
			
			// Items are unique by exact path, so a second item with the same path is ignored;
			// items without a path are never added.
			if (path.compareTo(existingPath) == 0)
				return;
		}
		
		_items.add(item);
    }
    
    
    /**
     * Copies clipboard files to the destination path.
     * @param destPath
     */
    public synchronized void copy(final String destPath) {
    	try {
			if (_srcPath == null)
				return;
			
		    _dstPath = destPath;
			if (_dstPath == null)
				return;
			
			// A copy or move onto the source folder is refused; the paths are compared without
			// case.
			if (_srcPath.compareToIgnoreCase(_dstPath) == 0)
				return;
			
			// The transfer runs on a new thread, so this returns before any file is written.
			_copyThread = new CopyThread();
		    _copyThread.start();
    	} catch (Throwable t) {
    	}
	}
    
    /**
	 * Thread that copies clipboard.
	 */
	protected class CopyThread extends Thread {
		public CopyThread() {
			super(new CopyRunnable());
		}
	}
	
	/**
	 * Runnable to copy the selected files.
	 */
	protected class CopyRunnable implements Runnable {
		@Override
		public void run() {
			try {
				// _working stays true until copyPrv returns or throws, and the end step runs in
				// both cases.
				_working = true;
				if (_listener != null)
					_listener.onCopyStarted();
				copyPrv();
			} catch (Throwable t) {
			}
			_working = false;
			endOfCopyThread();
		}
	}
	
	/**
	 * End of copy thread.
	 */
	protected synchronized void endOfCopyThread() {
		try {
			// The MTP paths are sent before onCopyEnd.
			notifyMTPOnCopy();
			_copyThread = null;
			if (_listener != null)
				_listener.onCopyEnd();
			System.gc();
		} catch (Throwable t) {
		}
	}
	
	
	/**
     * Moves clipboard files to the destination path.
     * @param destPath
     */
    public synchronized void move(final String destPath) {
    	try {
			if (_srcPath == null)
				return;
			
		    _dstPath = destPath;
			if (_dstPath == null)
				return;
			
			if (_srcPath.compareToIgnoreCase(_dstPath) == 0)
				return;
			
			_moveThread = new MoveThread();
			_moveThread.start();
    	} catch(Throwable t) {
    	}
	}
    
    /**
	 * Thread that moves clipboard.
	 */
	protected class MoveThread extends Thread {
		public MoveThread() {
			super(new MoveRunnable());
		}
	}
	
	/**
	 * Runnable to move the selected files.
	 */
	protected class MoveRunnable implements Runnable {
		@Override
		public void run() {
			try {
				_working = true;
				if (_listener != null)
					_listener.onMoveStarted();
				movePrv();
			} catch (Throwable t) {
			}
			_working = false;
			endOfMoveThread();
		}
	}
	
	/**
	 * End of move thread.
	 */
	protected synchronized void endOfMoveThread() {
		try {
			notifyMTPOnMove();
			_moveThread = null;
			if (_listener != null)
				_listener.onMoveEnd();
			System.gc();
		} catch(Throwable t) {
		}
	}
	
	
    /**
     * Copies files on current thread (blocking).
     */
    public synchronized void copyPrv() {
    	try {
			Item item = null;

			if (_items == null)
				return;
			
			// Every run starts by asking again with skip as the default, so a DONT_ASK answer
			// lasts only one copy or move.
			_ask = true;
			_duplicateAction = DUPLICATE_SKIP;
			
			final int length = _items.size();
			for (int i = 0; i < length; ++i) {
				item = _items.get(i);
				
				copyItem(item);
			}
    	} catch(Throwable t) {
    		t.printStackTrace();
    	}
    }
    
    /**
     * Moves files on current thread (blocking).
     */
    public synchronized void movePrv() {
    	try {
			Item item = null;

			if (_items == null)
				return;
			
			_ask = true;
			_duplicateAction = DUPLICATE_SKIP;
			
			final int length = _items.size();
			for (int i = 0; i < length; ++i) {
				item = _items.get(i);
				
				moveItem(item);
			}
    	} catch(Throwable t) {
    		t.printStackTrace();
    	}
    }
    
    
	/**
	 * Copies an item.
	 * If item is a file it is copied.
	 * If the item is a folder,
	 * its tree structure and
	 * all its files are copied.
	 * @param item
	 */
	protected void copyItem(final Item item) {
		if (item == null)
			return;
		
		// type 0 is a folder
		if (item._type == Item.T_FOLDER) {
			copyItemFolder(item);
		}
		else {
			File srcFile  = new File(item._path);
			// _dstPath is joined without a separator, so it must end in "/", e.g.
			// "/mnt/sdcard/docs/" + "a.pdf".
			String newFilePath = _dstPath + item._name;
			File dstFile = new File(newFilePath);
			
			_currentFile = item._name;
			
			copyFile(srcFile, dstFile, newFilePath);
		}
	}
	
	
	protected void moveItem(final Item item) {
		if (item == null)
			return;
		
		// type 0 is a folder
		if (item._type == Item.T_FOLDER) {
			moveItemFolder(item);
		}
		else {
			File srcFile  = new File(item._path);
			String newFilePath = _dstPath + item._name;
			File dstFile = new File(newFilePath);
			
			_currentFile = item._name;
			moveFile(srcFile, dstFile, newFilePath);
		}
	}
	
	
	/**
	 * Copies a file from source to destination.
	 * If the file already exists, the listener
	 * decides whether it is skipped or overwritten.
	 * @param srcFile
	 * @param dstFile
	 * @param newFilePath
	 * @return true when the file was copied whole
	 */
	@SuppressWarnings("resource")
	protected boolean copyFile(final File srcFile, File dstFile, final String newFilePath) {
		boolean fileCreated = false;
		try {
			// If createNewFile returns false, the destination already exists, which starts the
			// duplicate handling.
			fileCreated = dstFile.createNewFile();
			
			if (!fileCreated) {
				// Without a listener nothing is asked, and the current action holds for the rest
				// of the run.
				if (_ask) {
					if (_listener == null)
						_ask = false;
					else {
						_duplicateAction = _listener.getActionForDuplicateFile(_currentFile);

						switch (_duplicateAction) {
						case DUPLICATE_SKIP_DONT_ASK:
							_ask = false;
							_duplicateAction = DUPLICATE_SKIP;
							break;
						case DUPLICATE_OVERWRITE_DONT_ASK:
							_ask = false;
							_duplicateAction = DUPLICATE_OVERWRITE;
							break;
						case DUPLICATE_SKIP:
						case DUPLICATE_OVERWRITE:
							break;
						default:
							_duplicateAction = DUPLICATE_SKIP;
							break;
						}
					}
				}
				if (_duplicateAction == DUPLICATE_SKIP)
					return false;
				
				// Overwriting deletes the old file and creates it again; if that fails, this file
				// is left out.
				dstFile.delete();
				
				fileCreated = dstFile.createNewFile();
				if (!fileCreated)
					return false;
			}
				
			final FileInputStream srcInputStream = new FileInputStream(srcFile);
			final FileOutputStream dstOutputStream = new FileOutputStream(dstFile);
			final FileChannel srcChannel = srcInputStream.getChannel();
			FileChannel dstChannel = null;
			long channelSize;
			
			try {
				dstChannel = dstOutputStream.getChannel();
				
				channelSize = srcChannel.size();
				// The whole source is transferred in one call, from offset 0 into the newly
				// created empty file.
				dstChannel.transferFrom(srcChannel, 0, channelSize);
			} finally {
				srcChannel.close();
				dstChannel.close();
			}
			return true;
		} catch(Throwable t) {
			t.printStackTrace();
			// a file that could not be copied whole is not left behind
			if (fileCreated)
				dstFile.delete();
		}
		return false;
	}
	
	protected void moveFile(final File srcFile, File dstFile, final String newFilePath) {
		try {
			// A rename is tried first, unless it would replace a file; only when it fails do the
			// duplicate check and the copy fallback run.
			boolean renamed = !dstFile.exists() && srcFile.renameTo(dstFile);
			
			if (!renamed) {
				boolean copyAnyway = true;
				if (dstFile.exists()) {
					if (_ask) {
						if (_listener == null)
							_ask = false;
						else {
							_duplicateAction = _listener.getActionForDuplicateFile(_currentFile);

							switch (_duplicateAction) {
							case DUPLICATE_SKIP_DONT_ASK:
								_ask = false;
								_duplicateAction = DUPLICATE_SKIP;
								break;
							case DUPLICATE_OVERWRITE_DONT_ASK:
								_ask = false;
								_duplicateAction = DUPLICATE_OVERWRITE;
								break;
							case DUPLICATE_SKIP:
							case DUPLICATE_OVERWRITE:
								break;
							default:
								_duplicateAction = DUPLICATE_SKIP;
								break;
							}
						}
					}
					if (_duplicateAction == DUPLICATE_SKIP)
						return;
					
					dstFile.delete();
					
					renamed = srcFile.renameTo(dstFile);
					copyAnyway = !renamed;
				}
					
				// copyAnyway stays true when no target existed, so a failed rename with no clash
				// goes straight to copying, e.g. onto another volume; a whole copy ends the move.
				if (copyAnyway && copyFile(srcFile, dstFile, newFilePath))
					srcFile.delete();
			}
		} catch(Throwable t) {
		}
	}
	
	protected void moveFolder(final File srcFolder, File dstFolder) {
		try {
			if (!dstFolder.exists())
				dstFolder.mkdir();
			
			// This runs after the children are handled; File.delete removes only an empty
			// directory, so a folder with entries left in it stays.
			srcFolder.delete();
		} catch(Throwable t) {
		}
	}
	
	
	
	/**
	 * Copies item's folder and all its
	 * tree structure and files (recursively).
	 * @param item
	 */
	protected void copyItemFolder(final Item item) {
		// A folder is never copied into itself or its own subtree, which would recurse without
		// end. A sibling whose name only starts the same is no part of it.
		if (_dstPath.startsWith(item._path + "/"))
			return;
			
		File oldFolder  = new File(item._path);
		String newFolderPath = _dstPath + item._name;

		// parent is the relative prefix used for the current file name, e.g. "docs/" + "a.pdf".
		String parent = item._name + "/";
		File newFolder = new File(newFolderPath);
		copyDir(oldFolder, newFolder, item._path, newFolderPath, parent);
	}
	
	protected void moveItemFolder(final Item item) {
		if (_dstPath.startsWith(item._path + "/"))
			return;
			
		File oldFolder  = new File(item._path);
		String newFolderPath = _dstPath + item._name;

		String parent = item._name + "/";
		File newFolder = new File(newFolderPath);
		moveDir(oldFolder, newFolder, item._path, newFolderPath, parent);
	}
	
	/**
	 * Copies one dir to another.
	 * If source dir has subfolders they are
	 * recursively copied to destination dir.
	 * @param src
	 * 		Source (file)
	 * @param dst
	 * 		Destination (file)
	 * @param srcDir
	 * 		Source path
	 * @param inDir
	 * 		Destination path
	 * @param parent
	 * 		Relative name prefix used for the current file name
	 */
	protected void copyDir(final File src, final File dst, final String srcDir, final String inDir, final String parent) {
		try {
			String dstPath = inDir + "/";
			String srcPath = srcDir + "/";
			
			// The mkdir result is ignored, so copying into an existing folder merges into it.
			dst.mkdir();
		
			String[] files = src.list();
			if (files == null)
				return;

			for (int i = 0; i < files.length; ++i) {
				String dstSubPath = dstPath + files[i];
				String srcSubPath = srcPath + files[i];

				File dstSubDir = new File(dstSubPath);
				File srcSubDir = new File(srcSubPath);
				if (srcSubDir.isDirectory())
					copyDir(srcSubDir, dstSubDir, srcSubPath, dstSubPath, parent + files[i] + "/");
				else {
					_currentFile = parent + files[i];
					copyFile(srcSubDir, dstSubDir, dstSubPath);
				}
			}
		} catch(Throwable t) {
		}
	}
	
	protected void moveDir(final File src, final File dst, final String srcDir, final String inDir, final String parent) {
		try {
			String dstPath = inDir + "/";
			String srcPath = srcDir + "/";
			
			boolean created = dst.mkdir();
				
			// Moving stops when the destination folder cannot be created, including when it
			// already exists.
			if (!created)
				return;
		
			String[] files = src.list();
			if (files == null)
				return;

			for (int i = 0; i < files.length; ++i) {
				String dstSubPath = dstPath + files[i];
				String srcSubPath = srcPath + files[i];

				File dstSubDir = new File(dstSubPath);
				File srcSubDir = new File(srcSubPath);
				if (srcSubDir.isDirectory())
					moveDir(srcSubDir, dstSubDir, srcSubPath, dstSubPath, parent + files[i] + "/");
				else {
					_currentFile = parent + files[i];
					moveFile(srcSubDir, dstSubDir, dstSubPath);
				}
			}
			
			// The source folder is removed only after all its entries have been moved.
			moveFolder(src, dst);
		} catch(Throwable t) {
		}
	}
	
	public int getItemsCount() {
		if (_items == null)
			return 0;
		
		return _items.size();
	}
	
	/**
	 * Only files are listed, by destination path. A counting pass sizes the array before it is
	 * filled.
	 */
	protected void notifyMTPOnCopy() {
		final int length;
		int i;
		String[] s = null;
		Item item = null;
		
		if (_listener == null)
			return;
		
		try {
			length = _items.size();
			if (length <= 0)
				return;
			
			i = 0;
			for (int j = 0; j < length; ++j) {
				item = _items.get(j);
				
				if (item == null)
					continue;
				
				if (item._type != Item.T_FOLDER)
					i++;
			}

			s = new String[i];
			
			i = 0;
			for (int j = 0; j < length; ++j) {
				item = _items.get(j);
				
				if (item == null)
					continue;
				
				if (item._type != Item.T_FOLDER) {
					s[i] = _dstPath + item._name;
					i++;
				}
			}
			
			_listener.notifyMTP(s);
			
		} catch(Throwable t) {
		}
	}
	
	protected void notifyMTPOnMove() {
		final int length;
		int i;
		int j;
		String[] s = null;
		Item item = null;
		
		if (_listener == null)
			return;
		
		try {
			length = _items.size();
			if (length <= 0)
				return;
			
			i = 0;
			for (j = 0; j < length; ++j) {
				item = _items.get(j);
				
				if (item == null)
					continue;
				
				if (item._type != Item.T_FOLDER)
					i++;
			}

			// Every item gets its source path and files also get their destination path, e.g. two
			// files and one folder give 2 + 3 = 5 slots.
			s = new String[i + length];
			
			i = 0;
			for (j = 0; j < length; ++j) {
				item = _items.get(j);
				
				if (item == null)
					continue;
				
				if (item._type != Item.T_FOLDER) {
					s[i] = _dstPath + item._name;
					i++;
				}
				
				s[i] = item._path;
				i++;
			}
			
			_listener.notifyMTP(s);
			
		} catch(Throwable t) {
		}
	}
}
