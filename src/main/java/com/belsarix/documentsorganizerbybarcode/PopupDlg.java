/*
 * Dialog that shows a WebView from the popup layout, enables JavaScript in it and loads a fixed
 * remote page when created; a failure during this setup is printed and the dialog stays open.
 */
package com.belsarix.documentsorganizerbybarcode;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class PopupDlg extends Dialog {

	public PopupDlg(Context context) {
		super(context);
	}
	
	/**
	 * Looks the view up in the content set in onCreate, so it returns a usable view only after
	 * that has run.
	 */
	public WebView webView() {
		return (WebView)findViewById(R.id.popupweb);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.popup);
			WebView webView = webView();
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			String url = "https://popup.example/newapps/popup.html";
			webView.loadUrl(url);
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
}
