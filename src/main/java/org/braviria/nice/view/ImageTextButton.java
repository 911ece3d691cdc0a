/*
 * Vertical compound button that inflates an image above a text label, styles both from XML
 * attributes, and paints a filled, outlined circle behind the image. The constructor resolves one
 * color state list that fills the circle and, when no separate text color is given, also colors
 * the label. An optional second list tints the image and the circle outline. onMeasure makes the
 * image square by sizing the widget to its width plus the label height. onDraw picks the colors
 * for the current drawable state on every draw.
 */
package org.braviria.nice.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.braviria.nice.R;
import org.braviria.nice.util.SizeUtils;

public class ImageTextButton extends LinearLayout {

    private TintableImageView mImageView;
    private TextView          mTextView;

    private Paint mImageBgPaint;
    private RectF mRect;

    private ColorStateList mTintColors;

    /**
     * Image color filters. Applied if set; otherwise mTintColors are used.
     */
    private ColorStateList mImageTints;

    public ImageTextButton(Context context) {
        this(context, null);
    }

    public ImageTextButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageTextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // initialize inner variables
        setOrientation(LinearLayout.VERTICAL);
        // LinearLayout is a ViewGroup, which skips onDraw by default; without this call the circle
        // in onDraw is never painted.
        setWillNotDraw(false);

        // inflate view hierarchy
        inflate(context, R.layout.image_text_button, this);

        mImageView = findViewById(R.id.image);
        mTextView = findViewById(R.id.text);

        // retrieve attributes
        TypedArray attributes = context.obtainStyledAttributes(
                attrs,
                R.styleable.ImageTextButton);

        // tint colors
        mTintColors = attributes.getColorStateList(2);
        // This is read before any text color is applied below, so the fallback is the label color
        // from the inflated layout; the field then feeds both the label and the circle fill.
        if (mTintColors == null) {
            // If no tint color suggested retrieve current text label color for tinting
            mTintColors = mTextView.getTextColors();
        }

        // check if text color is set
        ColorStateList textColor = attributes.getColorStateList(0);
        if (textColor == null) {
            // if no text color set - use tintColors for text
            mTextView.setTextColor(mTintColors);
        } else {
            mTextView.setTextColor(textColor);
        }

        // text
        mTextView.setText(attributes.getText(3));

        // textSize
        int textSize = attributes.getDimensionPixelSize(5, -1);
        // -1 marks an unset attribute, so the layout's own size stays; the value is already in
        // pixels, hence COMPLEX_UNIT_PX rather than sp.
        if (textSize != -1) {
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        // Set drawable
        mImageView.setImageDrawable(attributes.getDrawable(1));

        // image tints
        mImageTints = attributes.getColorStateList(4);
        // Without this list no color filter is set, and onDraw outlines the circle with the fill
        // color.
        if (mImageTints != null) {
            mImageView.setColorFilter(mImageTints);
        }

        // Free attributes
        attributes.recycle();

        // Create image background paint
        mImageBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Half of this width is subtracted from the radius in onDraw so the outline stays inside
        // the image bounds.
        mImageBgPaint.setStrokeWidth(SizeUtils.dpToPx(1.0F));

        mRect = new RectF();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);

        // Height given exactly by the parent: keep it
        if (hMode == MeasureSpec.EXACTLY) {
            return;
        }

        // Because image view has a square ratio compute it's height as of widthMeasureSpec
        // and textView's height
        int height = getMeasuredWidth() + mTextView.getMeasuredHeight();
        // Worked example: a measured width of 100 and a label of 20 give 120; under AT_MOST with a
        // limit of 110 the result is 110.
        if (hMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, hSize);
        }
        setMeasuredDimension(getMeasuredWidth(), height);

        int imgWidth = getMeasuredWidth();
        // Re-measures the image once the widget size is fixed, with its previous width and a
        // height equal to the full widget width, both exact.
        mImageView.measure(
                MeasureSpec.makeMeasureSpec(mImageView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(imgWidth, MeasureSpec.EXACTLY)
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Colors resolve from the current drawable state on each draw, so the circle follows
        // pressed or selected states as the view redraws; 0, transparent, is used when a list has
        // no match.
        int img_bg_color = mTintColors.getColorForState(getDrawableState(), 0);
        int img_tint_color = img_bg_color;
        if(mImageTints != null) {
            img_tint_color  = mImageTints.getColorForState(getDrawableState(), 0);
        }

        // Fill draw
        mImageBgPaint.setStyle(Paint.Style.FILL);
        mImageBgPaint.setColor(img_bg_color);
        mRect.set(mImageView.getLeft(), mImageView.getTop(), mImageView.getRight(), mImageView.getBottom());
        int imageCenterX = (mImageView.getLeft() + mImageView.getRight()) / 2;
        int imageCenterY = (mImageView.getTop() + mImageView.getBottom()) / 2;
        // Integer half width minus half the stroke: a 48 px image with a 3 px stroke gives 24 -
        // 1.5 = 22.5.
        float imageRadius = mImageView.getWidth() / 2 - mImageBgPaint.getStrokeWidth() / 2;
        canvas.drawCircle(imageCenterX, imageCenterY, imageRadius, mImageBgPaint);

        // Change style to Stroke draw
        mImageBgPaint.setStyle(Paint.Style.STROKE);
        // The same circle is drawn a second time as an outline, so the ring color can differ from
        // the fill.
        mImageBgPaint.setColor(img_tint_color);
        canvas.drawCircle(imageCenterX, imageCenterY, imageRadius, mImageBgPaint);
    }

}
