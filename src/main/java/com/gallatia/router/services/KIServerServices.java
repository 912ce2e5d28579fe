/*
 * Declares the calls the app makes to its web server for splash ads, file sharing, feedback,
 * updates, accounts, device binding, transfer logs, verification codes and push messages, together
 * with the endpoint URLs they use. Each call returns the server's reply as a JSONObject.
 * KIRouterService holds a KIServerServicesImpl through this interface.
 */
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
	/**
	 * Uses the same log path as url_upload_online but on a different host.
	 */
	public static final String url_upload_server = "http://192.168.99.211:8080/vendorFront/vendorLogFront";
	public static final String url_pushMsg_front = "http://www.vendor.example/vendorFront/pushMsgFront";
	/**
	 * Ends in the picCodeId query parameter, so a picture-code ID is appended straight onto it.
	 */
	public static final String picCodeUrl="http://www.vendor.example/vendorFront/picCodeFront?picCodeId=";
	
	
	
	public JSONObject getAdDownLoad(String resolu, int imgOrder, int appType,String en,String userId,String sysId,int brandId);
	public JSONObject shareDownLoad(String shareId, String sessionId) ;
	public JSONObject fk_submit(String content, String contactWay) ;
	public JSONObject update_get(int clientVersion) ;
	public JSONObject login(String name, String password) ;
	public JSONObject regist(String areaCode, String username, String password,String password2,String code,String IphoneImei);
	public JSONObject modify_password(String userId, String oldpassword, String newpassword,String qpwd);
	public JSONObject resetPwd(String mobilePhone, String repassword, String code);
	public JSONObject shareFile(String sysId, String userId, JSONArray fileObj);
	public JSONObject getbind(String sessionid) ;
	/**
	 * Reports one transfer task: its status, the byte positions startPos, currentSize and
	 * totalSize, the file's MD5, the local and remote paths, and the operation type.
	 */
	public JSONObject recoredlog(int taskId, String deviceSysId, String fileMd5, int status,long startPos,String localPath,String userId,String fileName,int operateTpye,String remotePath,long totalSize,long currentSize);
	public JSONObject picCode();
	public JSONObject checkCode(String mobilePhone, String code);
	public JSONObject getRegCode(String phoneNumber, int clientType,int operateType);
	/**
	 * Sends the picture-code ID and the user's answer together with the area code and phone
	 * number.
	 */
	public JSONObject checkMobleIsReg(String areaCode, String phoneNumber,String picCodeId, String picCode);
	public JSONObject pushMsgFront(int appType, String en, String userId,String sysId,String uuId,int brandId);
	public JSONObject toSendMsg(int msgId);
	
}
