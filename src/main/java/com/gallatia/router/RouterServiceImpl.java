/*
 * Builds JSON-RPC request objects for a router, sends each through a RouterNetService, and finds
 * devices by UDP broadcast. The isRemote flag and the userId, deviceSysId and sessionId fields are
 * shared state: whenever isRemote is true, every envelope built by the bulid_json_rpc overloads
 * carries those three values. Each router_* method fills a params object, wraps it in an envelope,
 * and returns exactly what netService.json_rpc_call returns. netService must be set, through the
 * constructor or setNetService, before any router_* call. discoverDevices does not use netService;
 * it uses its own socket and builds its own request.
 */
package com.gallatia.router;

import com.gallatia.router.pojo.Device;
import com.gallatia.router.services.RouterNetService;
import com.gallatia.router.services.RouterService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses inherit every RPC wrapper. The only contract here is that netService is non-null when
 * a wrapper runs.
 */
public abstract class RouterServiceImpl implements RouterService {

	// true : remote ; false : local
	private boolean isRemote = false;
	
	/**
	 * These three are sent in envelopes only while isRemote is true. They are read through their
	 * getters at the moment each request is built, so setter changes apply to the next request.
	 */
	private String deviceSysId = null;
	private String userId = null;
	private String sessionId = null;
	private RouterNetService netService;
	

	/**
	 * Leaves netService null, so setNetService must run before any router_* call, or json_rpc_call
	 * is invoked on null.
	 */
	public RouterServiceImpl(){}
	public RouterServiceImpl(RouterNetService routerNetService){
	    setNetService(routerNetService);
	}
	
