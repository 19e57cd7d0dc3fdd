/*
 * Inflates the sensor about screen, keeps its four read-only preference views in public fields,
 * and then asks the hosting SensorSettingsActivity to fill in their values.
 */
package com.renraro.cookerguard.about;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renraro.cookerguard.R;
import com.renraro.cookerguard.activity.SensorSettingsActivity;
import com.renraro.cookerguard.widget.IPreferenceView;
import com.renraro.cookerguard.widget.TextViewReadOnlyPreferenceView;

/**
 * About / label information for the sensor. The values are filled in by SensorSettingsActivity.
 */

public class SensorAboutFragment extends Fragment {

    /**
     * Null until onCreateView runs; the host activity reads these fields to set the values shown.
     */
    public IPreferenceView<String> sensorSoftwareVersionPrefView;
    public IPreferenceView<String> sensorMacAddress;
    public IPreferenceView<String> switchMacAddress;
    public IPreferenceView<String> batteryVoltage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View vi = inflater.inflate(R.layout.fragment_sensor_about, container, false);
        sensorSoftwareVersionPrefView = vi.findViewById(R.id.sensorSoftwareVersionPrefView);
        sensorMacAddress = vi.findViewById(R.id.sensorMACAddress);
        switchMacAddress = vi.findViewById(R.id.switchMACAddress);
        batteryVoltage = vi.findViewById(R.id.batteryVoltage);
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // SensorSettingsActivity.
        SensorSettingsActivity s= (SensorSettingsActivity) getActivity();
        // Called only after all four fields are assigned, so the activity finds the views of this
        // inflation rather than null.
        s.setupAboutValues();
        return vi;
    }

}
