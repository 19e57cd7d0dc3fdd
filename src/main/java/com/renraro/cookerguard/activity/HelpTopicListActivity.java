/*
 * Lists the help topic ids allowed for the current user level. Tapping one opens
 * HelpTopicWebViewActivity with the chosen id passed as an intent extra.
 */
package com.renraro.cookerguard.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renraro.cookerguard.R;
import com.renraro.cookerguard.adapter.HelpTopicListAdapter;
import com.renraro.cookerguard.help.HelpTopicDef;
import com.renraro.cookerguard.util.UserLevel;

import java.util.ArrayList;
import java.util.List;

public class HelpTopicListActivity extends ListActivity {
    private ListAdapter listAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_topic_list_activity);

        ListView listView = getListView();

        // The ids are copied into a new list, and that copy is what the adapter receives.
        List<Integer> topics = new ArrayList<>(getHelpTopics());
        this.listAdapter = new HelpTopicListAdapter(this, R.layout.help_topic_list_item, topics);
        listView.setAdapter(this.listAdapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The adapter's items are Integer topic ids, so the item at this position unboxes
            // directly to the id that is passed on.
            int selectedTopicId = (int) listAdapter.getItem(position);
            Context context = getContext();

            Intent intent = new Intent(context, HelpTopicWebViewActivity.class);
            intent.putExtra(HelpTopicWebViewActivity.INTENT_EXTRA_TOPIC, selectedTopicId);
            context.startActivity(intent);
    });
    }

    private Context getContext() {
        return this;
    }

    /**
     * Maps each HelpTopicDef to its id and keeps the order that getHelpTopicDefs returns. If that
     * method returns no definitions, the list is simply shown empty.
     */
    private List<Integer> getHelpTopics() {
        List<HelpTopicDef> topicDefs = HelpTopicDef.getHelpTopicDefs(UserLevel.GetCurrent());
        List<Integer> result = new ArrayList<>(topicDefs.size());
        for (HelpTopicDef topicDef : topicDefs) {
            result.add(topicDef.getId());
        }
        return result;
    }
}
