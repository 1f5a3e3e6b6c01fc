/*
 * Shows a full-height upgrade dialog. Its two text blocks are rendered from HTML raw resources,
 * and its two buttons carry the one-time and yearly prices read from the activity's product info.
 * Tapping a button asks the activity to start the matching purchase and then dismisses the dialog.
 * The activity is reached through a weak reference, so every use goes through activity(). Any
 * exception while building the content is printed and leaves the layout partly filled.
 */
package com.belsarix.documentsorganizerbybarcode;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

public class GoProDialog extends Dialog implements View.OnClickListener {

    /**
     * Held weakly so an open dialog does not keep the activity alive; stays null when the
     * constructor gets a null activity.
     */
    private WeakReference<OrganizerActivity> _activityRef = null;

    public GoProDialog(OrganizerActivity activity) {
        super(activity, R.style.FullHeightDialog);
        if (activity != null) _activityRef = new WeakReference<>(activity);
    }

    /**
     * Yields null both when no activity was given and when it has already been collected.
     */
    private OrganizerActivity activity() {
        if (_activityRef == null) return null;
        return _activityRef.get();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            setContentView(R.layout.gopro);
            OrganizerActivity activity = activity();

            TextView text1 = (TextView)findViewById(R.id.proinfo_text1);
            String html1 = readRawTextFile(R.raw.gopro1);
            String proPrice = activity._productInfo._proPrice;
            if (proPrice == null) proPrice = "";
            String yearprice = activity._productInfo._yearPrice;
            // Missing prices become empty text, and a present yearly price gets a suffix, so
            // "4.99" turns into "4.99 per year".
            if (yearprice == null) yearprice = ""; else yearprice += " per year";
            text1.setText(Html.fromHtml(html1));
            text1.setLinkTextColor(Color.argb(255,245,178,61));
            text1.setTextColor(Color.argb(255,59,59,67));
            // LinkMovementMethod makes the anchors in the rendered HTML respond to taps.
            text1.setMovementMethod(LinkMovementMethod.getInstance());

            // Both labels are HTML, so each button shows a bold heading with its price on the next
            // line.
            proPrice = "<b>One-time purchase</b><br>" + proPrice;
            yearprice = "<b>Yearly subscription</b><br>" + yearprice;

            Button buybtn = buyBtn();
            Button yearbtn = yearBtn();

            buybtn.setText(Html.fromHtml(proPrice));
            yearbtn.setText(Html.fromHtml(yearprice));

            text1 = (TextView)findViewById(R.id.proinfo_text2);
            String html2 = readRawTextFile(R.raw.gopro2);
            text1.setText(Html.fromHtml(html2));
            text1.setLinkTextColor(Color.BLUE);
            text1.setTextColor(Color.argb(255,94,94,94));
            text1.setMovementMethod(LinkMovementMethod.getInstance());

            // Listeners are attached last, so if an earlier step throws, the buttons are left
            // without a click handler.
            buybtn.setOnClickListener(this);
            yearbtn.setOnClickListener(this);
        } catch (Throwable ex) {

            ex.printStackTrace();
        }


    }

     protected Button buyBtn() {
        return (Button)findViewById(R.id.buybtn);
    }

     protected Button yearBtn() {
         return (Button)findViewById(R.id.yearbtn);
     }

    /**
     * Lines are joined with newlines, which HTML reads as spaces. Any failure returns null.
     */
    public String readRawTextFile(int id) {
        try {
            OrganizerActivity activity = activity();
            InputStream inputStream = activity.getResources().openRawResource(id);

            InputStreamReader in = new InputStreamReader(inputStream);
            BufferedReader buf = new BufferedReader(in);
            String line;
            StringBuilder text = new StringBuilder();
            while ((line = buf.readLine()) != null) text.append(line).append('\n');
            buf.close();
            return text.toString();
        } catch (Throwable ex) {

        }

        return null;
    }

    public void onClick(View v) {
        if (v == null) return;

        try {
            // Buttons are told apart by comparing object identity with fresh lookups by id.
            if (v == buyBtn()) {
                OrganizerActivity activity = activity();
                if (activity == null) return;
                activity.startPurchasePRO();
                // When the activity is gone the early return skips this, so the dialog stays open.
                dismiss();

            } else if (v == yearBtn()) {
                OrganizerActivity activity = activity();
                if (activity == null) return;
                activity.startPurchaseYEAR();
                dismiss();

            }
        } catch (Throwable ex) {

        }
    }
}
