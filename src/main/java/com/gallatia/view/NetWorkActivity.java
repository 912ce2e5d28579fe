/*
 * Shows a router's WAN connection settings, lets the user change them, and scans for wireless
 * networks to join as a client. onCreate reads the session and host from the lan_session
 * preferences and fetches the current WAN info on a worker thread. rlClick handles the type-picker
 * dialog, the scan and the submit. Each router call runs off the main thread and posts its
 * non-null reply to handler with what 1 (WAN info), 2 (scan list) or 3 (submit reply), and handler
 * updates the views. The shared whichID holds the selected type as a zero-based index, one less
 * than the router's type number.
 */
package com.gallatia.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatia.adapter.SMBaseAdapter;
import com.gallatia.base.SsidInfo;
import com.gallatia.router.services.KIRouterService;
import com.gallatia.router.services.RouterNetService;
import com.gallatia.sdk.logutil.Log;
import com.gallatia.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_network)
public class NetWorkActivity extends BaseActivity {

    String host;
    String lan_sessiondId;
    String userId;
    String deviceId;
    @ViewById(R.id.et_jtip) EditText et_jtip;
    @ViewById(R.id.et_zwym) EditText et_zwym;
    @ViewById(R.id.et_wangguan) EditText et_wangguan;
    @ViewById(R.id.et_dns) EditText et_dns;
    @ViewById(R.id.et_wanpassword) EditText et_wanpassword;
    @ViewById(R.id.et_pppoe) EditText et_pppoe;
    @ViewById (R.id.fl_type1) FrameLayout fl_type1;
    @ViewById (R.id.fl_type2) FrameLayout fl_type2;
    @ViewById (R.id.fl_type4) FrameLayout fl_type4;
    @ViewById (R.id.lv_sm) ListView lv_sm;
    @ViewById (R.id.fl_bt_wan)FrameLayout fl_bt_wan;
    @ViewById (R.id.rl_sm)RelativeLayout rl_sm;
    @ViewById(R.id.tv_wanleixing) TextView tv_wanleixing;
    @ViewById(R.id.rl_wanxiugai) RelativeLayout rl_wanxiugai;
    AlertDialog.Builder builder2;
    SharedPreferences sp;
    /**
     * Scan results from the last what=2 reply; ExpressAdapter reads its rows from this field
     * rather than from its own list.
     */
    public List<SsidInfo> li;
    String sessionid;
    /**
     * Zero-based WAN type index. It is set from the router's type minus one when the info arrives
     * and from the dialog pick, and it is turned back into the router number on submit.
     */
    int whichID ;
    private Context context;
    private ExpressAdapter sadapter;
    private RouterNetService netService;
    /**
     * Passed as the last argument to router_apclient_setting on every connect; nothing in this
     * class reassigns it.
     */
    int action = 1;
    boolean isRemote=false;
    protected void init(String host) {
        this.upRouterService();
    }

    public void upRouterService() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the content view is set, because Android rejects window features
        // requested afterwards.
        this.requestWindowFeature( Window.FEATURE_NO_TITLE );
        context=this;
        // Every later router call sends lan_sessiondId from r_session; if the key is missing it is
        // an empty string, which is still sent.
        sp=getSharedPreferences("lan_session",Context.MODE_PRIVATE);
        lan_sessiondId=sp.getString("r_session","");
        host=sp.getString("host","");
        userId = sp.getString("userId", "");
        deviceId = sp.getString("sysid", "");
        sessionid = sp.getString("sessionid", "");
        isRemote=sp.getBoolean("isRemote",false);
        init(host);

