/*
 * Draws one month as a seven-column grid and turns taps into day picks. The constructor works out,
 * once, the day count, the blank columns before day 1, the localized title and the week-day names
 * in the locale's week order. onDraw lays out the title, the names row and the days, asking the
 * owning ANCACalendarView about each day's range and pick. dayAt inverts the same layout to map a
 * tap back to a day for selectDay.
 */
package org.braviria.nice.view.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.braviria.nice.R;
import org.braviria.nice.util.SizeUtils;

/**
 * One month of an ANCACalendarView: the month's title, a row of week day names and the days in
 * week rows. Days outside the calendar's range are greyed and can't be picked; the picked day is
 * circled.
 */
public class ANCAMonthView extends View {

    private static final int DAYS_IN_WEEK = 7;
    /**
     * Six rows always fit a month: 31 days plus at most 6 leading blanks fill 37 of the 42 cells.
     */
    private static final int WEEK_ROWS = 6;
    private static final int TITLE_HEIGHT_DP = 48;
    private static final int ROW_HEIGHT_DP = 40;

    private final ANCACalendarView mCalendarView;
    /** The first day of the month, at 00:00. */
    private final Calendar mMonth;
    private final String mTitle;
    /**
     * Short week-day names in column order, starting at the locale's first day of the week.
     */
    private final String[] mDayNames = new String[DAYS_IN_WEEK];
    /** Columns before the first day of the month. */
    private final int mFirstColumn;
    /**
     * Days in this month, for example 29 for a leap-year February.
     */
    private final int mDayCount;
    private final Paint mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mDayColor;
    private final int mDisabledColor;
    private final int mSelectedColor;
    private final float mTitleHeight;
    private final float mRowHeight;

    ANCAMonthView(Context context, ANCACalendarView calendarView, Calendar month) {
        super(context);
        mCalendarView = calendarView;
        // Copied so that setting the day does not change the caller's calendar.
        mMonth = (Calendar) month.clone();
        mMonth.set(Calendar.DAY_OF_MONTH, 1);
        mDayCount = mMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        int firstDayOfWeek = mMonth.getFirstDayOfWeek();
        // Example: a month starting on Wednesday (4), with Monday (2) first in the week, gives (4
        // - 2 + 7) % 7 = 2 blank columns; with Sunday (1) first it gives 3. Adding 7 keeps the
        // difference from going negative before the modulo.
        mFirstColumn = (mMonth.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + DAYS_IN_WEEK) % DAYS_IN_WEEK;

        SimpleDateFormat titleFormat = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
        String title = titleFormat.format(mMonth.getTime());
        // Upper-cases only the first letter, since the month name from LLLL is lower case in some
        // locales.
        mTitle = title.substring(0, 1).toUpperCase(Locale.getDefault()) + title.substring(1);
        String[] shortNames = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            // Calendar's week days run from SUNDAY (1) to SATURDAY (7).
            int weekDay = (firstDayOfWeek - 1 + i) % DAYS_IN_WEEK + 1;
            mDayNames[i] = shortNames[weekDay];
        }

        mTitleHeight = SizeUtils.dpToPx((float) TITLE_HEIGHT_DP);
        mRowHeight = SizeUtils.dpToPx((float) ROW_HEIGHT_DP);
        mDayColor = ContextCompat.getColor(context, R.color.anca_grey);
        mDisabledColor = ContextCompat.getColor(context, R.color.anca_light_grey);
        mSelectedColor = ContextCompat.getColor(context, R.color.white);
        mTitlePaint.setColor(ContextCompat.getColor(context, R.color.anca_blue));
        mTitlePaint.setTextAlign(Paint.Align.CENTER);
        mTitlePaint.setTextSize(SizeUtils.dpToPx(18f));
        mTitlePaint.setFakeBoldText(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(SizeUtils.dpToPx(15f));
        mSelectionPaint.setColor(ContextCompat.getColor(context, R.color.anca_blue));
    }

