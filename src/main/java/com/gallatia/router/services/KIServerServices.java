package com.gallatia.router.services;

import org.json.JSONArray;
import org.json.JSONObject;

public interface KIServerServices {
	public final static String url_download_splash = "http://ads.vendor.example/vendorFront/wellcomeImgFront";
	public final static String url_server_app = "http://www.vendor.example/VendorPlat/";
	public final static String ServerUserUrl = "https://www.vendor.example/vendorFront/userFront";//用户
	public final static String ServerSubmitUrl = "http://www.vendor.example/vendorFront/feedBackFront";//提交反馈
	public final static String ServerGetUpdateUrl = "http://www.vendor.example/vendorFront/versionFront";//获取版本更新
	public final static String ServerGetMessageUrl = "http://www.vendor.example/vendorFront/messageFront";//获取消息列表
	public final static String ServerGetBindUrl = "http://www.vendor.example/vendorFront/deviceUserFront";//绑定设备
	public final static String ServerShareUrl = "http://www.vendor.example/vendorFront/shareFileFront";//分享
	public final static String ServerRemoteUrl = "";//远程控制
	public static final String recoredLogUrl = "http://www.vendor.example/vendorFront/remoteFileLogFront";
	public static final String url_upload_online = "http://log.vendor.example/vendorFront/vendorLogFront";
	public static final String url_upload_server = "http://192.168.99.211:8080/vendorFront/vendorLogFront";
	public static final String url_pushMsg_front = "http://www.vendor.example/vendorFront/pushMsgFront";
	public static final String picCodeUrl="http://www.vendor.example/vendorFront/picCodeFront?picCodeId=";
	
	
	
	public JSONObject getAdDownLoad(String userId, int os, int os_version,String model,String language,String mac,int count);
	public JSONObject shareDownLoad(String userId, String shareFile) ;
	public JSONObject fk_submit(String userId, String connect) ;
	public JSONObject update_get(int clientVersion) ;
	public JSONObject login(String name, String password) ;
	public JSONObject regist(String mobilePhone, String password, String repassword,String code,String userName,String userType);
	public JSONObject modify_password(String mobilePhone, String password, String repassword,String code);
	public JSONObject resetPwd(String mobilePhone, String repassword, String code);
	public JSONObject shareFile(String userId, String sysId, JSONArray alist);
	public JSONObject getbind(String phone) ;
	public JSONObject recoredlog(int local, String wan, String lan, int size,long m_size,String name,String result,String path,int result2,String status,long time1,long time2);
	public JSONObject picCode();
	public JSONObject checkCode(String mobilePhone, String code);
	public JSONObject getRegCode(String mobilePhone, int is_new,int is_ykt);
	public JSONObject checkMobleIsReg(String mobilePhone, String cardnumber,String sysid, String type);
	public JSONObject pushMsgFront(int MsgType, String userId, String sysId,String sysVer,String appVer,int status);
	public JSONObject toSendMsg(int userId);
	
}