	/**
	 * 	用于远程登录路由器时创建IRouterService实例
	 * @param userId	用户id
	 * @param sysId		路由器id
	 * @param sessionId	sessionId
	 */
    public RouterServiceImpl(String userId, String sysId, String sessionId) {
        // If any argument is null, the instance stays in local mode and all three fields stay
        // null; no exception is raised.
        if(userId==null || sysId==null || sessionId==null){
        }else{
            // From here on, every builder overload adds userId, deviceSysId and sessionId at the
            // top level of the envelope.
            isRemote = true;
            this.userId = userId;
            this.deviceSysId = sysId;
            this.sessionId = sessionId;
        }
    }
	public boolean isRemote() {
		return isRemote;
	}
	/**
	 * Changes only the flag. Turning remote mode on this way does not check that the ids were set.
	 */
	public void setRemote(boolean isRemote) {
		this.isRemote = isRemote;
	}
	public String getDeviceSysId() {
		return deviceSysId;
	}
	public void setDeviceSysId(String deviceSysId) {
		this.deviceSysId = deviceSysId;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

    public RouterNetService getNetService() {
        return netService;
    }
    public void setNetService(RouterNetService netService) {
        this.netService = netService;
    }

	// 1.构造 json_rpc报文
	public JSONObject bulid_json_rpc(String method, JSONArray params) {
		
		// This JSONArray overload is the only one that adds "jsonrpc": "2.0". The JSONObject
		// overloads leave that key out.
		JSONObject rpc = new JSONObject();
		
		if(isRemote){
			try {
				rpc.put("userId", this.getUserId());
				rpc.put("deviceSysId", this.getDeviceSysId());
				rpc.put("sessionId", this.getSessionId());
			} catch (JSONException e) {
				e.printStackTrace();
				// A null return here reaches the router_* caller as a null request passed to
				// json_rpc_call.
				return null;
			}
		}
		
		try {
            rpc.put("isRemote", isRemote);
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
	 * Used by every wrapper that has a session. It produces the sessionless envelope, then adds
	 * r_session.
	 */
	public JSONObject bulid_json_rpc(String r_session, String method, JSONObject params) {

		// Because params is declared JSONObject, this resolves to the JSONObject overload even
		// when a caller passes null. The envelope therefore has id, method, params and isRemote,
		// but no "jsonrpc".
		JSONObject rpc =bulid_json_rpc(method,params);

		// The inner call already wrote these keys with the same values. put overwrites them, so
		// the envelope's contents do not change.
		if(isRemote){
			try {
				rpc.put("userId", this.getUserId());
				rpc.put("deviceSysId", this.getDeviceSysId());
				rpc.put("sessionId", this.getSessionId());
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		try {
            rpc.put("isRemote", isRemote);
			// r_session is the only key this overload adds beyond the inner envelope.
			rpc.put("r_session", r_session);
		} catch (JSONException e) {
			e.printStackTrace();
			rpc = null;
		}
		
		return rpc;
	}

	/**
	 * Used directly only by router_bind_user, router_login and router_gen_token, the calls made
	 * without an r_session.
	 */
	public JSONObject bulid_json_rpc(String method, JSONObject params) {
		
		JSONObject rpc = new JSONObject();
		
		if(isRemote){
			try {
				rpc.put("userId", this.getUserId());
				rpc.put("deviceSysId", this.getDeviceSysId());
				rpc.put("sessionId", this.getSessionId());
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		try {
            rpc.put("isRemote", isRemote);
			rpc.put("id", JSONRPC_id());
			rpc.put("method", method);
			rpc.put("params", params);
		} catch (JSONException e) {
			e.printStackTrace();
			rpc = null;
		}
		
		return rpc;
		
	}

	// 2.生成 json_rpc id字段的随机id
	public static String JSONRPC_id() {
		// There are 36 symbols and 10 draws, so each id is one of 36^10 strings. For example, the
		// draws 0, 35, 10, … give "a9k…". Ids are not checked for uniqueness.
		String base = "abcdefghijklmnopqrstuvwxyz0123456789";
		Random random = new Random();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 10; i++) {
			int number = random.nextInt(base.length());
			sb.append(base.charAt(number));
		}
		return sb.toString();
	}

	@Override
	public final synchronized List<Device> discoverDevices(String sysId,String userId) {
		List<Device> devList = new ArrayList<Device>();

		JSONObject params = new JSONObject();
		JSONObject rpc = new JSONObject();

		try {
			rpc.put("id", JSONRPC_id());
			rpc.put("method", "device_discover");
			rpc.put("params", params);
			// Both values must be non-null, or neither is sent. The system id goes under "sysId"
			// here, not "deviceSysId".
			if (userId != null && sysId != null) {
			    rpc.put("userId", userId);
			    rpc.put("sysId", sysId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Only a failure to build the request yields null. Network failures below still return
			// the list, possibly empty.
			return null;
		}


		String message = rpc.toString();
		// One 1024-byte buffer is reused for every reply received in the loop.
		byte[] buf = new byte[1024];

		DatagramSocket socket = null;
		try {
			// The target comes from the system property gallatia.discover.host. Without it, the
			// request goes to the limited broadcast address 255.255.255.255.
			InetAddress ip = InetAddress.getByName(System.getProperty("gallatia.discover.host", "255.255.255.255"));
			socket = new DatagramSocket();
			// The 3000 ms limit applies to each receive call separately. Every reply restarts the
			// wait, so collection ends after 3 seconds with no reply.
			socket.setSoTimeout(3000);

			// 发送广播
			DatagramPacket outPacket = new DatagramPacket(message.getBytes(),
					message.length(), ip, DISCOVER_PORT);

			// The request is sent once. Replies are collected in the loop that follows, with no
			// resend.
			socket.send(outPacket);


			// 收集应答直到超时或收到无法解析的报文
			while (true) {
               
				DatagramPacket inPacket = new DatagramPacket(buf, buf.length);

				// This blocks until a datagram arrives or the timeout raises
				// SocketTimeoutException, which leaves the loop through the outer catch.
				socket.receive(inPacket);
                try{
                    JSONObject json_response = new JSONObject(new String(buf));

                    // Replies whose id differs from this request's id are skipped, and waiting
                    // continues. A reply with no "id" key makes get throw JSONException, which
                    // ends the whole loop.
                    if (json_response == null
                            || !json_response.get("id").equals(rpc.get("id"))) {
                        continue;
                    }

                    // getJSONObject, getInt and getString throw JSONException when a key is
                    // missing or has the wrong type. That exception breaks out of the loop, so one
                    // malformed reply stops collection but keeps the devices already added.
                    JSONObject result = json_response.getJSONObject("result");
                    if (result == null) {
                        continue;
                    }
                    Device dev = new Device();
                    dev.setIsBind(result.getInt("bind"));
                    dev.setType(result.getString("devType"));
                    dev.setModel(result.getString("model"));
                    dev.setName(result.getString("name"));
                    // The device address is taken from the datagram's source, not from any field
                    // in the reply.
                    dev.setAddr(inPacket.getAddress());
                    devList.add(dev);
                    
                }catch(JSONException e){
                	e.printStackTrace();
                    // Collection stops here. The finally block closes the socket, and the list
                    // gathered so far is returned.
                    break;
                }
			}

		} catch (SocketTimeoutException e) {
			// A timeout is the normal end of discovery, so this trace prints on every completed
			// run.
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The socket is closed on every exit path: timeout, parse break, or any other I/O
			// failure.
			if (socket != null) {
				socket.close();
			}
		}

		// The list is empty when no device answered before the first timeout or parse break.
		return devList;
	}
	
	
	
/************************************************************************************首页**************************************************************************/
	@Override
	public JSONObject router_summary_info(String r_session){
		// Sends an empty params object. Some siblings, such as router_wan_info, pass null instead.
		JSONObject params = new JSONObject();		
		return netService.json_rpc_call(bulid_json_rpc(r_session, "router_summary_info", params));		
	}
	@Override
	public JSONObject router_dmz_port_forward_info(String r_session){
        JSONObject params = new JSONObject();

        return netService.json_rpc_call(bulid_json_rpc(r_session, "router_dmz_port_forward_info", params));
    }
	@Override
	public JSONObject router_disk_detail(String r_session){
	    JSONObject params = new JSONObject();

        return netService.json_rpc_call(bulid_json_rpc(r_session, "router_disk_detail", params));
    }
	
	
	/************************************************************************************上网设置**************************************************************************/
	@Override
	public JSONObject router_lan_info(String r_session){
		JSONObject params = new JSONObject();		
		return netService.json_rpc_call(bulid_json_rpc(r_session, "router_lan_info", params));
	}
	@Override
	public JSONObject router_wan_info(String r_session){		
		// Passes null params, as router_wifi_info, router_restart, router_factory_restore and
		// router_apclient_scanning also do.
		return netService.json_rpc_call(bulid_json_rpc(r_session, "router_wan_info", null));
	}
	@Override
	public JSONObject router_wifi_info(String r_session){		
		return netService.json_rpc_call(bulid_json_rpc(r_session, "router_wifi_info", null));
	}
	@Override
	public JSONObject router_wifi_sw(String r_session, int sw){
		JSONObject params = new JSONObject();
		try {
			// The switch value is forwarded as given; nothing here limits its range.
			params.put("sw", sw);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}		
		return netService.json_rpc_call(bulid_json_rpc(r_session, "router_wifi_sw", params));
		
	}	
	/**
	 * 
	 * @param ssid
	 * @param authMode : 0-OPEN 1-WPAPSK 2-WPA2PSK
	 * @param password
	 * @param hide:  0-广播  1-隐藏
	 * @return
	 */
	@Override
	public JSONObject router_wifi_setting(String r_session, String ssid, int authMode, String password, int hide ){
		// authMode and hide are forwarded without checking the ranges listed in the Javadoc. The
		// password is sent as given, whatever the authMode.
		JSONObject params = new JSONObject();
		try {
			params.put("ssid", ssid);
			params.put("authMode", authMode);
			params.put("password", password);
			params.put("hide", hide);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return netService.json_rpc_call(bulid_json_rpc(r_session, "router_wifi_setting", params));
	}	
	
	/**
	 * 
	 * @param r_session
	 * @param type 1-Pppoe  2-静态  3-动态
	 * @param pppoe_name
	 * @param pppoe_pasword
	 * @param static_ip
	 * @param static_netmask
	 * @param static_gateway
	 * @param static_dns
	 * @return
	 */	
	@Override
	public JSONObject router_wan_setting(String r_session, int type, String pppoe_name, String pppoe_pasword, String static_ip, String static_netmask, String static_gateway, String static_dns){
		JSONObject params = new JSONObject();
		
		try {
			params.put("type", type);			
			// The type value chooses which extra keys are sent. For example, type 1 adds the two
			// PPPoE keys, type 2 adds the four static keys, and type 3 or any other value sends
			// only {"type":3}. The pppoe_pasword argument goes out under the key "pppoe_password".
			switch(type){
				case 1:
					params.put("pppoe_name", pppoe_name);
					params.put("pppoe_password", pppoe_pasword);	
					break;
				case 2:
					params.put("static_ip", static_ip);
					params.put("static_netmask", static_netmask);
					params.put("static_gateway", static_gateway);
					params.put("static_dns", static_dns);
					break;
				default:
					break;
			}		
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return netService.json_rpc_call(bulid_json_rpc(r_session, "router_wan_setting", params));
	}	
	
	
	
	/************************************************************************************安全中心**************************************************************************/	
	@Override
	public JSONObject router_admin_password(String r_session, String old_pwd, String new_pwd, String confirm_pwd){
		JSONObject params = new JSONObject();
		
		try {
			// All three passwords are sent. Nothing here compares new_pwd with confirm_pwd.
			params.put("old_pwd", old_pwd);
			params.put("new_pwd", new_pwd);
			params.put("confirm_pwd", confirm_pwd);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return netService.json_rpc_call(bulid_json_rpc(r_session, "router_admin_password", params));
	}	
	
	
	/************************************************************************************存储设置**************************************************************************/
	@Override
	public JSONObject router_storage_sw(String r_session, int sw){
		// router_storage_sw and router_storage_au build the same {"sw":n} params and differ only
		// in the method name.
		JSONObject params = new JSONObject();
		
		try {
			params.put("sw", sw);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return netService.json_rpc_call(bulid_json_rpc(r_session, "router_storage_sw", params));
	}	
	@Override
	public JSONObject router_storage_au(String r_session, int sw){
		JSONObject params = new JSONObject();
		
		try {
			params.put("sw", sw);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return netService.json_rpc_call(bulid_json_rpc(r_session, "router_storage_au", params));		
	}	
	@Override
	public JSONObject router_restart(String r_session){
		// No params are sent; the envelope holds only r_session and the method.
		return netService.json_rpc_call(bulid_json_rpc(r_session, "router_restart", null));		
	}	
	@Override
	public JSONObject router_disk_info(String r_session, String disk){
		JSONObject params = new JSONObject();
		
		try {
			params.put("disk", disk);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return netService.json_rpc_call(bulid_json_rpc(r_session, "router_disk_info", params));		
	}	
	@Override
	public JSONObject router_disk_format(String r_session, String disk_part){
		JSONObject params = new JSONObject();
		
		try {
			// The partition name is forwarded unchanged to the router's format method.
			params.put("disk_part", disk_part);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return netService.json_rpc_call(bulid_json_rpc(r_session, "router_disk_format", params));		
	}	
	@Override
	public JSONObject router_factory_restore(String r_session){
		return netService.json_rpc_call(bulid_json_rpc(r_session, "router_factory_restore", null));		
	}	
	
	/************************************************************************************中继设置**************************************************************************/	
	@Override
	public JSONObject router_apclient_scanning(String r_session){
		return netService.json_rpc_call(bulid_json_rpc(r_session, "router_apclient_scanning", null));			
	}	
	@Override
	public JSONObject router_apclient_setting(String r_session, String ssid, String bssid, String security, String channel, String key, int action){
		JSONObject params = new JSONObject();
		
		try {
			// channel is sent as a string and action as an integer, in the types the caller
			// supplies.
			params.put("ssid", ssid);
			params.put("bssid", bssid);
			params.put("security", security);
			params.put("channel", channel);
			params.put("key", key);
			params.put("action", action);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return netService.json_rpc_call(bulid_json_rpc(r_session, "router_apclient_setting", params));
	}	
	
	/************************************************************************************LAN设置**************************************************************************/
	@Override
	public JSONObject router_lan_setting(String r_session, String ip, String subnetMask, String gateway, String dns){
		JSONObject params = new JSONObject();
		try {
			// All four LAN values are strings, forwarded without format checks.
			params.put("ip", ip);
			params.put("subnetMask", subnetMask);
			params.put("gateway", gateway);
			params.put("dns", dns);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}		
		return netService.json_rpc_call(bulid_json_rpc(r_session, "router_lan_setting", params));
		
	}
	
	
	
	/************************************************************************************硬盘详情**************************************************************************/
	@Override
	public JSONObject router_disk_copy(String r_session, String src, String dest, int type){
		JSONObject params = new JSONObject();
		try {
			// src and dest are strings forwarded as given; type is an integer.
			params.put("src", src);
			params.put("dest", dest);
			params.put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}	
		
		return netService.json_rpc_call(bulid_json_rpc(r_session, "router_disk_copy", params));			
	}
	@Override
	public JSONObject router_disk_copy_info(String r_session){	
		JSONObject params = new JSONObject();		
		return netService.json_rpc_call(bulid_json_rpc(r_session, "router_disk_copy_info", params));			
	}
	
	/************************************************************************************APP用户**************************************************************************/
	@Override
	public JSONObject router_bind_user(String UserId){	
		// Built without r_session. When remote, the envelope holds two userId values: the instance
		// one at the top level and this argument inside params.
		JSONObject params = new JSONObject();
		try {
			params.put("userId", UserId);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		// Uses the sessionless JSONObject builder, so the envelope has no "jsonrpc" or "r_session"
		// key.
		return netService.json_rpc_call(bulid_json_rpc("router_bind_user", params));			
	}
	@Override
	public JSONObject router_unbind_user(String r_session, String UserId, String sysId){
		JSONObject params = new JSONObject();
		try {
			// Unlike router_bind_user, this call carries r_session and also names the sysId inside
			// params.
			params.put("userId", UserId);
			params.put("sysId", sysId);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}		
		return netService.json_rpc_call(bulid_json_rpc(r_session, "router_unbind_user", params));			
	}	
	@Override
	public JSONObject router_login(String user, String pwd){
		// The user argument goes out under the key "username", and the credentials are placed in
		// params.
		JSONObject params = new JSONObject();
		try {
			params.put("username", user);
			params.put("password", pwd);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		// Sent without r_session, through the same builder as router_bind_user and
		// router_gen_token.
		return netService.json_rpc_call(bulid_json_rpc("router_login", params));			
	}

	
/************************************************************************************FTPSETING*****************************************************************************************************/   
    @Override
    public JSONObject router_ftp_info(String r_session){   
        // Reads the FTP settings with empty params.
        JSONObject params = new JSONObject();
        return netService.json_rpc_call(bulid_json_rpc(r_session, "router_ftp_info", params));
    }
    @Override
    public JSONObject router_ftp_setting(String r_session, int sw, int port, int allow_anonymous, int allow_write){
        JSONObject params = new JSONObject();
        try {
            // All four FTP values are integers forwarded as given; port is not range-checked here.
            params.put("sw", sw);
            params.put("port", port);
            params.put("allow_anonymous", allow_anonymous);
            params.put("allow_write", allow_write);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return netService.json_rpc_call(bulid_json_rpc(r_session, "router_ftp_setting", params));
    }

   /**
   * 
   * @param r_session
   * @param name 规则名称
   * @param proto 协议类型 tcp udp	
   * @param src_port
   * @param dest_ip 目的ip
   * @param dest_port
   * @return
   */
   @Override
   public JSONObject router_dmz_port_forward_add(String r_session, String name, String proto, int src_port, String dest_ip, int dest_port){
       JSONObject params = new JSONObject();
       try {
           // proto is forwarded as a free string; per the Javadoc the router expects tcp or udp.
           params.put("name", name);
           params.put("proto", proto);
           params.put("src_port", src_port);
           params.put("dest_ip", dest_ip);
           params.put("dest_port", dest_port);
       } catch (JSONException e) {
           e.printStackTrace();
           return null;
       }		
       return netService.json_rpc_call(bulid_json_rpc(r_session, "router_dmz_port_forward_add", params));
   }
   /**
   * 
   * @param r_session
   * @param id 手机返回时包含id信息， 此功能删除id对应的规则
   * @return
   */
   @Override
   public JSONObject router_dmz_port_forward_del(String r_session, int id){
       JSONObject params = new JSONObject();
       try {
           // Per the Javadoc, the id comes from a rule listing returned earlier and identifies the
           // rule to remove.
           params.put("id", id);
       } catch (JSONException e) {
           e.printStackTrace();
           return null;
       }		
       return netService.json_rpc_call(bulid_json_rpc(r_session, "router_dmz_port_forward_del", params));
   }

   @Override
   public JSONObject router_dmz_info(String r_session){
       JSONObject params = new JSONObject();
       // Reads the DMZ state with empty params; router_dmz_disable uses the same shape.
       return netService.json_rpc_call(bulid_json_rpc(r_session, "router_dmz_info", params));
   }
   @Override
   public JSONObject router_dmz_enable(String r_session, String dest_ip){
       JSONObject params = new JSONObject();
       try {
           // Only the target address is sent to turn DMZ on.
           params.put("dest_ip", dest_ip);
       } catch (JSONException e) {
           e.printStackTrace();
           return null;
       }		
       return netService.json_rpc_call(bulid_json_rpc(r_session, "router_dmz_enable", params));
   }
   @Override
   public JSONObject router_dmz_disable(String r_session){
       JSONObject params = new JSONObject();
       return netService.json_rpc_call(bulid_json_rpc(r_session, "router_dmz_disable", params));
   }
   


   /************************************************************************************文件管理**************************************************************************/
   @Override
   public JSONObject router_file_list(String r_session, String path){
       JSONObject params = new JSONObject();
       try {
           // The path is forwarded unchanged and is not normalized here.
           params.put("path", path);
       } catch (JSONException e) {
           e.printStackTrace();
           return null;
       }		
       return netService.json_rpc_call(bulid_json_rpc(r_session, "router_file_list", params));
       
   }
   @Override
   public JSONObject router_file_action(int type, String r_session, String path, int action, String name, int taskId){	
       JSONObject params = new JSONObject();
       try {
           // All five keys are always sent, including name and taskId when an action may not use
           // them.
           params.put("type", type);
           params.put("path", path);
           params.put("action", action);
           params.put("name", name);
           params.put("taskId", taskId);
       } catch (JSONException e) {
           e.printStackTrace();
           return null;
       }		
       return netService.json_rpc_call(bulid_json_rpc(r_session, "router_file_action", params));
   }
   @Override
   public JSONObject router_version(String r_session, int action){
       JSONObject params = new JSONObject();
       try {
           // The integer action is the only params key for the version call.
           params.put("action", action);
       } catch (JSONException e) {
           e.printStackTrace();
           return null;
       }		
       return netService.json_rpc_call(bulid_json_rpc(r_session, "router_version", params));
       
   }    
   @Override
   public JSONObject router_gen_token(String token){
       JSONObject params = new JSONObject();
       try {
           // Sessionless, like router_login; only the token is placed in params.
           params.put("token", token);
       } catch (JSONException e) {
           e.printStackTrace();
           return null;
       }		
       return netService.json_rpc_call(bulid_json_rpc("router_gen_token", params));    	   
   }
   
   
   
   /**
   * TASK
   */
    @Override
    public JSONObject router_add_task(String r_session, String url,int type) {
       JSONObject params = new JSONObject();
       try {
           // The URL is forwarded as a string together with the integer type.
           params.put("url", url);
           params.put("type", type);
       } catch (JSONException e) {
           e.printStackTrace();
           return null;
       }   	   
    	return netService.json_rpc_call(bulid_json_rpc(r_session, "router_add_task", params));
    
    }
    
    @Override
    public JSONObject router_get_tasks(String r_session,String taskid,int position,int offset,int type) {
       JSONObject params = new JSONObject();
       try {
           // The "taskid" key is sent only when taskid is non-null, while position, offset and
           // type are always sent. For example, (null, 0, 20, 1) gives
           // {"position":0,"offset":20,"type":1}.
           if (taskid!=null) {
               params.put("taskid",taskid);
           }
           params.put("position",position);
           params.put("offset",offset);
           params.put("type",type);
       } catch (JSONException e) {
           e.printStackTrace();
           return null;
       } 
       return netService.json_rpc_call(bulid_json_rpc(r_session, "router_get_tasks", params));
    
    }
    
    @Override
    public JSONObject router_task_action(String r_session,String taskid,int type) {
       JSONObject params = new JSONObject();
       try {
           // taskid is sent even when null, and the integer parameter named type is sent under the
           // key "action".
           params.put("taskid",taskid);
           params.put("action",type);
       } catch (JSONException e) {
           e.printStackTrace();
           return null;
       } 
       return netService.json_rpc_call(bulid_json_rpc(r_session, "router_task_action", params));
    
    } 

    @Override
    public JSONObject router_get_bt_path(String r_session) {
        JSONObject params = new JSONObject();
        // Reads the path setting with empty params; router_set_bt_path below sends the disk value.
        return netService.json_rpc_call(bulid_json_rpc(r_session, "router_get_bt_path", params));
     }
    @Override
    public JSONObject router_set_bt_path(String r_session,String disk) {
        JSONObject params = new JSONObject();
        try {
            // The disk string is forwarded unchanged as the only params key.
            params.put("disk", disk);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }        
        return netService.json_rpc_call(bulid_json_rpc(r_session, "router_set_bt_path", params));
     }
}
