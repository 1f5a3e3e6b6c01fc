/*
 * Hosts the scan screen: it builds a ScanEngine, connects the engine's surface listener to the
 * preview TextureView, and hands the engine to the CustomTextureView overlay, which reports
 * results and menu actions back through BelsarixSDKListener. onCreate sets the overlay's listener
 * before init so the menu can read the action texts, then registers the client, whose validity
 * later decides in setupAnalyzer whether the engine is prepared. onResume checks the camera
 * permission and connects the analyzer, either at once or after the permission callback for
 * request code 100; onPause releases the screen lock and pauses the engine. While validation is
 * toggled on, EAN results are judged by their three-digit prefix.
 */
package com.belsarix.barcodescansdk;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * Activity hosting the camera preview, the CustomTextureView overlay and the ScanEngine; it
 * receives scan results and menu actions through BelsarixSDKListener.
 */
public class CameraActivity extends AppCompatActivity implements BelsarixSDKListener
{
    private ScanEngine engine=new ScanEngine();
    private ClientAuth clientAuth=new ClientAuth();
    private boolean clientValid=false;
    private BelsarixSDK SDK=null;
    String errorText="";

    private void keepScreenOn()
    {
        try
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch(Throwable ignored) {}
    }

    private void releaseScreenOn()
    {
        try
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch(Throwable ignored) {}
    }

    private void setupAnalyzer()
    {
        // The engine is prepared only in restricted mode or for a valid client, but the overlay
        // gets the scanner in every case so it can draw whatever the scanner reports.
        if (engine.restricted||clientValid)
        {
            engine.prepare();
        }

        getCustomTextureView().setAnalyzer(engine.getScanner());

        return;
    }

    protected TextureView getTextureView()
    {
        return((TextureView)findViewById(R.id.texture));
    }

    protected CustomTextureView getCustomTextureView()
    {
        return((CustomTextureView)findViewById(R.id.custom));
    }

    public void barcodeValidationMode(boolean f)
    {
        try
        {
            if(null==engine)
            {
                return;
            }
            engine.setValidationMode(f);
        }
        catch(Throwable ignored) {}
    }

    protected void checkCameraPermission()
    {
        int hasCamPermission=ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA);

        if(hasCamPermission!=PackageManager.PERMISSION_GRANTED)
        {
            // Request code 100 is the value onRequestPermissionsResult filters on, so setup then
            // waits for that callback.
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},100);
            return;
        }

        setupAnalyzer();

        return;
    }

    @ Override
    public String getAction1Text()
    {
        return("Prototipe On/Off");
    }

    @ Override
    public String getAction2Text()
    {
        return(null);
    }

    public void msg(String s)
    {
        try
        {
            Toast.makeText(CameraActivity.this,s,Toast.LENGTH_LONG).show();
        }
        catch(Throwable ignored) {}
    }

    private boolean validationOn=false;

    @ Override
    public void onAction1()
    {
        // Menu action 1 flips validation mode; the local flag also gates onScanResult, so both
        // must change together.
        validationOn=!validationOn;
        engine.setValidationMode(validationOn);
        return;
    }

    @ Override
    public void onAction2()
    {}

    @ Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);

        keepScreenOn();
        engine.attach(CameraActivity.this);
        engine.initialize();
        getTextureView().setSurfaceTextureListener(engine.getSurfaceTextureListener());

        CustomTextureView ctv=getCustomTextureView();
        // The listener must be set before init, which asks it for the action texts that become
        // menu entries.
        ctv.setSDKListener(this);
        ctv.init(CameraActivity.this,engine);
        ctv.setHasTorch(engine.hasTorch());

        // Runs in onCreate, so clientValid is already set when onResume reaches setupAnalyzer.
        setClientID("Example Client","Example City");

        // set hardware buttons to change the sound level
        try
        {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        catch(Throwable ignored) {}

        return;
    }

    @ Override
    protected void onDestroy()
    {
        try
        {
            getCustomTextureView().setSDKListener(null);
            super.onDestroy();
        }
        catch(Throwable ignored) {}
        return;
    }

    @ Override
    protected void onPause()
    {
        try
        {
            releaseScreenOn();
            engine.pause();
        }
        catch(Throwable ignored) {}
        super.onPause();
        return;
    }

    @ Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults)
    {
        if(100!=requestCode)
        {
            return;
        }

        // An empty result array counts as denied.
        if(grantResults.length>0&&PackageManager.PERMISSION_GRANTED==grantResults[0])
        {
            setupAnalyzer();
            return;
        }

        // Permission denied.
        msg("No permission to use the camera!");

        return;
    }

    @ Override
    protected void onResume()
    {
        super.onResume();

        try
        {
        keepScreenOn();
        checkCameraPermission();
        }
        catch(Throwable ignored) {}
        return;
    }

    @ Override
    public void onScanResult(String rawResult,String fullRawData)
    {
        // fullRawData receives the type name that the overlay passes as its second argument, so
        // the EAN check tests the symbology name.
        if(!validationOn||rawResult==null||fullRawData==null)
        {
            return;
        }

        if(!fullRawData.startsWith("EAN"))
        {
            return;
        }    

        // The first three digits decide: 4006381333931 gives prefix 400, inside 400 to 449, so it
        // is marked Valid; 5012345678900 gives 501 and is marked Fail.
        int prefix=Integer.parseInt(rawResult.substring(0,3));

        if(prefix>=400&&prefix<450)
        {
            engine.setValidationResult(true,"Valid");
            return;
        }

        engine.setValidationResult(false,"Fail");

        return;
    }

    public boolean setClientID(String companyName,String companyLocation)
    {
        clientAuth.setClient(companyName,companyLocation);
        // The license key and code are handed to the engine even when the client is not valid.
        clientValid=clientAuth.isValid();
        engine.setLicense(clientAuth.getLicenseKey(),clientAuth.getLicenseCode());
        return(clientValid);
    }

    public void showErr(String s)
    {
        // Stored before posting so that showErrPRV, which runs later on the UI thread, can read
        // it.
        errorText=s;

        runOnUiThread(new Runnable()
        {
            @Override
                public void run()
                {
                    showErrPRV();
                    return;
                }
        });

        return;
    }

    public void showErrPRV()
    {}

    public void validateBarcode(boolean valid, String message)
    {
        try
        {
            if(null==engine)
            {
                return;
            }
            engine.setValidationResult(valid,message);
        }
        catch(Throwable ignored) {}
    }
}
