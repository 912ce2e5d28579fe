/*
 * Signs a user in with a user name and password. onCreate loads saved session values from the
 * lan_session preferences, and init attaches a password watcher that enables the login button and
 * installs its click handler. That click handler calls kiServer.login on a background thread. The
 * thread reports back to the handler with a message code, and on code 3 the credentials are saved
 * and MainActivity_ is started with the host, user id and session id.
 */
package com.gallatia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatia.router.KIServerServicesImpl;
import com.gallatia.router.services.KIServerServices;
import com.gallatia.utils.NetworkUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_perlogin)
public class PersonLoginActivity extends BaseActivity {
	@ViewById(R.id.editText_perlogin_userName)
	EditText editText_perlogin_userName;
	@ViewById(R.id.editText_perlogin_password)
	EditText editText_perlogin_password;
	@ViewById(R.id.btn_perlogin_lg)
	Button btn_perlogin_lg;
	@ViewById(R.id.tv_person_zhuce)
	TextView tv_person_zhuce;
	@ViewById(R.id.tv_person_forgetmm)
	TextView tv_person_forgetmm;
	/**
	 * Loaded from lan_session in onCreate and overwritten by the login thread before it posts code
	 * 3, so the handler forwards the new id.
	 */
	String userId;

	/**
	 * Preferences named lan_session, the source of the session fields below and where a successful
	 * login writes userId, sessionid and isRemote.
	 */
	SharedPreferences sp;
	/**
	 * Preferences named login, which receive the password and user name after a successful login.
	 */
	SharedPreferences share;
	/**
	 * Preferences named Person, which receive the same two values under person_ keys.
	 */
	SharedPreferences person;
	String lan_sessiondId;
	String host;
	String deviceId;
	String sessionid;
	boolean isRemote = false;
	/**
	 * Its login call returns the server's JSON reply, or null, which the worker thread maps to
	 * message 7.
	 */
	KIServerServices kiServer = new KIServerServicesImpl();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before the layout is set, because the generated subclass sets the content view
		// only after this method returns.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.sp = this.getSharedPreferences("lan_session", Context.MODE_PRIVATE);
		this.share = this.getSharedPreferences("login", Context.MODE_PRIVATE);
		this.person = this.getSharedPreferences("Person", Context.MODE_PRIVATE);
		this.lan_sessiondId = this.sp.getString("r_session", "");
		this.host = this.sp.getString("host", "");
		this.userId = this.sp.getString("userId", "");
		// deviceId comes from the sysid key.
		this.deviceId = this.sp.getString("sysid", "");
		this.sessionid = this.sp.getString("sessionid", "");
		this.isRemote = this.sp.getBoolean("isRemote", false);
	}

	@AfterViews
	void init() {
		addLitener();
	}

	@Click({ R.id.im_perlogin_back,R.id.tv_person_zhuce,R.id.tv_person_forgetmm })
	void onClick(View v) {
		switch (v.getId()) {
		case R.id.im_perlogin_back:
			onBackPressed();
			finish();
			break;
		// Opens LoginActivity with qiehuan set to true and finishes this screen so it does not
		// stay on the back stack.
		case R.id.tv_person_zhuce:
			Intent it=new Intent(PersonLoginActivity.this,LoginActivity.class);
			it.putExtra("qiehuan", true);
			startActivity(it);
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Created on the main thread, so handleMessage runs there and may touch views, while the
	 * worker thread only posts codes. Code 3 means success, 8 a reply without a result key and 7 a
	 * null reply; code 0 shows the same toast as 7.
	 */
	private Handler handler = new Handler() {
		@SuppressLint("ShowToast")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case 3:
				NetworkUtils.stopProgressDialog();
				msg.obj.toString();

				// The values are read from the input fields when the message arrives, not from the
				// request, and are stored under both the login keys and the Person keys.
				share.edit().putString("password", editText_perlogin_password.getText().toString()).commit();
				share.edit().putString("yonghuming", editText_perlogin_userName.getText().toString()).commit();
				person.edit().putString("person_name",editText_perlogin_userName.getText().toString()).commit();
				person.edit().putString("person_password", editText_perlogin_password.getText().toString()).commit();
				Intent it = new Intent(PersonLoginActivity.this, MainActivity_.class);
				it.putExtra("host", host);
				// r_session is passed empty, while host, userId and sessionid come from the
				// fields.
				it.putExtra("r_session", "");
				it.putExtra("userId", userId);
				it.putExtra("sessionid", sessionid);
				startActivity(it);
				finish();
				break;
			case 8:
				NetworkUtils.stopProgressDialog();
				NetworkUtils.toast(PersonLoginActivity.this, R.string.dl_error, Toast.LENGTH_SHORT);
				break;
			case 7:
				NetworkUtils.stopProgressDialog();
				NetworkUtils.toast(PersonLoginActivity.this, R.string.toast_data_error, Toast.LENGTH_SHORT);
				break;

			case 0:
				NetworkUtils.stopProgressDialog();
				NetworkUtils.toast(PersonLoginActivity.this, R.string.toast_data_error, Toast.LENGTH_SHORT);
				break;
			}
		}
	};

	private void addLitener() {
		editText_perlogin_password.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The button is enabled from two characters on, and at exactly one character
				// neither branch runs. Typing a then b enables it, deleting back to a keeps it
				// enabled, and clearing the field disables it. Each qualifying change installs a
				// new click listener in place of the last.
				if (editText_perlogin_password.getText().toString().length() > 1) {
					btn_perlogin_lg.setEnabled(true);

					btn_perlogin_lg.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							// Checks run in order: empty user name, empty password, reserved name,
							// and only then the request.
							if (TextUtils.isEmpty(editText_perlogin_userName.getText().toString())) {
								NetworkUtils.toast(PersonLoginActivity.this, R.string.toast_yhm_null, Toast.LENGTH_SHORT);
							} else if (TextUtils.isEmpty(editText_perlogin_password.getText().toString())) {

								NetworkUtils.toast(PersonLoginActivity.this, R.string.toast_password_null, Toast.LENGTH_SHORT);
							} else if (editText_perlogin_userName.getText().toString().toLowerCase().equals("gallatia")) {
								// Reached when the user name equals gallatia in any letter case;
								// no request is made.
								NetworkUtils.toast(PersonLoginActivity.this, R.string.dl_error, Toast.LENGTH_SHORT);
							}else  {
								// The dialog stays up until the handler receives a code, and every
								// handled code stops it.
								NetworkUtils.startProgressDialog(R.string.progress_logining, PersonLoginActivity.this);
								isRemote = true;
								new Thread(new Runnable() {

									@Override
									public void run() {
										// This blocking network call is why the request runs on a
										// worker thread; the field texts are read from here at
										// call time.
										JSONObject result = kiServer.login(
												editText_perlogin_userName.getText().toString(),
												editText_perlogin_password.getText().toString());

										if (result == null) {
											Message message2 = handler.obtainMessage(7);
											handler.sendMessage(message2);
										}else if (result != null) {
											// Any reply with a result key counts as success. If
											// reading userId or sessionid throws, the trace is
											// printed and code 3 is still sent with whatever the
											// fields already held.
											if(result.has("result")){
												try {
													JSONObject jn = result.getJSONObject("result");
													
													userId = jn.getString("userId");
													sessionid = jn.getString("sessionid");

													Log.i("info", "userId=" + userId);
													// Persisted so that a later onCreate reloads this
													// session with isRemote set to true.
													sp.edit().putString("userId", userId).commit();
													sp.edit().putString("sessionid", sessionid).commit();
													sp.edit().putBoolean("isRemote", true).commit();
												} catch (JSONException e) {
													e.printStackTrace();
												}

												// The reply text travels as msg.obj.
												Message message3 = handler.obtainMessage(3, result.toString());
												handler.sendMessage(message3);
												

											}else{
												// No result key, so the handler shows the
												// login-error toast.
												Message message3 = handler.obtainMessage(8);
												handler.sendMessage(message3);
												
											}

										}

									}
								}).start();

							}

						}
					});

				}

				if (editText_perlogin_password.getText().toString().length() < 1) {
					btn_perlogin_lg.setEnabled(false);

				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}
}
