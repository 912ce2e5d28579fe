/*
 * A static help screen with no title bar. Its only behaviour is the back row, which runs the
 * default back handling and then finishes the activity.
 */
package com.gallatia.view;

import android.os.Bundle;
import android.view.Window;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_help)
public class HelpActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Click(R.id.layout_help_back)
    void onClick() {
        onBackPressed();
        finish();
    }

}
