/*
 * Shows a dialog in the AboutDialog style whose two text views are filled from raw resources
 * rendered as HTML, coloured, and made clickable with Linkify. onCreate reads both resources
 * through readRawTextFile, which needs the constructor's context, and then drops that context.
 */
package com.belsarix.documentsorganizerbybarcode;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutDlg extends Dialog {
    private Context mContext = null;

    public AboutDlg(Context context) {
            super(context, R.style.AboutDialog);
        mContext = context;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any failure during setup is swallowed, so the dialog may appear with one or both texts
        // unset.
        try {
            setContentView(R.layout.about);

            TextView infoTextView;
            String s;

            infoTextView = (TextView)findViewById(R.id.info_text1);
            s = readRawTextFile(R.raw.about1);
            infoTextView.setText(Html.fromHtml(s));
            infoTextView.setLinkTextColor(0xfff5b23d);
            infoTextView.setTextColor(0xff101010);
            Linkify.addLinks(infoTextView, Linkify.ALL);

            infoTextView = (TextView)findViewById(R.id.info_text2);
            s = readRawTextFile(R.raw.about2);
            infoTextView.setText(Html.fromHtml(s));
            infoTextView.setLinkTextColor(0xfff5b23d);
            infoTextView.setTextColor(0xff101010);
            Linkify.addLinks(infoTextView, Linkify.ALL);

            // Releases the context after both reads. A later call to readRawTextFile finds it
            // null, fails inside its catch and returns null.
            mContext = null;
        }
        catch (Throwable t) {
        }
    }
    /**
     * Returns the whole resource with each line ended by a newline, or null on any failure.
     */
    public String readRawTextFile(int id) {
        try {
            InputStream inputStream = mContext.getResources().openRawResource(id);
            InputStreamReader in = new InputStreamReader(inputStream);
            BufferedReader buf = new BufferedReader(in);
            String line;
            StringBuilder text = new StringBuilder();
            // readLine drops line breaks; each comes back as a newline, which HTML reads as a space.
            while ((line = buf.readLine()) != null) {
                text.append(line).append('\n');
            }
            buf.close();
            return text.toString();
        }
        catch (Throwable t) {
        }
        return null;
    }
}