    /**
     * The height that shows the title, the day names and six weeks.
     */
    static int getPreferredHeight() {
        // A 48 dp title plus one names row and six week rows of 40 dp: 48 + 7 × 40 = 328 dp.
        return SizeUtils.dpToPx(TITLE_HEIGHT_DP + (WEEK_ROWS + 1) * ROW_HEIGHT_DP);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getPreferredHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = getCellWidth();
        canvas.drawText(mTitle, getWidth() / 2f, textBaseline(mTitlePaint, mTitleHeight / 2), mTitlePaint);

        // The week-day names share the disabled grey.
        mTextPaint.setColor(mDisabledColor);
        float y = textBaseline(mTextPaint, mTitleHeight + mRowHeight / 2);
        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            canvas.drawText(mDayNames[i], cellWidth * (i + 0.5f), y, mTextPaint);
        }

        Calendar day = (Calendar) mMonth.clone();
        // 85% of half the smaller cell side, so a circle stays inside its cell.
        float radius = Math.min(cellWidth, mRowHeight) / 2 * 0.85f;
        for (int d = 1; d <= mDayCount; d++) {
            day.set(Calendar.DAY_OF_MONTH, d);
            // Cell index counting the leading blanks. With 2 blanks, day 1 is cell 2 (column 2,
            // row 0) and day 6 is cell 7 (column 0, row 1).
            int cell = mFirstColumn + d - 1;
            float cx = cellWidth * (cell % DAYS_IN_WEEK + 0.5f);
            // Day rows start below the title and the names row, so row r is centred at the title
            // height plus (r + 1.5) row heights.
            float cy = mTitleHeight + mRowHeight * (cell / DAYS_IN_WEEK + 1.5f);
            // The shared text paint is set for every day, because the previous day may have left
            // another color.
            if (mCalendarView.isSelectedDay(day)) {
                canvas.drawCircle(cx, cy, radius, mSelectionPaint);
                mTextPaint.setColor(mSelectedColor);
            } else {
                mTextPaint.setColor(mCalendarView.isInRange(day) ? mDayColor : mDisabledColor);
            }
            canvas.drawText(String.valueOf(d), cx, textBaseline(mTextPaint, cy), mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Claims the gesture at the down event, so the up event that picks the day reaches
                // this view.
                return true;
            case MotionEvent.ACTION_UP:
                int day = dayAt(event.getX(), event.getY());
                if (day > 0) selectDay(day);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Picks the given day of this month if the calendar's range holds it, and tells the
     * calendar's listener. Returns whether it was picked.
     */
    boolean selectDay(int dayOfMonth) {
        Calendar day = (Calendar) mMonth.clone();
        day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return mCalendarView.onDayTapped(this, day);
    }

    /**
     * The day of the month drawn at (x, y), or -1 outside the days.
     */
    private int dayAt(float x, float y) {
        float cellWidth = getCellWidth();
        // Taps on the title or the names row, taps left of the view, and taps before layout has
        // given a width all fall outside the days.
        if (cellWidth <= 0 || x < 0 || y < mTitleHeight + mRowHeight) return -1;
        int row = (int) ((y - mTitleHeight - mRowHeight) / mRowHeight);
        int column = (int) (x / cellWidth);
        if (row >= WEEK_ROWS || column >= DAYS_IN_WEEK) return -1;
        // The inverse of the drawing layout: a tap in row 0, column 3 with 2 blanks gives 0 × 7 +
        // 3 - 2 + 1 = day 2. Blank cells give a day below 1 or past mDayCount and return -1.
        int day = row * DAYS_IN_WEEK + column - mFirstColumn + 1;
        return day >= 1 && day <= mDayCount ? day : -1;
    }

    private float getCellWidth() {
        return getWidth() / (float) DAYS_IN_WEEK;
    }

    private static float textBaseline(Paint paint, float centerY) {
        // Ascent is negative and descent positive, so subtracting half their sum centres the
        // glyphs on centerY. With ascent -14 and descent 4, the baseline sits 5 px below the
        // centre.
        return centerY - (paint.descent() + paint.ascent()) / 2;
    }
}
