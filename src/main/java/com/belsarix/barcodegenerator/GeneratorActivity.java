/*
 * Hosts the labels view from the activity_generator layout and ties its saved state and PDF export
 * to the activity lifecycle. onCreate gives the view a weak reference to this activity, loads the
 * saved labels from preferences, registers itself as the export listener and asks for
 * write-storage permission if it is not granted. onPause and onDestroy both write the labels back,
 * and onDestroy also detaches the listener.
 */
package com.belsarix.barcodegenerator;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * Top-level UI in the application.
 */
public class GeneratorActivity extends AppCompatActivity
    implements BarcodeLabelsView.PdfExportListener {

    /**
     * @return inflated labels view
     */
    public BarcodeLabelsView labelsView() {
        return (BarcodeLabelsView) findViewById(R.id.barcodeLabels);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generator);
        // Restore persistent labels
        BarcodeLabelsView labels = labelsView();
        // Needed before any export, since the view opens the PDF viewer through this activity and
        // skips it when none is set.
        labels.setActivity(this);
        labels.restoreLabels( this );
        labels.setPDFExportListener(this);
        this.requestUserFilePermission();
    }

    @Override
    public void onDestroy() {
        try {
            BarcodeLabelsView labels = labelsView();
            labels.saveLabels( this );
            labels.setPDFExportListener(null);
        } catch (Throwable ignore) {
        }
        super.onDestroy();
    }

    @Override
    public boolean onPDFExport() {
        // Returning true lets every export go ahead; false would stop it before any file is
        // written.
        return true;
    }

    @Override
    public void onPause() {
        // Saving here as well keeps edits if the process ends before onDestroy runs.
        labelsView().saveLabels( this );
        super.onPause();
    }

    /**
     * Request file access permission from the user
     * (for exporting PDF to main storage).
     */
    public void requestUserFilePermission() {
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            /* REQUEST_EXTERNAL_STORAGE */
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }
}
