package com.gallatia;

import android.widget.TextView;

import com.gallatia.fragment.ZhuangtaiBindRemoteTest;
import com.gallatia.stubs.RouterStub;
import com.gallatia.view.MainActivity_;
import com.gallatia.view.R;

/** The app in remote mode: the jobs' tests log in to the cloud account and work through the relay. */
public class RemoteMode {

	/**
	 * A returning user of the cloud account mobile (the router bound to it) logs in on the login
	 * screen; returns the main screen it opens, once its status tab has the router session (asked
	 * through the relay with router_gen_token) and shows the router's name.
	 */
	public static MainActivity_ login(String mobile) throws Exception {
		CloudTestUtil.returningUser();
		CloudTestUtil.cloudAccount(mobile);
		MainActivity_ main = ZhuangtaiBindRemoteTest.cloudLogin(mobile);
		TextView name = (TextView) main.findViewById(R.id.tv_zhuangtai_lyname);
		TestUtil.waitFor("the router's name", 30, () -> RouterStub.state().ssid.equals(name.getText().toString()));
		return main;
	}
}
