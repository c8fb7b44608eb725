/*
 * Draws an arrow on its own surface and animates dots flowing along the arrow body, using a
 * background DrawThread that repaints at FRAMES_PER_SECOND. surfaceCreated starts the thread, and
 * surfaceDestroyed stops it and joins it. Each frame goes through drawAll, which holds
 * pathCreationLock while it scales the canvas by scale, clears it, fills bodyPath and headPath,
 * and draws the dots along the path given to setPathMeasure. onSizeChanged computes scale from the
 * view width and getArrowW and then calls rebuildPaths; both of these are empty hooks in this
 * class. flowColor selects the red or green arrow and the dot colouring, and the draw thread reads
 * it on the next frame.
 */
package it.resis.elios4you.framework.widget.charting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import it.resis.elios4you.framework.widget.WideFlowArrow;

public class AnimatedFlowArrow extends SurfaceView  implements SurfaceHolder.Callback {

    public enum FlowColor {
        IDLE, RED, GREEN, REG_GREEN
    }
    /**
     * Dot radius in arrow units; the canvas is scaled by scale before drawing, so the on-screen
     * radius grows with the view.
     */
    private static final float MAX_PARTICLE_RADIUS = 4.3882856F;
    public static final float HEAD_LEN = 22.376f;
    public static final float HEAD_BASE_SIZE = 25.838f;
    public static final float SEGMENT_LEN = 30.0f;
    /**
     * Frame period is 1000 / FRAMES_PER_SECOND in integer milliseconds, e.g. 1000 / 30 = 33 ms, so
     * this value must stay positive.
     */
    public static int FRAMES_PER_SECOND = 30;
    /**
     * One animation cycle runs currentFrame from 0 to 15, which is 16 frames; at 2 units per frame
     * a dot moves 30 units, exactly SEGMENT_LEN, so each dot ends where the next one started.
     */
    public static final int FRAMES_COUNT = 15;
    protected static final int STATE_PAUSE = 0;
    /**
     * The DrawThread constructor sets this state; the run loop draws in every state except
     * STATE_PAUSE.
     */
    protected static final int STATE_INITIALIZE = -1;

    protected boolean running;
    protected DrawThread thread;
    protected float scale;
    protected Paint pathPaint = new Paint();
    protected Paint particlePaintGreen = new Paint();
    protected Paint particlePaintBlack = new Paint();
    protected Paint particlePaintRed= new Paint();
    protected Paint bodyPaintGreen = new Paint();
    protected Paint headPaintGreen= new Paint();
    protected Paint bodyPaintRed = new Paint();
    protected Paint headPaintRed= new Paint();

    protected Paint backgroundPaint = new Paint();
    protected int arrowColor = 0xff191919;
    protected int arrowBorderColor = 0xff007bff;
    private PathMeasure pathMeasure = new PathMeasure();
    protected Path arrowPath = new Path();
    protected Path bodyPath = new Path();
    protected Path headPath = new Path();
    /**
     * drawAll holds this lock while it reads the paths and the animation fields.
     */
    protected final Object pathCreationLock = new Object();
    protected int currentState;
    protected FlowColor flowColor = FlowColor.GREEN;

    /**
     * Once this is true, drawAnimation keeps the cached path length and segment count; it must be
     * reset to false for a new path to be measured.
     */
    protected boolean animationInitialized = false;

    private float pathLen;
    private int segmentCount;
    private float animationStep;
    private int currentFrame;
    private float[] position = {0.0f, 0.0f};
    private float[] tan = {0.0f, 0.0f};
    private Matrix matrix = new Matrix();
    /**
     * Parity (0 or 1) that decides which REG_GREEN dots are green; it flips at the end of each
     * cycle so the colours alternate.
     */
    private int colorLoopOdd = 0;


    /**
     * Render loop owned by the view: it draws while mRun is true and parks on mWaitLock while
     * currentState is STATE_PAUSE.
     */
    private class DrawThread extends Thread {

        private SurfaceHolder mSurfaceHolder;
        /**
         * The loop reads this flag without a lock, so volatile makes a stop request visible to it.
         */
        private volatile boolean mRun = false;
        private final Object mRunLock = new Object();
        private final Object mWaitLock = new Object();

        public DrawThread(SurfaceHolder surfaceHolder) {
            mSurfaceHolder = surfaceHolder;
            currentState = STATE_INITIALIZE;
        }

