package com.gallatia.sdk.router;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

import com.gallatia.router.pojo.Device;

public interface KIService {

	public List<Device> scan(String strtIp, String endIp);
	
	public int loginLan(String ip, Context context);
	
	public int loginInternet(String account, String password, Context context);
	
	public int loginAuto(Context context);
	
	public int bind(Device device, String name);
	
	public List<Device> getBindedDevice();
	
	int regist(String usernameStr,String accountStr,String pwdStr,String pwd2Str,String codeStr);
	int getSmsCode(String phoneNumber);

	public Bitmap registerGetPicCode();
	int registerCheck(String areaCode,String phoneStr,String picCode);
	
	boolean checkCode(String phoneStr,String codeStr);
}
