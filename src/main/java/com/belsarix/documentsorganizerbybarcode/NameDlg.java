/*
 * Dialog that asks for a name, starting from a given text, and passes it to a listener along with
 * the caller's action code. OK checks isNameValid and then isNameDuplicate, showing a toast and
 * keeping the dialog open if either check fails. Only a name that passes both reaches onNameReady,
 * after which the dialog closes. With no listener, OK just closes.
 */
package com.belsarix.documentsorganizerbybarcode;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class NameDlg extends Dialog implements android.view.View.OnClickListener {
	
	public interface OnNameListener {
		public boolean isNameDuplicate(String name, int action);
		public boolean isNameValid(String name, int action);
		public void onNameReady(String name, int action);
	}
	
	private int _action = 0;
	private String _msg = "";
	private String _startText = "";
	private OnNameListener _listener = null;
	
	// listener, action, msg, name_start
	public NameDlg(Context context, OnNameListener listener, int action, String msg, String name_start) {
		super(context, R.style.FullHeightDialog);
		_listener = listener;
		_action = action;
		if (msg != null) {
			_msg = msg;
		}
		if (name_start != null) {
			_startText = name_start;
		}
	}

	private EditText editText() {
		return (EditText)findViewById(R.id.editname);
	}
	
	private TextView msgView() {
		return (TextView)findViewById(R.id.msg);
	}
	
	private Button OKBtn() {
		return (Button) findViewById(R.id.okBtn);
	}
	
	private Button CancelBtn() {
		return (Button) findViewById(R.id.cancelBtn);
	}

	@Override
	public void onCreate(Bundle b) {
		try {
			setContentView(R.layout.namedlg);
			OKBtn().setOnClickListener(this);
			CancelBtn().setOnClickListener(this);
			final TextView msgView = msgView();
			msgView.setText(_msg);
			msgView.setTextColor(0xff3b3b43);
			EditText et = editText();
			et.setText(_startText);
			et.setTextColor(0xff3b3b43);
			// Pre-selecting the start text makes the first keystroke replace it.
			if (_startText.length() > 0) {
				et.selectAll();
			}
			// Asks for the soft keyboard to be shown when the dialog appears.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		} catch (Throwable t) {}
	}
	
	@Override
	protected void onStart() {
		try {
			super.onStart();
			editText().requestFocus();
		} catch (Throwable t) {}
	}

	@Override
	public void onClick(View btn) {
		if (btn == null) return;
		try {
		if (btn == OKBtn()) {
			String name = null;
			Editable editable = editText().getText();
			// name stays null when there is no Editable, so the listener's checks receive null.
			if (editable != null) {
				name = editable.toString();
			}
			if (_listener == null) {
				dismiss();
				return;
			}
			// The action code is passed so the listener can apply different rules per caller.
			if(!_listener.isNameValid(name, _action)) {
				Toast.makeText(getContext(), "Invalid or empty name. Avoid symbols like \"* ? \"", Toast.LENGTH_LONG).show();
				return;
			}
			if (_listener.isNameDuplicate(name, _action)) {
				Toast.makeText(getContext(), "Item with such name already exists", Toast.LENGTH_LONG).show();
				return;
			}
			_listener.onNameReady(name, _action);
			dismiss();
		}
		else if (btn == CancelBtn()) {
			dismiss();
		}
		} catch (Throwable t) {}
	}
}
