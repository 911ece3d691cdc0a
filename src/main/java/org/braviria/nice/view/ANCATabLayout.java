/*
 * Adds no behaviour of its own: every constructor passes straight to TabLayout, so all attributes
 * and features are TabLayout's.
 */
package org.braviria.nice.view;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.tabs.TabLayout;

/**
 * The app's tab bar: material's TabLayout under the app's name, so ANCATabLayout.Tab and
 * ANCATabLayout.OnTabSelectedListener are TabLayout's own. Tabs are declared in the layouts
 * (TabItem children); the first one is selected when they are inflated.
 */
public class ANCATabLayout extends TabLayout {

    public ANCATabLayout(Context context) {
        super(context);
    }

    /**
     * The two-argument form is the one used when the view is inflated from a layout.
     */
    public ANCATabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ANCATabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
