/*
 * Shows a preference row with title, summary, units and an integer value, and opens a number
 * picker dialog when tapped. Construction reads title and summary, then range, interval and units
 * from XML attributes, moves both range ends onto multiples of a positive interval, clamps the
 * starting value and fills the views. Values from code or from onValueSet pass through setValue,
 * which clamps to the range, rounds to a multiple of the interval, refreshes the text and notifies
 * the listener only when the result differs from the stored value.
 */
package com.renraro.cookerguard.widget;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.renraro.cookerguard.R;
import com.renraro.cookerguard.dialog.NumberPickerDialog;
import com.renraro.cookerguard.dialog.NumberPickerDialogFragment;

public class NumberPickerPreferenceView extends LinearLayout implements NumberPickerDialog.OnValueSetListener, IEditablePreferenceView<Integer> {
	// Fields
	private final String TAG = NumberPickerPreferenceView.class.getSimpleName();
	
	// XML attributes
    private String title = "";
    private String summary = "";
    private String unitsLeft = "";
    private String unitsRight = "";
    private int interval = 1;
    private int maxValue = 100;
    private int minValue = 0;
    
    /** 
     * The current value. 
     */
    private int value = minValue;
	
	private IOnValueChangeListener<Integer> onValueChangeListener;
	
	// View elements
	private TextView titleTextView;
	private TextView summaryTextView;
	private TextView valueTextView;
	private TextView unitsLeftTextView;
	private TextView unitsRightTextView;
	
	// Methods
	@Override
	public Integer getValue() {
		return value;
	}
	@Override
	public void setValue(Integer value) {
		if (value != this.value) {
			// Round to the nearest allowed value
		    if (value > maxValue) {
		        value = maxValue;
		    } else if (value < minValue) {
		        value = minValue;
		    }
		    if (interval != 1 && (value % interval != 0)) {
	            // Rounds to the nearest multiple with ties going up: with interval 5, 12 gives
	            // round(2.4) * 5 = 10, 13 gives 15 and -12 gives -10; with interval 4, 6 gives 8.
	            value = Math.round(value / (float)interval) * interval;
	        }
		}
		
		// Rechecked after normalization, so an input that rounds back to the stored value neither
		// refreshes nor notifies.
		if (value != this.value) {
			this.value = value;
			
			updateFromData();
			valueChanged();
		}
	}
	private void valueChanged() {
		if (onValueChangeListener != null) {
			onValueChangeListener.onValueChange(this, value);
		}
	}
	@Override
	public void setOnValueChangeListener(IOnValueChangeListener<Integer> onValueChangeListener) {
		this.onValueChangeListener = onValueChangeListener;
	}
	
