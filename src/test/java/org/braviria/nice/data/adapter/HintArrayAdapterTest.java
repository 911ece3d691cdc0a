/*
 * Checks that HintArrayAdapter treats the last item as a hint: getCount leaves it out, yet a
 * Spinner selected at position getCount shows it.
 */
package org.braviria.nice.data.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HintArrayAdapterTest {

    @Test
    public void hintIsLeftOutOfCountAndShownWhenSelectionIsCount() {
        Context context = RuntimeEnvironment.getApplication();
        HintArrayAdapter<String> adapter = new HintArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, new ArrayList<>(Arrays.asList("P1", "P2", "Select…")));
        // Three items with the hint last give a count of two.
        assertEquals(2, adapter.getCount());

        Spinner spinner = new Spinner(context, Spinner.MODE_DROPDOWN);
        spinner.setAdapter(adapter);
        // Position 2 is one past the counted items, where only the hint sits.
        spinner.setSelection(adapter.getCount());
        // Measure and layout make the Spinner build its selected view, which the text check below
        // reads.
        spinner.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        spinner.layout(0, 0, 400, 100);
        assertEquals(adapter.getCount(), spinner.getSelectedItemPosition());
        assertEquals("Select…", ((TextView) spinner.getSelectedView()).getText().toString());
    }

    @Test
    public void emptyListHasNoItems() {
        HintArrayAdapter<String> adapter = new HintArrayAdapter<>(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_spinner_item, new ArrayList<String>());
        // With nothing to hide, the count is 0, not -1.
        assertEquals(0, adapter.getCount());
    }
}
