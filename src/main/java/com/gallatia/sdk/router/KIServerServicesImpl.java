/*
 * Builds JSON-RPC 2.0 request objects and sends them with RouterNetServiceHttpImpl.json_rpc_call
 * to the endpoint constants inherited from KIServerServices. Most methods put their arguments into
 * a params object, wrap it with bulid_json_rpc under a server method name, and return whatever the
 * call yields. A JSONException while building returns null. getbind and update_get assemble the
 * envelope by hand, and getUrlImage downloads and decodes an image over HttpURLConnection instead
 * of using RPC.
 */
package com.gallatia.sdk.router;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class KIServerServicesImpl implements KIServerServices{	
	/**
	 * Builds a 10-character request id from 36 lowercase letters and digits, about 3.7 x 10^15
	 * possibilities. The ids are random, so two requests are only very likely, not certain, to
	 * differ. The method is static, so hand-built envelopes can use it too.
	 */
	public static String JSONRPC_id() {
		String ALLCHAR="abcdefghijklmnopqrstuvwxyz0123456789";
		Random random =new Random();
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<10;i++){
			int number=random.nextInt(ALLCHAR.length());
			sb.append(ALLCHAR.charAt(number));
		}
		return sb.toString();
	}
	/**
	 * Returns a new envelope on each call. On JSONException it returns null instead of a partial
	 * object, and callers pass that result on to json_rpc_call as it is.
	 */
	public JSONObject bulid_json_rpc(String method, JSONObject params)
	{
		JSONObject rpc = new JSONObject();

		try {
			rpc.put("jsonrpc", "2.0");
			rpc.put("id", JSONRPC_id());
			rpc.put("method", method);
			rpc.put("params", params);
		} catch (JSONException e) {
			e.printStackTrace();
			rpc = null;
		}
		
		return rpc;
	}
	
	/**
	 * Same envelope as the two-argument form, with sessionId and deviceSysId added as top-level
	 * keys.
	 */
	public JSONObject bulid_json_rpc(String method, String session, JSONObject params,String devid)
	{
		JSONObject rpc = new JSONObject();

		try {
			rpc.put("jsonrpc", "2.0");
			rpc.put("id", JSONRPC_id());
			rpc.put("method", method);
			rpc.put("sessionId", session);
			rpc.put("params", params);
			rpc.put("deviceSysId", "");
		} catch (JSONException e) {
			e.printStackTrace();
			rpc = null;
		}
		
		return rpc;
	}
	@Override
	public JSONObject login(String username, String password) {
		JSONObject parms = new JSONObject();
		try {
			parms.put("mobile", username);
			parms.put("pwd", password);
			// The one password fills both pwd and pwd2, the pair that regist sends as two separate
			// values.
			parms.put("pwd2", password);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		// ServerUserUrl serves several account calls; the method name string, here login, selects
		// the operation.
		return RouterNetServiceHttpImpl.json_rpc_call(ServerUserUrl, bulid_json_rpc("login", parms));
	}

	@Override
	public JSONObject getbind(String sessionid) {
		JSONObject parms = new JSONObject();
		try {
			// Built by hand: sessionId, id and method sit at the top level of the sent object, and
			// there is no jsonrpc version key. This request is therefore shaped differently from
			// bulid_json_rpc output.
			parms.put("sessionId",sessionid);
			parms.put("params","");
			parms.put("id",JSONRPC_id());
			parms.put("method","getDeviceListByUserId");
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return RouterNetServiceHttpImpl.json_rpc_call(ServerGetBindUrl, parms);
	}

	@Override
	public JSONObject update_get(int local_version) {
		JSONObject parms = new JSONObject();
		JSONObject obj = new JSONObject();
		try {
			// Uses a fixed id of "1" instead of JSONRPC_id and nests the version details in a
			// params object; local_version goes in as a number under code.
			parms.put("id","1");
			parms.put("method","checkVersion");
			obj.put("type", "1");
			obj.put("code", local_version);
			obj.put("model", "android");
			obj.put("firm", "gallatia");
			parms.put("params", obj);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return RouterNetServiceHttpImpl.json_rpc_call(ServerGetUpdateUrl, parms);
	}

	@Override
	public JSONObject regist(String areaCode, String username, String password,String password2,String code,String IphoneImei) {
		JSONObject parms = new JSONObject();
		try {
			parms.put("areaCode", areaCode);
			parms.put("mobile", username);
			parms.put("pwd", password);
			parms.put("pwd2", password2);
			parms.put("code", code);
			// Key names such as IphoneImei are the wire format; renaming one changes what the
			// server receives.
			parms.put("IphoneImei", IphoneImei);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return RouterNetServiceHttpImpl.json_rpc_call(ServerUserUrl, bulid_json_rpc("regUser", parms));
	}
	@Override
	public JSONObject fk_submit(String content, String contactWay) {
		
		JSONObject parms = new JSONObject();
		try {
			parms.put("content", content);
			parms.put("contactWay", contactWay);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return RouterNetServiceHttpImpl.json_rpc_call(ServerSubmitUrl, bulid_json_rpc("feedback", parms));
	}
	@Override
	public JSONObject getRegCode(String phoneNumber, int clientType,int operateType) {
		JSONObject parms = new JSONObject();
		try {
			parms.put("phoneNumber", phoneNumber);
			// put with an int stores these as JSON numbers, not strings.
			parms.put("clientType", clientType);
			parms.put("operateType",operateType);
			
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return RouterNetServiceHttpImpl.json_rpc_call(ServerUserUrl, bulid_json_rpc("getSMSCode", parms));
	}
	@Override
	public JSONObject modify_password(String userId, String oldpassword,
			String newpassword, String qpwd) {
		JSONObject parms = new JSONObject();
		try {
			parms.put("userId", userId);
			parms.put("oldPwd", oldpassword);
			parms.put("newPwd", newpassword);
			parms.put("qPwd", qpwd);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return RouterNetServiceHttpImpl.json_rpc_call(ServerUserUrl, bulid_json_rpc("changePwd", parms));
	}
	
	@Override
	public JSONObject resetPwd(String phoneNumber, String pwd, String code) {
		JSONObject parms = new JSONObject();
		try {
			parms.put("phoneNumber", phoneNumber);
			parms.put("pwd", pwd);
			parms.put("code", code);
	
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return RouterNetServiceHttpImpl.json_rpc_call(ServerUserUrl, bulid_json_rpc("resetPwd", parms));
	}
	
	@Override
	public JSONObject toSendMsg(int msgId){
		JSONObject parms = new JSONObject();
		try {
			parms.put("msgId", msgId);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return RouterNetServiceHttpImpl.json_rpc_call(ServerGetMessageUrl, bulid_json_rpc("toSendMsg", parms));
	}
	
	@Override
	public JSONObject recoredlog(int taskId, String deviceSysId,String fileMd5,int status,long startPos,String localPath,String userId,String fileName,int operateTpye,String remotePath,long totalSize,long currentSize){
		JSONObject parms = new JSONObject();
		try {
			parms.put("taskId", taskId);
			parms.put("deviceSysId", deviceSysId);
			parms.put("fileMd5", fileMd5);
			parms.put("status", status);
			parms.put("startPos", startPos);
			parms.put("localPath", localPath);
			parms.put("userId", userId);
			parms.put("fileName", fileName);
			// The key operateTpye is sent spelled exactly this way; changing it alters the
			// request.
			parms.put("operateTpye", operateTpye);
			parms.put("remotePath", remotePath);
			parms.put("totalSize", totalSize);
			parms.put("currentSize", currentSize);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return RouterNetServiceHttpImpl.json_rpc_call(recoredLogUrl, bulid_json_rpc("recoredlog", parms));
	}
	
	@Override
	public JSONObject checkCode(String phoneNumber, String code){
		JSONObject parms = new JSONObject();
		try {
			parms.put("phoneNumber", phoneNumber);
			parms.put("code", code);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		// checkCode and resetPwd send the number under phoneNumber, while login and regist send it
		// under mobile.
		return RouterNetServiceHttpImpl.json_rpc_call(ServerUserUrl, bulid_json_rpc("checkCode", parms));
	}
	
	@Override
	public JSONObject picCode(){
		JSONObject parms = new JSONObject();
		try {
			parms.put("", "");
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return RouterNetServiceHttpImpl.json_rpc_call(ServerUserUrl, bulid_json_rpc("picCode", parms));
	}
	@Override
	public JSONObject checkMobleIsReg(String areaCode, String phoneNumber,String picCodeId,String picCode){
		JSONObject parms = new JSONObject();
		try {
			parms.put("areaCode", areaCode);
			parms.put("phoneNumber", phoneNumber);
			parms.put("picCodeId", picCodeId);
			parms.put("picCode", picCode);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return RouterNetServiceHttpImpl.json_rpc_call(ServerUserUrl, bulid_json_rpc("checkMobleIsReg", parms));
	}
	
	@Override
	public Bitmap getUrlImage(String url){
	   Bitmap img = null;
	   try{
	      URL picurl = new URL(url);
	      HttpURLConnection conn = (HttpURLConnection) picurl.openConnection();
	      // Connect timeout of 6000 ms; caching is off, so each call fetches the image afresh.
	      conn.setConnectTimeout(6000);
	      conn.setDoInput(true);
	      conn.setUseCaches(false);
	      conn.connect();
	      InputStream is = conn.getInputStream();
	      // decodeStream returns null when the data is not a decodable image, so callers see null
	      // for both network failures and bad image data.
	      img = BitmapFactory.decodeStream(is);

	      is.close();
	    }catch (Exception e)
	    {
	      // Any exception, such as a malformed URL or an I/O failure, is printed and leaves img
	      // null.
	      e.printStackTrace();
	    }
	   return img;
	}
}
