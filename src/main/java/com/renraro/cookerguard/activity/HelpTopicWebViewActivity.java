/*
 * Shows one help topic: it reads the topic id from the starting intent, sets the title from the
 * topic definition, and loads the topic's raw HTML resource into a WebView. When the id has no
 * definition, the title is cleared and a not-found HTML resource is loaded instead. Any loading
 * failure is logged rather than thrown.
 */
package com.renraro.cookerguard.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.TextView;

import com.renraro.cookerguard.R;
import com.renraro.cookerguard.help.HelpTopicDef;
import com.renraro.cookerguard.help.HelpTopicId;
import com.renraro.cookerguard.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;

public class HelpTopicWebViewActivity extends Activity {
    // Input.
    public static final String INTENT_EXTRA_TOPIC = "intent_extra_topic";

    private static final String TAG = HelpTopicWebViewActivity.class.getSimpleName();

    private int intentTopic;

    private TextView titleTextView;
    private WebView contentWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing extra gives 0, which is then looked up by getDefForId like any other id.
        this.intentTopic = intent.getIntExtra(INTENT_EXTRA_TOPIC, 0);

        setContentView(R.layout.help_topic_webview_activity);

        this.titleTextView = findViewById(R.id.header_title);
        this.contentWebView = findViewById(R.id.webView);
        // Transparent, so the layout's own background shows through behind the HTML.
        this.contentWebView.setBackgroundColor(Color.TRANSPARENT);

        update();
    }

    private void update() {
        int topicId = this.intentTopic;
        HelpTopicDef helpTopicDef = HelpTopicDef.getDefForId(topicId);
        // A null definition means the id is unknown, which selects the not-found branch below.
        if (helpTopicDef != null) {
            this.titleTextView.setText(helpTopicDef.getTitleResourceId());
            try {
                updateContent(helpTopicDef.getContentResourceId());
            } catch (Exception e) {
                Log.w(TAG, "update - Caught Exception trying to load topic content. Topic: " + HelpTopicId.toString(topicId) + ". Message: " + e.getMessage(), e);
            }
        } else {
            this.titleTextView.setText("");
            try {
                int notFoundResId = HelpTopicDef.getNotFoundContentResourceId();
                updateContent(notFoundResId);
            } catch (Exception e) {
                Log.w(TAG, "update - Caught Exception trying to load HelpTopicNotFound content. Topic: " + HelpTopicId.toString(topicId) + ". Message: " + e.getMessage(), e);
            }
        }
    }

    private void updateContent(int htmlResId) throws IOException {
        Resources resources = getResources();
        String html;
        // Try-with-resources closes the raw stream even if reading throws, while any IOException
        // still reaches the catch blocks in update.
        try (InputStream inputStream = resources.openRawResource(htmlResId)) {
            html = IOUtil.toString(inputStream, "UTF-8");
        }
        // With no base URL and no history URL given, the MIME string declares UTF-8 so the page
        // matches the decoding used above.
        this.contentWebView.loadDataWithBaseURL(null, html, "text/html; charset=UTF-8", null, null);
    }
}
