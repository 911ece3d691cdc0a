package org.braviria.nice.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import androidx.annotation.Nullable;

import org.braviria.nice.R;
import org.braviria.nice.util.GeometryUtils;
import org.braviria.nice.util.SizeUtils;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * View to display markers on the map.
 */
public class ANCAMarker extends View {
    /**
     * Paints and path are created once per instance and reused on every draw.
     */
    private final Paint mBorderPaint;
    private final Paint mTextPaint;
    private final Paint mFillPaint;
    private final Path mPath;
    private String mText;
    private int mBorderWidth;
    private int mColor = DEFAULT_COLOR;
    private int mBorderColor = DEFAULT_BORDER_COLOR;

    private static final int DEFAULT_COLOR = Color.BLACK;
    private static final int DEFAULT_BORDER_COLOR = Color.WHITE;

    public ANCAMarker(Context context) {
        this(context, null);
    }

    public ANCAMarker(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mBorderPaint = new Paint();
        mTextPaint = new Paint();
        mFillPaint = new Paint();
        mPath = new Path();
        init();
    }

    public ANCAMarker(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBorderPaint = new Paint();
        mTextPaint = new Paint();
        mFillPaint = new Paint();
        mPath = new Path();
        init();
    }

    /**
     * Initalises the style paints
     */
    private void init() {
        // Half of this stroke width is used below as an inset, so the stroke stays inside the view
        // bounds.
        mBorderWidth = SizeUtils.dpToPx(2);

        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setAntiAlias(true);
        // The text takes the border color once, here. setBorderColor later changes only the border
        // paint.
        mTextPaint.setColor(mBorderColor);
        mTextPaint.setFakeBoldText(false);
        mTextPaint.setTextSize(SizeUtils.spToPx(18));
        mTextPaint.setTypeface(TypefaceUtils.load(getContext().getAssets(), getContext().getResources().getString(R.string.titillium_bold)));
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setColor(mBorderColor);
        mBorderPaint.setStrokeWidth(mBorderWidth);

        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);
        mFillPaint.setColor(mColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Retrieve center of the circle
        int circleCenterX = getWidth() / 2;

        // Retrieve size dimensions
        int paddingHalf = mBorderWidth / 2;
        // A stroke is centred on the circle edge, so the radius is reduced by half the stroke.
        // Example: width 100px and border 4px give radius 48, and the stroke spans 46 to 50 from
        // the centre.
        float radius = getWidth() / 2f - paddingHalf;

        // The same value is used for x and y, so the circle's diameter equals the width and the
        // circle sits at the top. The tip hangs below it.
        Point center = new Point(circleCenterX, circleCenterX);
        // The tip is on the bottom edge, raised by half a stroke so its border is not clipped.
        Point outer = new Point(circleCenterX, getHeight() - paddingHalf);
        canvas.drawCircle(circleCenterX, circleCenterX, radius, mFillPaint);

        // Draw the borders
        canvas.drawCircle(circleCenterX, circleCenterX, radius, mBorderPaint);
        // The filled triangle from the tip to the two tangent points is drawn after the border
        // circle. It covers the border arc between those points, which joins the circle and the
        // tip into one shape.
        Pair<Point, Point> tangentPoints = GeometryUtils.getCircleTangentPointsWithOuterPoint(center, radius, outer);
        mPath.reset();
        mPath.moveTo(tangentPoints.first.x, tangentPoints.first.y);
        mPath.lineTo(outer.x, outer.y);
        mPath.lineTo(tangentPoints.second.x, tangentPoints.second.y);
        mPath.close();
        canvas.drawPath(mPath, mFillPaint);

        // This path is not closed, so the segment between the tangent points is not stroked. Only
        // the two sides of the tip get a border.
        mPath.reset();
        mPath.moveTo(tangentPoints.first.x, tangentPoints.first.y);
        mPath.lineTo(outer.x, outer.y);
        mPath.lineTo(tangentPoints.second.x, tangentPoints.second.y);
        canvas.drawPath(mPath, mBorderPaint);

        int xPos = circleCenterX;
        // ascent is negative, so subtracting half of (descent + ascent) centres the glyph box on
        // the circle centre. Example: ascent -14 and descent 4 give yPos = centre + 5.
        float yPos = circleCenterX - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(mText, xPos, yPos, mTextPaint);
    }

    /**
     * Sets the color of the marker. This color will be used to fill the marker.
     *
     * @param color color
     */
    public void setColor(int color) {
        // This setter does not invalidate. The new color shows on the next draw.
        mColor = color;
        mFillPaint.setColor(color);
    }

    /**
     * Sets the border color of the marker. This border will be drawn around the marker.
     *
     * @param borderColor border color
     */
    public void setBorderColor(int borderColor) {
        mBorderColor = borderColor;
        mBorderPaint.setColor(borderColor);
    }

    /**
     * Sets the text that will be displayed in the center of the marker.
     *
     * @param text text to set
     */
    public void setText(String text) {
        // mText has no default value and is assigned only here.
        mText = text;
    }

    /**
     * Sets the size of the text displayed in the marker.
     *
     * @param textSize size of the text
     */
    public void setTextSize(int textSize) {
        mTextPaint.setTextSize(SizeUtils.spToPx(textSize));
    }
}
