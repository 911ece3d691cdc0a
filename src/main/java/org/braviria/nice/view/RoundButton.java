/*
 * Sets an outline provider that centres a circle on the shorter side and turns on clipping to it,
 * so nothing outside the circle is drawn.
 */
package org.braviria.nice.view;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageButton;

/**
 * A round icon button (the tutorial's close, the parking dialog's directions). Its background,
 * given by the layout, is clipped to the largest circle that fits. A plain ImageButton, so it also
 * works in a plain Activity.
 */
public class RoundButton extends ImageButton {

    public RoundButton(Context context) {
        this(context, null);
    }

    public RoundButton(Context context, AttributeSet attrs) {
        // Passes the platform image-button style, as ImageButton itself does, so inflation keeps
        // the usual button look.
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public RoundButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int size = Math.min(view.getWidth(), view.getHeight());
                int left = (view.getWidth() - size) / 2;
                int top = (view.getHeight() - size) / 2;
                // A 120x80 view gets an 80-pixel circle from (20,0) to (100,80).
                outline.setOval(left, top, left + size, top + size);
            }
        });
        setClipToOutline(true);
    }
}
