/*
 * A read-only preference row that shows a title and summary read from the standard title and
 * summary XML attributes, plus a string value set from code. Construction reads the attributes,
 * inflates the layout into this view, looks up the three text views and copies the stored strings
 * into them. setValue refreshes the display only when the new string differs.
 */
package com.renraro.cookerguard.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renraro.cookerguard.R;

public class TextViewReadOnlyPreferenceView extends LinearLayout implements IPreferenceView<String> {

    private final String TAG = this.getClass().getName();

    private String title = "";
    private String summary = "";
    private String value = "";

    private TextView titleTextView;
    private TextView summaryTextView;
    private TextView valueTextView;

    public TextViewReadOnlyPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TextViewReadOnlyPreferenceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        // Skipping an equal string avoids a needless redraw and layout pass.
        if (!this.value.equals(value)) {
            this.value = value;
            updateFromData();
        }
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Attributes must be read before updateFromData runs, because it copies title and summary
        // into the views.
        setValuesFromAttributes(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.text_view_preference_view, this);

        // The inflated layout must contain these ids, or findViewById returns null and
        // updateFromData fails.
        titleTextView = findViewById(android.R.id.title);
        summaryTextView = findViewById(android.R.id.summary);
        valueTextView = findViewById(R.id.value);

        updateFromData();
    }

    private void setValuesFromAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            // Positions in this array (0 title, 1 summary) are the indexes passed to
            // getAttributeStringValue below.
            int[] attrsArray = new int[]{
                    android.R.attr.title,
                    android.R.attr.summary
            };

            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, attrsArray, defStyle, 0);
            try {
                title = getAttributeStringValue(typedArray, 0, "");
                summary = getAttributeStringValue(typedArray, 1, "");
            }
            finally {
                // Recycling in finally releases the TypedArray even when reading throws.
                typedArray.recycle();
            }
        }
        catch (Exception e) {
            // The failure is only logged, and title and summary keep whatever they held.
            Log.e(TAG, "Caught exception trying to read std. attributes: " + e.getMessage(), e);
        }
    }

    private String getAttributeStringValue(TypedArray typedArray, int index, String defaultString) {
        String stringFromTypedArray = typedArray.getString(index);
        // getString gives null for an unset attribute, so the default is used instead.
        return (stringFromTypedArray != null) ? stringFromTypedArray : defaultString;
    }

    private void updateFromData() {
        titleTextView.setText(title);
        summaryTextView.setText(summary);
        valueTextView.setText(value);

        invalidate();
        // A layout pass is requested because new text can change the row's size.
        requestLayout();
    }
}
