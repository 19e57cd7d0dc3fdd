package com.renraro.cookerguard.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renraro.cookerguard.R;
import com.renraro.cookerguard.help.HelpTopicDef;

import java.util.List;

/**
 * Rows of help topic ids, each shown with its HelpTopicDef icon and title.
 */
public class HelpTopicListAdapter extends ArrayAdapter<Integer> {
    private static final String TAG = HelpTopicListAdapter.class.getSimpleName();

    private final int resource;

    public HelpTopicListAdapter(Context context, int resource, List<Integer> objects) {
        super(context, resource, objects);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(this.resource, parent, false);
        }

        ImageView iconView = rowView.findViewById(R.id.icon);
        TextView titleView = rowView.findViewById(R.id.title);

        int topicId = getItem(position);
        HelpTopicDef topicDef = HelpTopicDef.getDefForId(topicId);

        // An id without a definition gets the not-found icon and an empty title instead of failing.
        if (topicDef != null) {
            iconView.setImageResource(topicDef.getIconResourceId());
            titleView.setText(topicDef.getTitleResourceId());
        } else {
            Log.w(TAG, "No help topic definition found for topicId: " + topicId);
            iconView.setImageResource(HelpTopicDef.getNotFoundIconResourceId());
            titleView.setText("");
        }

        return rowView;
    }
}
