package org.braviria.nice.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import org.braviria.nice.R;
import org.braviria.nice.data.News;

/**
 * {@link android.view.View}, that displays a header with crisis information.
 */
public class CrisisHeaderView extends LinearLayout {
    private TextView mTextView;

    public CrisisHeaderView(Context context) {
        this(context, null);
    }

    public CrisisHeaderView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrisisHeaderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // This is inflated into this view, so findViewById below finds the title.
        inflate(context, R.layout.crisis_header, this);

        mTextView = findViewById(R.id.crisis_title);

    }

    /**
     * Fills the {@link CrisisHeaderView} with information about the current crisis.
     *
     * @param crisis the crisis to bind with
     */
    public void fillWithCrisis(News crisis) {
        // A null crisis leaves the previous title and background unchanged.
        if(crisis == null) {
            return;
        }
        mTextView.setText(crisis.getTitle());

        // Type 2 uses the important information background
        if (crisis.getType()==2)
            setBackgroundResource(R.drawable.bg_imp_info_header);
        else
            setBackgroundResource(R.drawable.bg_crisis_header);
    }
}
