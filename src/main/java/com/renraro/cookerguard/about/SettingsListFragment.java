/*
 * Inflates the sensor settings list and stores its preference widgets in public fields that
 * SensorSettingsActivity reads and writes. Two read-only rows forward their clicks to the
 * activity, which then shows the about view or the radio module values. Each resume asks the
 * activity to push its current data back into the widgets. Every call reaches the activity through
 * getActivity and a cast, so these calls assume the host is SensorSettingsActivity.
 */
package com.renraro.cookerguard.about;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renraro.cookerguard.R;
import com.renraro.cookerguard.activity.SensorSettingsActivity;
import com.renraro.cookerguard.widget.IEditablePreferenceView;
import com.renraro.cookerguard.widget.IPreferenceView;
import com.renraro.cookerguard.widget.NumberPickerPreferenceView;
import com.renraro.cookerguard.widget.SeekBarPreferenceView;
import com.renraro.cookerguard.widget.TextViewReadOnlyPreferenceView;

/**
 * Settings view. This fragment is present only to be used at SensorSettingsActivity,
 * otherwise crashes at getActivity() calls
 */

public class SettingsListFragment extends Fragment {
    /**
     * Twelve editable views plus two read-only ones; all stay null until onCreateView, and the
     * host activity accesses them directly instead of going through getters.
     */
    public IEditablePreferenceView<Integer> stoveUseTimePrefView;
    public IEditablePreferenceView<Integer> stoveMoreTimePrefView;
    public IEditablePreferenceView<Integer> extendTimePrefView;
    public IEditablePreferenceView<Integer> timeoutAlarmPrefView;
    public IEditablePreferenceView<Integer> tempForOverheatWarningPrefView;
    public IEditablePreferenceView<Integer> tempForOverheatAlarmPrefView;
    public IEditablePreferenceView<Integer> currentOnTimePrefView;
    public IEditablePreferenceView<Integer> currentOffTimePrefView;
    public IEditablePreferenceView<Integer> pingIntervalIdlePrefView;
    public IEditablePreferenceView<Integer> pingIntervalActivePrefView;
    public IEditablePreferenceView<Integer> sensorHeightOverStovePrefView;
    public IEditablePreferenceView<Integer> forcedStoveOnTimePrefView;
    public IPreferenceView<String> sensorGazellAddress;
    public TextViewReadOnlyPreferenceView radioModule;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View vi = inflater.inflate(R.layout.settings_list, container, false);

        stoveUseTimePrefView = vi.findViewById(R.id.stoveUseTimeSbpv);
        stoveMoreTimePrefView = vi.findViewById(R.id.stoveMoreTimeSbpv);
        extendTimePrefView = vi.findViewById(R.id.extendTime);
        timeoutAlarmPrefView = vi.findViewById(R.id.timeoutAlarm);
        tempForOverheatWarningPrefView = vi.findViewById(R.id.tempForOverheatWarning);
        tempForOverheatAlarmPrefView = vi.findViewById(R.id.tempForOverheatAlarm);
        currentOnTimePrefView = vi.findViewById(R.id.currentOnTime);
        currentOffTimePrefView = vi.findViewById(R.id.currentOffTime);
        pingIntervalIdlePrefView = vi.findViewById(R.id.pingIntervalIdle);
        pingIntervalActivePrefView = vi.findViewById(R.id.pingIntervalActive);
        sensorHeightOverStovePrefView = vi.findViewById(R.id.sensorHeightOverStove);
        forcedStoveOnTimePrefView = vi.findViewById(R.id.forcedStoveOnTime);
        sensorGazellAddress = vi.findViewById(R.id.sensorGazellAddress);

        // The about row is kept only as a local variable because its one job is to forward a click
        // to the activity.
        TextViewReadOnlyPreferenceView aboutSensor = vi.findViewById(R.id.aboutSensor);
        // getActivity is called when the click happens, not when the listener is created, so the
        // listener uses whichever activity hosts the fragment at that moment.
        aboutSensor.setOnClickListener(v -> {
            SensorSettingsActivity activity = (SensorSettingsActivity) getActivity();
            activity.displayAbout();
        });

        // Unlike the about row, this view is also kept in a field, so the activity can reach it as
        // well as receive its clicks.
        radioModule = vi.findViewById(R.id.radioModule);
        radioModule.setOnClickListener(v -> {
                    SensorSettingsActivity activity = ((SensorSettingsActivity) getActivity());
                    activity.displayRadioModuleValues();
                }
        );
        return vi;
    }

    @Override
    public void onResume() {
        super.onResume();
        SensorSettingsActivity activity = ((SensorSettingsActivity) getActivity());
        activity.updateFromData();
    }
}
