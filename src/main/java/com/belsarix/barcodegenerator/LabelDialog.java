/*
 * Builds and shows an AlertDialog for editing a label's name, price, barcode text, barcode type
 * and colour, and reports the edited values to a LabelSaveListener when Ok is pressed.
 * showLabelDialog inflates the layout, fills the fields and sets up the BarcodeGeneratorView
 * preview. It then hands the view to a LabelDialogHandler, which keeps the barcode text field and
 * the preview in step through a TextWatcher and the type spinner. On Ok the handler reads the
 * values back from the inflated view, unhooks its listeners and only then calls onLabelSaved;
 * dismissal also unhooks them.
 */
package com.belsarix.barcodegenerator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

public class LabelDialog {

    /**
     * One handler object is the Ok-button listener, the dismiss listener and the spinner listener,
     * so all three share the same dialogView and the same type field.
     */
    protected static class LabelDialogHandler
            implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener,
            AdapterView.OnItemSelectedListener
    {
        LabelSaveListener listener = null;
        View dialogView = null;
        Context context = null;
        private TextWatcher textWatcher = new BarcodeTextWatcher();
        /**
         * Type reported to onLabelSaved. It starts at 0 and only onItemSelected changes it.
         */
        private int type = 0;

        /**
         * Only completed edits are acted on: the first two callbacks are empty, and
         * afterTextChanged starts the validation pass.
         */
        class BarcodeTextWatcher implements TextWatcher {

            @Override
            public void beforeTextChanged(
                    CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {             }

            @Override
            public void afterTextChanged(Editable s) {
                onBarcodeTextChanged();
            }
        };


        public LabelDialogHandler(LabelSaveListener listener, View dialogView, Context context)
        {
            this.listener = listener;
            this.context = context;
            this.dialogView = dialogView;
        }

        /**
         * Unhooks the text watcher, the colour picker and the spinner listener. It runs from both
         * onClick and onDismiss, so it can run twice, and on the second pass textWatcher is
         * already null. Any throwable is swallowed, and the remaining steps are then skipped.
         */
        private void detachViews() {
            try {
                getBarcodeTextField().removeTextChangedListener(textWatcher);
                textWatcher = null;
                LabelColorView labelColorView = (LabelColorView) dialogView.findViewById(R.id.labelcolor);
                labelColorView.detachPicker();
                getTypeSpinner().setOnItemSelectedListener(null);
            } catch (Throwable ignored) {}
        }
        public BarcodeGeneratorView getBarcodeView()
        {
            return (BarcodeGeneratorView) dialogView.findViewById(R.id.barcodeGenerator);
        }

        /**
         * Attaches the text watcher and fills the type spinner. showLabelDialog calls it after the
         * initial code is already in the field, so that text does not go through
         * onBarcodeTextChanged.
         */
        protected void setupSpinner( int type )
        {
            getBarcodeTextField().addTextChangedListener( textWatcher );
            Spinner st = getTypeSpinner();
            ArrayAdapter<CharSequence> staticAdapter = ArrayAdapter
                    .createFromResource(context, R.array.types, R.layout.targetspiner);

            staticAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            st.setAdapter(staticAdapter);
            // Types 1 to 6 select the spinner position with the same number. Type 0 and any other
            // value fall back to position 0; for example, type 9 shows the first entry.
            int ix = 0;
            switch(type) {
                case 1:
                    ix = 1;
                    break;
                case 2:
                    ix = 2;
                    break;
                case 3:
                    ix = 3;
                    break;
                case 4:
                    ix = 4;
                    break;
                case 5:
                    ix = 5;
                    break;
                case 6:
                    ix = 6;
                    break;
            }

            st.setSelection(ix);
            // Registered last, once the adapter and the starting position are in place.
            st.setOnItemSelectedListener(this);
        }

        public EditText getBarcodeTextField()
        {
            return  (EditText) dialogView.findViewById(R.id.barcodeText);
        }

        public Spinner getTypeSpinner()
        {
            return  (Spinner) dialogView.findViewById(R.id.type);
        }

        /**
         * Checks the field against the generator after each edit. Accepted text goes to setCode,
         * and the method returns without moving the cursor. Rejected text is replaced by the
         * generator's current _barcode and the cursor moves to the end. Because setText fires the
         * watcher again, the restored text runs through this method once more.
         */
        void onBarcodeTextChanged()
        {
            try {
                EditText edit = getBarcodeTextField();
                String txt = "";
                Editable ed = edit.getText();
                if( ed != null ) txt = edit.getText().toString();
                int codeLength = 0;
                BarcodeGeneratorView gen = getBarcodeView();
                // For fixed-length codes, input longer than getBarcodeTextLen is undone at once
                // without moving the cursor; for example, a ninth character is undone when the
                // length is 8.
                if (gen.isFixedLenCode()) {
                    codeLength = gen.getBarcodeTextLen();
                    if (txt.length() > codeLength) {
                        edit.setText(gen._barcode);
                        return;
                    }
                    if (!gen.isTextValid(txt)) {
                        txt = gen._barcode;
                        edit.setText(txt);
                    } else {
                        // setCode can still refuse text that isTextValid accepted, and that case
                        // is reverted the same way.
                        if (!gen.setCode(txt)) {
                            txt = gen._barcode;
                            edit.setText(txt);
                        }
                        else return;
                    }
                } else {
                    if (!gen.isTextValid(txt)) {
                        txt = gen._barcode;
                        edit.setText(txt);
                    } else {
                        if (!gen.setCode(txt)) {
                            txt = gen._barcode;
                            edit.setText(txt);
                        }
                        else return;
                    }
                }

                // Reached only after a revert; places the caret after the restored text.
                edit.setSelection(txt.length());
            } catch (Throwable th) { }
        };

        /**
         * Ok handler: gathers the fields and turns an empty name or price into null.
         */
        @Override
        public void onClick(DialogInterface dialog, int id) {
            try {
                if( dialogView == null ) return;
                String name = null;
                String price = null;
                EditText edit = (EditText) dialogView.findViewById(R.id.name);
                if (edit != null) {
                    name = edit.getText().toString();
                    if (name.length() <= 0) name = null;
                }
                edit = (EditText) dialogView.findViewById(R.id.price);
                if (edit != null) {
                    price = edit.getText().toString();
                    if (price.length() <= 0) price = null;
                }
                edit = (EditText) dialogView.findViewById(R.id.barcodeText);
                String barcodeText = null;
                if (edit != null) {
                    barcodeText = edit.getText().toString();
                    if (barcodeText.length() <= 0) barcodeText = null;
                    // Whenever the generator view exists, its getBarcodeString replaces the raw
                    // field text, so the empty-to-null step above only holds when it does not
                    // exist.
                    BarcodeGeneratorView gen = getBarcodeView();
                    if (gen != null) {
                        barcodeText = gen.getBarcodeString();
                    }
                }
                LabelColorView lbColorView = (LabelColorView) dialogView.findViewById(R.id.labelcolor);
                int labelColor = lbColorView.getColor();
                // Listeners are removed before onLabelSaved runs. A throwable anywhere earlier in
                // this method is swallowed, and onLabelSaved is then not called.
                detachViews();
                listener.onLabelSaved(name, price, barcodeText, type, labelColor);
            } catch (Throwable ignored) { }
        }

        @Override
        public void onDismiss(DialogInterface dialog)     {
            detachViews();
        }

        /**
         * Maps spinner positions 0 to 6 to the same type number and passes it to the preview.
         * Other positions, or a missing generator view, leave type unchanged.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)    {
            try {
                BarcodeGeneratorView gen = getBarcodeView();
                if( gen == null ) return;
                switch( position ) {
                    case 0: type = 0; break;
                    case 1: type = 1; break;
                    case 2: type = 2; break;
                    case 3: type = 3; break;
                    case 4: type = 4; break;
                    case 5: type = 5; break;
                    case 6: type = 6; break;
                    default: return;
                }
                gen.setType(type);
            } catch (Throwable throwable) { }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)    {
        }
    };


    public static interface LabelSaveListener {
        public void onLabelSaved(String name, String price, String barcodeText, int type, int color);
    };

    /**
     * Fills the fields and sets up the generator before the handler attaches its watcher. Any
     * failure is swallowed, so an exception before show() leaves the dialog unshown.
     */
    public static void showLabelDialog(
            Context ctx,
            LabelSaveListener listener,
            String title, String name, String price, String code,
            int type, int color) {
        try {
            View dialogView = LayoutInflater.from(ctx).inflate(R.layout.labeldialog, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setView(dialogView);
            builder.setTitle(title);
            EditText name_edit = (EditText) dialogView.findViewById(R.id.name);
            name_edit.setText(name);
            EditText price_edit = (EditText) dialogView.findViewById(R.id.price);
            price_edit.setText(price);
            EditText code_edit = (EditText) dialogView.findViewById(R.id.barcodeText);
            code_edit.setText(code);

            LabelColorView labelColorView = (LabelColorView) dialogView.findViewById(R.id.labelcolor);
            labelColorView.setColor(color);
            BarcodeGeneratorView gen = (BarcodeGeneratorView) dialogView.findViewById(R.id.barcodeGenerator);
            gen.setType(type);
            gen.setCode(code);
            LabelDialogHandler handler = new LabelDialogHandler(listener, dialogView, ctx);
            handler.setupSpinner(type);

            builder.setOnDismissListener(handler);
            builder.setPositiveButton("Ok", handler);
            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // cancel() dismisses the dialog, so the handler's onDismiss still
                            // detaches the views.
                            dialog.cancel();
                        }
                    }
            );
            AlertDialog dialog = builder.create();
            // Requests the soft keyboard when the dialog opens; the requestFocus after show() puts
            // the caret in the name field.
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
            name_edit.requestFocus();
        } catch (Throwable ignored) {}
    }
}