	// Constructors
	public NumberPickerPreferenceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}
	public NumberPickerPreferenceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}
	
    // Initialization Methods
    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Attributes are read first because the range clamp below and updateFromData depend on
        // them.
        setValuesFromAttributes(context, attrs, defStyle);
        
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.number_picker_preference_view, this);
        
        titleTextView = findViewById(android.R.id.title);
        summaryTextView = findViewById(android.R.id.summary);
        valueTextView = findViewById(R.id.seekBarPrefValue);
        unitsLeftTextView = findViewById(R.id.unitsLeft);
        unitsRightTextView = findViewById(R.id.unitsRight);
        
        // value took the default minValue of 0 before the attributes were read, so a configured
        // range such as 10 to 50 moves it to 10 here.
        if (value < minValue) {
        	value = minValue;
        } else if (value > maxValue) {
        	value = maxValue;
        }
        
        updateFromData();
        
        setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog receives the range, current value, units, title and this view's id
				// but not the interval; a value delivered to onValueSet is snapped to the interval
				// by setValue.
				NumberPickerDialogFragment.newInstance(minValue, maxValue, value, unitsLeft, unitsRight, title, "", getViewId()).show(getFragmentManager(), "numberPickerDialog");
			}
		});
    }
    /**
     * The fragment manager of the Activity that the view's context is or wraps. Any other context
     * logs and returns null.
     */
    private FragmentManager getFragmentManager() {
    	FragmentManager result = null;
    	
    	try {
    		Context context = getContext();
    		// Each pass peels one ContextWrapper layer; an Activity is itself a ContextWrapper, so
    		// the Activity test must come first or the loop would unwrap past it.
    		while (!(context instanceof Activity) && context instanceof ContextWrapper)
    			context = ((ContextWrapper) context).getBaseContext();
    		Activity activity = (Activity)context;
    		result = activity.getFragmentManager();
    	} catch (ClassCastException ex) {
    		Log.d(TAG, "Can't get the fragment manager with this");
    	}
    	
    	return result;
	}
	private int getViewId() {
    	return this.getId();
    }

    private void setValuesFromAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            int[] textSa = new int[] {
            		android.R.attr.title,
            		android.R.attr.summary
            };
            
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
        
        // A second, separately caught pass, so a failure here keeps the title and summary already
        // read, and fields not yet assigned keep their defaults.
        try {
            // The styleable is shared with SeekBarPreferenceView; the fixed indices below must
            // match each attribute's position in that array.
            int[] seekBarPickerSa = R.styleable.SeekBarPreferenceView; 
            
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, seekBarPickerSa, defStyle, 0);
            
            try {
            	final int intervalIndex = 0;
            	final int maxValueIndex = 1;
            	final int minValueIndex = 2;
            	final int unitsLeftIndex = 3;
            	final int unitsRightIndex = 4;
                
                // The current fields serve as defaults, so absent attributes give interval 1,
                // minimum 0 and maximum 100.
                int localInterval = a.getInteger(intervalIndex, interval);
                int localMinValue = a.getInteger(minValueIndex, minValue);
                int localMaxValue = a.getInteger(maxValueIndex, maxValue);
                
                initRangeAndInterval(localMinValue, localMaxValue, localInterval);
                
                unitsLeft = getAttributeStringValue(a, unitsLeftIndex, "");
                unitsRight = getAttributeStringValue(a, unitsRightIndex, "");
            } finally {
                a.recycle();
            }
        } catch (Exception e) {
            Log.e(TAG, ("Caught exception trying to read custom attributes: " + e.getMessage()), e);
        }
    }
    private String getAttributeStringValue(TypedArray typedArray, int index, String defaultValue) {
        String value = typedArray.getString(index);
        if (value == null) {
            value = defaultValue;
        }

        return value;
    }
    /**
     * Parameters shadow the fields, and the fields are written only at the end, from the adjusted
     * values.
     */
    private void initRangeAndInterval(int minValue, int maxValue, int interval) {
		if (maxValue < minValue) {
			Log.w(TAG, "initRangeAndInterval - specified maxValue (" + maxValue + ") is less than minValue (" + minValue + "), ignoring and setting to minValue (the empty range)");
			maxValue = minValue;
		}
		
		int range = maxValue - minValue;
		// A range shorter than the interval drops the interval to 1: min 0, max 3, interval 5
		// keeps the range and sets interval 1.
		if (range < interval) {
			Log.w(TAG, "initRangeAndInterval - specified interval (" + interval + ") is less than the length of the range (" + range + ") specified by minValue (" + minValue + ") and maxValue (" + maxValue + "). Ignoring and setting interval to: 1");
			interval = 1;
		}
		// Since the range is at least the interval here, it holds a multiple, so rounding min up
		// and max down never crosses them: min 1, max 5, interval 4 makes both 4.
		if (interval > 0) {
			if (minValue % interval != 0) {
				// For example, minValue 12 with interval 5 gives 5 * (12 / 5) = 10, and adding 5
				// yields 15. Division truncates toward zero, so a negative minValue is already
				// rounded up: -12 gives -10.
				int maxIntervalMultiple = interval * (minValue / interval);
				int roundedMin = minValue > 0 ? maxIntervalMultiple + interval : maxIntervalMultiple;
				Log.w(TAG, "initRangeAndInterval - minValue (" + minValue + ") is not a valid interval (" + interval + ") value. Rounding minValue up to: " + roundedMin);
				minValue = roundedMin;
			}
			if (maxValue % interval != 0) {
				// For example, maxValue 47 with interval 5 gives 5 * (47 / 5) = 45, which rounds
				// down. A negative maxValue is rounded down by one interval more: -47 gives -50.
				int maxIntervalMultiple = interval * (maxValue / interval) - (maxValue < 0 ? interval : 0);
				Log.w(TAG, "initRangeAndInterval - maxValue (" + maxValue + ") is not a valid interval (" + interval + ") value. Rounding maxValue up to: " + maxIntervalMultiple);
				maxValue = maxIntervalMultiple;
			}
		}
		
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.interval = interval;
	}

    // View Methods
    private void updateFromData() {
		titleTextView.setText(title);
        summaryTextView.setText(summary);
        unitsLeftTextView.setText(unitsLeft);
        unitsRightTextView.setText(unitsRight);
        valueTextView.setText(String.valueOf(value));
        
        invalidate();
        requestLayout();
    }

	@Override
	public void onValueSet(NumberPicker view, int value) {
		// Dialog results go through setValue, so they are clamped, rounded and reported like any
		// other change.
		setValue(value);
	}
}
