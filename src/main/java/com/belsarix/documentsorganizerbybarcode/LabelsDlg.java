/*
 * Full-height dialog hosting the SimpleBarcodeLabelsView found by R.id.labelsview. onCreate
 * inflates the layout, gives the view the activity and this dialog, loads its preferences and
 * registers the dialog as PDF export listener; onStop saves the preferences, unregisters and frees
 * the view. The activity is held weakly, so the dialog does not keep it reachable and activity()
 * can return null.
 */
package com.belsarix.documentsorganizerbybarcode;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class LabelsDlg extends Dialog implements SimpleBarcodeLabelsView.PDFExportListener
{
	/**
	 * Stays null when the dialog is built with a null activity.
	 */
	WeakReference<OrganizerActivity>	_activity = null;
	
	public LabelsDlg(OrganizerActivity a) 
	{
		super(a, R.style.FullHeightDialog);
		if(a != null)_activity = new WeakReference<OrganizerActivity>(a);
	}
	
	private OrganizerActivity activity()
	{
		if(_activity == null)return null;
		return _activity.get();
	}
	
	@Override
	protected void onStop() 
	{
		try
		{
			SimpleBarcodeLabelsView labels = labelsView();
			OrganizerActivity a = activity();
			// Preferences are saved before free so they reflect the view's last state.
			labels.savePrefs(a);
			labels.setPDFExportListener(null);
			labels.free();
		}
		catch(Throwable t)
		{
		}
	}
	
	/**
	 * Create the Dialog UI and set event listeners.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			// The layout must be set first, because labelsView looks the view up by id inside it.
			setContentView(R.layout.labelsdlg);
			
			SimpleBarcodeLabelsView labels = labelsView();
			
			OrganizerActivity a = activity();
			labels.setActivity(a);
			labels.setDlg(this);
			labels.loadPrefs(a);
			labels.setPDFExportListener(this);
		}
		catch(Throwable t)
		{
		}
	}

	public void msg(String txt)
	{
		try
		{
			// Each toast helper ignores any error thrown while showing it.
			Toast.makeText(getContext(), txt, Toast.LENGTH_LONG).show();
		}
		catch(Throwable t)
		{
		}
	}

	public void msg(int resid)
	{
		try
		{
			Context c = getContext();
			Toast.makeText(c, c.getResources().getString(resid), Toast.LENGTH_LONG).show();
		}
		catch(Throwable t)
		{
		}
	}
		
	public void msgShort(int resid)
	{
		try
		{
			Context c = getContext();
			Toast.makeText(c, c.getResources().getString(resid), Toast.LENGTH_SHORT).show();
		}
		catch(Throwable t)
		{
		}
	}
	
	public SimpleBarcodeLabelsView labelsView()
	{
		return (SimpleBarcodeLabelsView)findViewById(R.id.labelsview);
	}

	@Override
	public boolean onPDFExport()
	{
		// Returns true for every export request and does nothing else.
		return true;
	}
}
