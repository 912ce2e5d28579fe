/*
 * Declares the client's calls to remote JSON endpoints for login, registration, verification
 * codes, password changes, device binding, update checks, feedback, messages and transfer logging.
 * Each returns the reply as a JSONObject, and one more call fetches a Bitmap image. It also holds
 * the endpoint addresses; as interface fields they are implicitly public static final compile-time
 * constants, so their values compile into callers.
 */
package com.gallatia.sdk.router;

import android.graphics.Bitmap;

import org.json.JSONObject;

public interface KIServerServices {

	public JSONObject login(String username, String password);
	
	public JSONObject update_get(int local_version);
	
	public JSONObject getbind(String seesionId);
	
	public JSONObject regist(String areaCode, String username, String password,String password2,String code,String IphoneImei);
	
	public JSONObject fk_submit(String content,String contactWay);
	
	public JSONObject getRegCode(String phoneNumber,int clientType,int operateType);
	
	public JSONObject modify_password(String userId,String oldpwd,String newpwd,String qpwd);
	
	
	public JSONObject resetPwd(String phoneNumber,String pwd,String code);
	
	public JSONObject toSendMsg(int msgId);
	
	/**
	 * Sends one transfer record: task and device ids, file hash, status, start offset, local and
	 * remote paths, user, file name, operation type, and the total and current sizes.
	 */
	public JSONObject recoredlog(int taskId,String deviceSysId, String fileMd5,int status,long startPos,String localPath,String userId,String fileName,int operateTpye,String remotePath, long totalSize,long currentSize);
	
	public JSONObject checkCode(String phoneNumber,String code);
	
	public JSONObject picCode();
	
	public Bitmap getUrlImage(String url);
	
	public JSONObject checkMobleIsReg(String areaCode,String phoneNumber,String picCodeId,String picCode);
	public final static String ServerRemoteUrl = "";
	
	public final static String ServerUserUrl = "https://www.vendor.example/front/userFront";
	public final static String ServerGetBindUrl = "http://www.vendor.example/front/deviceUserFront";
	public final static String ServerGetUpdateUrl = "http://www.vendor.example/front/versionFront";
	public final static String ServerSubmitUrl = "http://www.vendor.example/front/feedBackFront";
	public final static String ServerGetMessageUrl ="http://www.vendor.example/front/messageFront";
	public final static String recoredLogUrl = "http://www.vendor.example/front/remoteFileLogFront";
	public final static String ServerShareUrl = "http://www.vendor.example/front/shareFileFront";
	/**
	 * Ends in the picCodeId query key with no value.
	 */
	public static final String picCodeUrl = "http://www.vendor.example/front/picCodeFront?picCodeId=";
	public static final String url_server_app = "http://www.vendor.example/plat/";
}
