/*
 * Builds JSON-RPC request objects for account, device, version, feedback, messaging, file-log,
 * sharing, advertising and push operations, and posts each one through the static
 * RouterNetServiceHttpImpl.json_rpc_call to a fixed remote endpoint. Most methods fill a params
 * object and wrap it with bulid_json_rpc under a server method name. getbind and update_get
 * assemble their envelope by hand instead. No state is kept between calls. A JSONException while
 * building, a failed HTTP exchange or an unparsable reply all come back to the caller as null.
 */
package com.gallatia.router;

import com.gallatia.router.services.KIServerServices;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KIServerServicesImpl implements KIServerServices{

	/**
	 * Makes a 10-character request id by drawing each character uniformly from 36 symbols (26
	 * lowercase letters and 10 digits), giving 36^10 possible ids; a new Random is created on
	 * every call.
	 */
	public static String JSONRPC_id()
	{
		String word = "abcdefghijklmnopqrstuvwxyz0123456789";
		Random random = new Random();
		StringBuffer sb = new StringBuffer();   
		for (int i=0; i<10; i++)
		{
			int number = random.nextInt(word.length());   
			sb.append(word.charAt(number));
		}	
		return sb.toString();
	}

	/**
	 * Wraps params in an envelope with jsonrpc "2.0", a fresh random id and the method name. If
	 * any put fails it returns null, and json_rpc_call then returns null without touching the
	 * network.
	 */
	public JSONObject bulid_json_rpc(String method,JSONObject params)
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
	 * Variant for endpoints that expect the session at the top level of the envelope, beside
	 * params rather than inside it.
	 */
	public JSONObject bulid_json_rpc(String method,String sessionId,JSONObject params,String deviceSysId)
	{
		JSONObject rpc = new JSONObject();
		try {
			rpc.put("jsonrpc", "2.0");
			rpc.put("id", JSONRPC_id());
			rpc.put("method", method);
			rpc.put("sessionId", sessionId);
			rpc.put("params", params);
			rpc.put("deviceSysId", "");
			
		} catch (JSONException e) {
			e.printStackTrace();
			rpc = null;
		}
		return rpc;
	}

	//用户登录
	@Override
	public JSONObject login(String username,String password) {
		// The single password is sent twice, as both pwd and pwd2, under method "login" on the
		// HTTPS user endpoint.
		JSONObject obj = new JSONObject();
		try {
			obj.put("mobile", username);
			obj.put("pwd", password);
			obj.put("pwd2", password);

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return RouterNetServiceHttpImpl.json_rpc_call("https://www.vendor.example/vendorFront/userFront", bulid_json_rpc("login",obj));
	}

	@Override
	public JSONObject getbind(String sessionid) {
		// Builds the request directly rather than through bulid_json_rpc, so it carries no jsonrpc
		// version field, params is an empty string, and the session id sits at the top level.
		JSONObject obj = new JSONObject();
		try {
			obj.put("sessionId", sessionid);
			obj.put("params", "");
			obj.put("id", JSONRPC_id());
			obj.put("method", "getDeviceListByUserId");
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return RouterNetServiceHttpImpl.json_rpc_call("http://www.vendor.example/vendorFront/deviceUserFront",obj);
	}

	@Override
	public JSONObject update_get(int localVersion) {
		// The version check uses the fixed id "1" and no jsonrpc field. The inner params send the
		// caller's local version code together with fixed type, model and firm values.
		JSONObject parms = new JSONObject();
		JSONObject obj = new JSONObject();
		try {
			parms.put("id", "1");
			parms.put("method", "checkVersion");
			obj.put("type","1");
			obj.put("code",localVersion);
			obj.put("model","android");
			obj.put("firm","vendor");
			parms.put("params",obj);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return RouterNetServiceHttpImpl.json_rpc_call("http://www.vendor.example/vendorFront/versionFront",parms);
	}

	@Override
	public JSONObject regist(String areaCode,String username, String password ,String password2, String code,String IphoneImei) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("areaCode", areaCode);
			obj.put("mobile", username);
			obj.put("pwd", password);
			obj.put("pwd2", password2);
			obj.put("code", code);
			obj.put("IphoneImei", IphoneImei);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return RouterNetServiceHttpImpl.json_rpc_call("https://www.vendor.example/vendorFront/userFront", bulid_json_rpc("regUser",obj));
	}
	@Override
		public JSONObject fk_submit(String content,String contactWay) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("content",content);
				obj.put("contactWay", contactWay);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			return RouterNetServiceHttpImpl.json_rpc_call("http://www.vendor.example/vendorFront/feedBackFront", bulid_json_rpc("feedback",obj));
		}

	@Override
	public JSONObject getRegCode(String phoneNumber,int type,int operateType) {
		// The two ints are passed through unchanged as clientType and operateType under method
		// "getSMSCode".
		JSONObject obj = new JSONObject();
		try {
			obj.put("phoneNumber", phoneNumber);
			obj.put("clientType", type);
			obj.put("operateType", operateType);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return RouterNetServiceHttpImpl.json_rpc_call("https://www.vendor.example/vendorFront/userFront", bulid_json_rpc("getSMSCode",obj));
	}

	@Override
	public JSONObject modify_password(String userId, String oldpassword,String newpassword,String qpwd) {
		// The password change is keyed by userId in params, not by a session id; method
		// "changePwd".
		JSONObject obj = new JSONObject();
		try {
			obj.put("userId", userId);
			obj.put("oldPwd", oldpassword);
			obj.put("newPwd", newpassword);
			obj.put("qPwd", qpwd);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		return RouterNetServiceHttpImpl.json_rpc_call("https://www.vendor.example/vendorFront/userFront", bulid_json_rpc("changePwd",obj));
	}

	@Override
	public JSONObject resetPwd(String phoneNumber, String pwd,String code) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("phoneNumber", phoneNumber);
			obj.put("pwd", pwd);
			obj.put("code", code);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		return RouterNetServiceHttpImpl.json_rpc_call("https://www.vendor.example/vendorFront/userFront", bulid_json_rpc("resetPwd",obj));
	}

	@Override
	public JSONObject toSendMsg(int msgId) {
		// Sends only the message id as an int under method "toSendMsg" on the message endpoint.
		JSONObject obj = new JSONObject();
		try {
			obj.put("msgId", msgId);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		return RouterNetServiceHttpImpl.json_rpc_call("http://www.vendor.example/vendorFront/messageFront", bulid_json_rpc("toSendMsg",obj));
	}

	@Override
	public JSONObject recoredlog(int taskId, String deviceSysId,String fileMd5, int status, long startPos,
			String localPath, String userId, String fileName,int operateTpye, String remotePath, long totalSize,
			long currentSize) {
		// Reports a file-transfer task's state. Positions and sizes are put as longs, so byte
		// counts above 2^31 keep their full value. Every key is sent exactly as spelled here,
		// including operateTpye.
		JSONObject obj = new JSONObject();
		try {
			obj.put("taskId", taskId);
			obj.put("deviceSysId", deviceSysId);
			obj.put("fileMd5", fileMd5);
			obj.put("status", status);
			obj.put("startPos", startPos);
			obj.put("localPath", localPath);
			obj.put("userId", userId);
			obj.put("fileName", fileName);
			obj.put("operateTpye", operateTpye);
			obj.put("remotePath", remotePath);
			obj.put("totalSize", totalSize);
			obj.put("currentSize", currentSize);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		return RouterNetServiceHttpImpl.json_rpc_call("http://www.vendor.example/vendorFront/remoteFileLogFront", bulid_json_rpc("recoredlog",obj));
	}

	@Override
	public JSONObject checkCode(String phoneNumber, String code) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("phoneNumber", phoneNumber);
			obj.put("code", code);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		return RouterNetServiceHttpImpl.json_rpc_call("https://www.vendor.example/vendorFront/userFront", bulid_json_rpc("checkCode",obj));
	}

	@Override
	public JSONObject picCode() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("", "");
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		return RouterNetServiceHttpImpl.json_rpc_call("https://www.vendor.example/vendorFront/userFront", bulid_json_rpc("picCode",obj));
	}

	@Override
	public JSONObject checkMobleIsReg(String areaCode,String phoneNumber, String picCodeId,String picCode) {
		// Sends the area code, phone number and an image-code id and value under method
		// "checkMobleIsReg" on the HTTPS user endpoint.
		JSONObject obj = new JSONObject();
		try {
			obj.put("areaCode", areaCode);
			obj.put("phoneNumber", phoneNumber);
			obj.put("picCodeId", picCodeId);
			obj.put("picCode", picCode);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		return RouterNetServiceHttpImpl.json_rpc_call("https://www.vendor.example/vendorFront/userFront", bulid_json_rpc("checkMobleIsReg",obj));
	}

	@Override
	public JSONObject shareFile(String sysId, String userId , JSONArray fileObj) {
		// The file array is embedded as the fileObj value of params, so its entries reach the
		// server in whatever shape the caller built them.
		JSONObject obj = new JSONObject();
		try {
			obj.put("sysId", sysId);
			obj.put("userId", userId);
			obj.put("fileObj", fileObj);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		return RouterNetServiceHttpImpl.json_rpc_call("http://www.vendor.example/vendorFront/shareFileFront", bulid_json_rpc("shareFile",obj));
	}

	@Override
	public JSONObject shareDownLoad(String shareId, String sessionId) {
		
		// Uses the session-carrying envelope so sessionId travels at the top level. The server
		// method is "getShareFileInfo", posted to the remote-control endpoint.
		JSONObject params = new JSONObject();
		try {
			params.put("shareId", shareId);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		return RouterNetServiceHttpImpl.json_rpc_call("http://www.vendor.example/vendorFront/remoteControlFront", bulid_json_rpc("getShareFileInfo",sessionId,params,""));
	}

	@Override
	public JSONObject getAdDownLoad(String resolu, int imgOrder, int appType, String en, String userId,String sysId,int brandId) {
		// Posted to a separate ads host rather than the main one; all seven arguments go into
		// params unchanged under method "wellcomeImg".
		JSONObject params = new JSONObject();
		try {
			params.put("resolu", resolu);
			params.put("imgOrder", imgOrder);
			params.put("appType", appType);
			params.put("en", en);
			params.put("userId", userId);
			params.put("sysId", sysId);
			params.put("brandId", brandId);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return RouterNetServiceHttpImpl.json_rpc_call("http://ads.vendor.example/vendorFront/wellcomeImgFront", bulid_json_rpc("wellcomeImg",params));
	}

	@Override
	public JSONObject pushMsgFront(int appType, String en, String userId,
			String sysId, String uuId, int brandId) {
		
		// Fills params from the arguments and sends them under method "searchPushMsg" on the
		// push-message endpoint.
		JSONObject params = new JSONObject();
		try {
			params.put("appType", appType);
			params.put("en", en);
			params.put("userId", userId);		
			params.put("en", en);
			params.put("userId", userId);
			params.put("sysId", sysId);
			params.put("uuId", uuId);
			params.put("brandId", brandId);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return RouterNetServiceHttpImpl.json_rpc_call("http://www.vendor.example/vendorFront/pushMsgFront", bulid_json_rpc("searchPushMsg",params));
	}

}
