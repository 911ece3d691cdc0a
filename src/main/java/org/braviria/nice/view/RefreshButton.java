/*
 * One ObjectAnimator field shows whether the icon is spinning. Start builds an endless linear turn
 * of the view's ROTATION property. Stop cancels it, drops the field and sets the angle back to 0.
 * Detaching from the window also stops it, so the animator does not outlive the view.
 */
package org.braviria.nice.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * A clickable refresh icon that spins from startRotationAnimation() until
 * stopRotationAnimation(). Starting while it spins, or stopping while it stands, does nothing.
 */
public class RefreshButton extends AppCompatImageButton {

    /**
     * Milliseconds for one full 360-degree turn.
     */
    private static final long TURN_DURATION = 1000;

    private ObjectAnimator mRotation;

    public RefreshButton(Context context) {
        super(context);
        init();
    }

    public RefreshButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RefreshButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The layout may give its own icon; otherwise the platform's rotate icon is shown.
        if (getDrawable() == null) {
            setImageResource(android.R.drawable.ic_menu_rotate);
        }
    }

    public void startRotationAnimation() {
        if (mRotation != null) return;
        mRotation = ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f);
        mRotation.setDuration(TURN_DURATION);
        // Linear timing keeps the speed even across repeats, with no easing at the end of each
        // turn.
        mRotation.setInterpolator(new LinearInterpolator());
        mRotation.setRepeatCount(ValueAnimator.INFINITE);
        mRotation.start();
    }

    public void stopRotationAnimation() {
        if (mRotation == null) return;
        mRotation.cancel();
        mRotation = null;
        // cancel leaves the view at whatever angle it had reached, so it is set back upright here.
        setRotation(0f);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The animator would otherwise keep running (and hold this view) after the screen is gone.
        stopRotationAnimation();
        super.onDetachedFromWindow();
    }
}
