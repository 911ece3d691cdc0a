/*
 * Draws a horizontal row of equal dots, one of which is the active dot, painted in a second colour
 * whose alpha pulses. Two handler loops share the active index and the fill paint. setProgress and
 * incrementProgressBy map a 0 to 100 value onto the index, while start() instead steps the index
 * forward every DELAY milliseconds and resets the pulse. Each draw of the active dot queues the
 * fade loop again, and that loop changes the fill alpha and invalidates; stop() cancels both
 * loops.
 */
package org.braviria.nice.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import org.braviria.nice.R;

/**
 * Displays a simple progress bar in the form of dots. The number of dots and their space
 * and radius, along with background and moving colors can be set with xml attributes.
 * The progress is set with #setProgress(int) and #incrementProgressBy(int), 
 * all updates must be called from UI thread.
 */
public class DotsProgressBar extends View {
    /**
     * Milliseconds between index steps of the start() loop, which is about 30 fade ticks at
     * FADE_STEP.
     */
    private static final int DELAY = 1200;
    private static final String TAG = "DotsProgressBar";

    private Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both handlers bind to the looper of the thread that constructs the view, so their runnables
     * run on that thread.
     */
    private Handler mHandler = new Handler();
    private Handler mHandlerFade = new Handler();
    private float mRadius;
    private float margin;
    private int mIndex = 0;
    private int mDotCount;
    private int mProgress = 0;
    private int mWidth;
    private int mHeight;
    /**
     * Current pulse alpha; it can move one ALPHA_STEP past 0 or 255, which is why the painted
     * value is clamped. isVisible true means the pulse is fading out.
     */
    private int _currentAlpha = 0;
    private boolean isVisible = false;
    private int step = 1;

    public DotsProgressBar(Context context) {
        this(context, null);
    }

    public DotsProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotsProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.DotsProgressBar, defStyle, 0);
        // Attributes are read by styleable index: 3 is the radius, 2 the margin, 1 the dot count,
        // 0 the background colour and 4 the moving colour. The dimension defaults are raw pixels.
        mRadius = a.getDimension(3, 5);
        margin = a.getDimension(2, 10);
        mDotCount = a.getInt(1, 3);
        int bgColor = a.getColor(0, Color.BLACK);
        int moveColor = a.getColor(4, Color.WHITE);

        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(moveColor);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(bgColor);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The radius is truncated before doubling, so a radius of 5.6 px gives a height of 10 px
        // plus vertical padding; the width takes the spec size whatever its mode.
        mHeight = (int) mRadius * 2 + getPaddingBottom() + getPaddingTop();
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float dotCount = mDotCount;
        // Total width of the row, which is centred in the view. With width 200, radius 5, margin
        // 10 and three dots, dw is 30 + 20 = 50, so the dot centres fall at 80, 95 and 110.
        float dw = (dotCount * mRadius * 2) + ((dotCount - 1) * margin);
        float x = mWidth / 2f - (dw / 2) + mRadius;
        float y = mHeight / 2;
        for (int i = 0; i < mDotCount; i++) {
            // An index of -1, or any value outside the dot range, highlights no dot and queues no
            // fade.
            if (i == mIndex) {
                canvas.drawCircle(x, y, mRadius, mPaintFill);
                // Each draw of the active dot queues the next fade step FADE_STEP later. Removing it
                // first keeps only one loop queued, even though the loop itself invalidates.
                mHandlerFade.removeCallbacks(mRunnableFade);
                mHandlerFade.postDelayed(mRunnableFade, FADE_STEP);
            } else {
                canvas.drawCircle(x, y, mRadius, mPaint);
            }
            x = x + (mRadius * 2) + margin;
        }
    }


    public synchronized void setProgress(int progress) {
        mProgress = progress;
        setIndex();
    }

    public synchronized void incrementProgressBy(int by) {
        // Caps the sum at 100 but does not clamp negative results.
        mProgress = mProgress + by <= 100 ? mProgress + by : 100;
        setIndex();
    }

    private void setIndex() {
        // 100 / mDotCount is integer division, so the dot count must be between 1 and 100 or the
        // divisor is zero. With three dots the divisor is 33: progress 50 gives 1, and progress
        // 100 gives 3, which is clamped down to 2.
        mIndex = (mProgress / (100 / (mDotCount)));
        mIndex = mIndex < mDotCount ? mIndex : mDotCount - 1;
        invalidate();
    }


    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // step is only ever 1, so each tick moves one dot forward. After start() sets -1 the
            // first tick shows dot 0, and moving past the last dot wraps back to 0.
            mIndex += step;
            if (mIndex < 0){
                mIndex = 1;
                step = 1;
            }
            else {
                if (mIndex > mDotCount - 1) {
                    mIndex = 0;
                    step = 1;
                }
            }
            invalidate();
            // Restarts the pulse so that each newly active dot fades in from transparent.
            _currentAlpha = 0;
            isVisible = false;
            mHandler.postDelayed(mRunnable, DELAY);
        }
    };

    private static final int ALPHA_STEP = 6;
    private static final int FADE_STEP = 40;

    private Runnable mRunnableFade = new Runnable() {
        @Override
        public void run() {
            // Rising from 0, the alpha goes 6, 12 … 252, then 258, which is painted as 255. The
            // out-of-range branch then turns it around to fade down to 0, where -6 sends it back
            // up. At 6 per 40 ms tick, a dot reaches about 180 before the 1200 ms step resets it.
            if ((_currentAlpha >= 0) && (_currentAlpha < 255)) {
                if (isVisible) {
                    _currentAlpha -= ALPHA_STEP;
                    mPaintFill.setAlpha(_currentAlpha >= 0 ? _currentAlpha : 0);
                } else {
                    _currentAlpha += ALPHA_STEP;
                    mPaintFill.setAlpha(_currentAlpha <= 255 ? _currentAlpha : 255);
                }
            } else {
                if (_currentAlpha > 255) {
                    _currentAlpha -= ALPHA_STEP;
                    mPaintFill.setAlpha(_currentAlpha);
                    isVisible = true;
                } else {
                    _currentAlpha += ALPHA_STEP;
                    mPaintFill.setAlpha(_currentAlpha);
                    isVisible = false;
                }
            }
            invalidate();
            mHandlerFade.postDelayed(mRunnableFade, FADE_STEP);
        }
    };


    public void start() {
        mIndex = -1;
        // Removing the callback first keeps a single index loop even when start() is called again.
        mHandler.removeCallbacks(mRunnable);
        mHandler.post(mRunnable);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The fade loop holds the view; the next draw once attached again restarts it.
        mHandlerFade.removeCallbacks(mRunnableFade);
    }

    public void stop() {
        mHandler.removeCallbacks(mRunnable);
        // A later draw of the active dot queues the fade loop again, because onDraw posts it.
        mHandlerFade.removeCallbacks(mRunnableFade);
        Log.d("SVI", "stop dot!!!!");

    }

}
