/*
 * Shows the help text in a padded, scrolling view built in code rather than inflated from a
 * layout.
 */
package com.meldavel.ibeaconconfig.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldavel.ibeaconconfig.R;
import com.meldavel.ibeaconconfig.util.SizeUtil;

/**
 * The help page: the help text in a scrolling view.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView textView = new TextView(this);
		// 16 dp converted for this screen's density, for example 32 px at density 2.
		int padding = SizeUtil.dip2px(16);
		textView.setPadding(padding, padding, padding, padding);
		textView.setText(R.string.help_text);
		// The ScrollView lets text taller than the screen scroll, and it holds just this one
		// child.
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(textView);
		setContentView(scrollView);
	}
}
