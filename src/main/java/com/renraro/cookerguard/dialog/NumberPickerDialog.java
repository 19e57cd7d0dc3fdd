package com.renraro.cookerguard.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.renraro.cookerguard.R;

/**
 * This class displays a dialog box prompting the user to specify a number within a specified range.
 * It displays the number using a "spinner".
 */
public class NumberPickerDialog extends AlertDialog implements DialogInterface.OnClickListener,
        NumberPicker.OnValueChangeListener {

    /**
     * Bundle key for the picker value in the saved instance state.
     */
    private static final String VALUE = "value";

    private final NumberPicker mNumberPicker;
    private final OnValueSetListener mValueSetCallback;

    public interface OnValueSetListener {

        /**
         * Call back method that can be obtained when the value stored in the number picker is
         * changed by the user.
         * @param picker the number picker that that returned the value
         * @param value the value that the user set
         */
        void onValueSet(NumberPicker picker, int value);
    }

    public NumberPickerDialog(Context context,
                              OnValueSetListener callBack,
                              int minValue,
                              int maxValue,
                              int startValue,
                              String leftHintText,
                              String rightHintText) {
        // Theme 0 lets AlertDialog resolve its default dialog theme.
        this(context, 0, callBack, minValue, maxValue, startValue, leftHintText, rightHintText);
    }

    public NumberPickerDialog(Context context,
                              int theme,
                              OnValueSetListener valueSetCallback,
                              int minValue,
                              int maxValue,
                              int startValue,
                              String leftHintText,
                              String rightHintText) {

        super(context, theme);
        mValueSetCallback = valueSetCallback;

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated with no root because the dialog hosts the view through setView.
        View view = layoutInflater.inflate(R.layout.number_picker_dialog, null);
        setView(view);

        // Both buttons route to onClick below. The dialog dismisses itself after either one.
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);

        mNumberPicker = view.findViewById(R.id.numberPicker);
        TextView leftHintTextView = view.findViewById(R.id.unitsLeft);
        TextView rightHintTextView = view.findViewById(R.id.unitsRight);

        // Configure the number picker.
        mNumberPicker.setMinValue(minValue);
        // NumberPicker rejects negative bounds and keeps its current value within [min, max], so
        // startValue should lie in that range.
        mNumberPicker.setMaxValue(maxValue);
        mNumberPicker.setValue(startValue);
        // Changes are ignored while the user scrolls. The value is read only when OK is pressed.
        mNumberPicker.setOnValueChangedListener(this);

        // A null or empty hint hides its view so it takes up no space.
        if(!TextUtils.isEmpty(leftHintText)){
            leftHintTextView.setText(leftHintText);
        } else {
            leftHintTextView.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(rightHintText)){
            rightHintTextView.setText(rightHintText);
        } else {
            rightHintTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Handler for when a value in the number picker has been changed by the user.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // NOP.
    }

    /**
     * Handler callback for when one of the dialog buttons is clicked by the user.
     * @param which the button that was clicked
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive and negative buttons are handled. Any other button does nothing.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
                // The listener is optional. The value is read from the picker at click time.
                if (mValueSetCallback != null) {
                    // Notify the listener of the chosen value.
                    mValueSetCallback.onValueSet(mNumberPicker, mNumberPicker.getValue());
                }
                break;
            }
            case DialogInterface.BUTTON_NEGATIVE: {
                // NOP. Negative response does nothing.
                break;
            }
        }
    }

    /**
     * Attach the state description to an onSaveInstanceState bundle.
     */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // Stored alongside the superclass state so the chosen value survives recreation.
        state.putInt(VALUE, mNumberPicker.getValue());
        return state;
    }

    /**
     * Restore the state description from an onSaveInstanceState bundle.
     * @param savedInstanceState a bundle containing a previously saves instance state.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Falls back to 0 when the key is missing, and the picker then keeps the value within its
        // bounds.
        int value = savedInstanceState.getInt(VALUE);
        mNumberPicker.setValue(value);
    }
}
