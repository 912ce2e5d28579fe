/*
 * Reacts to connectivity broadcasts by showing a toast for the new state. On total loss it pauses
 * all file tasks, and on Wi-Fi it re-initialises the router service.
 */
package com.gallatia.file.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.gallatia.router.services.KIRouterService;
import com.gallatia.sdk.fileTask.KIFileTaskManager;
import com.gallatia.utils.NetworkUtils;
import com.gallatia.view.R;

public class ConnectionChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE );  
        NetworkInfo wifiNetInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        
        // Offline means the mobile network is absent or disconnected, and Wi-Fi is also
        // disconnected.
        if ((mobNetInfo == null || !mobNetInfo.isConnected()) && !wifiNetInfo.isConnected()) {
            NetworkUtils.toast(context, R.string.wangluo_duankai, Toast.LENGTH_SHORT);
            KIFileTaskManager.pauseAll();
        }else{
        	// Wi-Fi is checked first, so when both networks are up only the Wi-Fi toast and router
        	// init happen.
        	if(wifiNetInfo.isConnected()){
        		NetworkUtils.toast(context, R.string.wangluo_wifi, Toast.LENGTH_SHORT);
        		KIRouterService.init();
        	}else if(mobNetInfo.isConnected()){
        		NetworkUtils.toast(context, R.string.wangluo_phone, Toast.LENGTH_SHORT);
        	}
        	
        }
	}
}
