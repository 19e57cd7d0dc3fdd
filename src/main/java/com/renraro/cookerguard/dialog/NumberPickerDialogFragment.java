/*
 * Wraps a NumberPickerDialog in a fragment so the dialog survives activity recreation, and routes
 * the chosen value to a view in the host activity. newInstance packs all the settings into the
 * fragment arguments, and onCreateDialog reads them back and builds the dialog with this fragment
 * as its listener. onActivityCreated then looks up the target view by id and keeps it as the
 * callback if it implements OnValueSetListener. When OK is pressed, onValueSet forwards the value
 * to that view, or drops it if no view was hooked up.
 */
package com.renraro.cookerguard.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.NumberPicker;

/**
 * A dialog fragment hosting a {@link NumberPickerDialog}.
 */
public class NumberPickerDialogFragment extends DialogFragment
        implements NumberPickerDialog.OnValueSetListener {

    /**
     * Uses the runtime class name, so a subclass logs under its own name.
     */
    private final String TAG = this.getClass().getName();

    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String UNITS_LEFT = "units_left";
    private static final String UNITS_RIGHT = "units_right";
    private static final String INITIAL_VALUE = "initial_value";
    private static final String MIN_VALUE = "min_value";
    private static final String MAX_VALUE = "max_value";
    private static final String CALLBACK_VIEW_ID = "callback_view_id";

    /**
     * Not saved with the fragment: it is looked up again in each onActivityCreated and stays null
     * when that lookup fails.
     */
    private NumberPickerDialog.OnValueSetListener callback;

    /**
     * Only positive ids trigger the lookup, so 0 means no callback view.
     */
    private int callbackViewId;

    /**
     * Values go into the arguments bundle rather than fields because the framework recreates
     * fragments with the no-argument constructor and restores only the arguments.
     */
    public static NumberPickerDialogFragment newInstance(int minValue,
                                                         int maxValue,
                                                         int initialValue,
                                                         String unitsLeft,
                                                         String unitsRight,
                                                         String title,
                                                         String message,
                                                         int callbackViewId){
        NumberPickerDialogFragment fragment = new NumberPickerDialogFragment();

        Bundle args = new Bundle();
        args.putInt(MIN_VALUE, minValue);
        args.putInt(MAX_VALUE, maxValue);
        args.putInt(INITIAL_VALUE, initialValue);
        args.putInt(CALLBACK_VIEW_ID, callbackViewId);
        args.putString(UNITS_LEFT, unitsLeft);
        args.putString(UNITS_RIGHT, unitsRight);
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Create the dialog displaying our layout.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // ID of the view in the activity that receives the value set callback.
        callbackViewId = getArguments().getInt(CALLBACK_VIEW_ID, 0);

        // Read out the parameters from our bundle.
        int minValue = getArguments().getInt(MIN_VALUE, 0);
        // Missing keys fall back to 0, so a fragment built without newInstance gets a 0..0 picker.
        int maxValue = getArguments().getInt(MAX_VALUE, 0);
        int initialValue = getArguments().getInt(INITIAL_VALUE, 0);
        // Empty strings make the dialog hide the hint views and skip setting the title and message
        // below.
        String unitsLeft = getArguments().getString(UNITS_LEFT, "");
        String unitsRight = getArguments().getString(UNITS_RIGHT, "");
        String title = getArguments().getString(TITLE, "");
        String message = getArguments().getString(MESSAGE, "");

        // The fragment itself is the listener, so the OK result reaches onValueSet here before any
        // view sees it.
        AlertDialog alertDialog = new NumberPickerDialog(
                getActivity(),
                this,
                minValue,
                maxValue,
                initialValue,
                unitsLeft,
                unitsRight);

        if(!TextUtils.isEmpty(title)){
            alertDialog.setTitle(title);
        }

        if(!TextUtils.isEmpty(message)){
            alertDialog.setMessage(message);
        }

        return alertDialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hook up the callback view.
        if(callbackViewId > 0){
            Activity activity = getActivity();
            if(activity != null) {
                // callbackViewId was set by onCreateDialog, which the framework calls while
                // creating the fragment's view, before this method runs.
                View callbackView = activity.findViewById(callbackViewId);

                if(callbackView != null){
                    try {
                        // A view that is found but does not implement the listener throws here;
                        // the warning is logged and callback stays null.
                        callback = (NumberPickerDialog.OnValueSetListener)callbackView;
                    } catch(ClassCastException cce) {
                        Log.w(TAG,
                                "onCreateDialog - view specified as callback view does not implement " +
                                "NumberPickerDialog.OnValueSetListener. No callback will be attached!");
                    }
                } else {
                    Log.w(TAG,
                            "onCreateDialog - Failed to find view specified as callback view on " +
                            "activity being attached to. No callback will be attached!");
                }
            } else {
                Log.w(TAG,
                        "onCreateDialog - Not attached to an activity. Cannot find callback view " +
                        "on activity. No callback will be attached!");
            }
        }
    }

    /**
     * Forwards the value set in the dialog to the attached callback view, if any.
     */
    @Override
    public void onValueSet(NumberPicker picker, int value) {
        // With no hooked-up view, the value is silently dropped.
        if(callback != null){
            // Replicate the callback we were given.
            callback.onValueSet(picker, value);
        }
    }
}
