/*
 * Adds nothing to SwitchCompat: the constructors pass straight through, so styling, checked state
 * and listener are SwitchCompat's.
 */
package org.braviria.nice.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * The app's on/off toggle. A CompoundButton, so it reports itself to its
 * CompoundButton.OnCheckedChangeListener.
 */
public class Switch extends SwitchCompat {

    public Switch(Context context) {
        super(context);
    }

    /**
     * Used when the view is inflated from a layout.
     */
    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Switch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
