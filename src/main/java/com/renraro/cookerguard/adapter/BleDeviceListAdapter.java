/*
 * Feeds a ListView with Bluetooth devices from a list the caller keeps. Each row shows the device
 * name, or a fallback string when the name is null or empty, above its hardware address. The
 * adapter stores the caller's list reference rather than a copy of its own, so positions index
 * straight into it and later edits show up once the view is refreshed.
 */
package com.renraro.cookerguard.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renraro.cookerguard.R;

import java.util.List;

/**
 * An {@link android.widget.Adapter} for rendering a list of {@link BluetoothDevice} objects.
 */
public class BleDeviceListAdapter extends BaseAdapter {

    private List<BluetoothDevice> bleDeviceList;

    public BleDeviceListAdapter(List<BluetoothDevice> objects) {
        this.bleDeviceList = objects;
    }

    public BluetoothDevice getDevice(int position) {
        return bleDeviceList.get(position);
    }

    @Override
    public int getCount() {
        return bleDeviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return bleDeviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so an id does not stay with a device if the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // General ListView optimization code.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the ListView adds the row itself; the parent is passed
            // only so the row's layout parameters are resolved.
            convertView = inflater.inflate(R.layout.listitem_ble_device, parent, false);

        }

        TextView addressView = convertView.findViewById(R.id.textViewDeviceAddress);
        TextView nameView = convertView.findViewById(R.id.textViewDeviceName);

        BluetoothDevice device = bleDeviceList.get(position);

        String name = device.getName();
        if (name != null && name.length() > 0) {
            nameView.setText(name);
        } else {
            nameView.setText(R.string.unknown_device);
        }

        addressView.setText(device.getAddress());

        return convertView;
    }

}
