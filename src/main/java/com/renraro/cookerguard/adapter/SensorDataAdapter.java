/*
 * Renders a grid of sensor readings as coloured cells. Each integer in the caller's list becomes a
 * SensorCellImageView whose background is a heat-map colour. The count comes from that stored
 * list, and recycled cells only get their colour reset.
 */
package com.renraro.cookerguard.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.renraro.cookerguard.widget.SensorCellImageView;

import java.util.List;

public class SensorDataAdapter extends ArrayAdapter<Integer> {

    private Context context;
    private List<Integer> mdata;

    public SensorDataAdapter(Context context, int resourceId, List<Integer> objects) {
        super(context, resourceId);
        this.context = context;
        mdata = objects;
    }

    @Override
    public int getCount() {
        return mdata.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = new SensorCellImageView(context);
        }

        ((ImageView) view).setBackgroundColor(valueToColorDarkYellowOrangeRed(mdata.get(position)));
        return view;
    }

    /**
     * Represent the sensor data with a heat map:
     * negative values are black, low values fade from black to yellow,
     * higher values go from yellow through orange to red.
     */
    private int valueToColorDarkYellowOrangeRed(int val) {
        final float MAX_ADC_VALUE = 1023;
        final float MAX_PERCENT_VALUE = 100;
        // Scales a raw 0..1023 reading to a percentage, e.g. 512 gives about 50.05. Readings above
        // 1023 are capped at 100 on the next line.
        float perAdcVal = (val / MAX_ADC_VALUE) *  MAX_PERCENT_VALUE;
        if(perAdcVal > MAX_PERCENT_VALUE) perAdcVal = 100;
        float col[] = new float[3];

        if (val < 0) {
            return Color.BLACK;
        }

        // Below 25 percent the hue stays at 60 (yellow) at full saturation, and only the
        // brightness rises. For example, 127 gives about 12.4 percent and a brightness of about
        // 0.5, while 0 gives black.
        if (perAdcVal < 25) {
            col[0] = 60;
            col[1] = 1;
            col[2] = perAdcVal *4/MAX_PERCENT_VALUE;
        } else {
            // From 25 to 100 percent the hue falls linearly from 60 to 0. For example, 50.05
            // percent gives about 40 (orange) and 100 percent gives 0 (red).
            col[0] = (perAdcVal-25)*4/3*(-60)/MAX_PERCENT_VALUE +60;
            if (col[0] > 360) {
                col[0] = col[0] - 360;
            } else if (col[0] < 0) {
                col[0] = col[0] + 360;
            }

            col[1] = 1;
            col[2] = 1;
        }
        int retColor = Color.HSVToColor(col);
        return retColor;
    }
}
