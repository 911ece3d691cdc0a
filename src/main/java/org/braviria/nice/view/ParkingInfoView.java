/*
 * Card view that shows one parking's name, optional category, access times from two terminals and
 * occupancy. The constructor inflates the layout, caches its child views and applies the single
 * custom attribute controlling category visibility, hidden by default. fillWithParking can be
 * called again for another parking. It rewrites the texts, shows or hides each terminal row,
 * re-anchors the vacancies block by how many access entries exist, and colors the vacancy count
 * and fill bar by occupancy.
 */
package org.braviria.nice.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;

import java.util.Map;

import org.braviria.nice.R;
import org.braviria.nice.data.Parking;

public class ParkingInfoView extends RelativeLayout {
    private TextView            mName;
    private TextView            mCategory;
    private LinearLayout        mAccessLayout;
    private LinearLayout        mAccess2Layout;
    private RoundCornerProgressBar mFillIndicator;
    private TextView            mVacancies;
    private LinearLayout        mVacanciesLayout;

    public ParkingInfoView(Context context) {
        this(context, null);
    }

    public ParkingInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ParkingInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);

        // get custom attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ParkingInfoView);

        // category visibility
        boolean categoryVisible = a.getBoolean(0, false);
        // Needs init to have run first, since it touches mCategory.
        showCategory(categoryVisible);

        a.recycle();
    }

    private void init(Context ctx) {
        inflate(ctx, R.layout.parking_info, this);
        mName = findViewById(R.id.parking_name);
        mCategory = findViewById(R.id.parking_category);
        mAccessLayout = findViewById(R.id.parking_access);
        mAccess2Layout = findViewById(R.id.parking_access_2);
        mFillIndicator = findViewById(R.id.parking_fill_bar);
        mVacanciesLayout = findViewById(R.id.vacancies_container);
        mVacancies = findViewById(R.id.parking_vacancies);
    }

    public void fillWithParking(Parking parking) {
        mName.setText(parking.getLabel());
        mCategory.setText(parking.getCategoryName());
        Map<String, SparseIntArray> allTimes = parking.getAccessTimes();
        fillAccessView(allTimes, Parking.ACCESS_TERMINAL_1, mAccessLayout);
        fillAccessView(allTimes, Parking.ACCESS_TERMINAL_2, mAccess2Layout);
        // This counts all entries in the map, not just the two terminals read above. An anchor of
        // 0 removes the ABOVE rule; otherwise the block is kept above right_center.
        if(allTimes.size() < 2) {
            ((RelativeLayout.LayoutParams) mVacanciesLayout.getLayoutParams()).addRule(RelativeLayout.ABOVE, 0);
        } else {
            ((RelativeLayout.LayoutParams) mVacanciesLayout.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.right_center);
        }
        int percent = parking.getOccupationPercent();
        int color;
        // Exactly 100 is red, 90 to 99 orange and anything lower green; e.g. 95 gives orange, 89
        // green, and a value over 100 also falls to orange.
        if(percent == 100) {
            color = getResources().getColor(R.color.anca_red);
        } else if(percent >= 90) {
            color = getResources().getColor(R.color.anca_orange);
        } else {
            color = getResources().getColor(R.color.anca_green);
        }
        mVacancies.setTextColor(color);
        mFillIndicator.setProgressColor(color);
        mVacancies.setText(Integer.toString(parking.getVacancies()));
        // The bar scales occupation against the stock, so 150 of 200 fills three quarters.
        mFillIndicator.setMax(parking.getStock());
        mFillIndicator.setProgress(parking.getOccupation());
    }

    private void fillAccessView(Map<String, SparseIntArray> accessTimes, String terminalId, LinearLayout container) {
        // The three child views are looked up inside the given row, so both rows must contain the
        // same ids.
        SparseIntArray  accessTime = accessTimes.get(terminalId);
        TextView        terminal = container.findViewById(R.id.parking_location);
        ImageView       accessType  = container.findViewById(R.id.walk_image);
        TextView        distance = container.findViewById(R.id.parking_access_time);
        // A terminal with no entry hides its row and clears its texts, so nothing from an earlier
        // parking remains visible.
        if(accessTime == null) {
            container.setVisibility(GONE);
            terminal.setText(null);
            distance.setText(null);
        } else {
            container.setVisibility(VISIBLE);
            terminal.setText(terminalId);
            // key 10: walking time
            int accessDistance = accessTime.get(Parking.ACCESS_PEDESTRIAN, -1);
            if(accessDistance != -1) { // walk
                distance.setText(accessDistance + " min");
                accessType.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_walker_15_16, null));
            } else {
                // key 20: shuttle time
                if(accessTime.get(Parking.ACCESS_SHUTTLE, -1) != -1) { // shuttle
                    // Reached only when a shuttle time exists; with neither key, the distance text
                    // and icon stay as they were set before.
                    accessDistance = accessTime.get(Parking.ACCESS_SHUTTLE, -1);
                    accessType.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_shuttle_15_14, null));
                    distance.setText(accessDistance + " min");
                }
            }
        }

    }

    /**
     * GONE also removes the category from the layout, so its neighbours shift into its space.
     */
    public void showCategory(boolean show) {
        mCategory.setVisibility(show ? VISIBLE : GONE);
    }
}
