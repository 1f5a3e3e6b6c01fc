/*
 * Asks the user what to do about a file conflict. It shows the given file text in red and reports
 * one of four codes to the listener: 10 skip, 11 overwrite, 12 skip all, 13 overwrite all. Each
 * button notifies the listener first and then dismisses. Back and outside-touch cancelling are
 * turned off once setup succeeds, so the user has to pick a button.
 */
package com.belsarix.documentsorganizerbybarcode.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belsarix.documentsorganizerbybarcode.R;

public class FileConflictDlg extends Dialog implements View.OnClickListener
{
	private FileConflictDlgResultListener _listener = null;
	private String _file = "";
	
	/**
	 * A null file name is kept as the empty string, so onCreate never hands null to setText.
	 */
	public FileConflictDlg(Context context, FileConflictDlgResultListener lis, 
			String file) 
	{
		super(context,R.style.FullHeightDialog);
		_listener = lis;
		if(file!=null)_file = file;
	}
	
	private TextView msgText()
	{
		return (TextView)findViewById(R.id.info_text1);
	}	
	
	private TextView infoText()
	{
		return (TextView)findViewById(R.id.info_text2);
	}
	
	private Button SkipBtn()
	{
		return (Button)findViewById(R.id.skip);
	}
	
	private Button OverwriteBtn()
	{
		return (Button)findViewById(R.id.overwrite);
	}
	
	private Button SkipAllBtn()
	{
		return (Button)findViewById(R.id.skipall);
	}
	
	private Button OverwriteAllBtn()
	{
		return (Button)findViewById(R.id.overwriteall);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		try
		{
			setContentView(R.layout.fileexists);
			SkipBtn().setOnClickListener(this);
			OverwriteBtn().setOnClickListener(this);
			SkipAllBtn().setOnClickListener(this);
			OverwriteAllBtn().setOnClickListener(this);
			
			infoText().setText(_file);
			infoText().setTextColor(0xFFB3172A);
			msgText().setTextColor(0xFF3B3B43);
			
			// This runs last. If any earlier lookup or setter throws, it is skipped and the dialog
			// stays cancelable without sending a code.
			setCancelable(false);
		}
		catch(Throwable ex)
		{
			
		}
	}

	@Override
	public void onClick(View v) 
	{
		if(v==null)return;
			
		try
		{
			// Each branch returns after dismissing, and clicks on any other view fall through and
			// do nothing.
			if(v==SkipBtn())
			{
				if(_listener!=null)_listener.onConflictAction(10);
				dismiss();
				
				return;
			}
			else if(v==SkipAllBtn())
			{
				if(_listener!=null)_listener.onConflictAction(12);
				dismiss();
				
				return;
			}			
			else if(v==OverwriteBtn())
			{
				if(_listener!=null)_listener.onConflictAction(11);
				dismiss();
				
				return;
			}
			else if(v==OverwriteAllBtn())
			{
				if(_listener!=null)_listener.onConflictAction(13);
				dismiss();
				
				return;
			}
			
		}
		catch(Throwable ex)
		{
			
		}
	}
	
	public interface FileConflictDlgResultListener
	{
		/**
		 * Listeners must compare against the literal codes 10 to 13 sent by onClick, because no
		 * named constants exist.
		 */
		void onConflictAction(int action);
	}
}
