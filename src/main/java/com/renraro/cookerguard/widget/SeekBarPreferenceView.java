/*
 * Shows a preference row with title, summary, units, the current integer value and a seek bar
 * whose progress is the value minus minValue. Construction reads text, range, interval and units
 * from XML attributes, sizes the bar to the range, clamps the starting value and fills the views.
 * Allowed values are minValue plus whole steps of the interval; initRangeAndInterval trims
 * maxValue onto such a step, and setValue clamps and snaps every incoming value to one.
 */
package com.renraro.cookerguard.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renraro.cookerguard.R;

public class SeekBarPreferenceView extends LinearLayout implements SeekBar.OnSeekBarChangeListener, IEditablePreferenceView<Integer> {
	// Fields
	private final String TAG = getClass().getName();
	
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
	private SeekBar seekBar;
	
	// Methods
	private int getIntervalOffset() {
	    // Java's % keeps the sign of the dividend, so minValue -5 with interval 10 gives -5 rather
	    // than 5.
	    return minValue % interval;
	}
	@Override
	public Integer getValue() {
		return value;
	}
	@Override
	public void setValue(Integer value) {
		// Clamping comes before snapping; because minValue and the trimmed maxValue are both
		// allowed steps, snapping a clamped value keeps it in range.
		if (value != this.value) {
			// Round to the nearest allowed value
		    if (value > maxValue) {
		        value = maxValue;
		    } else if (value < minValue) {
		        value = minValue;
		    }
		    if (interval > 1) {
		        // Handle intervals that are not aligned with the minValue (i.e. 5..75 with an interval of 10 (15,25,35,45...))
		        final int intervalOffset = getIntervalOffset();
		        
		        // With minValue 5 and interval 10, 22 becomes 5 + round(17 / 10) * 10 = 25 and 19
		        // becomes 15.
		        value = roundToIntervalValue(value, interval, intervalOffset);
	        }
		}
		
		// Rechecked after snapping, so an input landing on the stored value neither redraws nor
		// notifies.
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
	public SeekBarPreferenceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}
	public SeekBarPreferenceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}
	
	// Initialization Methods
	private void init(Context context, AttributeSet attrs, int defStyle) {
		setValuesFromAttributes(context, attrs, defStyle);
		
		final LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.seek_bar_preference_view, this);        
		
		titleTextView = findViewById(android.R.id.title);
		summaryTextView = findViewById(android.R.id.summary);
		valueTextView = findViewById(R.id.seekBarPrefValue);
		unitsLeftTextView = findViewById(R.id.unitsLeft);
		unitsRightTextView = findViewById(R.id.unitsRight);
		seekBar = findViewById(R.id.seekBarPrefSeekBar);
		
		// Progress runs from 0 to maxValue - minValue, so a range of 5 to 75 gives a bar maximum
		// of 70. Attaching the listener after setMax keeps any progress adjustment made by setMax
		// from reaching onProgressChanged.
		seekBar.setMax(maxValue - minValue);
		seekBar.setOnSeekBarChangeListener(this);
		
		// value took the default minValue of 0 before the attributes were read, so a range of 5 to
		// 75 raises it to 5 here.
		if (value < minValue) {
        	value = minValue;
        } else if (value > maxValue) {
        	value = maxValue;
        }
		
		updateFromData();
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
        
        try {
            // Shares the custom styleable with NumberPickerPreferenceView; the fixed indices must
            // match each attribute's position in that array, and this pass is caught separately so
            // title and summary survive its failure.
            int[] seekBarPickerSa = R.styleable.SeekBarPreferenceView; 
            
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, seekBarPickerSa, defStyle, 0);
            
            try {
            	final int intervalIndex = 0;
            	final int maxValueIndex = 1;
            	final int minValueIndex = 2;
            	final int unitsLeftIndex = 3;
            	final int unitsRightIndex = 4;
                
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
		// minValue is never moved here; it fixes the offset of every allowed step, so only
		// maxValue is brought onto a step.
		if (interval > 1) {
		    final int intervalOffset =  minValue % interval;

		    if (maxValue % interval != intervalOffset) {
		        // Rounds down only: with min 5 and interval 10, max 78 snaps to 75, and max 82
		        // first rounds to 85, overshoots and drops to 75.
		        final int newMaxValue = roundToIntervalValue(maxValue, interval, intervalOffset, true /* correctOvershoot */, false /* roundUp */);

		        Log.w(TAG, "initRangeAndInterval - maxValue (" + maxValue + ") when starting from minValue (" + minValue + ") is not a valid interval value (interval: " + interval + ", intervalOffset: " + intervalOffset + "). Rounding maxValue down to: " + newMaxValue);

		        maxValue = newMaxValue;
		    }
		}
		
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.interval = interval;
	}

    private static int roundToIntervalValue(int value, int interval, int intervalOffset) {
        return roundToIntervalValue(value, interval, intervalOffset, false /* correctOvershoot */, false /* roundUp */);
    }
    /**
     * Steps are offset + k * interval; the nearest one comes from the distance to the offset, and
     * correctOvershoot moves one interval back when that step lies on the wrong side of the input.
     */
    private static int roundToIntervalValue(int value, int interval, int intervalOffset, boolean correctOvershoot, boolean roundUp) {
        if (value % interval != intervalOffset) {
            final int roundedValue = intervalOffset + (Math.round((value - intervalOffset) / (float) interval) * interval);
            
            if (correctOvershoot) {
                if (roundUp) {
                    if (roundedValue < value) {
                        return roundedValue + interval;
                    }
                } else { // roundDown
                    if (roundedValue > value) {
                        return roundedValue - interval;
                    }
                }
            }

            return roundedValue;
        }

        return value;
    }
    
    // View Methods
    private void updateFromData() {
		titleTextView.setText(title);
        summaryTextView.setText(summary);
        if (TextUtils.isEmpty(summary)) {
            summaryTextView.setVisibility(GONE);
        }
        unitsLeftTextView.setText(unitsLeft);
        unitsRightTextView.setText(unitsRight);
        // setProgress may call onProgressChanged, which passes minValue + progress, equal to
        // value, so setValue does nothing and the loop ends.
        seekBar.setProgress(value - minValue);
        valueTextView.setText(String.valueOf(value));
        
        invalidate();
        requestLayout();
    }
    @Override
    public void setEnabled(boolean enabled) {
    	super.setEnabled(enabled);
    	seekBar.setEnabled(enabled);
    }
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // updateFromData runs even when setValue finds no change, so with min 5, interval 10 and
        // value 15, a drag to progress 12 gives 17, snaps back to 15, and the thumb returns to
        // progress 10.
        setValue(minValue + progress);

        updateFromData();
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Don't need to do anything here
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Don't need to do anything here
	}
}
