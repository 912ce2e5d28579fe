/*
 * Shows two switches whose toggles are sent to the router through router_equip_internet and
 * router_equip_storage. onCreate loads the session from lan_session and the last saved results
 * from true_false. showSwitches sets the switches from those results once the views are bound,
 * then addListener wires the toggles. Each stored flag is the inverse of its switch: false shows
 * the switch on, and a successful off-toggle stores true.
 */
package com.gallatia.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

import com.gallatia.adapter.WiperSwitch;
import com.gallatia.router.services.KIRouterService;
import com.gallatia.router.services.RouterNetService;
import com.gallatia.sdk.logutil.Log;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.activity_permission)
public class PermissionActivity extends BaseActivity {
    private RouterNetService netService;
    String deviceId;
    String sessionid;
    String host;
    boolean isRemote = false;
    boolean net=false;
    boolean shared_wj=false;
    SharedPreferences sp;
    SharedPreferences share;
    String lan_sessiondId;
    String userId;
    @ViewById(R.id.sw_wjqx) WiperSwitch sw_wjqx;
    @ViewById(R.id.sw_lwqx) WiperSwitch sw_lwqx;
    private Context context = null;

    @Click(R.id.backimg)
    void clickBack() {
        onBackPressed();
        finish();
    }

    protected void init(String host) {
        this.upRouterService();
    }

    public void upRouterService() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature( Window.FEATURE_NO_TITLE );
        context=this;
        share=getSharedPreferences("true_false",Context.MODE_PRIVATE);
        sp = getSharedPreferences("lan_session", Context.MODE_PRIVATE);
        lan_sessiondId = sp.getString("r_session", "");
        host = sp.getString("host", "");
        userId = sp.getString("userId", "");
        deviceId = sp.getString("sysid", "");
        sessionid = sp.getString("sessionid", "");
        isRemote = sp.getBoolean("isRemote", false);
        // Flags saved by the listeners after a successful router reply; both default to false,
        // which shows the switches on.
        net=share.getBoolean("net",false);
        shared_wj=share.getBoolean("share_wj",false);
       init(host);
    }

    /**
     * Runs after the views are bound, when onCreate has already loaded net and shared_wj.
     */
    @AfterViews
    void showSwitches() {
        // For example, net=true, which is saved after a successful off-toggle, shows sw_lwqx off.
        if(!net){
            sw_lwqx.setStatus(true);
        }else {
            sw_lwqx.setStatus(false);
        }
        if(!shared_wj){
            sw_wjqx.setStatus(true);
        }else {
            sw_wjqx.setStatus(false);
        }
        // Added only after the initial states are set, so the setStatus calls above run with no
        // listener attached.
        addListener();
    }

    private void addListener() {
        sw_lwqx.setOnSwitchChangedListener(new WiperSwitch.OnSwitchChangedListener() {
            @Override
            public void onSwitchChanged(WiperSwitch wiperSwitch, int status) {
                // Status 0 turns access off: the router gets value 0, and on success net is stored
                // as true. Any other status sends 1 and stores false. The switch shows the new
                // state at once, but a null reply leaves the stored flag unchanged, so the next
                // showSwitches restores the old state.
                if(status==0){
                    sw_lwqx.setStatus(false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject internet=KIRouterService.getRouterService().router_equip_internet(lan_sessiondId,"",0);
                            if(internet==null){
                                Log.writeLogInfo(context, MainActivity.tiyan, 2);
                            }else{
                                // commit() writes synchronously, which does not hold up the UI
                                // because this runs on the worker thread.
                                share.edit().putBoolean("net",true).commit();
                            }
                        }
                    }).start();
                }else{
                    sw_lwqx.setStatus(true);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject internet=KIRouterService.getRouterService().router_equip_internet(lan_sessiondId,"",1);
                            if(internet==null){
                                Log.writeLogInfo(context, MainActivity.tiyan, 2);
                            }else{
                                share.edit().putBoolean("net",false).commit();
                            }
                        }
                    }).start();
                }
                // Written on every toggle, before the worker's reply arrives.
                Log.writeLogInfo(context, MainActivity.tiyan, 0);
            }
        });

        sw_wjqx.setOnSwitchChangedListener(new WiperSwitch.OnSwitchChangedListener() {
            @Override
            public void onSwitchChanged(WiperSwitch wiperSwitch, int status) {
                // Same scheme as the internet switch, but storing share_wj: status 0 sends 0 and
                // stores true, and any other status sends 1 and stores false.
                if(status==0){
                    sw_wjqx.setStatus(false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject wj=KIRouterService.getRouterService().router_equip_storage(lan_sessiondId,"",0);
                            if(wj==null){
                                Log.writeLogInfo(context, MainActivity.tiyan,2);
                            }else{
                                share.edit().putBoolean("share_wj",true).commit();
                            }
                        }
                    }).start();

                }
                else{
                    sw_wjqx.setStatus(true);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject wj=KIRouterService.getRouterService().router_equip_storage(lan_sessiondId,"",1);
                            if(wj==null){
                                Log.writeLogInfo(context, MainActivity.tiyan,2);
                            }else{
                                share.edit().putBoolean("share_wj",false).commit();
                            }
                        }
                    }).start();
                }
                Log.writeLogInfo(context, MainActivity.tiyan, 0);
            }

        });
    }
}
