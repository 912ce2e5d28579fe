/*
 * Declares high-level device and account operations: scanning and binding devices, listing bound
 * ones, LAN, internet and automatic login with an Android Context, registration with SMS and
 * picture codes, and code checks. Most return an int status; scan and getBindedDevice return
 * device lists.
 */
package com.gallatia.sdk.router;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

import com.gallatia.router.pojo.Device;

public interface KIService {

	public List<Device> scan(String userId, String sysId);
	
	public int loginLan(String lanPassword, Context context);
	
	public int loginInternet(String account, String password, Context context);
	
	public int loginAuto(Context context);
	
	public int bind(Device device, String userId);
	
	public List<Device> getBindedDevice();
	
	int regist(String countryCode,String mobile,String password,String regCode,String imei);
	int getSmsCode(String phoneNumber);

	public Bitmap registerGetPicCode();
	int registerCheck(String areaCode,String phoneStr,String picCode);
	
	boolean checkCode(String phoneStr,String codeStr);
}
