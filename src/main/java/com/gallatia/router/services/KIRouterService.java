/*
 * Keeps router connection state in static fields and shared preferences, and holds the
 * RouterService the app calls. Connection getters first run getConfigInfo, which reloads mode,
 * host, IDs and sessions from preferences and copies them into KIServiceImpl. Setters go through
 * saveRouterServiceInfo, where a null argument keeps the stored value. The service runs in LAN
 * mode over HTTP to the router host, or in remote mode from user ID, device ID and session. init
 * builds it and starts a thread that discovers devices, flips the stored mode when needed,
 * rebuilds the service and refreshes the shared-file list.
 */
package com.gallatia.router.services;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.gallatia.fragment.FileListFragment;
import com.gallatia.fragment.ZhuangtaiFragment;
import com.gallatia.router.KIServerServicesImpl;
import com.gallatia.router.RouterNetServiceHttpImpl;
import com.gallatia.sdk.router.RouterServiceImpl;
import com.gallatia.router.pojo.Device;
import com.gallatia.sdk.router.KIServiceImpl;
import com.gallatia.utils.NetworkUtils;
import com.gallatia.view.MainActivity;
import com.gallatia.view.SplashActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KIRouterService {
	private static RouterService routerService;
	 private static boolean isAutoDectNet = false;
	 private static boolean isRemote = false;
	 /**
	  * Host defaults to the gallatia.router.host system property, or to a built-in address when
	  * that property is unset; getConfigInfo later overwrites it from the stored host preference.
	  */
	 private static String host = System.getProperty("gallatia.router.host", "192.168.169.1");
	 private static String userId = "";
	 private static String sysId = "";
	 private static String sessionId = "";
	 private static String r_session = "";
	 private static String person_tel = "";
	 private static String person_password = "";
	 /**
	  * Background discovery thread started by init; each init call replaces this reference with a
	  * new thread.
	  */
	 private static Thread checkThread=null;
	 private static boolean backUpCameraSw = false;//自动备份相机设置
	 private static String backUpCameraPath = "";//备份路径
	 private static String backUpCameraDate = "";//修改日期
	 private static boolean backUpFolderSw = false;//自动备份文件夹设置
	 private static String backUpFolderSrcPath = "";//源路径
	 private static String backUpFolderDetPath = "";//保存路径
	 private static String backUpFolderDate = "";//自动日期
	 private static String backUpFolderSmbPath = "";//备份到路由器路径
	 private static boolean tiyanSw=true;
	 private static int adId=0;
	 private static String adLink = "";
	 private static String adContent = "";
	 private static String adBgLink = "";
	 private static String adTitle = "";
	 private static String adBgTitle = "";
	
	 //开屏背景标题
	public static String getAdBgTitle()
	{
		// Ad values are kept by SplashActivity's preference helpers, so this returns the last
		// saved value, or an empty string before any save.
		return SplashActivity.SharePreGetString("adBgTitle","");
	}
	 /**
	  * Each ad setter stores the value in its field and under the preference key of the same name;
	  * the getters read only the preference.
	  */
	 public static void setAdBgTitle(String adBgTitle) {
		KIRouterService.adBgTitle = adBgTitle;
		SplashActivity.SharePreSaveString("adBgTitle", adBgTitle);
	}
	 //开屏标题
	public static String getAdTitle()
	{
		return SplashActivity.SharePreGetString("adTitle","");
	}
	 public static void setAdTitle(String adTitle) {
		KIRouterService.adTitle = adTitle;
		SplashActivity.SharePreSaveString("adTitle", adTitle);
	}
	 //开屏广告id
	public static int getAdId()
	{
		// Returns 0 when no ad id has been saved.
		return SplashActivity.SharePreGetInt("adId", 0);
	}
	public static void setAdId(int adId) {
		KIRouterService.adId = adId;
		SplashActivity.SharePreSavInt("adId", adId);
	}
	//开屏广告URL
	public static String getAdLink()
	{
		return SplashActivity.SharePreGetString("adLink", "");
	}
	 public static void setAdLink(String adLink) {
		KIRouterService.adLink = adLink;
		SplashActivity.SharePreSaveString("adLink", adLink);
	}
	 //开屏广告内容
	public static String getAdContent()
	{
		return SplashActivity.SharePreGetString("adContent", "");
	}
	 public static void setAdContent(String adContent) {
		KIRouterService.adContent = adContent;
		SplashActivity.SharePreSaveString("adContent", adContent);
	}
	//开屏广告背景URL
	public static String getAdBgLink()
	{
		return SplashActivity.SharePreGetString("adBgLink", "");
	}
	public static void setAdBgLink(String adBgLink) {
		KIRouterService.adBgLink = adBgLink;
		SplashActivity.SharePreSaveString("adBgLink", adBgLink);
	}
	/**
	 * The trial switch lives in MainActivity's preferences and reads as true until it is set
	 * otherwise.
	 */
	public static boolean isTiyanSw() {
		return MainActivity.SharePreGetBoolean("tiyanSw", true); 
	}

	public static void setTiyanSw(boolean tiyanSw) {
		KIRouterService.tiyanSw = tiyanSw;
		MainActivity.SharePreSaveBoolean("tiyanSw",tiyanSw);
	}

	/**
	 * Shared client for the web-server calls declared in KIServerServices.
	 */
	static KIServerServices kiServer = new KIServerServicesImpl();
	/**
	 * Backup settings are stored through ZhuangtaiFragment's preference helpers; string values
	 * default to empty and switches default to false.
	 */
	public static String getBackUpFolderSmbPath() {
		return ZhuangtaiFragment.SharePreGetString("backUpFolderSmbPath","");
	}


	/**
	 * Each backup setter writes both its field and the preference under the field's name, because
	 * the getters read the preference.
	 */
	public static void setBackUpFolderSmbPath(String backUpFolderSmbPath) {
		KIRouterService.backUpFolderSmbPath = backUpFolderSmbPath;
		ZhuangtaiFragment.SharePreSaveString("backUpFolderSmbPath",backUpFolderSmbPath);
	}


	public static String getBackUpFolderDate() {
		return ZhuangtaiFragment.SharePreGetString("backUpFolderDate","");
	}


	public static void setBackUpFolderDate(String backUpFolderDate) {
		KIRouterService.backUpFolderDate = backUpFolderDate;
		ZhuangtaiFragment.SharePreSaveString("backUpFolderDate",backUpFolderDate);
	}


	public static boolean isBackUpFolderSw() {
		return ZhuangtaiFragment.SharePreGetBoolean("backUpFolderSw",false); 
	}


	public static void setBackUpFolderSw(boolean backUpFolderSw) {
		KIRouterService.backUpFolderSw = backUpFolderSw;
		ZhuangtaiFragment.SharePreSaveBoolean("backUpFolderSw",backUpFolderSw);
	}


	public static String getBackUpFolderSrcPath() {
		return ZhuangtaiFragment.SharePreGetString("backUpFolderSrcPath","");
	}


	public static void setBackUpFolderSrcPath(String backUpFolderSrcPath) {
		KIRouterService.backUpFolderSrcPath = backUpFolderSrcPath;
			ZhuangtaiFragment.SharePreSaveString("backUpFolderSrcPath",backUpFolderSrcPath);
	}


	public static String getBackUpFolderDetPath() {
		return ZhuangtaiFragment.SharePreGetString("backUpFolderDetPath","");
	}


	public static void setBackUpFolderDetPath(String backUpFolderDetPath) {
		KIRouterService.backUpFolderDetPath = backUpFolderDetPath;
		ZhuangtaiFragment.SharePreSaveString("backUpFolderDetPath",backUpFolderDetPath);
	}


	public static boolean isBackUpCameraSw() {
		return ZhuangtaiFragment.SharePreGetBoolean("backUpCameraSw",false); 
	}


	public static void setBackUpCameraSw(boolean backUpCameraSw) {
		KIRouterService.backUpCameraSw = backUpCameraSw;
		ZhuangtaiFragment.SharePreSaveBoolean("backUpCameraSw",backUpCameraSw);
	}


	public static String getBackUpCameraPath() {
		return ZhuangtaiFragment.SharePreGetString("backUpCameraPath","");
	}


	public static void setBackUpCameraPath(String backUpCameraPath) {
		KIRouterService.backUpCameraPath = backUpCameraPath;
		ZhuangtaiFragment.SharePreSaveString("backUpCameraPath",backUpCameraPath);
	}


	public static String getBackUpCameraDate() {
		
		return ZhuangtaiFragment.SharePreGetString("backUpCameraDate","");
	}


	public static void setBackUpCameraDate(String backUpCameraDate) {
		KIRouterService.backUpCameraDate = backUpCameraDate;
		ZhuangtaiFragment.SharePreSaveString("backUpCameraDate",backUpCameraDate);
	}


	/**
	 * Set to 1 while autoChangeRouterService or routerServiceChangeDevice rebuilds the service,
	 * otherwise 0; the init thread only runs its network switch when this is 0.
	 */
	private static int status = 0;	
	/**
	 * Turned on by the init thread when discovery finds no device, or by setAutoCheckNetOn; the
	 * automatic switch needs it on.
	 */
	private static boolean autoCheckNet = false;
	public static boolean isFindNewDevice() {
		return findNewDevice;
	}
	public static void setFindNewDevice(boolean findNewDevice) {
		KIRouterService.findNewDevice = findNewDevice;
	}
	

	/**
	 * While true, the init thread skips the automatic network switch.
	 */
	private static boolean findNewDevice = false;
	/**
	 * Null until the init thread's discovery call has returned.
	 */
	private static List<Device> devices = null;
	public static List<Device> getFindDevices(){
		return devices;
	}
	public static boolean isRemote() {
		// Reloads stored settings first, so a value saved elsewhere is seen even if this field was
		// not updated.
		getConfigInfo();
		return isRemote;
	}

	public static void setAutoCheckNetOff() {
		autoCheckNet = false;
	}
	public static void setAutoCheckNetOn() {
		autoCheckNet = true;
	}

	public static void setRemote(boolean isRemote) {
		// Only the mode is saved; the null host, IDs and sessions leave those preferences as they
		// were.
		saveRouterServiceInfo(isRemote, null, null, null, null,null);
		KIRouterService.isRemote = isRemote;
	}

	public static String getHost() {
		getConfigInfo();
		return host;
	}

	public static void setHost(String host) {
		// isRemote() reloads the stored mode, so saving the host keeps that mode unchanged.
		saveRouterServiceInfo(isRemote(), host, null, null, null,null);
		KIRouterService.host = host;
	}

	public static String getUserId() {
		getConfigInfo();
		return userId;
	}

	public static void setUserId(String userId) {
		saveRouterServiceInfo(isRemote(), null, userId, null, null,null);
		KIRouterService.userId = userId;
	}

	public static String getSysId() {
		getConfigInfo();
		return sysId;
	}

	public static void setSysId(String sysId) {
		// The new device ID is saved before autoChangeRouterService, which rebuilds the service
		// from stored values, so the new ID takes effect at once.
		saveRouterServiceInfo(isRemote(), null, null, sysId, null,null);
		autoChangeRouterService();
		KIRouterService.sysId = sysId;
	}

	public static String getSessionId() {
		getConfigInfo();
		return sessionId;
	}

	public static void setSessionId(String sessionId) {
		saveRouterServiceInfo(isRemote(), null, null, null, null,sessionId);
		KIRouterService.sessionId = sessionId;
	}

	public static String getR_session() {
		getConfigInfo();
		return r_session;
	}

	public static void setR_session(String r_session) {
		saveRouterServiceInfo(isRemote(), null, null, null, r_session,null);
		KIRouterService.r_session = r_session;
	}

	static public void shezhi(){
		RouterNetServiceHttpImpl netService = new RouterNetServiceHttpImpl(
				"http://" + getHost()
				+ ":80/gallatia.cgi");
		routerService = new RouterServiceImpl(netService);
		isRemote = ZhuangtaiFragment.SharePreGetBoolean("isRemote",false);
		userId = ZhuangtaiFragment.SharePreGetString("userId","");
		sysId = ZhuangtaiFragment.SharePreGetString("sysid","");
		sessionId = ZhuangtaiFragment.SharePreGetString("sessionid","");
		// Remote mode swaps the LAN service for one built from the user ID, device ID and session,
		// then attaches the same HTTP net service to it.
		if (isRemote) {
			routerService = new RouterServiceImpl(userId,sysId, sessionId);
			((RouterServiceImpl)routerService).setNetService(netService);
		} 
	}
	
	static public void init()
	{
		RouterNetServiceHttpImpl netService = new RouterNetServiceHttpImpl(
				"http://" + getHost()
				+ ":80/gallatia.cgi");
		routerService = new RouterServiceImpl(netService);
		isRemote = ZhuangtaiFragment.SharePreGetBoolean("isRemote",false);
		userId = ZhuangtaiFragment.SharePreGetString("userId","");
		sysId = ZhuangtaiFragment.SharePreGetString("sysid","");
		sessionId = ZhuangtaiFragment.SharePreGetString("sessionid","");
		if (isRemote) {
			routerService = new RouterServiceImpl(userId,sysId, sessionId);
			((RouterServiceImpl)routerService).setNetService(netService);
		} 
		// Runs one discovery pass on a background thread; the thread ends after that pass unless
		// the switch branch enters the looper below.
		checkThread = new Thread(new Runnable() {
			boolean isLogin = false;
			@Override
			public void run() {
				devices = getRouterService().discoverDevices(null,null);
				// When no device is found, automatic checking is turned on, so the switch test
				// below runs whenever status is 0 and findNewDevice is false.
				if (devices == null || devices.size() <= 0) {
					autoCheckNet = true;
				}
				if (autoCheckNet && status == 0&&(!findNewDevice)) {
					// isNeedChangeNet flips the stored mode: remote with a device found becomes
					// LAN at that device's address, and LAN with none found becomes remote.
					if(isNeedChangeNet())
					{
						// The stored mode was just changed, so the service is rebuilt from
						// preferences before the file list is refreshed.
						autoChangeRouterService();
						// Looper.loop blocks this thread in a message loop, so the log line after
						// it runs only once that loop quits.
						Looper.prepare();// 内部创建一个消息队列
						// Message 0 makes shandler list the SMB share at the router host; message
						// 1 lists the root path for remote mode.
						if(!isRemote)
							shandler.sendEmptyMessage(0);
						else
							shandler.sendEmptyMessage(1);
						Looper.loop();// 进入消息循环
						Log.i("isRemote","change net work");
					}
				}
			}
		});
		checkThread.start();
	}
    /**
     * A Handler built with no Looper argument is bound to the Looper of the thread that
     * initializes this class, so handleMessage runs on that thread, not on checkThread.
     */
    static private Handler shandler = new Handler()
    {
    	@Override
    	public void handleMessage(Message inputMessage) { 
    		if(inputMessage.what == 0)
    		{FileListFragment.showSharedFiles("smb://"+getHost()+"/");}
    		else if(inputMessage.what == 1)
    			{FileListFragment.showSharedFiles("/");}
    	}
    };
	/**
	 * Mode, host, userId and r_session fall back to their current field values, while sessionid
	 * and sysid fall back to empty strings; all six are then mirrored into KIServiceImpl so both
	 * classes share one view of the connection.
	 */
	private static void getConfigInfo() {
		
		isRemote = ZhuangtaiFragment.SharePreGetBoolean("isRemote",isRemote);
		host = ZhuangtaiFragment.SharePreGetString("host",host);
		userId = ZhuangtaiFragment.SharePreGetString("userId",userId);
		r_session = ZhuangtaiFragment.SharePreGetString("r_session",r_session);
		sessionId = ZhuangtaiFragment.SharePreGetString("sessionid","");
		sysId = ZhuangtaiFragment.SharePreGetString("sysid","");
		
		KIServiceImpl.setHost(host);
		KIServiceImpl.setUserId(userId);
		KIServiceImpl.setR_session(r_session);
		KIServiceImpl.setSessionId(sessionId);
		KIServiceImpl.setSysId(sysId);
		KIServiceImpl.isRemote = isRemote;
	}

	public static boolean isAutoDectNet() {
		return isAutoDectNet;
	}

	public static void setAutoDectNet(boolean isAutoDectNet) {
		KIRouterService.isAutoDectNet = isAutoDectNet;
	}

	// 获取routerService的实例
	public static RouterService getRouterService() {

		// Null until init, shezhi, routerServiceChange or getLanService has run.
		return routerService;
	}

	// change the RouterSerivce
	public static void routerServiceChange(boolean isRemote, String host,
										   String userId, String deviceId, String sessionid) {
		// Here the URL is host followed by /gallatia.cgi, with no scheme or port added, so host is
		// used exactly as given.
		RouterNetServiceHttpImpl netService = new RouterNetServiceHttpImpl(
				host + "/gallatia.cgi");
		routerService = new RouterServiceImpl(netService);
		// deviceId and sessionid are used only in remote mode; a LAN service ignores them.
		if (isRemote) {
			routerService = new RouterServiceImpl(userId, deviceId, sessionid);
			((RouterServiceImpl)routerService).setNetService(netService);
		} 
	}

	public static void autoChangeRouterService() {
		// status stays 1 for the length of the rebuild; the init thread's switch test requires 0.
		status = 1;
		isRemote = ZhuangtaiFragment.SharePreGetBoolean("isRemote",false);
		userId = ZhuangtaiFragment.SharePreGetString("userId","");
		sysId = ZhuangtaiFragment.SharePreGetString("sysid","");
		sessionId = ZhuangtaiFragment.SharePreGetString("sessionid","");
		r_session = ZhuangtaiFragment.SharePreGetString("r_session","");
		// Without a stored host, the gallatia.router.host property or its built-in default is
		// used.
		host = ZhuangtaiFragment.SharePreGetString("host",System.getProperty("gallatia.router.host", "192.168.169.1"));
		routerServiceChange(isRemote, host, userId, sysId,sessionId);
		status = 0;
	}

	/**
	 * Asks the current service for devices matching sysId and userId, and returns the first one's
	 * IP address as text, or null when none is found; routerService must already be set.
	 */
	public static String isSameNet(String userId, String sysId) {
		List<Device> devList = routerService.discoverDevices(sysId, userId);
		if (devList != null && devList.size() > 0) {
			return devList.get(0).getAddr().getHostAddress();
		}
		return null;
	}

	/**
	 * The mode is always written; each other argument is written to preferences and KIServiceImpl
	 * only when non-null, so callers pass null to keep a value. The r_session argument comes
	 * before sessionId and is stored under key r_session, while sessionId goes under sessionid.
	 */
	private static void saveRouterServiceInfo(boolean isRemote, String host,
											  String userId, String sysId, String r_sessonId, String sessionId) {
		ZhuangtaiFragment.SharePreSaveBoolean("isRemote",isRemote);
		
		if (host != null){
			ZhuangtaiFragment.SharePreSaveString("host",host);
			KIServiceImpl.setHost(host);
		}
		
		if (userId != null){
			ZhuangtaiFragment.SharePreSaveString("userId",userId);
			KIServiceImpl.setUserId(userId);
		}

		if (sysId != null){
			ZhuangtaiFragment.SharePreSaveString("sysid",sysId);
			KIServiceImpl.setSysId(sysId);
		}
			
		if (r_sessonId != null){
			ZhuangtaiFragment.SharePreSaveString("r_session",r_sessonId);
			KIServiceImpl.setR_session(r_sessonId);
		}
		
		if (sessionId != null){
			ZhuangtaiFragment.SharePreSaveString("sessionid",sessionId);
			KIServiceImpl.setSessionId(sessionId);
		}
		KIServiceImpl.isRemote = isRemote;
	}

	public static void setRouterToWan(String host, String userId,
									  String sysId, String r_sessionId,String sessionId) {
		// Settings are saved before the service is rebuilt, so later getters and the new service
		// agree.
		saveRouterServiceInfo(true, host, userId, sysId,r_sessionId, sessionId);
		routerServiceChange(true, host, userId, sysId, sessionId);
	}

	public static void setRouterServiceToLan(String host, String r_sessionId) {
		saveRouterServiceInfo(false, host, null, null,r_sessionId,null);
		// In LAN mode routerServiceChange ignores its ID and session arguments, so only host
		// matters here.
		routerServiceChange(false, host, null, null, r_sessionId);
	}

	/**
	 * Switches to a remote device: it stores the user and device IDs, rebuilds the service, then
	 * asks the router for a token keyed by the md5 helper's digest of userId followed by sysId.
	 */
	public static void routerServiceChangeDevice(String userId, String sysId) {
		status = 1;
		saveRouterServiceInfo(true, null, userId, sysId, null,null);
		autoChangeRouterService();
		JSONObject ret = routerService.router_gen_token(NetworkUtils.md5(userId
				+ sysId));
		String r_sessionId = "";
		// With a null reply the token stays an empty string, and that empty r_session is still
		// saved below.
		if (ret != null)
			try {
				// A reply with no error key, or with error set to JSON null, counts as success;
				// for example {"error":null,"result":{"r_session":"abc"}} saves abc, while any
				// other error value returns without saving.
				if ((!ret.has("error")) || ret.get("error").equals(JSONObject.NULL)) {
					r_sessionId = ret.getJSONObject("result").getString(
							"r_session");
				} else
					return;
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
		saveRouterServiceInfo(true, null, userId, sysId, r_sessionId,null);
		status = 0;
	}

	// 是否需要重新连接路由器
	public static boolean isNeedChangeNetwork(boolean isRemote, String sysId,
											  String userId) {
		boolean isNeedChange = false;
		List<Device> devList = routerService.discoverDevices(sysId, userId);
		if (isRemote) {
			if (devList != null && devList.size() > 0) {
				saveRouterServiceInfo(false, devList.get(0).getAddr()
						.getHostAddress(), null, null, null,null);
				isNeedChange = true;
			}
		}
		if (!isRemote) {
			if ((devList == null || devList.size() <= 0)) {
				saveRouterServiceInfo(true, null, null, null, null,null);
				isNeedChange = true;
			}
		}
		return isNeedChange;
	}
	public static boolean isNeedChangeNet(boolean isRemote,String sysId,String userId)
	{
		boolean needChange = false;
		// Without both IDs no discovery runs and the needChangeNetwork preference is left
		// untouched; it is written only when discovery actually ran.
		if(sysId == null || userId == null)
		{
			needChange = false;
		}
		else
		{
			needChange = isNeedChangeNetwork(isRemote,sysId,userId);
			ZhuangtaiFragment.SharePreSaveBoolean("needChangeNetwork",needChange);
		}
		return needChange;
	}
	public static boolean isNeedChangeNet() {
		boolean needChange = false;
		// The null test uses the fields as they are before getConfigInfo reloads them.
		if(sysId == null || userId == null)
		{
			needChange = false;
		}
		else
		{
			// 自动切换路由器
			getConfigInfo();
			needChange = isNeedChangeNetwork(isRemote, sysId, userId);
		}
		return needChange;
	}

	public static RouterService getRemoteService() {
		// Builds a fresh remote service on each call from the current fields, without reloading
		// preferences, and leaves routerService unchanged.
		RouterService rs = new RouterServiceImpl(userId, sysId, sessionId);
		((RouterServiceImpl) rs).setNetService(new RouterNetServiceHttpImpl());
		return rs;
	}

	public static RouterService getLanService(String phost) {
		String lhost = phost;
		// A null host falls back to the host field as it was last loaded.
		if(lhost == null)
			lhost = host;
		RouterNetServiceHttpImpl netService = new RouterNetServiceHttpImpl(
				lhost + "/gallatia.cgi");
		// Unlike getRemoteService, this also replaces the shared routerService.
		routerService = new RouterServiceImpl(netService);
		return routerService;
	}
}
