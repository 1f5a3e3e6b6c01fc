/*
 * Draws the scan overlay above the camera preview and routes user input back to the scan engine.
 * The BarcodeScanner given to setAnalyzer calls onBarcodeResult, which stores the text, gives
 * feedback, masks restricted results, notifies the SDK listener and requests a redraw. onDraw maps
 * scanner frame coordinates to view coordinates with mapX and mapY and paints either the locked
 * scan line or, in validation mode, the code's outline, a time-smoothed center and an info box.
 * Touches go to the torch button, then the menu overlay, then pinch-zoom. Engine and analyzer are
 * held through weak references, and init must follow setSDKListener for the menu actions to
 * appear.
 */
package com.belsarix.barcodescansdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public class CustomTextureView extends View implements ScaleGestureDetector.OnScaleGestureListener,MenuOverlay.KeyActionListener,ScanListener,OverlayButton.DisplayInfoListener
{
    // Constructors

    public CustomTextureView(Context context)
    {
        super(context);
        return;
    }

    public CustomTextureView(Context context,AttributeSet attrs)
    {
        super(context,attrs);
        return;
    }

    public CustomTextureView(Context context,AttributeSet attrs,int defStyle)
    {
        super(context,attrs,defStyle);
        return;
    }

    // Private methods

    private static final int HISTORY_SIZE=4;

    /**
     * Appends a center to the fixed-size history; once it is full, entries shift left so the
     * oldest drops out, e.g. a full [a,b,c,d] plus e becomes [b,c,d,e]. historyCount never exceeds
     * the array length, which the averaging methods rely on.
     */
    private void addHistoryPoint(int cx,int cy)
    {
        int len = histX.length;
        if(historyCount<len)
        {
            histX[historyCount]=cx;
            histY[historyCount]=cy;

            ++historyCount;
        }
        else
        {
            for(int ii=1;ii<len;++ii)
            {
                histX[ii-1]=histX[ii];
                histY[ii-1]=histY[ii];
            }

            histX[len-1]=cx;
            histY[len-1]=cy;
        }

        return;
    }

    /**
     * Menu key codes registered with the menu overlay in init and matched in onKeyAction to call
     * the listener's actions.
     */
    private int action1Code=101,action2Code=102;

    /**
     * True while the info box sits above the code; it is kept between frames so placement only
     * switches once the other side clearly has more room.
     */
    private boolean flipped=false;

    /**
     * Places the custom info box above or below the code outline, given the outline's center and
     * the view Y of corners A to D, and hands the box to the custom drawer.
     */
    private void drawInfoBox(Canvas canvas,int centerX,int centerY,
        int aY,int bY,int cY,int dY)
    {
        // Midpoints of the corners A-C and B-D
        int upper=(dY+bY)/2;
        int lower=(aY+cY)/2;

        // Each pair is ordered so that upper holds the smaller Y, which is higher on screen.
        if(upper>lower)
        {
            int t=upper;
            upper=lower;
            lower=t;
        }

        // Midpoints of the corners A-B and C-D
        int u2=(aY+bY)/2;
        int l2=(cY+dY)/2;

        if(u2>l2)
        {
            int t=u2;
            u2=l2;
            l2=t;
        }

        // Use the pair that reaches higher up
        if(upper>u2)
        {
            // lower is taken from the same pair as upper so that both describe one pair of
            // midpoints.
            upper=u2;
            lower=l2;
        }

        // The box is a fifth of the view height tall and a third of its width wide; space is a
        // fifth of the box height and serves as the hysteresis margin.
        final int htChars=drawingRect.height()/5;
        final int infoBoxWd=drawingRect.width()/3;

        int space=htChars/5;

        // Put the info box on the side with more room, with some hysteresis.
        if(flipped)
        {
            // Moving back below requires the room below to beat the room above by the margins on
            // both sides, so small jitter of the outline does not make the box jump.
            if((upper+space)-drawingRect.top<(drawingRect.bottom-(space+lower)))
            {
                flipped=false;
            }
        }
        else
        {
            // Example with top 0 and bottom 1000, so space is 40: upper 500 and lower 600 compare
            // 460 above with 440 below, so the box flips above; once flipped, the reverse test
            // compares 540 with 360 and the box stays above.
            if((upper-space)-drawingRect.top>=(drawingRect.bottom-(lower-space)))
            {
                flipped=true;
            }
        }

        if(flipped)
        {
            // The box ends one pixel short of the outline on whichever side it is placed.
            infoRect.top=upper-htChars;
            infoRect.bottom=upper-1;
        }
        else
        {
            infoRect.top=lower+1;
            infoRect.bottom=lower+htChars;
        }

        // Center the information box horizontally
        infoRect.left=(centerX-infoBoxWd/2);
        // The box is clamped on the left first and then on the right; because it is a third of the
        // view width, shifting it back from the right edge cannot push it past the left edge.
        if(infoRect.left<drawingRect.left)
        {
            infoRect.left=drawingRect.left;
        }

        infoRect.right=(infoRect.left+infoBoxWd);
        if(infoRect.right>drawingRect.right)
        {
            infoRect.right=drawingRect.right;
            infoRect.left=(infoRect.right-infoBoxWd);
        }

        // The drawer gets the real code center here, unlike the -1,-1 passed outside validation
        // mode.
        customInfoDraw.drawCustomInfo(canvas,infoRect,centerX,centerY);

        return;
    }

    /**
     * Averages only the filled history entries, with integer division truncating, and returns 0
     * when the history is empty; e.g. 100, 101 and 103 give 304/3 = 101.
     */
    private int getAverageCX()
    {
        int len=histX.length;

        if(len>historyCount)
        {
            len=historyCount;
        }

        if(len<=0)
        {
            return(0);
        }

        int sum=0;

        for(int ii=0;ii<len;++ii)
        {
            sum+=histX[ii];
        }

        return(sum/len);
    }

    /**
     * Same averaging as getAverageCX, applied to the Y history.
     */
    private int getAverageCY()
    {
        int len=histY.length;

        if(len>historyCount)
        {
            len=historyCount;
        }

        if(len<=0)
        {
            return(0);
        }

        int sum=0;

        for(int ii=0;ii<len;++ii)
        {
            sum+=histY[ii];
        }

        return(sum/len);
    }

    /**
     * Keeps the button image, the torchOn flag and the engine's torch state in step; does nothing
     * once the engine has been collected.
     */
    private void toggleTorch()
    {
        ScanEngine engine=getEngine();

        if(null==engine)
        {
            return;
        }

        if(torchOn)
        {
            torchButton.showOff();
            torchOn=false;
            engine.torchOff();
        }
        else
        {
            torchButton.showOn();
            torchOn=true;
            engine.torchOn();
        }

        return;
    }

    /**
     * Keeps the first half of the result text, rounded down, and replaces the rest with asterisks,
     * so 12345 becomes 12***; null text and text of one character or less stay as they are.
     */
    private void maskResultText()
    {
        if(resultText==null)
        {
            return;
        }

        int len=resultText.length();

        if(len<=1)
        {
            return;
        }

        int dispLen=len/2;
        String staticPart=resultText.substring(0,dispLen);
        StringBuilder b=new StringBuilder(staticPart);

        for(int ii=0,starCount=len-dispLen;ii<starCount;++ii)
        {
            b.append('*');
        }

        resultText=b.toString();

        return;
    }

    /**
     * Empties the center history so the next center starts a fresh average.
     */
    private void clearHistory()
    {
        int len=histX.length;

        historyCount=0;

        for(int ii=0;ii<len;++ii)
        {
            histX[ii]=0;
            histY[ii]=0;
        }

        return;
    }

    // Protected data

    protected Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint textPaint=new TextPaint(Paint.ANTI_ALIAS_FLAG);
    protected Rect drawingRect=new Rect();
    protected Rect textRect=new Rect();
    protected int rotation=0;
    /**
     * Weak references, so the view does not keep the scanner or engine alive; every use goes
     * through getAnalyzer or getEngine and must handle null.
     */
    protected WeakReference<BarcodeScanner> refAnalyzer=null;
    protected WeakReference<ScanEngine> engRef=null;
    protected String resultText=null;
    private int resultType=0;
    private String typeName=null;
    private String infoText=null;
    /**
     * History of recent code centers in view coordinates; historyCount says how many entries are
     * filled.
     */
    private int histX[]=new int[HISTORY_SIZE],histY[]=new int[HISTORY_SIZE];
    private int historyCount=0;
    /**
     * Current zoom factor; pinch gestures multiply it, and it never drops below this starting
     * value.
     */
    private float zoom=1.2f;
    /**
     * Scratch rectangle reused for the torch and menu bounds, for text measurement and for the
     * info box, so its contents are valid only right after being set.
     */
    protected Rect infoRect=new Rect();
    protected float density=1.0f;
    protected TorchButton torchButton=new TorchButton(1);
    private boolean torchOn=false,hasTorch=false;
    private SoundPlayer soundPlayer=null;
    private MenuOverlay menuOverlay=new MenuOverlay();
    private BelsarixSDKListener listener=null;
    /**
     * Extra lines shown with the result; each new result clears them, and setTexts sets them.
     */
    private String topInfo=null,bottomInfo=null;
    protected Path path=new Path();
    private ScaleGestureDetector scaleDetector;
    private BelsarixSDKCustomInfoDraw customInfoDraw=null;

    // Protected methods

    protected float ptToPx(float pt)
    {
        // Converts points to pixels at 160 dp per inch times the display density, e.g. 25 pt at
        // density 2 gives 160*25/72*2, about 111 px.
        return(160.0f*pt/72.0f*density);
    }

    protected int mapX(int scX,int scY,int scWd,int scHt,int r)
    {
        // Normalises the scanner's rotation relative to the display rotation into 0 to 359; only
        // 90, 180 and 270 are special-cased, and any other value maps as unrotated.
        r=((r-rotation)+360)%360;

        switch(r)
        {
        case 90:
            {
                // Scanner Y becomes view X, mirrored and scaled by the view width over the frame
                // height: with frame height 480, scY 120 and view width 1080 this gives
                // (480-120)*1080/480 = 810. Multiplying before dividing keeps the integer result
                // precise.
                int x=scHt-scY;
                x*=drawingRect.width();
                x/=scHt;
                return(x);
            }
        case 270:
            {
                int x=scY;
                x*=drawingRect.width();
                x/=scHt;
                return(x);
            }
        case 180:
            {
                int x=scWd-scX;
                x*=drawingRect.width();
                x/=scWd;
                return(x);
            }
        }

        // DEFAULT
        int x=scX;
        x*=drawingRect.width();
        x/=scWd;
        return(x);
    }

    @ Override
    public void refresh()
    {
        postInvalidate();
        return;
    }

    @ Override
    public void onKeyAction(int code)
    {
        try
        {
            // The menu's scan code triggers a scan
            if(code==MenuOverlay.SCAN_CODE)
            {
                triggerScan();
                return;
            }

            // Scan requests work without a listener; the two action codes need one.
            if(null==listener)
            {
                return;
            }

            if(code==action1Code)
            {
                listener.onAction1();
                return;
            }

            if(code==action2Code)
            {
                listener.onAction2();
                return;
            }
        }
        catch(Throwable ignored) {}
        return;
    }

    protected int mapY(int scX,int scY,int scWd,int scHt,int r)
    {
        r=((r-rotation)+360)%360;

        switch(r)
        {
        case 90:
            {
                // Mirror of mapX for the vertical axis: at relative rotation 90, scX 320 on a
                // 640-wide frame in a 1920-high view gives 320*1920/640 = 960.
                int y=scX;
                y*=drawingRect.height();
                y/=scWd;
                return(y);
            }
        case 270:
            {
                int y=scWd-scX;
                y*=drawingRect.height();
                y/=scWd;
                return(y);
            }
        case 180:
            {
                int y=scHt-scY;
                y*=drawingRect.height();
                y/=scHt;
                return(y);
            }
        }

        // DEFAULT
        int y=scY;
        y*=drawingRect.height();
        y/=scHt;
        return(y);
    }

    // Public methods

    public void init(Activity a, ScanEngine engine)
    {
        // The engine supplies the custom info drawer, the context for the beep sound and the menu
        // title, and the listener supplies the menu action texts, so both must be set before this
        // call.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        density=a.getResources().getDisplayMetrics().density;

        scaleDetector=new ScaleGestureDetector(a,this);

        engRef=new WeakReference<ScanEngine>(engine);

        customInfoDraw=null;

        if(engine!=null)
        {
            customInfoDraw=engine.getCustomInfoDraw();
        }

        {
            initBeep();
        }

        // TORCH
        {
            Resources resources=a.getResources();
            // torchb is shown while the torch is off and torch while it is on.
            Drawable drawable=ResourcesCompat.getDrawable(resources,R.drawable.torchb,null);
            torchButton.setOffDrawable(drawable);

            drawable=ResourcesCompat.getDrawable(resources,R.drawable.torch,null);
            torchButton.setOnDrawable(drawable);

            torchButton.setName("torch");
            torchButton.setListener(this);
        }

        // MENU
        menuOverlay.attach(a);
        menuOverlay.setListener(this);

        WindowManager windowManager=a.getWindowManager();

        if(windowManager==null)
        {
            return;
        }

        int r;

        // Display rotation in degrees, later subtracted from the scanner rotation in mapX and
        // mapY; it stays 0 if reading the rotation throws.
        rotation=0;

        try
        {
            r=windowManager.getDefaultDisplay().getRotation();

            switch(r)
            {
            case Surface.ROTATION_90:
                r=90;
                break;
            case Surface.ROTATION_180:
                r=180;
                break;
            case Surface.ROTATION_270:
                r=270;
                break;
            default:
                r=0;
                break;
            }

            // remember
            rotation=r;

            if(engine!=null)
            {
                String modeName=engine.getModeName();
                menuOverlay.setTitle(modeName);
            }

            // Only actions with non-null text get menu entries, so the null second action from
            // CameraActivity gets none.
            if(listener!=null)
            {
                String action1Text=listener.getAction1Text();
                String action2Text=listener.getAction2Text();

                if(action1Text!=null)
                {
                    menuOverlay.setAction1(action1Text,action1Code);
                }

                if(action2Text!=null)
                {
                    menuOverlay.setAction2(action2Text,action2Code);
                }
            }
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }

        return;
    }

    @ Override
    public void onBarcodeResult(String result,int resultType,float frameTime,boolean noResult)
    {
        if(result!=null)
        {
            // FEEDBACK

            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

            // stopBeep calls play on sound 0, the beep loaded in initBeep.
            stopBeep();

            // FREE SOME MEMORY

            System.gc();

            // DRAW RESULT

            {
                this.resultText=result;
                this.resultType=resultType;

                topInfo=null;
                bottomInfo=null;

                // The type name and display text come from the scanner if it is still alive;
                // otherwise the previous values remain.
                BarcodeScanner analyzer=getAnalyzer();

                if(null!=analyzer)
                {
                    typeName=analyzer.getDecodedText(resultType);
                    infoText=analyzer.transformText(resultText,resultType);
                }

                ScanEngine engine=getEngine();

                if(null!=engine)
                {
                    engine.onResultFrame(frameTime);

                    // Restricted mode: report the substitute text and mask the shown result
                    if(engine.restricted)
                    {
                        // A disallowed result reaches the listener as the engine's substitute
                        // text, while the on-screen text keeps only its first half.
                        if(!engine.isResultAllowed())
                        {
                            result=engine.restrictedText;
                            maskResultText();
                        }
                    }
                }

                // Notify third-party code
                if(null!=listener)
                {
                    // The listener receives the type name as its second argument; its exceptions
                    // are caught and printed so they do not escape the scanner callback.
                    try
                    {
                        listener.onScanResult(result,typeName);
                    }
                    catch(Throwable t)
                    {
                        t.printStackTrace();
                    }
                }
            }
        }
        else if(noResult)
        {
            // A null result counts as an empty frame for the engine's timing only when noResult is
            // set; in every case the view is redrawn.
            ScanEngine engine=getEngine();

            if(null!=engine)
            {
                engine.onEmptyFrame(frameTime);
            }
        }

        postInvalidate();
        return;
    }

    public void setTexts(String top,String bottom)
    {
        topInfo=top;
        bottomInfo=bottom;
        // Redraws after a 10 ms delay; postInvalidateDelayed allows calls from any thread.
        postInvalidateDelayed(10);
        return;
    }

    public BarcodeScanner getAnalyzer()
    {
        if(refAnalyzer==null)
        {
            return(null);
        }

        return(refAnalyzer.get());
    }

    @ Override
    public void onTorchKey(int key)
    {
        // Key 1 is the id given to the torch button when it is constructed.
        if(key==1)
        {
            try
            {
                toggleTorch();
            }
            catch(Throwable ignored) {}
        }

        return;
    }

    protected void layoutOverlays()
    {
        try
        {
            // The history holds view coordinates, so it is reset whenever the view size changes.
            clearHistory();

            getDrawingRect(drawingRect);

            int wd=drawingRect.width();
            int ht=drawingRect.height();

            // TORCH
            {
                // The torch button is a 25 pt square, inset from the top-right corner by half its
                // size.
                int btSz=(int)ptToPx(25.0f);
                int gap=(int)(btSz*0.5f);
                infoRect.left=(drawingRect.right-(gap+btSz));
                infoRect.right=(infoRect.left+btSz);

                infoRect.top=drawingRect.top+gap;
                infoRect.bottom=(infoRect.top+btSz);

                torchButton.setBounds(infoRect);
            }

            if(ht<wd)
            {
                // wd becomes the shorter side, e.g. 1080 for a 1080x1920 view, which gives a
                // full-width menu strip of 1080/8 = 135 px at the bottom.
                wd=ht;
            }

            // MENU
            {
                ht=wd/8;
                
                infoRect.left=drawingRect.left;
                infoRect.right=drawingRect.right;
                infoRect.top=drawingRect.bottom-ht;
                infoRect.bottom=drawingRect.bottom;

                menuOverlay.setBounds(infoRect);
            }
        }
        catch(Throwable ignored) {}
        return;
    }

    @ Override
    public void onKeyIgnored(int code)
    {
        return;
    }

    protected ScanEngine getEngine()
    {
        if(engRef==null)
        {
            return(null);
        }

        return(engRef.get());
    }

    // Overridden methods

    @ Override
    public void redraw()
    {
        postInvalidate();
        return;
    }

    protected void initBeep()
    {
        if(getEngine()==null)
        {
            return;
        }

        // Sound id 0 is the id that stopBeep plays; failures are swallowed, so the view works
        // without sound.
        try
        {
            Context context=getEngine().getContext();
            soundPlayer=new SoundPlayer(context);
            soundPlayer.load(0,R.raw.beep);
        }
        catch(Throwable nothing) {}

        return;
    }

    protected void stopBeep()
    {
        if(soundPlayer==null)
        {
            return;
        }

        try
        {
            soundPlayer.play(0,false);
        }
        catch(Throwable ignored) {}

        return;
    }

    public void triggerScan()
    {
        ScanEngine engine=getEngine();

        if(engine==null)
        {
            return;
        }

        engine.requestScan();

        return;
    }

    @ Override
    protected void onDraw(Canvas canvas)
    {
        BarcodeScanner analyzer=getAnalyzer();

        if(analyzer==null)
        {
            // Nothing, not even the menu or torch, is drawn until an analyzer is set.
            return;
        }

        getDrawingRect(drawingRect);

        int r=analyzer.rotation;

        // The menu height is used later to lift the result text above the menu strip.
        int menuTop=menuOverlay.getHeight();

        if(!analyzer.validationMode)
        {
            paint.setColor(0xff00ff00);
            paint.setStrokeWidth(3.0f);

            // Outside validation mode, the last scan line is drawn only while the scanner reports
            // a lock.
            if(analyzer.locked)
            {
                paint.setColor(0xff0000ff);

                ScanLine l=analyzer.lastLine;

                int y1=mapY(l.startX,l.startY,analyzer.width,analyzer.height,r);
                int x1=mapX(l.startX,l.startY,analyzer.width,analyzer.height,r);
                int y2=mapY(l.endX,l.endY,analyzer.width,analyzer.height,r);
                int x2=mapX(l.endX,l.endY,analyzer.width,analyzer.height,r);

                canvas.drawLine(x1,y1,x2,y2,paint);
            }

            if(resultText!=null)
            {
                BelsarixSDKCustomInfoDraw savedInfoDraw=customInfoDraw;

                // The custom drawer gets a box covering the middle half of the height in the right
                // third of the width, with -1,-1 because no code center is computed in this mode.
                if(savedInfoDraw!=null)
                {
                    int infoBoxHt=drawingRect.height()/2;
                    int infoBoxWd=drawingRect.width()/3;

                    infoRect.top=(drawingRect.top+(drawingRect.height()-infoBoxHt)/2);
                    infoRect.bottom=(infoRect.top+infoBoxHt);

                    // Pick the right aspect of the screen
                    infoRect.left=(drawingRect.right-infoBoxWd);
                    infoRect.right=(infoRect.left+infoBoxWd);

                    savedInfoDraw.drawCustomInfo(canvas,infoRect,-1,-1);
                }
            }
        }
        else
        {
            if(analyzer.hasResult())
            {
                paint.setColor(0x99ff0000);

                path.reset();

                // Scan line first

                int x1=analyzer.getMinX();
                int y1=analyzer.getMinY();
                int ax=mapX(x1,y1,analyzer.width,analyzer.height,r);
                int ay=mapY(x1,y1,analyzer.width,analyzer.height,r);

                int x2=analyzer.getMaxX();
                int y2=analyzer.getMaxY();
                int cx=mapX(x2,y2,analyzer.width,analyzer.height,r);
                int cy=mapY(x2,y2,analyzer.width,analyzer.height,r);

                // Thick translucent red line from the result's minimum point to its maximum point.
                paint.setStrokeWidth(6.0f);
                canvas.drawLine(ax,ay,cx,cy,paint);

                paint.setColor(analyzer.getBoxColor());
                paint.setStrokeWidth(2.0f);

                // Borders now: A, B, D, C and back to A
                x1=analyzer.getCornerX0();
                y1=analyzer.getCornerY0();
                ax=mapX(x1,y1,analyzer.width,analyzer.height,r);
                ay=mapY(x1,y1,analyzer.width,analyzer.height,r);
                // Tracing A, B, D, C and back to A makes A-D and B-C the diagonals of the outline,
                // which the center calculation below uses.
                path.moveTo(ax,ay);

                x1=analyzer.getCornerX1();
                y1=analyzer.getCornerY1();
                int bx=mapX(x1,y1,analyzer.width,analyzer.height,r);
                int by=mapY(x1,y1,analyzer.width,analyzer.height,r);
                path.lineTo(bx,by);

                x1=analyzer.getCornerX3();
                y1=analyzer.getCornerY3();
                int dx=mapX(x1,y1,analyzer.width,analyzer.height,r);
                int dy=mapY(x1,y1,analyzer.width,analyzer.height,r);
                path.lineTo(dx,dy);

                x1=analyzer.getCornerX2();
                y1=analyzer.getCornerY2();
                cx=mapX(x1,y1,analyzer.width,analyzer.height,r);
                cy=mapY(x1,y1,analyzer.width,analyzer.height,r);
                path.lineTo(cx,cy);

                path.lineTo(ax,ay);
                canvas.drawPath(path,paint);

                String code=analyzer.getResultText();

                // If either diagonal is vertical, the slope form fails, so the previous frame's
                // center is reused.
                int px=lastCenterX;// fallback on last
                int py=lastCenterY;// fallback on last

                long now=SystemClock.uptimeMillis();

                // Diagonals A-D and B-C
                int d1=(dx-ax);
                int d2=(cx-bx);

                // Each diagonal is y=m*x+b with
                // m = (y2-y1)/(x2-x1), b = (y1*x2-y2*x1)/(x2-x1);
                // the center is where the two diagonals cross.
                if((d1!=0)&&(d2!=0))
                {
                    // Equation 1

                    float denomf=(float)d1;

                    // Worked example: A(0,0), D(100,100), B(100,0) and C(0,100) give m1 1, b1 0,
                    // m2 -1 and b2 100, so px = 100/2 = 50 and py = (100-0)/2 = 50, the center of
                    // the square.
                    float m1=dy-ay;
                    m1/=denomf;

                    float b1=ay*dx-dy*ax;
                    b1/=denomf;

                    // Equation 2

                    denomf=(float)d2;

                    float m2=cy-by;
                    m2/=denomf;

                    float b2=by*cx-bx*cy;
                    b2/=denomf;

                    float numerators,denominators;

                    // Setting the two line equations equal gives x = (b2-b1)/(m1-m2) and y =
                    // (m1*b2-m2*b1)/(m1-m2).
                    numerators=-(b2-b1);
                    denominators=-(m1-m2);

                    px=(int)(numerators/denominators);

                    numerators=m1*b2-m2*b1;
                    denominators=m1-m2;

                    py=(int)(numerators/denominators);

                    {
                        boolean savedValue=true;

                        long delta=now-lastFrameTime;

                        // A gap of 300 ms or more since the last outlined frame starts a new
                        // track, so a code seen after a pause is not averaged with its old
                        // position.
                        if(delta>=300)
                        {
                            savedValue=false;
                        }

                        if(savedValue)
                        {
                            addHistoryPoint(px,py);

                            px=getAverageCX();
                            py=getAverageCY();
                        }
                        else
                        {
                            // FLUSH history
                            clearHistory();
                        }
                    }
                }

                // Updated on every outlined frame, including frames with a vertical diagonal.
                lastFrameTime=now;

                // Remember the center for the next frame
                lastCenterX=px;
                lastCenterY=py;

                if(code!=null)
                {
                    // The code text is centered horizontally on the center point with py as its
                    // baseline; infoRect serves only to measure it here.
                    textPaint.getTextBounds(code,0,code.length(),infoRect);

                    canvas.drawText(code,
                        (px-infoRect.width()/2),py,
                        textPaint);
                }

                // Now draw the custom info box next to the code

                BelsarixSDKCustomInfoDraw savedInfoDraw=customInfoDraw;

                if(savedInfoDraw!=null)
                {
                    drawInfoBox(canvas,px,py,ay,by,cy,dy);
                }
            }
        }

        // WRITE RESULT and its details

        if(resultText!=null)
        {
            // The text size is a twentieth of the view height, with integer division before the
            // float conversion, e.g. 96 px on a 1920 px view.
            float pxSize=drawingRect.height()/20;
            textPaint.setTextSize(pxSize);
            // The baseline sits above the menu strip by the font descent plus a quarter of the
            // font spacing.
            int y=drawingRect.bottom-(int)textPaint.descent()-menuTop;
            int x=drawingRect.left;
            int indent=(int)textPaint.getFontSpacing()/4;
            y-=indent;
            int baseY=y;
            float decHt=textPaint.getTextSize();
            textPaint.setColor(0xffffffff);
            canvas.drawText(resultText,x+indent,y,textPaint);
            // Lines stack upward from the result text: bottomInfo sits two text heights above it,
            // and each further line moves up another text height.
            y-=(int)decHt;

            if(bottomInfo!=null)
            {
                textPaint.setTextSize(pxSize*0.75f);
                y-=(int)decHt;
                canvas.drawText(bottomInfo,x+indent,y,textPaint);
            }

            if(topInfo!=null)
            {
                textPaint.setTextSize(pxSize*0.85f);
                y-=(int)decHt;
                canvas.drawText(topInfo,x+indent,y,textPaint);
            }

            textPaint.setTextSize(pxSize*0.7f);
            textPaint.descent();

            // Right column: infoText is right-aligned on the result baseline one font spacing in
            // from the right edge, and the type name sits one line above it.
            y=baseY;
            x=drawingRect.right-(int)textPaint.getFontSpacing();

            String code;

            code=infoText;

            if(code!=null)
            {
                textPaint.getTextBounds(code,0,code.length(),textRect);
                int wd=textRect.width();
                canvas.drawText(code,(x-wd),y,textPaint);
            }

            y-=(int)textPaint.getFontSpacing();
            x=drawingRect.right-(int)textPaint.getFontSpacing();

            code=typeName;
            textPaint.setColor(0xffffffff);

            if(code!=null)
            {
                textPaint.getTextBounds(code,0,code.length(),textRect);
                int wd=textRect.width();
                canvas.drawText(code,(x-wd),y,textPaint);
            }
        }

        if(hasTorch)
        {
            torchButton.draw(canvas);
        }

        // Drawn last so the menu sits over everything else.
        menuOverlay.draw(canvas);

        return;
    }

    /**
     * Center used by the previous outlined frame, reused when the diagonals give no center.
     */
    private int lastCenterX=0;
    private int lastCenterY=0;

    /**
     * Uptime of the previous outlined frame, used for the 300 ms history window.
     */
    private long lastFrameTime=0;

    @ Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        if(detector==null)
        {
            return(false);
        }

        try
        {
            float scaleFactor=detector.getScaleFactor();
            // Zoom accumulates across gestures and is floored at 1.2, its starting value, before
            // being passed to the engine.
            zoom*=scaleFactor;

            if(zoom<1.2f)
            {
                zoom=1.2f;
            }

            ScanEngine engine=null;

            if(engRef!=null)
            {
                engine=engRef.get();
            }

            if(engine!=null)
            {
                engine.setZoom(zoom);
            }

            return(true);
        }
        catch(Throwable e)
        {}

        return(false);
    }

    @ Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        return(true);
    }

    @ Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {}

    @ Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutOverlays();
        return;
    }

    @ Override
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        try
        {
            // The torch button sees the event first, the menu always sees it too, and pinch
            // detection gets it only when neither of them consumed it.
            boolean result=false;

            if(hasTorch)
            {
                result=torchButton.handleTouch(motionEvent,0);
            }

            if(menuOverlay.handleTouch(motionEvent))
            {
                result=true;
            }

            if(scaleDetector!=null)
            {
                if(!result)
                {
                    result=scaleDetector.onTouchEvent(motionEvent);
                }
            }

            return(result);
        }
        catch(Throwable ignored) {}

        // Any exception reports the event as handled.
        return(true);
    }

    public void setAnalyzer(BarcodeScanner analyzer)
    {
        refAnalyzer=null;

        if(analyzer==null)
        {
            return;
        }

        refAnalyzer=new WeakReference<BarcodeScanner>(analyzer);

        // The view becomes the scanner's result listener, so onBarcodeResult is called for its
        // frames.
        analyzer.setScanListener(this);

        return;
    }

    public void setHasTorch(boolean hasTorch)
    {
        // Controls both whether the torch button is drawn and whether it receives touches.
        this.hasTorch=hasTorch;
        return;
    }

    public void setSDKListener(BelsarixSDKListener listener)
    {
        this.listener=listener;
        return;
    }
}
