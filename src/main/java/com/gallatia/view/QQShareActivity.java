/*
 * Activity that acts as its own click and checked-change listener; both callbacks ignore their
 * events.
 */
package com.gallatia.view;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

public class QQShareActivity extends Activity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    @Override
    public void onClick(View v) {

    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
	}

}
