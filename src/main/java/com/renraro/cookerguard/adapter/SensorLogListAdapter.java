/*
 * Shows sensor log entries in a ListView, one row per entry with its date, time, event id and
 * title. Rows are inflated once and then recycled, and the entries come from the list handed to
 * ArrayAdapter.
 */
package com.renraro.cookerguard.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renraro.cookerguard.R;
import com.renraro.cookerguard.sensor.log.ISensorLogEntry;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class SensorLogListAdapter extends ArrayAdapter<ISensorLogEntry> {

    /**
     * Locale.US keeps the digits and separators fixed whatever the device language. No time zone
     * is set, so timestamps are shown in the device's default zone.
     */
    private final DateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final DateFormat dfTime = new SimpleDateFormat("HH:mm:ss", Locale.US);

    public SensorLogListAdapter(Context context, int resource, List<ISensorLogEntry> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // General ListView optimization code.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The parent is passed only for the layout parameters; the ListView attaches the row
            // itself.
            convertView = inflater.inflate(R.layout.sensor_log_list_item, parent, false);
        }

        TextView tvDesc = convertView.findViewById(R.id.log_event_desc);
        TextView tvLogEventId = convertView.findViewById(R.id.log_event_id);
        TextView tvDate = convertView.findViewById(R.id.timestamp_date);
        TextView tvTime = convertView.findViewById(R.id.timestamp_time);

        ISensorLogEntry entry = getItem(position);
        tvDate.setText(dfDate.format(entry != null ? entry.getTimestampUTC() : null));
        tvTime.setText(dfTime.format(entry != null ? entry.getTimestampUTC() : null));
        // With a null entry the id falls back to 0, and the title is set to null, which the text
        // view shows as empty.
        tvLogEventId.setText(String.valueOf(entry != null ? entry.getLogEventId() : 0));
        tvDesc.setText(entry != null ? entry.getLogTitle() : null);

        return convertView;
    }
}
