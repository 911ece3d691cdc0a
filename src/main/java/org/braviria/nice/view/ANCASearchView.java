/*
 * Wraps an inflated icon, text field and cancel button into a search bar that runs the attached
 * Filterable's filter on every text change and hands the results to the stored FilterListener. The
 * field's text watcher callbacks both toggle the cancel button and trigger filtering. Clearing the
 * text with the button or with stopSearch therefore also hides the button and filters with an
 * empty query. Losing focus hides the soft keyboard, and the view draws its own thin grey
 * underline with rounded ends.
 */
package org.braviria.nice.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.braviria.nice.R;
import org.braviria.nice.util.SizeUtils;

/**
 * Custom SearchView, that handles filters.
 * This view can be xml created
 */
public class ANCASearchView extends LinearLayout implements TextWatcher, View.OnFocusChangeListener {
    /**
     * Optional; while null, text changes only toggle the cancel button and nothing is filtered.
     */
    private Filterable mFilterable;
    private Filter.FilterListener mFilterListener;
    private EditText mEdit;
    private ImageButton mCancelButton;
    private ImageView mIcon;

    public ANCASearchView(Context context) {
        // This path reads no XML attributes, so no hint is applied from attributes.
        super(context, null);
        init();
    }

    public ANCASearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Initialise component
        init();

        // Load hint from xml
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ANCASearchView, 0, 0);
        try {
            // Index 0 is the first attribute of the ANCASearchView styleable; a missing attribute
            // yields null, which leaves the field with no hint.
            String hint = a.getString(0);
            mEdit.setHint(hint);
        } finally {
            // Recycled in finally so the TypedArray is released even if setting the hint throws.
            a.recycle();
        }
    }

    /**
     * Inits the view and bind information
     */
    private void init() {
        // Inflation must come first, because the three lookups below search the children it
        // attaches to this layout.
        inflate(getContext(), R.layout.anca_search_view, this);
        mIcon = findViewById(R.id.search_icon);
        mEdit = findViewById(R.id.search_edit);
        mCancelButton = findViewById(R.id.search_button);

        mCancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting null empties the field, which runs beforeTextChanged (hiding this
                // button) and onTextChanged (filtering with an empty query).
                mEdit.setText(null);
            }
        });
        mEdit.addTextChangedListener(this);
        mEdit.setOnFocusChangeListener(this);
        // ViewGroups skip onDraw by default; without this call the underline drawn in onDraw would
        // never appear.
        setWillNotDraw(false);
        setClickable(true);
        setFocusable(true);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Registered only on the edit field, so v is the field and its window token identifies the
        // keyboard to hide.
        if (!hasFocus) {
            InputMethodManager imm = (InputMethodManager)mEdit.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mFilterable != null) {
            // Filter does its filtering off the UI thread, and the results reach mFilterListener
            // when it completes.
            mFilterable.getFilter().filter(s, mFilterListener);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // The decision comes from the shape of the edit. A pure insertion shows the button, and an
        // edit that removes the whole text hides it. A replacement leaves it as it is.
        if (count == 0 && after > 0) {
            mCancelButton.setVisibility(VISIBLE);
        } else if (after == 0 && count == s.length()) {
            // For example, typing "a" into an empty field gives count 0 and after 1, so the button
            // shows; deleting that "a" gives count 1, after 0 and length 1, so it hides; deleting
            // one character of "ab" leaves it as it was.
            mCancelButton.setVisibility(GONE);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.anca_grey));

        int sidePadding         = SizeUtils.dpToPx(5);
        int boundsWidth         = width - 2 * sidePadding;

        int lineWidth = SizeUtils.dpToPx(1);

        // Traces a strip lineWidth tall along the bottom edge: from the left inset it curves down
        // to the bottom, runs right to lineWidth short of the right inset, then curves back up,
        // and close() returns to the start. With a lineWidth of 3 px, the control offset
        // lineWidth/2 is 1 by integer division.
        Path path = new Path();
        path.moveTo(sidePadding, height - lineWidth);
        path.rQuadTo(lineWidth/2, lineWidth, lineWidth, lineWidth);
        path.rLineTo(boundsWidth - lineWidth * 2, 0);
        path.rQuadTo(lineWidth/2, 0, lineWidth, -lineWidth);
        path.close();
        canvas.drawPath(path, paint);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Stops the search (clear edit + clearFocus, which will also close the softKeyboard)
     */
    public final void stopSearch() {
        // Goes through the text watchers just like the cancel button, so the button hides and the
        // filter reruns with an empty query.
        mEdit.setText(null);
        if (mEdit.hasFocus()) {
            // Clearing focus fires onFocusChange with false, which hides the soft keyboard.
            mEdit.clearFocus();
        }
    }

    public Filterable getFilterable() {
        return mFilterable;
    }

    public void setFilterable(Filterable filterable) {
        mFilterable = filterable;
    }

    public void setFilterListener(Filter.FilterListener filterListener) {
        mFilterListener = filterListener;
    }

    /**
     * Sets the editorActionListener to this EditText
     *
     * @param listener EditorActionListener
     */
    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        mEdit.setOnEditorActionListener(listener);
    }

    /**
     * Retrieves the text within the edit.
     *
     * @return current text
     */
    public String getText() {
        // An emptied field yields an empty string here.
        return mEdit.getText().toString();
    }
}
