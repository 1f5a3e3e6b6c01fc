package com.belsarix.barcodescansdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import java.util.List;

/**
 * Owns the device camera: shows its preview on the layout's TextureView and hands the luma plane
 * of every preview frame to the BarcodeScanner, whose results reach the overlay.
 */
public class ScanEngine implements TextureView.SurfaceTextureListener, Camera.PreviewCallback
{
   /** The frame size the scanner is tuned for; the closest preview size is used. */
   private static final int FRAME_PIXELS = 640 * 480;

   public boolean restricted = false;
   public String  restrictedText = "";
   private Activity activity = null;
   private BarcodeScanner scanner = null;
   private Camera camera = null;
   private SurfaceTexture texture = null;
   private BelsarixSDKCustomInfoDraw customInfoDraw = null;
   private int cameraRotation = 0;
   private int frameCount = 0;
   private boolean configured = false;

   public void attach(Activity a)
   {
      activity = a;
   }

   public void initialize()
   {
      scanner = new BarcodeScanner();
   }

   public Context getContext()
   {
      return activity;
   }

   public BarcodeScanner getScanner()
   {
      return scanner;
   }

   public TextureView.SurfaceTextureListener getSurfaceTextureListener()
   {
      return this;
   }

   /** The host's information box, to be handed in before CustomTextureView.init. */
   public void setCustomInfoDraw(BelsarixSDKCustomInfoDraw draw)
   {
      customInfoDraw = draw;
   }

   public BelsarixSDKCustomInfoDraw getCustomInfoDraw()
   {
      return customInfoDraw;
   }

   public String getModeName()
   {
      return "Barcode scan";
   }

   /** Nothing reads a licence here: isResultAllowed cannot verify one. */
   public void setLicense(String key, String code)
   {
   }

   /** No licence can be verified here, so a restricted engine never shows a full result. */
   public boolean isResultAllowed()
   {
      return false;
   }

   public boolean hasTorch()
   {
      return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
   }

   /** Opens the back camera and starts the preview and the frame feed, once. */
   public void prepare()
   {
      if (camera != null) {
         return;
      }
      camera = Camera.open();
      if (camera == null) {
         return;
      }
      Camera.CameraInfo info = new Camera.CameraInfo();
      try {
         Camera.getCameraInfo(0, info);
         cameraRotation = info.orientation;
      } catch (RuntimeException e) {
         cameraRotation = 0;
      }
      Camera.Parameters parameters = camera.getParameters();
      List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
      if (sizes != null && !sizes.isEmpty()) {
         Camera.Size best = sizes.get(0);
         for (Camera.Size size : sizes) {
            if (Math.abs(size.width * size.height - FRAME_PIXELS) < Math.abs(best.width * best.height - FRAME_PIXELS)) {
               best = size;
            }
         }
         parameters.setPreviewSize(best.width, best.height);
         camera.setParameters(parameters);
      }
      configured = false;
      camera.setPreviewCallback(this);
      startPreview();
   }

   private void startPreview()
   {
      try {
         if (texture != null) {
            camera.setPreviewTexture(texture);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      camera.startPreview();
   }

   /** Stops the frame feed and releases the camera. */
   public void pause()
   {
      if (camera == null) {
         return;
      }
      camera.setPreviewCallback(null);
      camera.stopPreview();
      camera.release();
      camera = null;
      scanner.stopWorker();
   }

   @Override
   public void onPreviewFrame(byte[] data, Camera cam)
   {
      if (!configured) {
         Camera.Parameters parameters = cam.getParameters();
         Camera.Size size = parameters.getPreviewSize();
         scanner.configure(parameters.getPreviewFormat(), size.width, size.height, cameraRotation);
         configured = true;
      }
      // moves the probe rows and columns a little on each frame
      int phase = (frameCount++ % 8) * 2;
      scanner.submitFrame(data, false, phase, phase, phase, phase, cameraRotation, false);
   }

   public void torchOn()
   {
      setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
   }

   public void torchOff()
   {
      setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
   }

   private void setFlashMode(String mode)
   {
      if (camera == null) {
         return;
      }
      Camera.Parameters parameters = camera.getParameters();
      parameters.setFlashMode(mode);
      camera.setParameters(parameters);
   }

   /** Sets the camera's largest zoom step that does not pass the given factor. */
   public void setZoom(float zoom)
   {
      if (camera == null) {
         return;
      }
      Camera.Parameters parameters = camera.getParameters();
      if (!parameters.isZoomSupported()) {
         return;
      }
      List<Integer> ratios = parameters.getZoomRatios();
      int index = 0;
      while (index + 1 < ratios.size() && ratios.get(index + 1) <= zoom * 100) {
         index++;
      }
      parameters.setZoom(index);
      camera.setParameters(parameters);
      scanner.zoom = zoom;
   }

   /** A scan request focuses the camera again. */
   public void requestScan()
   {
      if (camera != null) {
         camera.autoFocus(null);
      }
   }

   /** Validation mode tracks the decoded barcode's box on the overlay. */
   public void setValidationMode(boolean on)
   {
      scanner.setValidationMode(on);
   }

   public void setValidationResult(boolean valid, String text)
   {
      scanner.setValidationResult(valid, text);
   }

   public void onResultFrame(float frameRotation)
   {
   }

   /** Lets the box of the last tracked barcode fade. */
   public void onEmptyFrame(float frameRotation)
   {
      scanner.clearResult();
   }

   @Override
   public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
   {
      texture = surface;
      if (camera != null) {
         camera.stopPreview();
         startPreview();
      }
   }

   @Override
   public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
   {
   }

   @Override
   public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
   {
      texture = null;
      return true;
   }

   @Override
   public void onSurfaceTextureUpdated(SurfaceTexture surface)
   {
   }
}