        //路由器获取wan信息
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json_wan=KIRouterService.getRouterService().router_wan_info(lan_sessiondId);
                // The blocking call runs on this worker; a null reply is only logged with level 2,
                // and the screen keeps its layout defaults.
                if(json_wan==null){
                    Log.writeLogInfo(context,MainActivity.tiyan,2);
                }
                else{
                    Message msg =handler.obtainMessage(1, json_wan);
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

	@Click(R.id.backimg)
    void backClick() {
        this.onBackPressed();
        finish();
    }

    /**
     * 网络设置：切换上网方式、扫描、提交
     */
	@Click({R.id.rl_wanxiugai,R.id.rl_sm,R.id.bt_wan})
    void rlClick(View v) {
	   switch (v.getId()){
		   case R.id.rl_wanxiugai:
		   // The pick starts at 0, the item preselected in the dialog below, and becomes whichID
		   // only on OK: OK without tapping an item applies the first type, a cancel changes nothing.
		   final int[] picked={0};
		   // The items' positions are the type indices: position 0 is sent as type 1 on submit,
		   // and so on up to position 3 as type 4.
		   final String[] items=this.getResources().getStringArray(R.array.wan_xiugai);
		   AlertDialog.Builder builder=new AlertDialog.Builder(this);
		   builder.setTitle(R.string.network_changewwlx).setSingleChoiceItems(items, 0, new AlertDialog.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialog, int which) {
				   picked[0]=which;
			   }
		   });
		   builder.setPositiveButton(R.string.dialog_queding, new AlertDialog.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialog, int which) {
				   whichID=picked[0];
				   tv_wanleixing.setText(items[whichID]);
				   // Shows the input panel for the picked type: index 0 shows fl_type1, index 1
				   // shows fl_type2, index 2 shows no panel but keeps the submit button, and index
				   // 3 shows fl_type4 with the submit button hidden.
				   switch (whichID) {
					   case 0:
					   		fl_type1.setVisibility(View.VISIBLE);
						   	fl_type2.setVisibility(View.GONE);
					   		fl_bt_wan.setVisibility(View.VISIBLE);
					   		fl_type4.setVisibility(View.GONE);
						   	break;
					   case 1:
					     	fl_type2.setVisibility(View.VISIBLE);
						   	fl_type1.setVisibility(View.GONE);
					     	fl_bt_wan.setVisibility(View.VISIBLE);
					   		fl_type4.setVisibility(View.GONE);
						   	break;
					   case 2:
					     	fl_type2.setVisibility(View.GONE);
						   	fl_type1.setVisibility(View.GONE);
					     	fl_bt_wan.setVisibility(View.VISIBLE);
					   		fl_type4.setVisibility(View.GONE);
						   	break;
					   case 3:
					     	fl_type2.setVisibility(View.GONE);
						   	fl_type1.setVisibility(View.GONE);
					     	fl_bt_wan.setVisibility(View.GONE);
					   		fl_type4.setVisibility(View.VISIBLE);
						   	break;
					   default:
					   		break;
				   }
			   }
		   }).setNegativeButton(R.string.wenjian_quxiao,null);
		   builder.show();
		   // show() does not block, so this level-0 entry is written as soon as the dialog opens,
		   // before any choice is made.
		   Log.writeLogInfo(context,MainActivity.tiyan,0);
	   	break;
		   case R.id.rl_sm:
		   //扫描
			NetworkUtils.startProgressDialog(R.string.progress_scan, this);
			new Thread(new Runnable() {
				@Override
				public void run() {
					JSONObject sm=KIRouterService.getRouterService().router_apclient_scanning(lan_sessiondId);
					if(sm==null){
						NetworkUtils.stopProgressDialog();
						Log.writeLogInfo(context,MainActivity.tiyan,2);
					}else{
						Message msg =handler.obtainMessage(2, sm);
						handler.sendMessage(msg);
					}
				}
			}).start();
			Log.writeLogInfo(context,MainActivity.tiyan,0);
		   break;
		   case R.id.bt_wan:
		   	//发送数据
			final int n=whichID+1;
		   	if(n==2){
		   		// Each failed check shows a toast and breaks out of the switch, so nothing is sent
		   		// and no log entry is written.
		   		if(TextUtils.isEmpty(et_jtip.getText().toString())){
					NetworkUtils.toast(this,R.string.toast_jtip_notnull,Toast.LENGTH_SHORT);
					break;
				}
		   		else if (TextUtils.isEmpty(et_zwym.getText().toString())){
		   			NetworkUtils.toast(this,R.string.toast_zw_notnull,Toast.LENGTH_SHORT);
		   			break;
				}
		   		else if(TextUtils.isEmpty(et_wangguan.getText().toString())){
		   			NetworkUtils.toast(this,R.string.toast_wg_notnull,Toast.LENGTH_SHORT);
		   			break;
				}
		   		else if(TextUtils.isEmpty(et_dns.getText().toString())){
		   			NetworkUtils.toast(this,R.string.toast_dns_notnull,Toast.LENGTH_SHORT);
		   			break;
				}
			}
			else{
		   	  // For the other types the four address fields are sent only when all are filled. If
		   	  // any is empty, all four are cleared, so a leftover IP without a mask goes out as
		   	  // empty strings.
		   	  if(TextUtils.isEmpty(et_jtip.getText().toString())||TextUtils.isEmpty(et_zwym.getText().toString())||TextUtils.isEmpty(et_wangguan.getText().toString())||TextUtils.isEmpty(et_dns.getText().toString())){
				et_jtip.setText("");
				et_zwym.setText("");
				et_wangguan.setText("");
				et_dns.setText("");
			}
			}
		     NetworkUtils.startProgressDialog(R.string.progress_send,this);
			   new Thread(new Runnable() {
				   @Override
				   public void run() {
					   // Every field is sent whatever the type; the worker reads the text when it
					   // runs, after the click.
					   JSONObject wl_wan=KIRouterService.getRouterService().router_wan_setting(
							   lan_sessiondId,n,et_pppoe.getText().toString(),
							   et_wanpassword.getText().toString(),
							   et_jtip.getText().toString(),et_zwym.getText().toString(),
							   et_wangguan.getText().toString(),et_dns.getText().toString());
					   // Only a non-null reply is posted, as what=3, whose message closes the
					   // progress dialog; without a reply it is closed here.
					   if(wl_wan==null){
						   NetworkUtils.stopProgressDialog();
						   Log.writeLogInfo(context,MainActivity.tiyan,2);
					   }else{
						   Message msg =handler.obtainMessage(3, wl_wan);
						   handler.sendMessage(msg);
					   }
				   }
			   }).start();
		   Log.writeLogInfo(context,MainActivity.tiyan,0);
	   	break;
	   	default:
	   	break;
	   }
    }

    /**
     * Created without a Looper, so it binds to the thread that constructs the activity;
     * handleMessage runs there, where the views may be changed.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            JSONObject obj=null ;
            JSONObject obj_ssid=null;
            obj= (JSONObject) msg.obj;
            switch (msg.what){
                case 1:
                    try {
						// Re-parses the reply into a map to test its error member. A JSON null
						// becomes JSONObject.NULL, whose text is "null", so processing goes on;
						// any other value shows a toast, and the break leaves the switch.
						Map map= getMap4Json(msg.obj.toString());
                        Object error = map.get("error");
                        if (!error.toString().equals("null")) {
                            NetworkUtils.toast(NetWorkActivity.this,R.string.toast_data_error,Toast.LENGTH_SHORT );
                            break;
                        }
                        obj=obj.getJSONObject("result");
                        String type=obj.getString("type");
                        // For example, type "4" gives whichID 3, so a later submit without a new
                        // pick sends type 4 again.
                        whichID=Integer.parseInt(type)-1;
                        if (type.equals("1")){
                            String pppoe_name=obj.getString("pppoe_name");
                            String pppoe_password=obj.getString("pppoe_password");
                            tv_wanleixing.setText(R.string.wan_type1);
                            fl_type1.setVisibility(View.VISIBLE);
                            et_pppoe.setText(pppoe_name);
                            // Moves the cursor to the end of the filled text so that editing
                            // continues after it.
                            CharSequence charSequence=et_pppoe.getText();
                            if(charSequence instanceof Spannable){
                                Spannable spanText = (Spannable)charSequence;
                                Selection.setSelection(spanText, charSequence.length());
                            }
                            et_wanpassword.setText(pppoe_password);
                        }
                        else if(type.equals("2")){
                            String static_ip=obj.getString("static_ip");
                            String static_mask=obj.getString("static_mask");
                            String static_gateway=obj.getString("static_gateway");
                            String static_dns=obj.getString("static_dns");
                            tv_wanleixing.setText(R.string.wan_type2);
                            fl_type2.setVisibility(View.VISIBLE);
                            et_jtip.setText(static_ip);
                            CharSequence charSequence=et_jtip.getText();
                            if(charSequence instanceof Spannable){
                                Spannable spanText = (Spannable)charSequence;
                                Selection.setSelection(spanText, charSequence.length());
                            }
                            et_zwym.setText(static_mask);
                            et_wangguan.setText(static_gateway);
                            et_dns.setText(static_dns);
                        }
                        else if(type.equals("3")){
                            tv_wanleixing.setText(R.string.wan_type3);
                        }
                        else if(type.equals("4")){
                            obj.getString("apcli_ssid");
                            tv_wanleixing.setText(R.string.wan_type4);
                            // For the client type the submit button is hidden and fl_type4 is
                            // shown, matching index 3 in the type dialog.
                            fl_bt_wan.setVisibility(View.GONE);
                            fl_type4.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2://扫描SSID
                    NetworkUtils.stopProgressDialog();
                    obj_ssid=(JSONObject)msg.obj;
                    // Each reply replaces the list. The adapter is rebuilt and set after every
                    // added entry, so if a later entry fails to parse, the entries before it stay
                    // shown.
                    li=new ArrayList<>();
                    try {
                       JSONObject result=obj_ssid.getJSONObject("result");
                        JSONArray arr = result.getJSONArray("scanlist");
                        for (int i = 0; i < arr.length(); i++) {

                                JSONObject jo = arr.getJSONObject(i);
                                String ssid_name = jo.getString("ssid");
                                String bssid = jo.getString("bssid");
                                String channel = jo.getString("channel");
                                String security = jo.getString("security");
                                int signal = jo.getInt("signal");
                                SsidInfo si = new SsidInfo(ssid_name, bssid, channel, security, signal);
                                li.add(si);
                                sadapter = new ExpressAdapter(NetWorkActivity.this, li);
                                sadapter.notifyDataSetChanged();
                                lv_sm.setAdapter(sadapter);
                        }
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    NetworkUtils.stopProgressDialog();
                    break;
            }
        }
    };

    /**
     * Rows of the scan list: each row shows an entry's name and bssid, and a tap opens the connect
     * dialog.
     */
    class ExpressAdapter extends SMBaseAdapter {
        public ExpressAdapter(Context ct, List<SsidInfo> li) {
            super(ct, li);
        }
        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            // Reuses a recycled row when the list supplies one and inflates list_ssid only
            // otherwise.
            if (convertView==null) {
                convertView = View.inflate(ct, R.layout.list_ssid, null);
            }
            TextView tv_lv_ssidname = (TextView) convertView.findViewById(R.id.tv_lv_ssidname);
            TextView tv_lv_bssid = (TextView) convertView
                    .findViewById(R.id.tv_lv_bssid);
            // Rows come from the activity's li, which is the same list this adapter was built with
            // in the what=2 branch.
            tv_lv_ssidname.setText(NetWorkActivity.this.li.get(position).getName());
            tv_lv_bssid.setText(NetWorkActivity.this.li.get(position).getBssid());
            //listview点击事件
            lv_sm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
                    Log.writeLogInfo(NetWorkActivity.this.context,MainActivity.tiyan,0);
                    Toast.makeText(ct, NetWorkActivity.this.li.get(position).getName(), Toast.LENGTH_LONG).show();
                    final View views = LayoutInflater.from(ct).inflate(R.layout.dialog_ssid, null);
                    final EditText et_ssidmm=(EditText)views.findViewById(R.id.et_ssidmm);
                    final ImageView view1 = (ImageView) views.findViewById(R.id.im_ssid_xsyc);
                    // The tapped network's fields are captured as finals, so the dialog and its
                    // worker use that entry even if li is replaced later.
                    final String ssid=NetWorkActivity.this.li.get(position).getName();
                    final String bssid=NetWorkActivity.this.li.get(position).getBssid();
                    final String security=NetWorkActivity.this.li.get(position).getSecurity();
                    final String channel=NetWorkActivity.this.li.get(position).getChannel();
                    final AlertDialog.Builder dialog=new AlertDialog.Builder(NetWorkActivity.this);
                    dialog.setView(views).setNegativeButton(R.string.wenjian_quxiao,null).setPositiveButton(R.string.network_connect, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NetworkUtils.toast(NetWorkActivity.this,R.string.network_connect,Toast.LENGTH_SHORT);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The password is read when the worker runs. Only a null reply
                                    // is acted on, by logging level 2; a non-null reply is not
                                    // used.
                                    String key=et_ssidmm.getText().toString();
                                    JSONObject apcli_setting=KIRouterService.getRouterService().router_apclient_setting(lan_sessiondId,ssid,bssid,security,channel,key,action);
                                    if(apcli_setting==null){
                                        Log.writeLogInfo(NetWorkActivity.this.context,MainActivity.tiyan,2);
                                    }
                                }
                            }).start();
                        }
                    }).create() .show();
                }
            });
            return convertView;
        }
    }

    /**
     * 将json格式转换成map对象
     */
    public static Map getMap4Json(String jsonString) throws JSONException {
        // Copies only the top-level members: nested objects and arrays stay as JSONObject and
        // JSONArray values, and JSON null stays JSONObject.NULL. Invalid text throws
        // JSONException, and an empty object gives an empty map.
        JSONObject jsonObject = new JSONObject(jsonString);
        Iterator<String> keyIter = jsonObject.keys();
        String key;
        Object value;
        Map valueMap = new HashMap<String, Object>();
        while (keyIter.hasNext()) {
            key = keyIter.next();
            value = jsonObject.get(key);
            valueMap.put(key, value);
        }
        return valueMap;
    }


    }
