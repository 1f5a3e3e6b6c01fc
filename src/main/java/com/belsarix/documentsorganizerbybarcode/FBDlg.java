/*
 * Full-height file browser dialog built around a FolderView and an ActionBtnsView that reports
 * back through FBListener. In select mode OK hands the selected paths over and closes;
 * assignToBarcode passes the selection on without closing, and onStop reports the folder that was
 * open. It also lets a worker thread block on a file-conflict question: resolveFileConflict posts
 * FileConflictDlg to the UI thread and waits on _fileConlictSynch until onConflictAction stores
 * the answer. Helpers cover toasts, sharing by email intent, media scanning, name and confirm
 * dialogs, and a two-press back key at the top folder.
 */
package com.belsarix.documentsorganizerbybarcode;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.Toast;

import com.belsarix.documentsorganizerbybarcode.ui.ConfirmDlg;
import com.belsarix.documentsorganizerbybarcode.ui.FileConflictDlg;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FBDlg extends Dialog implements
FileConflictDlg.FileConflictDlgResultListener,
ActionBtnsViewListener	{
	
	/**
	 * Only a weak reference to the activity is kept; the start path is loaded later, in onCreate.
	 */
	public FBDlg(Activity activity, FBListener listener, boolean fileSelectMode, String startPath) {
		super(activity, R.style.FullHeightDialog);

		_listener=listener;
		_path=startPath;
		
		if (activity != null)
			_activity = new WeakReference<Activity>(activity);
		
		_fileSelectMode=fileSelectMode;
	}
	public static float MAX_CIRCLE_BTN_SIZE=20.0f;
	private boolean _pressedBack=false;
	
	private Activity activity(){
		if(_activity==null)
			return null;
		return _activity.get();
	}
	
	public FolderView folderView(){
		return (FolderView)findViewById(R.id.folderview);
	}
	
	public ActionBtnsView actionsView(){
		return (ActionBtnsView)findViewById(R.id.actionsview);
	}
	
	/**
	 * Clears the views, then tells the listener the current folder; a path with no '/' is reported
	 * as null. The listener is dropped afterwards, so any later stop reports nothing.
	 */
	@Override
	protected void onStop() {
		try{
			FolderView view=folderView();
			String curPath=view.getPath();
			view.clear();
			this.actionsView().free();
			if(_listener!=null){
				if(curPath!=null){
					if(curPath.lastIndexOf("/")<0)
						curPath=null;
				}
				_listener.onDlgClose(curPath);
				_listener=null;
			}
		}
		catch(Throwable t){}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	try{
    		this.setContentView(R.layout.folderview);

    		FolderView view=folderView();
    		view.setDlg(this);
    		view.init(this.getContext());
    		view.loadFiles(_path);
    		// Set only after loadFiles has already run for the start path.
    		view._filesSelectMode=_fileSelectMode;
    		
    		ActionBtnsView actions=actionsView();
    		actions.setDialog(this);
    		actions.setListener(this);
    	}
    	catch(Throwable t){}
    }
	
    public void msg(String txt){
    	try{
    		Context context=getContext();
    		Toast.makeText(context, txt, Toast.LENGTH_LONG).show();
    	}
    	catch(Throwable t){}
    }
    public void msg(int resId){
    	try{
    		Context context=getContext();
    		Toast.makeText(context, 
    			context.getResources().getString(resId), 
    			Toast.LENGTH_LONG).show();
    	}
    	catch(Throwable t){}
    }
    public void msgShort(int resId){
    	try{
    		Context context=getContext();
    		Toast.makeText(context, 
    			context.getResources().getString(resId), 
    			Toast.LENGTH_SHORT).show();
    	}
    	catch(Throwable t){}
    }
    

	protected void showFileConflictDlg(String file){
		try{
			new FileConflictDlg(getContext(), this,file).show();
		}
		catch(Throwable t){
		}
	}
	WeakReference<Activity> _activity=null;
	private boolean _fileSelectMode=false;
	private String _path=null;
	private FBListener _listener=null;

	public Object _fileConlictSynch=new Object();

	/**
	 * The last answer, 0 while a conflict waits for one. 10 (skip) is also returned for a null
	 * file and after a timeout.
	 */
	public int _conflictAction=10;

	/**
	 * Called by FileConflictDlg with the user's choice; storing it and notifying under the lock
	 * wakes resolveFileConflict.
	 */
	public void onConflictAction(int action){
		synchronized (_fileConlictSynch) {
			try{
				_conflictAction=action;
				_fileConlictSynch.notifyAll();
			}
			catch(Throwable t){
				t.printStackTrace();
			}
		}
	}

	/**
	 * Carries the file name to the UI thread; a null name becomes an empty string.
	 */
	protected class FileConflictDlgShower implements Runnable{
		private String _file="";
		public FileConflictDlgShower(String file) {
			if(file!=null)
				_file=file;
		}
		public void run(){
			try{
				showFileConflictDlg(_file);
			}
			catch(Throwable t){
				t.printStackTrace();
			}
		}
	}

	// Shows the conflict dialog on the UI thread and waits up to a minute for the user's choice.
	public int resolveFileConflict(String file){
		if(file==null)
			return 10;
		// wait releases the lock, so onConflictAction can enter and notify. 0 stands for no answer
		// yet: a wake without one waits on, and a 60-second timeout skips the file (10).
		synchronized (_fileConlictSynch) {
			_conflictAction=0;
			try{
				Activity activity=activity();
				if(activity==null)
					return 10;
				// This method must run off the UI thread: the dialog is posted there and this
				// thread then blocks, so from the UI thread the question could not appear before
				// the timeout.
				activity.runOnUiThread(new FileConflictDlgShower(file));
				// The loop recomputes left from a fixed end, so a wake at 45 seconds with no
				// answer waits the remaining 15 seconds, not a fresh minute.
				long end=SystemClock.uptimeMillis()+60000;
				for(long left=60000;_conflictAction==0&&left>0;left=end-SystemClock.uptimeMillis())
					_fileConlictSynch.wait(left);
			}
			catch(Throwable t){}
			if(_conflictAction==0)
				_conflictAction=10;
		}
		return _conflictAction;
	}

	/**
	 * One selected file is sent with ACTION_SEND and a single Uri; more than one goes with
	 * ACTION_SEND_MULTIPLE and an ArrayList of file Uris, skipping paths that fail. With nothing
	 * selected, uri stays null and the intent goes out without a stream.
	 */
	public void sendFiles(){
		try{
			FolderView view=folderView();
			String filePath=null;
			int selectedCount=view.getSelectedItemsCount();
			String type="android.intent.action.SEND";
			ArrayList<Uri> files=null;
			Uri uri=null;
			if(selectedCount>1){
				type="android.intent.action.SEND_MULTIPLE";
				files=new ArrayList<Uri>();
				for(int i=0;i<selectedCount;++i){
					try{
						filePath=view.getSelectedItemPath(i);
						if(filePath!=null)
							files.add(Uri.fromFile(new File(filePath)));
					}
					catch(Throwable t){}
				}
			}
			else{
				try{
					filePath=view.getSelectedItemPath(0);
					if(filePath!=null)
						uri=Uri.fromFile(new File(filePath));
				}
				catch(Throwable t){}
			}
			
			final Intent emailIntent = new Intent(type);
			emailIntent.setType("vnd.android.cursor.dir/email");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Files");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,"   Files are attached.");
			
			if(selectedCount>1){
				emailIntent.putExtra(Intent.EXTRA_STREAM, files);
			}
			else
				emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
			// A chooser lets the user pick the app that sends the mail.
			getContext().startActivity(Intent.createChooser(emailIntent, "Send email"));
			System.gc();
		}
		catch(Throwable t){}
	}

	/**
	 * Asks the media scanner to index the file so it shows up for MTP clients and media apps; no
	 * completion callback is requested.
	 */
	public void notifyMTP(String filePath){
		if(filePath==null)
			return;
		try{
			String []paths={filePath};
			MediaScannerConnection.scanFile(
					getContext(), paths, 
					null, 
					null);
		}
		catch(Throwable t){
			t.printStackTrace();
		}
	}
	
	public void notifyMTP(String []filePaths){
		if(filePaths==null)
			return;
		try{
			if(filePaths.length<=0)
				return;
			
			MediaScannerConnection.scanFile(
					getContext(), filePaths, 
					null, 
					null);
		}
		catch(Throwable t){
			t.printStackTrace();
		}
	}
	
	/**
	 * The folder view gets the back key first; otherwise back moves up one folder. At the top
	 * folder the first press only shows a toast and sets _pressedBack, and the next press falls
	 * through to super and closes the dialog. Moving up clears the flag again.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		try{
			if(e.getAction()==KeyEvent.ACTION_DOWN){
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
				{
					
					FolderView view=folderView();
					if(view==null)
						return super.onKeyDown(keyCode, e);

					if(view.handleBackKey())
						return true;

					if(view.canGoBack()){
						_pressedBack=false;
						view.goBack();
						return true;
					}
					else{
						if(!_pressedBack){
							msg("Press again to exit");
							_pressedBack=true;
							return true;
						}
					}
				}
				break;
				}					
			}
			
		}
		catch(Throwable t){}
		
		return super.onKeyDown(keyCode, e);
	}

	public void showNameDlg(int id, String parentPath, String initialName, NameDlg.OnNameListener listener){
		try{
			NameDlg dlg=new NameDlg(getContext(), listener, id, parentPath, initialName);
			dlg.setTitle(R.string.app_name);
			dlg.show();
		}
		catch(Throwable t){}
	}
	
	/**
	 * Nothing is shown without a listener or when the message resource cannot be read.
	 */
	protected void confirmAction(int requestCode, ConfirmDlg.ConfirmDlgResultListener listener, int messageId){
		if(listener==null){
			return;
		}
		try{
			Resources r=getContext().getResources();
			if(r==null)
				return;
			String text=r.getString(messageId);
			if(text==null)
				return;
		
			ConfirmDlg dlg=new ConfirmDlg(getContext(), listener, requestCode, text);
			dlg.show();
		}
		catch(Throwable t){}
	}
	
	/**
	 * Acts only in file-select mode. With no selection a short toast appears and the dialog stays
	 * open; otherwise the listener gets the paths before dismiss, so the onDlgClose from onStop
	 * comes after them.
	 */
	@Override
	public void onOK(){
		try{
			if(_fileSelectMode){
				String []selectedPaths=folderView().getSelectedItemsPaths();
				if(selectedPaths==null)
					this.msgShort(R.string.no_selection);
				else{
					if(_listener!=null){
						_listener.onPathsSelected(selectedPaths);
					}
					this.dismiss();
				}
			}
		}
		catch(Throwable t){
			t.printStackTrace();
		}
	}
	
	@Override
	public void onClose(){
		this.dismiss();
	}
	
	/**
	 * Unlike onOK, this leaves the dialog open after passing the selection on.
	 */
	public void assignToBarcode(){
		String []selectedPaths=folderView().getSelectedItemsPaths();
		if(selectedPaths==null)
			this.msgShort(R.string.no_selection);
		else{
			if(_listener!=null){
				_listener.assignToBarcode(selectedPaths);
			}
		}
	}
}
