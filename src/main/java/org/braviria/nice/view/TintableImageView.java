/*
 * Keeps one ColorStateList and turns it into a plain colour filter each time the tint is set or
 * the drawable state changes.
 */
package org.braviria.nice.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView tinted by a ColorStateList: the colour for its current drawable state is applied
 * as colour filter, and again on every state change (selected, pressed...). A parent's selected
 * and pressed states reach it too, since ViewGroup passes them on to its children.
 */
public class TintableImageView extends AppCompatImageView {

    private ColorStateList mTint;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * An overload next to ImageView's setColorFilter; null removes the filter. The colour for the
     * current state is applied at once.
     */
    public void setColorFilter(ColorStateList tint) {
        mTint = tint;
        updateTintColor();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        updateTintColor();
    }

    private void updateTintColor() {
        if (mTint == null) {
            clearColorFilter();
            return;
        }
        // Uses the list's default colour when no entry matches the current drawable state.
        setColorFilter(mTint.getColorForState(getDrawableState(), mTint.getDefaultColor()));
    }
}
