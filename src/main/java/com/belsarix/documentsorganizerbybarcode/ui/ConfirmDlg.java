/*
 * Shows a confirmation message, and when OK is tapped passes the caller's integer action code back
 * through the listener before closing. Cancel closes without notifying anyone. The action code is
 * opaque here; it only lets one listener tell apart several confirmations it started.
 */
package com.belsarix.documentsorganizerbybarcode.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belsarix.documentsorganizerbybarcode.R;

public class ConfirmDlg extends Dialog implements View.OnClickListener
{
	private ConfirmDlgResultListener _listener = null;
	private int _action = 0;
	private String _msg = "";
	
	/**
	 * A null message is kept as the empty string, so onCreate never hands null to setText.
	 */
	public ConfirmDlg(Context context, ConfirmDlgResultListener lis, 
			int action, String msg) 
	{
		super(context,R.style.FullHeightDialog);
		_listener = lis;
		_action = action;
		if(msg!=null)_msg = msg;
	}
	
	private TextView infoText()
	{
		return (TextView)findViewById(R.id.info_text1);
	}	
	
	private Button OKBtn()
	{
		return (Button)findViewById(R.id.okBtn);
	}
	
	private Button CancelBtn()
	{
		return (Button)findViewById(R.id.cancelBtn);
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The button lookups only work after setContentView. Any exception is swallowed, so the
		// dialog may show without text or working buttons.
		try
		{
			setContentView(R.layout.confirmdlg);			
			OKBtn().setOnClickListener(this);
			CancelBtn().setOnClickListener(this);
			
			infoText().setText(_msg);
			infoText().setTextColor(0xFF3B3B43);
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
			// Buttons are found again on each click and matched by identity. The listener runs
			// before dismiss, so it sees the dialog still open.
			if(v==OKBtn())
			{
				if(_listener!=null)_listener.actionConfirmed(_action);
				dismiss();
			}
			else if(v==CancelBtn())
			{
				dismiss();
			}
		}
		catch(Throwable ex)
		{
			
		}
	}
	
	public interface ConfirmDlgResultListener
	{
		void actionConfirmed(int action);
	}
}
