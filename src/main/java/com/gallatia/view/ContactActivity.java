/*
 * Backs up and restores phone contacts through KIFile, with one button for each. Each button
 * disables itself, runs its KIFile call on a new thread, and posts the integer result to handler
 * under its own message code. handler re-enables that button on the main thread and chooses a
 * toast from the result.
 */
package com.gallatia.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gallatia.sdk.KIFile;
import com.gallatia.utils.NetworkUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_contact)
public class ContactActivity extends Activity {
	@ViewById(R.id.layout_contact_back)
	LinearLayout layout_contact_back;
	@ViewById(R.id.bt_contact_ex)
	Button bt_contact_ex;
	@ViewById(R.id.bt_contact_add)
	Button bt_contact_add;
	Context context;
	/**
	 * Written by both worker threads; handler reads the value carried in each message, not this
	 * field.
	 */
	int result = 0;
	/**
	 * Message codes that tell handler which button's result has arrived.
	 */
	private final int CONTACT_EXPORT_OVER = 0;
	private final int CONTACT_ADD_OVER = 1;
	KIFile ki;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;
		ki = new KIFile();

	}

	/**
	 * Called after the annotated views are bound, so the listeners are set on views that are not
	 * null.
	 */
	@AfterViews
	void contactListener() {
		addListener();
	}

	private void addListener() {
		bt_contact_ex.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				NetworkUtils.toast(context, R.string.camera_beifening, Toast.LENGTH_SHORT);
				bt_contact_ex.setEnabled(false);
				// The export runs on a worker thread. The button stays disabled until the handler
				// processes the result.
				new Thread(new Runnable() {
					public void run() {
						result = ki.exportContacts(context);
						Message msg = handler.obtainMessage(CONTACT_EXPORT_OVER, result);
						ContactActivity.this.handler.sendMessage(msg);
					}
				}).start();
			}
		});
		bt_contact_add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				NetworkUtils.toast(context, R.string.contact_restoreing, Toast.LENGTH_SHORT);
				// Stays disabled until the CONTACT_ADD_OVER message comes back.
				bt_contact_add.setEnabled(false);
				new Thread(new Runnable() {
					public void run() {
						result = ki.addContacts(context);
						Message msg = handler.obtainMessage(CONTACT_ADD_OVER, result);
						ContactActivity.this.handler.sendMessage(msg);
					}
				}).start();
			}
		});
		layout_contact_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	/**
	 * Runs on the main thread. msg.obj is the boxed int from a worker, so the casts rely on every
	 * message coming from the two workers above.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(final android.os.Message msg) {
			switch (msg.what) {
			case CONTACT_EXPORT_OVER:
				int m = (Integer) msg.obj;
				bt_contact_ex.setEnabled(true);
				// For export, -1 shows the contacts-permission prompt and 0 a failure; any other
				// value, such as 5, counts as success.
				if (m == -1) {
					NetworkUtils.toast2(ContactActivity.this.context, "请设置读取修改联系人权限", Toast.LENGTH_SHORT);
				} else if (m == 0) {
					NetworkUtils.toast2(ContactActivity.this.context, "备份通讯录失败，请重试", Toast.LENGTH_SHORT);
				} else {
					NetworkUtils.toast(context, R.string.contact_beiover, Toast.LENGTH_SHORT);
				}
				break;
			case CONTACT_ADD_OVER:
				int n = (Integer) msg.obj;
				bt_contact_add.setEnabled(true);
				// For restore, -1 is a failure and 0 a success; any other value only re-enables
				// the button, with no toast.
				if (n == -1) {
					NetworkUtils.toast2(ContactActivity.this.context, "还原通讯录失败，请重试", Toast.LENGTH_SHORT);
				} else if (n == 0) {
					NetworkUtils.toast(context, R.string.contact_restore_over, Toast.LENGTH_SHORT);
				}
				break;

			}

		}
	};

}
