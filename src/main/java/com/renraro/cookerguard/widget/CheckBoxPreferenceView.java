/*
 * Shows a preference row of title, summary and a checkbox, and keeps a boolean value in step with
 * that checkbox. Construction reads title and summary from XML attributes, inflates the layout
 * into this view, then pushes the stored state into the child views. A tap on the checkbox or
 * anywhere on the row arrives in onCheckedChanged, passes through setValue, refreshes the views
 * and then tells the registered listener.
 */
package com.renraro.cookerguard.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renraro.cookerguard.R;

public class CheckBoxPreferenceView extends LinearLayout implements CompoundButton.OnCheckedChangeListener, IEditablePreferenceView<Boolean> {
	// Fields
	private final String TAG = getClass().getName();
	
    // XML attributes
    private String title = "";
    private String summary = "";

    /**
     * The state of the preference
     */
    private boolean value = false;
    
	/**
	 * Gets this view and the new value after each accepted change; while null, changes happen
	 * silently.
	 */
	private IOnValueChangeListener<Boolean> mOnValueChangeListener;
	
	// View elements
	private TextView titleTextView;
	private TextView summaryTextView;
	private CheckBox checkBox;
	
	// Methods
	@Override
	public Boolean getValue() {
		return value;
	}
	@Override
	public void setValue(Boolean value) {
		// Skipping equal values ends the loop in which updateFromData sets the checkbox and the
		// checkbox reports back through onCheckedChanged. A null argument throws
		// NullPointerException when unboxed here.
		if (value != this.value) {
			this.value = value;
			
			// Views are refreshed before the listener runs, so the listener sees the row already
			// showing the new state.
			updateFromData();
			valueChanged();
		}
	}
	private void valueChanged() {
		if (mOnValueChangeListener != null) {
			mOnValueChangeListener.onValueChange(this, value);
		}
	}
	@Override
	public void setOnValueChangeListener(IOnValueChangeListener<Boolean> onValueChangeListener) {
		mOnValueChangeListener = onValueChangeListener;
	}
	
	// Constructors
	public CheckBoxPreferenceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}
	public CheckBoxPreferenceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}
	
	// Initialization Methods
	private void init(Context context, AttributeSet attrs, int defStyle) {
		setValuesFromAttributes(context, attrs, defStyle);
		
		final LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.check_box_preference_view, this);        
		
		titleTextView = findViewById(android.R.id.title);
		summaryTextView = findViewById(android.R.id.summary);
		checkBox = findViewById(android.R.id.checkbox);
		
		checkBox.setOnCheckedChangeListener(this);
		setClickable(true);
		
		// Row clicks are forwarded to the checkbox, so a tap anywhere toggles it and follows the
		// same onCheckedChanged path as a direct tap.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkBox.performClick();
			}
		});
		
		updateFromData();
	}
	private void setValuesFromAttributes(Context context, AttributeSet attrs, int defStyle) {
		try {
            int[] textSa = new int[] {
            		android.R.attr.title,
            		android.R.attr.summary
            };
            
            // Entries in the returned array follow the order of textSa: index 0 is title and index
            // 1 is summary.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, textSa, defStyle, 0);
            try {
                title = getAttributeStringValue(a, 0, "");
                summary = getAttributeStringValue(a, 1, "");
            } finally {
                a.recycle();
            }
        } catch (Exception e) {
            Log.e(TAG, ("Caught exception trying to read std. attributes: " + e.getMessage()), e);
        }
	}
    private String getAttributeStringValue(TypedArray typedArray, int index, String defaultValue) {
        String value = typedArray.getString(index);
        if (value == null) {
            value = defaultValue;
        }

        return value;
    }
    
    // View Methods
    private void updateFromData() {
		titleTextView.setText(title);
        summaryTextView.setText(summary);
        checkBox.setChecked(value);
        
        invalidate();
        requestLayout();
    }
    @Override
    public void setEnabled(boolean enabled) {
    	super.setEnabled(enabled);
    	// The checkbox keeps its own enabled state, so it is switched along with the row.
    	checkBox.setEnabled(enabled);
    }
    
    // OnCheckedChangeListener Methods
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		setValue(isChecked);
	}
}
