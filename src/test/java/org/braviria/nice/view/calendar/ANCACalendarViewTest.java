/*
 * Robolectric test that a range spanning two months gives the calendar's adapter one page per
 * month. selectDay must accept only days inside the range and report each accepted day to the
 * listener. Times of day are ignored: 20 January counts though the range starts at 15:30, and 19
 * February counts though it ends at 08:00.
 */
package org.braviria.nice.view.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ANCACalendarViewTest {

    @Test
    public void onlyDaysOfTheRangeArePickedAcrossItsMonths() {
        ANCACalendarView calendar = new ANCACalendarView(RuntimeEnvironment.getApplication());
        final List<Calendar> picked = new ArrayList<>();
        calendar.setOnDaySelectedListener(new ANCACalendarView.OnDaySelectedListener() {
            @Override
            public void onDaySelected(ANCAMonthView view, Calendar day) {
                picked.add(day);
            }
        });
        // From 20 January 15:30 to 19 February 08:00: two months, whole days.
        Calendar min = Calendar.getInstance();
        // Calendar.set leaves the seconds and milliseconds from getInstance, so only the day is
        // relied on.
        min.set(2024, Calendar.JANUARY, 20, 15, 30);
        Calendar max = Calendar.getInstance();
        max.set(2024, Calendar.FEBRUARY, 19, 8, 0);
        calendar.setDateRange(min, max);

        assertEquals(2, calendar.getAdapter().getCount());
        // instantiateItem is called directly to get each month's view: index 0 is January and 1 is
        // February.
        ANCAMonthView january = (ANCAMonthView) calendar.getAdapter().instantiateItem(calendar, 0);
        ANCAMonthView february = (ANCAMonthView) calendar.getAdapter().instantiateItem(calendar, 1);

        // The 19th and 20th bracket each end; rejected days return false and reach no listener, so
        // picked holds two entries.
        assertFalse(january.selectDay(19));
        assertTrue(january.selectDay(20));
        assertTrue(february.selectDay(19));
        assertFalse(february.selectDay(20));

        assertEquals(2, picked.size());
        assertEquals(Calendar.JANUARY, picked.get(0).get(Calendar.MONTH));
        assertEquals(20, picked.get(0).get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.FEBRUARY, picked.get(1).get(Calendar.MONTH));
        assertEquals(19, picked.get(1).get(Calendar.DAY_OF_MONTH));
        // max, at 08:00, still matches the selected 19 February, so the day alone is compared.
        assertTrue(calendar.isSelectedDay(max));
    }
}
