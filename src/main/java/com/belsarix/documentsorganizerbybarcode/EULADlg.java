/*
 * Shows the licence from two raw HTML resources in a full-screen dialog that cannot be cancelled,
 * so only its two buttons close it. DlgBtnListener turns the positive button into onEULAagree and
 * any other button into onEULAdisagree. It drops its references when the dialog is dismissed.
 */
package com.belsarix.documentsorganizerbybarcode;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class EULADlg {

	public static void show(OrganizerActivity organizer, EULAListener listener) {
		try {
			Context context = organizer;
			View v = LayoutInflater.from(context).inflate(R.layout.eula, null);
			AlertDialog.Builder dialog = new AlertDialog.Builder(context,
					R.style.full_screen_dialog);
			dialog.setView(v);
			dialog.setTitle("EULA");

			TextView text = (TextView) v.findViewById(R.id.eula_text1);
			// The HTML is parsed so links become spans, and LinkMovementMethod below makes them
			// respond to taps; the second text view gets the same treatment.
			text.setText(Html.fromHtml(readRawTextFile(organizer, R.raw.eula1)));

			text.setLinkTextColor(Color.BLUE);
			text.setTextColor(0xFF505050);

			text.setMovementMethod(LinkMovementMethod.getInstance());
			
			text = (TextView) v.findViewById(R.id.eula_text2);
			text.setText(Html.fromHtml(readRawTextFile(organizer, R.raw.eula2)));
			
			text.setLinkTextColor(Color.BLUE);
			text.setTextColor(0xFF505050);
			
			text.setMovementMethod(LinkMovementMethod.getInstance());

			DlgBtnListener btnListener = new DlgBtnListener(listener, v,
					organizer);

			dialog.setOnDismissListener(btnListener);
			dialog.setPositiveButton("I Agree", btnListener);
			dialog.setNegativeButton("Cancel", btnListener);

			// Back and outside taps do not dismiss it, so the user must answer with one of the two
			// buttons.
			dialog.setCancelable(false);
			
			AlertDialog dlg=dialog.create();
			
			dlg.show();
		} catch (Throwable t) {
		}
	}

	/**
	 * Lines are joined with newlines, which HTML reads as spaces. Any read error returns null.
	 */
	private static String readRawTextFile(Context ctx, int resId) {
		try {
			InputStream inputStream = ctx.getResources().openRawResource(resId);

			InputStreamReader inputreader = new InputStreamReader(inputStream);
			BufferedReader buffreader = new BufferedReader(inputreader);
			String line;
			StringBuilder text = new StringBuilder();

			while ((line = buffreader.readLine()) != null) {
				text.append(line).append('\n');
			}
			buffreader.close();
			return text.toString();
		} 
		catch (Throwable e) {
		}
		return null;
	}

	public static interface EULAListener {
		public void onEULAdisagree();

		public void onEULAagree();
	}

	protected static class DlgBtnListener implements
			DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
		EULAListener _listener = null;
		View _dlgView = null;
		OrganizerActivity _activity = null;

		public DlgBtnListener(EULAListener listener, View dlgView,
				OrganizerActivity activity) {
			_listener = listener;
			_activity = activity;
			_dlgView = dlgView;
		}

		public void onDismiss(DialogInterface dlg) {
			try {
				freemem();
			} catch (Throwable t) {
			}
		}

		/**
		 * A null _dlgView ends the click silently, and with a null listener the click does
		 * nothing.
		 */
		public void onClick(DialogInterface dialog, int whichButton) {
			try {
				if (_dlgView == null)
					return;

				if (_listener != null) {
					if (whichButton == DialogInterface.BUTTON_POSITIVE) {
						_listener.onEULAagree();
					} else {
						_listener.onEULAdisagree();
					}
				}
			} catch (Throwable t) {
			}

		}

		/**
		 * Clears the listener and activity after dismissal, so a click reaching onClick later
		 * finds no listener and does nothing.
		 */
		private void freemem() {
			try {
				_activity = null;
				_listener = null;
			} catch (Throwable t) {
			}
		}
	}

}
