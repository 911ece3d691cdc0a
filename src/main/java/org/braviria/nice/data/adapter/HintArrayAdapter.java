/*
 * Only getCount changes. getItem and getView still reach the last position, so the caller must put
 * the hint last in the list it passes in, and an empty list shows nothing.
 */
package org.braviria.nice.data.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * An ArrayAdapter whose last item is a hint ("select..."). The hint is left out of getCount(), so
 * the drop-down does not offer it, while a spinner whose selection is getCount() still shows it.
 */
public class HintArrayAdapter<T> extends ArrayAdapter<T> {

    public HintArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    @Override
    public int getCount() {
        // The hint is the last item of the list; an empty list has no hint to hide.
        int count = super.getCount();
        return count > 0 ? count - 1 : 0;
    }
}
