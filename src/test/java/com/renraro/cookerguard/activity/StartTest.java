package com.renraro.cookerguard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renraro.cookerguard.R;
import com.renraro.cookerguard.stubs.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The start: control panel, About and Help. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private PhoneHost phone;

    @Before
    public void powerOn() {
        phone = new PhoneHost();
        phone.launch();
    }

    private String htmlOf(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void controlPanelNotConnectedListsConnectHelpAboutWithoutHeader() {
        ControlPanelActivity panel = (ControlPanelActivity) phone.top();
        ListView list = panel.getListView();
        assertEquals(Arrays.asList(5, 7, 8), Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1), list.getItemAtPosition(2)));
        assertEquals(3, list.getCount());
        TextView header = panel.findViewById(R.id.sensorSoftwareVersionPrefView);
        assertEquals("", header.getText().toString());
        assertTrue(phone.screen().contains("* Connect\n  * Help\n  * About"));
    }

    @Test
    public void aboutShowsNameAndVersionAndOkCloses() {
        phone.tap("About");
        AlertDialog dialog = (AlertDialog) phone.dialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains("CookerGuard") && message.contains("1.0"));
        phone.tap("OK");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void helpListsSevenTopicsAndOpensOne() {
        phone.tap("Help");
        HelpTopicListActivity help = (HelpTopicListActivity) phone.top();
        ListView list = help.getListView();
        assertEquals(7, list.getCount());
        android.view.View row = list.getAdapter().getView(2, null, list);
        assertEquals("Connect the app", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(R.drawable.connect_cg, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

        phone.tap("Connect the app");
        HelpTopicWebViewActivity topic = (HelpTopicWebViewActivity) phone.top();
        assertEquals("Connect the app", ((TextView) topic.findViewById(R.id.header_title)).getText().toString());
        assertTrue(htmlOf(topic.findViewById(R.id.webView)).contains("<b>Connect</b>"));
    }

    @Test
    public void unknownTopicGivesEmptyTitleAndBlankPage() {
        Intent intent = new Intent(phone.application, HelpTopicWebViewActivity.class)
                .putExtra(HelpTopicWebViewActivity.INTENT_EXTRA_TOPIC, 999);
        HelpTopicWebViewActivity topic = Robolectric.buildActivity(HelpTopicWebViewActivity.class, intent).setup().get();
        assertEquals("", ((TextView) topic.findViewById(R.id.header_title)).getText().toString());
        assertEquals("<html><body></body></html>\n", htmlOf(topic.findViewById(R.id.webView)));
    }

    @Test
    public void helpTopicActivityOpensWithItsLayout() {
        HelpTopicActivity activity = Robolectric.buildActivity(HelpTopicActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.textView));
    }
}
