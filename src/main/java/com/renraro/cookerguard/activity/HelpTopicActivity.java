/*
 * Shows one help topic: onCreate loads the layout and keeps its text view, and an image getter
 * turns image names found in HTML text into bundled drawables drawn at their natural size.
 */
package com.renraro.cookerguard.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.renraro.cookerguard.R;

public class HelpTopicActivity extends Activity {
	
	TextView mTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_topic_activity);
		
		mTextView = this.findViewById(R.id.textView);
	}
	
	// Get resource from HTML tag from the string.
	
	Html.ImageGetter mImageGetter = new Html.ImageGetter() {
		public Drawable getDrawable(String source) {
			int id;

			// Names match ignoring case, so "LED_RED_72" also resolves; any other name returns
			// null and no picture is shown.
			if (source.equalsIgnoreCase("connect_cg"))
				id = R.drawable.connect_cg;
			
			else if (source.equalsIgnoreCase("led_red_72"))
				id = R.drawable.led_red_72;
			

			else {
				return null;
			}
			
			Drawable d = null;
		
			if ( id > 0) {
				d = getResources().getDrawable(id);
				// Bounds are set to the intrinsic size because an HTML image with empty bounds
				// takes up no space.
				d.setBounds(0,0,d.getIntrinsicWidth(),d.getIntrinsicHeight());
			}
			
			return d;
		}
	};	
}
