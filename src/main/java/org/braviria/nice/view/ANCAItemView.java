/*
 * A vertical item that shows an icon, a title and an indicator text, inflated from a layout
 * resource by every constructor. The fillView overloads set the title and indicator, or the icon
 * and title, and each leaves the other fields as they were. setIconText instead draws text into a
 * square bitmap with ImageUtils.bitmapFromView and uses that bitmap as the icon. displayIndicator
 * toggles between VISIBLE and GONE, so a hidden indicator takes up no space.
 */
package org.braviria.nice.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.braviria.nice.R;
import org.braviria.nice.util.ImageUtils;
import org.braviria.nice.util.SizeUtils;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class ANCAItemView extends LinearLayout {
    private TextView mIndicator;
    private TextView mTitle;
    private ImageView mIcon;
    private String mIconText;

    public ANCAItemView(Context context) {
        this(context, null);
    }

    public ANCAItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ANCAItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        inflate(context, R.layout.anca_recycle_view_item, this);
        mTitle = findViewById(R.id.recycle_view_item_title);
        mIcon = findViewById(R.id.recycle_view_item_icon);
        mIndicator = findViewById(R.id.recycle_view_indicator);
    }

    public void displayIndicator(boolean visible) {
        mIndicator.setVisibility(visible ? VISIBLE : GONE);
    }

    public boolean isIndicatorVisible() {
        return mIndicator.getVisibility() == VISIBLE;
    }

    /**
     * Passing null as the indicator leaves the indicator text empty.
     */
    public void fillView(String text) {
        fillView(text, null);
    }

    /**
     * The indicator text is not changed here.
     */
    public void fillView(Drawable icon, String title) {
        mIcon.setImageDrawable(icon);
        mTitle.setText(title);
    }

    public void fillView(Drawable icon, String title, String indicator) {
        mIndicator.setText(indicator);
        fillView(icon, title);
    }

    /**
     * The icon is not changed here.
     */
    public void fillView(String text, String indicator) {
        mIndicator.setText(indicator);
        mTitle.setText(text);
    }

    public void setIconText(String text) {
        mIconText = text;
        generateIcon();
    }

    /**
     * A 64 dp square TextView that is never attached is measured at that exact size and drawn off
     * screen. At density 2.0 the icon is 128x128 px. A null text clears the icon.
     */
    private void generateIcon() {
        if (mIconText == null) {
            mIcon.setImageBitmap(null);
            return;
        }
        TextView t = new TextView(getContext());
        int size = SizeUtils.dpToPx(64);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
        t.setLayoutParams(layoutParams);
        t.setTypeface(TypefaceUtils.load(getContext().getAssets(), getContext().getResources().getString(R.string.titillium_extralight)));
        // The size unit is sp, the TextView default.
        t.setTextSize(37);
        t.setGravity(Gravity.CENTER);
        t.setText(mIconText);
        t.setTextColor(Color.BLACK);
        mIcon.setImageBitmap(ImageUtils.bitmapFromView(t, size, size));
    }
}
