/*
 * Shows a dialog asking the user to rate the app and reports the choice to a listener as `LATER`,
 * `NEVER` or `RATED`. The layout is set and the three buttons are wired to this instance in
 * `onCreate`. A click then maps the pressed view to a result, notifies the listener if one was
 * given, and dismisses the dialog.
 */
package com.belsarix.documentsorganizerbybarcode.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belsarix.documentsorganizerbybarcode.R;

public class RateDlg extends Dialog implements android.view.View.OnClickListener {

	public final static int LATER = 0;
	public final static int NEVER = 1;
	public final static int RATED = 2;

	private RateDlgResultListener _listener = null;

	public RateDlg(Context context, RateDlgResultListener listener) {
        super(context, R.style.FullHeightDialog);
        
        _listener = listener;
	}

	/**
	 * These helpers look up the views by id on every call, so they only work after
	 * `setContentView` in `onCreate`.
	 */
	private TextView rateText() {
		return (TextView)findViewById(R.id.rate_text1);
	}

	private Button RateBtn() {
		return (Button)findViewById(R.id.ratebtn);
	}

	private Button NeverBtn() {
		return (Button)findViewById(R.id.neverbtn);
	}

	private Button LaterBtn() {
		return (Button)findViewById(R.id.laterbtn);
	}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            setContentView(R.layout.ratedlg);

            RateBtn().setOnClickListener(this);
            NeverBtn().setOnClickListener(this);
            LaterBtn().setOnClickListener(this);

            String info = "If you enjoy using this app, would you mind taking a moment to rate it? Thank you for the support.";
            rateText().setText(info);            
        } catch (Throwable e) {
        }
    }
    
    @Override
    public void onClick(View v) {
    	if (v == null) return;
    	try {
    		// Any view that is neither the rate nor the never button counts as `LATER`, which
    		// includes the later button.
    		int result = LATER;
    		
    		if (v == RateBtn()) {
    			result = RATED;
    		} else if (v == NeverBtn()) {
    			result = NEVER;
    		}
    		// A null listener is allowed; the dialog still closes without reporting anything.
    		if (_listener != null) {
    			_listener.onrated(result);
    		}
			dismiss();
    	} catch (Throwable e) {
    	}
    }

    public interface RateDlgResultListener {
    	void onrated(int result);
    }
}
