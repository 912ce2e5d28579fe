/*
 * Keeps login and device state in static fields shared by every instance, and uses it for account
 * registration, LAN and internet login, device discovery, binding and the remote device list.
 * registerGetPicCode stores the captcha id in picId, and registerCheck sends it, so both must run
 * on the same instance. loginLan stores the router host, r_session and LAN password. loginInternet
 * stores userId, sessionId and the credentials that loginAuto reuses. getBindedDevice needs that
 * sessionId, refills sysIds and refreshes r_session through a token request. Every int-returning
 * method reports success as 101.
 */
package com.gallatia.sdk.router;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.gallatia.base.DatabaseHelper;
import com.gallatia.router.pojo.Device;
import com.gallatia.router.services.RouterService;
import com.gallatia.utils.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KIServiceImpl implements KIService
{
	/**
	 * Used for the captcha image URL, and as the host hasInternet probes before internet login is
	 * tried.
	 */
	public static final String KI_SERVER_DOMAIN =   "www.router-service.example";
	/**
	 * Used by loginLan when it receives null, which is what loginAuto passes until a LAN login has
	 * stored a password in lanPassword.
	 */
	private static final String LAN_DEFAULT_PASSWROD="YOUR_LAN_PASSWORD";
	private static final String LAN_DEFAULT_USER_NAME="routeradmin";
	private static String lanPassword=null;
	/**
	 * Saved together with userPassword by a successful loginInternet; loginAuto tries internet
	 * login only when both are non-null.
	 */
	private static String userName=null;
	private static String userPassword=null;
	private static String userId=null;
	private static String sysId=null;
	private static String sessionId=null;
	/**
	 * Router session, written by loginLan or by the token request in getBindedDevice, whichever
	 * ran last.
	 */
	private static String  r_session=null;
	/**
	 * getBindedDevice clears and refills this list, and getSysIds returns this same object, so
	 * callers holding it see the next refill.
	 */
	private static List<Device> sysIds=new ArrayList<Device>();
	private static String host=null;
	public static boolean isRemote=false;
	public static String lyVision="";
	public static String lastDate="";
	
	public static String getLastDate()
	{
		return lastDate;
	}



	public static void setLastDate(String lastDate)
	{
		KIServiceImpl.lastDate = lastDate;
	}



	public static String getLyVision()
	{
		return lyVision;
	}



	public static void setLyVision(String lyVision)
	{
		KIServiceImpl.lyVision = lyVision;
	}



	public static String getHost()
	{
		return host;
	}



	public static void setHost(String host)
	{
		KIServiceImpl.host = host;
	}



	public static String getUserId()
	{
		return userId;
	}



	public static void setUserId(String userId)
	{
		KIServiceImpl.userId = userId;
	}



	public static String getSysId()
	{
		return sysId;
	}



	public static void setSysId(String sysId)
	{
		KIServiceImpl.sysId = sysId;
	}



	public static List<Device> getSysIds()
	{
		return sysIds;
	}



	DatabaseHelper database;
	SQLiteDatabase dbread;
	SQLiteDatabase dbwrite;
	Cursor cursor;

	KIServerServices kiServer=new  KIServerServicesImpl();
	/**
	 * Captcha id from registerGetPicCode that registerCheck sends. Unlike the login state, it
	 * belongs to the instance.
	 */
	String picId="";
	Bitmap img=null;
	int register=0;
	List<Device> devList=new ArrayList<Device>();
	
	public static String getSessionId()
	{
		return sessionId;
	}



	public static void setSessionId(String sessionId)
	{
		KIServiceImpl.sessionId = sessionId;
	}



	public static String getR_session()
	{
		return r_session;
	}



	public static void setR_session(String r_session)
	{
		KIServiceImpl.r_session = r_session;
	}
	
	/**
	 * Gets a captcha id, keeps it in picId and downloads the matching image. Returns null when the
	 * response is missing or has no result key.
	 */
	@Override
	public Bitmap registerGetPicCode() {
		Bitmap bm = null;
		JSONObject json_pic = kiServer.picCode();
		if (json_pic != null && json_pic.has("result")) {
			try {
				picId = json_pic.getString("result");
				img = kiServer
						.getUrlImage("http://"+KI_SERVER_DOMAIN+"/routerFront/picCodeFront?picCodeId=" + picId);
				bm = img;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return bm;
	}



	/**
	 * 373, REG_MOBILE_ISUSED_ERROR, 377 and 378 are returned as they are, and any other result
	 * value gives 101. A null response, or a missing or non-integer result key, gives 0.
	 */
	@Override
	public int registerCheck(String countryCode,String mobile, String picCode) {
		JSONObject json_checkReg = kiServer.checkMobleIsReg(countryCode,mobile, picId,picCode);
		if(json_checkReg!=null)
		{
			try
			{
				if(json_checkReg.getInt("result")==373)
				{
					return 373;
				}
				else if(json_checkReg.getInt("result")==FileTreansferDefine.REG_MOBILE_ISUSED_ERROR)
				{//引用了该账号
					return FileTreansferDefine.REG_MOBILE_ISUSED_ERROR;
				}
				else if(json_checkReg.getInt("result")==377)
				//验证码错误
				{
					return 377;
				}
				else if(json_checkReg.getInt("result")==378)
				{
					return 378;
				}

			} catch (JSONException e)
			{
				e.printStackTrace();
				return 0;
			}
		}
		else
			return 0;
		
		return 101;
	}



	/**
	 * A response without an error key gives 101 and an error equal to REG_MOBILE_ISUSED_ERROR is
	 * passed back. Any other error, or a null response, gives -1.
	 */
	@Override
	public int getSmsCode(String mobile) {
		 /* 101: 成功
		 * -1: 失败
		 * 304: 用户已注册
		 * */
		int back=0;
		JSONObject json_getcode = kiServer.getRegCode(mobile, 0, 0);
		if(json_getcode!=null)
		{
			if(json_getcode.has("error"))
			{
				try
				{
					if(json_getcode.getInt("error")==FileTreansferDefine.REG_MOBILE_ISUSED_ERROR)
					{
						return FileTreansferDefine.REG_MOBILE_ISUSED_ERROR;
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				back=-1;
			}
			else
			{
				back=101;
			}
		}
		else
		{
			back=-1;
		}
		return back;
	}



	@Override
	public boolean checkCode(String mobile ,String regCode) {
		JSONObject json_check = kiServer.checkCode(mobile, regCode);
		if(json_check!=null&&!json_check.has("error"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}



	/**
	 * Errors 303, REG_MOBILE_ISUSED_ERROR, 307 and 305 pass through, a response with no error key
	 * gives 101, and anything else gives -1.
	 */
	@Override
	public int regist(String countryCode,String mobile, String password, String regCode,String imei) {
		int back=0;
		JSONObject regist_result=kiServer.regist(countryCode,mobile, password, password, regCode,imei);
		
		if(regist_result==null)
		{
			back=-1;
		}
		else if(regist_result.has("error"))
		{
			try
			{
				int errCode=regist_result.getInt("error");
				if(errCode==303)//注册失败，服务器错误
				{
					return 303;
				}
				else if(errCode==FileTreansferDefine.REG_MOBILE_ISUSED_ERROR)//注册失败,用户已经注册
				{
					return FileTreansferDefine.REG_MOBILE_ISUSED_ERROR;
				}
				else if(errCode==307)//注册失败,验证码输入错误
				{
					return 307;
				}
				else if(errCode==305)//注册失败，参数格式错误
				{
					return 305;
				}
				else
				{
					back=-1;
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
				back=-1;
			}
		}
		else
		{
			back=101;
		}
		
		return back;
	}


	/**
	 * Takes the first discovered router and posts a login with the fixed LAN user name to its
	 * gallatia.cgi on port 80. The host is stored before the login, so it changes even when the
	 * login fails. No device found gives -1.
	 */
	@Override
	public int loginLan(String lanword,Context context)
	{
		int back = -1;
		if (lanword == null) {
			lanword = LAN_DEFAULT_PASSWROD;
		}
		RouterServiceImpl rs = new RouterServiceImpl();
		List<Device> devList = rs.discoverDevices(null, null);
		if (devList != null && devList.size() > 0) {
			Device dev = devList.get(0);
			String host = dev.getAddr().getHostAddress();
			setHost(host);
			String url = "http://" + host + ":" + 80 + "/"
					+ "gallatia.cgi";
			rs.setNetService(new RouterNetServiceHttpImpl(url));
			JSONObject resp = rs.router_login(LAN_DEFAULT_USER_NAME,
					lanword);
			if (resp != null) {
				String session = null;
				try {
					boolean jsonIsNull = false;
					// resp.get throws when the error key is absent, which leaves the result at -1;
					// only an explicit JSON null error lets the session be read.
					if (resp.get("error") != JSONObject.NULL) {
						// 用户名或密码错误
						back = FileTreansferDefine.LOGIN_ERROR;
						jsonIsNull = true;
					}
					if (!jsonIsNull) {
						JSONObject loginResponse = resp
								.getJSONObject("result");
						session = loginResponse.getString("r_session");
						if (session != null) {
							setR_session(session);
							setLanPassword(lanword);
							back = 101;
						}
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} 		
		
		return back;
	}



	/**
	 * A response holding a result object stores the session and credentials and returns 101. A
	 * response without a result gives LOGIN_USER_PWD_WRONG, and no response gives -1.
	 */
	@Override
	public int loginInternet(String username, String password,Context context) {
		int back=-1;
		JSONObject result = kiServer.login(username, password);
		if (result != null)
		{
			if (result.has("result"))
			{
				try {
					JSONObject jn = result.getJSONObject("result");
					// Set before the fields are read, so a missing userId or sessionid leaves it
					// true while the method returns -1.
					isRemote = true;
					setUserId(jn.getString("userId"));
					setSessionId(jn.getString("sessionid"));
					setUserName(username);
					setUserPassword(password);
					back = 101;
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				back=FileTreansferDefine.LOGIN_USER_PWD_WRONG;
			}
		} 
		return back;
	}

	
	@Override
	public List<Device> scan(String userId, String sysId)
	{
			RouterServiceImpl rs = new RouterServiceImpl();
			devList = rs.discoverDevices(userId, sysId);
			if (devList != null && devList.size() > 0) {
			if(devList.size()>=1)
			{
				return devList;
			}
			return devList;
		}
		return null;
	}

	
	/**
	 * Only a device whose getIsBind() is 0 is posted to. 101 comes back only when the router's
	 * result is exactly 101; every other outcome gives -1.
	 */
	@Override
	public int bind(Device dev, String userId)
	{
		int back=-1;
		if(dev!=null)
		{
			if(dev.getIsBind()==0)
			{
				String url = "http://" + dev.getAddr().getHostAddress() + "/gallatia.cgi";
				RouterNetService router= new RouterNetServiceHttpImpl(url);
				RouterService router_bind=new RouterServiceImpl(router);
				JSONObject bind=router_bind.router_bind_user(userId);
				if(bind!=null)
				{
					try
					{
						if(bind.has("result"))
						{
							if(bind.getInt("result")==101)
							{//绑定成功
								return 101;
							}
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
						back=-1;
					}
				}
			}
		}
		return back;
	}
	
	/**获取用户能够远程管理的设备信息**/
	@Override
	public List<Device> getBindedDevice()
	{
		
		// A null response returns null and leaves sysIds untouched. Otherwise sysIds is cleared
		// first, so a response carrying an error key returns an empty list.
		JSONObject job=kiServer.getbind(getSessionId());
		if(job==null)
		{
			return null;
		}
		sysIds.clear();
		if(job.has("result")&&!job.has("error"))
		{			
			try
			{
				JSONArray js=job.getJSONArray("result");
				for(int i=0;i<js.length();i++)
				{	
					Device dev=new Device();
					JSONObject jot=js.getJSONObject(i);
					dev.setName(jot.getString("name"));
					dev.setSysId(jot.getString("sysId"));
					dev.setOnline((jot.getInt("state")==1?true:false));
					sysIds.add(dev);
				}	
				// The first online entry wins: for [offline A, online B, online C] B is chosen. If
				// none is online, the list is returned with sysId and r_session unchanged.
				String sysid=null;
				// 取第一个在线设备
				for(int i=0;i<sysIds.size();i++)
				{
					if(sysIds.get(i).isOnline())
					{
						sysid=sysIds.get(i).getSysId();
						break;
					}
				}
				if(sysid==null)
				{
					return getSysIds();
				}
				setSysId(sysid);									
				// The token is NetworkUtils.md5 of the static userId followed by the chosen sysId,
				// e.g. userId u1 and sysId s9 hash u1s9.
				String token= userId+sysid;
				token=NetworkUtils.md5(token);
				RouterService router = new RouterServiceImpl(getUserId(), sysid,getSessionId());
				JSONObject get_token=router.router_gen_token(token);
				if(get_token!=null&&get_token.has("result"))
				{
					try
					{
						JSONObject result=get_token.getJSONObject("result");
						if(result!=null&&result!=JSONObject.NULL)
						{
							setR_session(result.getString("r_session"));
						}
					} catch (JSONException e)
					{
					}
				}	
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return sysIds;
	}
	
	/**
	 * Tries reachability with a 5000 ms timeout, first directly and then through each network
	 * interface with TTL 0, which means the default. A failed lookup or any exception counts as
	 * unreachable, and each try can block up to 5 s.
	 */
	boolean isAddressAvailable(String addr) {  
        //这里判断5秒内能否连接  
		int timeout=5000;
        try{  
            InetAddress r = InetAddress.getByName(addr);  
            if (r.isReachable(timeout))  
                return true;  
            Enumeration<NetworkInterface> netIntefaces = NetworkInterface.getNetworkInterfaces();  
            while (netIntefaces.hasMoreElements()) {  
                NetworkInterface ni = netIntefaces.nextElement();  
                if (r.isReachable(ni, 0, timeout)) {  
                    return true;  
                }  
            }  
            return false;  
        }  
        catch (Exception e)  
        {  
            e.printStackTrace();  
            return false;  
        }  
          
    }  

	/**用KI服务器地址判断是否能连接外网
	 * */
	public boolean hasInternet() {  
        return isAddressAvailable(KI_SERVER_DOMAIN); 
    } 
	
	/**
	 * Uses LAN login when the server is unreachable or no internet credentials are stored.
	 * Otherwise it tries internet login and falls back to LAN when that does not return 101.
	 */
	@Override
	public int loginAuto(Context con) {
		int back = 101;
		if(!hasInternet() || getUserName() == null || getUserPassword() == null)
		{
			//没有外网或 没有上次的登陆信息，就LocalLogin
			back = loginLan(getLanPassword(), con);
		}
		else
		{
			back = loginInternet(getUserName(), getUserPassword(), con);
			if(back != 101)//外网登陆失败
			{				back = loginLan(getLanPassword(), con);
			}
		}
		return back;
	}

	public static String getLanPassword()
	{
		return lanPassword;
	}



	public static void setLanPassword(String lanPassword)
	{
		KIServiceImpl.lanPassword = lanPassword;
	}



	public static String getUserName()
	{
		return userName;
	}



	public static void setUserName(String userName)
	{
		KIServiceImpl.userName = userName;
	}



	public static String getUserPassword()
	{
		return userPassword;
	}



	public static void setUserPassword(String userPassword)
	{
		KIServiceImpl.userPassword = userPassword;
	}
	
	public static String getLanusername()
	{
		return LAN_DEFAULT_USER_NAME;
	}
	
}
