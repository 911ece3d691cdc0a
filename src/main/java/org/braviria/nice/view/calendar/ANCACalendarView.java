/*
 * Shows a pageable month calendar and keeps the day-picking state that its month pages read and
 * change. setDateRange moves both bounds to midnight and rebuilds the list of month starts that
 * MonthAdapter turns into ANCAMonthView pages. While drawing, each page asks isInRange and
 * isSelectedDay, and it reports taps through onDayTapped, which stores the pick, redraws every
 * shown page and notifies the listener. Without a range, only the current month is paged and every
 * day counts as in range.
 */
package org.braviria.nice.view.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A month calendar, one ANCAMonthView a page, paging from the month of the range's first day to
 * the month of its last. Only the days of the range (setDateRange, whole days) can be picked; each
 * pick is told to the OnDaySelectedListener.
 */
public class ANCACalendarView extends ViewPager {

    public interface OnDaySelectedListener {
        void onDaySelected(ANCAMonthView view, Calendar day);
    }

    /**
     * First day of each paged month at 00:00, in page order. Never empty, since the constructor
     * and setDateRange each add at least one month.
     */
    private final List<Calendar> mMonths = new ArrayList<>();
    /**
     * Range bounds at 00:00, or null when that side has no bound.
     */
    private Calendar mMin;
    private Calendar mMax;
    /**
     * The picked day at 00:00, or null when nothing is picked or a new range left it out.
     */
    private Calendar mSelectedDay;
    private OnDaySelectedListener mListener;

    public ANCACalendarView(Context context) {
        this(context, null);
    }

    public ANCACalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without a range, the current month is shown and every day can be picked.
        mMonths.add(firstDayOfMonth(Calendar.getInstance()));
        setAdapter(new MonthAdapter());
    }

    public void setOnDaySelectedListener(OnDaySelectedListener listener) {
        mListener = listener;
    }

    /**
     * Limits the days that can be picked to min..max, both included, whatever their time of day.
     */
    public void setDateRange(Calendar min, Calendar max) {
        mMin = startOfDay(min);
        mMax = startOfDay(max);
        // Drops a pick the new range no longer holds, so no page circles a day that cannot be
        // picked.
        if (mSelectedDay != null && !isInRange(mSelectedDay)) mSelectedDay = null;

        mMonths.clear();
        Calendar month = firstDayOfMonth(mMin);
        // The do-while adds the first month before testing, so a range within one month still
        // yields one page. Example: min 30 Jan, max 2 Mar gives month starts 1 Jan, 1 Feb and 1
        // Mar; the next candidate, 1 Apr, is after 2 Mar and ends the loop.
        do {
            mMonths.add((Calendar) month.clone());
            month.add(Calendar.MONTH, 1);
        } while (!month.after(mMax));
        // Because getItemPosition returns POSITION_NONE, this drops every page built for the old
        // months before paging back to the first month.
        getAdapter().notifyDataSetChanged();
        setCurrentItem(0, false);
    }

    boolean isInRange(Calendar day) {
        Calendar start = startOfDay(day);
        // Compares the day's midnight, so any time on a bound day counts as inside; a null bound
        // leaves that side open.
        return (mMin == null || !start.before(mMin)) && (mMax == null || !start.after(mMax));
    }

    boolean isSelectedDay(Calendar day) {
        // Both sides are midnights, so any time on the picked day matches.
        return mSelectedDay != null && mSelectedDay.getTimeInMillis() == startOfDay(day).getTimeInMillis();
    }

    /**
     * Called by a month view for a tapped day. Returns whether the day was picked.
     */
    boolean onDayTapped(ANCAMonthView view, Calendar day) {
        if (!isInRange(day)) return false;
        // Stored at midnight so that isSelectedDay can compare by millis.
        mSelectedDay = startOfDay(day);
        // Every month view shown redraws, so a circle left in another month goes.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).invalidate();
        }
        // The listener gets a copy, so changing it cannot move the stored pick.
        if (mListener != null) mListener.onDaySelected(view, (Calendar) mSelectedDay.clone());
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A ViewPager does not size itself on its pages, so wrap_content gets the month's height.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // The title, the day-name row and six week rows, plus padding. resolveSize caps this
            // at the parent's limit under AT_MOST and keeps it under UNSPECIFIED; the result is
            // passed on as EXACTLY so the pages fill it.
            int height = ANCAMonthView.getPreferredHeight() + getPaddingTop() + getPaddingBottom();
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(resolveSize(height, heightMeasureSpec), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Returns a copy at 00:00 of the same date and leaves the argument unchanged.
     */
    private static Calendar startOfDay(Calendar day) {
        Calendar start = (Calendar) day.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start;
    }

    private static Calendar firstDayOfMonth(Calendar day) {
        Calendar first = startOfDay(day);
        first.set(Calendar.DAY_OF_MONTH, 1);
        return first;
    }

    private class MonthAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mMonths.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Each page gets its month start and this calendar, through which it reads the range
            // and the pick and reports taps.
            ANCAMonthView view = new ANCAMonthView(getContext(), ANCACalendarView.this, mMonths.get(position));
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Months are rebuilt when the range changes.
            return POSITION_NONE;
        }
    }
}