        @Override
        public void run() {
            while (mRun) {
                // The period is recomputed on every pass, so a change to FRAMES_PER_SECOND takes
                // effect on the next frame.
                long tick = 1000/ FRAMES_PER_SECOND;
                if (currentState != STATE_PAUSE){
                    long beginTime = System.currentTimeMillis();
                    Canvas c = null;
                    try {
                        Surface mSurface = mSurfaceHolder.getSurface();
                        // lockCanvas is attempted only on a valid surface, so a frame is skipped
                        // while the surface is being torn down.
                        if (mSurface != null && mSurface.isValid())
                        {
                            c = mSurfaceHolder.lockCanvas(null);
                            if (c != null)
                                drawAll(c);
                        }
                    }
                    finally
                    {
                        // The canvas is posted only if locking succeeded; a posting exception is
                        // printed so the loop keeps running.
                        if (c != null) {
                            try
                            {
                                mSurfaceHolder.unlockCanvasAndPost(c);
                            }
                            catch (Exception s){ s.printStackTrace(); }
                        }
                    }

                    // Sleeps for the rest of the period, e.g. a 10 ms draw with a 33 ms tick
                    // sleeps 23 ms; a draw longer than the tick gets no sleep.
                    final long durationMills = (System.currentTimeMillis() - beginTime);
                    if (durationMills < tick)
                    {
                        try {
                            Thread.sleep(tick - durationMills);
                        } catch (InterruptedException e) {}
                    }
                }
                else
                {
                    try{
                        synchronized (mWaitLock) {
                            // mRun is checked again under the lock, so a thread that is already
                            // stopping does not start to wait; surfaceDestroyed notifies this lock
                            // after clearing mRun.
                            if (mRun)
                                mWaitLock.wait();
                        }
                    }catch (InterruptedException e){ e.printStackTrace(); }
                }
            }
        }

        public void setRunning(boolean run){
            synchronized (mRunLock) {
                mRun = run;
            }
        }
    }

    public AnimatedFlowArrow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public AnimatedFlowArrow(Context context) {
        this(context, null);
    }

    public AnimatedFlowArrow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * A top z-order with a transparent format lets the cleared pixels show what is beneath; the
     * callback ties the draw thread to the surface lifecycle.
     */
    protected void init(){
        initPainters();
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        getHolder().addCallback(this);
    }

    /**
     * The dot paints use SRC_IN, so dots appear only where the arrow has already been drawn and
     * take the arrow's shape at its edges.
     */
    protected void initPainters(){
        pathPaint.setColor(0xff0000ff);
        pathPaint.setStrokeWidth(2);
        pathPaint.setStyle(Paint.Style.STROKE);

        particlePaintGreen.setColor(0xff00ff00);
        particlePaintGreen.setFlags(Paint.ANTI_ALIAS_FLAG);
        particlePaintGreen.setStyle(Paint.Style.FILL);
        particlePaintGreen.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        particlePaintRed.setColor(0xffff0000);
        particlePaintRed.setFlags(Paint.ANTI_ALIAS_FLAG);
        particlePaintRed.setStyle(Paint.Style.FILL);
        particlePaintRed.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        particlePaintBlack.setColor(0xff000000);
        particlePaintBlack.setFlags(Paint.ANTI_ALIAS_FLAG);
        particlePaintBlack.setStyle(Paint.Style.FILL);
        particlePaintBlack.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        bodyPaintGreen.setColor(0xff00ff00);
        bodyPaintGreen.setStyle(Paint.Style.STROKE);
        bodyPaintGreen.setStrokeWidth(15.359f);
        bodyPaintGreen.setFlags(Paint.ANTI_ALIAS_FLAG);
        bodyPaintGreen.setStrokeJoin(Paint.Join.ROUND);

        headPaintGreen.setColor(0xff00ff00);
        headPaintGreen.setStyle(Paint.Style.FILL);
        headPaintGreen.setFlags(Paint.ANTI_ALIAS_FLAG);

        bodyPaintRed.setColor(0xffff0000);
        bodyPaintRed.setStyle(Paint.Style.STROKE);
        bodyPaintRed.setStrokeWidth(15.359f);
        bodyPaintRed.setFlags(Paint.ANTI_ALIAS_FLAG);
        bodyPaintRed.setStrokeJoin(Paint.Join.ROUND);

        headPaintRed.setColor(0xffff0000);
        headPaintRed.setStyle(Paint.Style.FILL);
        headPaintRed.setFlags(Paint.ANTI_ALIAS_FLAG);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(0xff414141);
        backgroundPaint.setStyle(Paint.Style.FILL);

    }

