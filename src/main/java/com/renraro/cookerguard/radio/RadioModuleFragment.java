/*
 * Inflates the radio module settings screen and hands its actions back to the host activity.
 * Tapping the alarm configuration row opens a dialog through the activity, and the security alarm
 * view is kept in a public field so the activity can reach it. Both calls cast getActivity() to
 * SensorSettingsActivity, so any other host activity causes a ClassCastException.
 */
package com.renraro.cookerguard.radio;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renraro.cookerguard.R;
import com.renraro.cookerguard.activity.SensorSettingsActivity;
import com.renraro.cookerguard.widget.CheckBoxPreferenceView;
import com.renraro.cookerguard.widget.IEditablePreferenceView;
import com.renraro.cookerguard.widget.TextViewReadOnlyPreferenceView;

public class RadioModuleFragment extends Fragment {

    /**
     * Preference view for the security alarm setting.
     */
    public IEditablePreferenceView<Boolean> securityAlarmPrefView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_radio_module, container, false);

        TextViewReadOnlyPreferenceView alarmConfigNppv = view.findViewById(R.id.alarmConfigurationNppv);
        // The cast happens at click time, so the activity reference is current even after the
        // fragment is re-attached.
        alarmConfigNppv.setOnClickListener(v -> {
            ((SensorSettingsActivity)getActivity()).startAlarmConfigurationDialog();
        });
        // Assigned before setupRadioValues is called, so the field is already set if that method
        // fills it.
        securityAlarmPrefView = view.findViewById(R.id.securityAlarmCbpv);

        ((SensorSettingsActivity)getActivity()).setupRadioValues();

        return view;
    }

}
