/*
 * Shows a fixed screen from the activity_yhty layout with no title bar, and its one handled click,
 * on the back layout, closes it.
 */
package com.gallatia.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_yhty)
public class PersonTiYanActivity extends Activity  {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before the layout is set, because the generated subclass sets the content view
		// only after this method returns.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
	}

	@Click({R.id.layout_yhty_back})
	void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_yhty_back:
			onBackPressed();
			finish();
			break;
			
		default:
			break;
		}
	}

}