    public FlowColor getFlowColor()
    {
        return flowColor;
    }

    /**
     * No lock is taken; the draw thread uses the new colour from its next frame.
     */
    public void setFlowColor(final FlowColor color){
        if (flowColor == color)
            return;
        flowColor = color;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w == oldw && h == oldh)
            return;
        scale = (float) w / getArrowW();

        rebuildPaths();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        thread = new DrawThread(holder);
        thread.setRunning(true);
        thread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        running = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        thread.setRunning(false);
        currentState = STATE_PAUSE;
        boolean retry = true;
        synchronized (thread.mWaitLock) {
            thread.mWaitLock.notify();
        }

        while (retry) {
            try {
                thread.join();
                retry = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected float getArrowW(){
        return 0.0f;
    }

    /**
     * The canvas is scaled so all geometry is in arrow units; exceptions are printed so a bad
     * frame does not end the thread.
     */
    protected void drawAll(Canvas canvas){
        if (canvas == null)
            return;
        synchronized (pathCreationLock) {
            try {
                canvas.scale(scale, scale);
                drawBackground(canvas);
                drawArrow(canvas);
                drawAnimation(canvas);
            }catch (Exception e){e.printStackTrace();}
        }
    }

    private void drawBackground(Canvas canvas){
        // CLEAR wipes the previous frame to fully transparent, which the SRC_IN dots rely on.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

    protected void drawArrow(Canvas canvas){
        // RED and REG_GREEN draw a red arrow; GREEN, IDLE and any other value draw a green one.
        switch (flowColor) {
            case RED:
            case REG_GREEN:
                canvas.drawPath(bodyPath, bodyPaintRed);
                canvas.drawPath(headPath, headPaintRed);
                break;
            case GREEN:
            default:
                canvas.drawPath(bodyPath, bodyPaintGreen);
                canvas.drawPath(headPath, headPaintGreen);
                break;
        }
    }

    protected void drawPath(Canvas canvas){
        canvas.drawPath(arrowPath, pathPaint);
    }

    /**
     * The dots follow this path; forceClosed false measures it as an open path.
     */
    protected void setPathMeasure(Path arrowBodyPath){
        pathMeasure.setPath(arrowBodyPath, false);
    }

    protected void drawAnimation(Canvas canvas) {
        WideFlowArrow.ArrowType type = (this instanceof WideFlowArrow) ?
                ((WideFlowArrow)this).getArrowType() : WideFlowArrow.ArrowType.LEFT_UP;
        // On the first frame, a 100-unit path gives ceil(100 / 30) = 4 dots starting at 0, 30, 60
        // and 90.
        if (!animationInitialized){
            pathLen = pathMeasure.getLength();
            segmentCount = (int) Math.ceil(pathLen / SEGMENT_LEN);
            animationStep = 2.0F;
            currentFrame = 0;
            animationInitialized = true;
        }
        for (int j = 0; j < segmentCount; j++) {
            final Paint particlePaintUsed;
            // RED, GREEN and IDLE use black dots; REG_GREEN makes every other dot green, chosen by
            // colorLoopOdd.
            switch (flowColor) {
                case RED:
                    particlePaintUsed = particlePaintBlack;
                    break;
                case REG_GREEN:
                    particlePaintUsed = (j%2 == colorLoopOdd) ? particlePaintGreen : particlePaintBlack;
                    break;
                case GREEN:
                default:
                    particlePaintUsed = particlePaintBlack;
                    break;

            }
            if (currentFrame > FRAMES_COUNT)
                continue;
            // Dot j sits at j*30 plus 2 units per frame, e.g. at frame 5 on a 100-unit path: 10,
            // 40, 70 and 100.
            float distanceOnPath = j * SEGMENT_LEN + currentFrame * animationStep;
            // Dots past the path end are skipped rather than clamped to it.
            if (distanceOnPath > pathLen)
                continue;
            pathMeasure.getPosTan(distanceOnPath, position, tan);
            canvas.drawCircle(position[0], position[1], MAX_PARTICLE_RADIUS, particlePaintUsed);
        }
        // After frame 15 the counter wraps to 0 and the green parity flips.
        currentFrame++;
        if (currentFrame > FRAMES_COUNT) {
            currentFrame = 0;
            colorLoopOdd = (colorLoopOdd == 0) ? 1 : 0;
        }


    }

    protected void rebuildPaths(){
    }



}
