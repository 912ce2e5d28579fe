/*
 * Wraps a router's JSON-RPC API: each public router_ method packs its arguments into a params
 * object, wraps it in a request envelope through one of the bulid_json_rpc overloads, and hands
 * the envelope to the RouterNetService, returning that service's JSON reply. The isRemote flag and
 * the userId, deviceSysId and sessionId fields are shared state read on every envelope build, so
 * they must be set before the calls that should carry them. discoverDevices stands apart: it sends
 * one UDP request and gathers Device entries from the replies until the socket times out. A
 * JSONException while filling params makes a method print it and return null without calling the
 * transport.
 */
package com.gallatia.sdk.router;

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

import com.gallatia.router.pojo.Device;
import com.gallatia.router.services.RouterService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouterServiceImpl implements RouterService {
	
	/**
	 * Transport used by every router_ method; it defaults to the HTTP implementation and can be
	 * replaced through the second constructor or setNetService.
	 */
	private RouterNetService netService = new RouterNetServiceHttpImpl();
	/**
	 * When true, each envelope built by bulid_json_rpc also carries userId, deviceSysId and
	 * sessionId; only the three-argument constructor or setRemote turns it on.
	 */
	private boolean isRemote = false;
	
	// remote
	private String deviceSysId = null;
	/**
	 * Along with deviceSysId, these are read through their getters by each bulid_json_rpc overload
	 * whenever isRemote is true.
	 */
	private String userId = null;
	private String sessionId = null;
	
	public RouterServiceImpl() {
		
	}
	
	/**
	 * Keeps local mode and null ids; only the transport changes.
	 */
	public RouterServiceImpl(RouterNetService routerNetService) {
		setNetService(routerNetService);
	}
	
	/**
	 * All three ids are needed for remote mode: if any is null the constructor returns early, so
	 * the object stays local with all three fields null and the HTTP transport. For example,
	 * ("u1", null, "s1") yields isRemote false and userId still null.
	 */
	public RouterServiceImpl(String userId, String deviceSysId,String sessionId) {
		if (userId == null || deviceSysId == null || sessionId == null)
			return;
		isRemote = true;
		this.userId = userId;
		this.deviceSysId = deviceSysId;
		this.sessionId = sessionId;
	}

	public boolean isRemote() {
		return isRemote;
	}

	/**
	 * Setting true without the three ids leaves them null; org.json's put removes a key whose
	 * value is null, so the envelope then carries isRemote but no ids.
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

	/**
	 * Builds the envelope for an array params list: remote ids first when isRemote is set, then
	 * isRemote, a jsonrpc version of 2.0, a fresh random id, the method name and params. It is the
	 * only overload that writes the jsonrpc key; a failed put makes it return null.
	 */
	public JSONObject bulid_json_rpc(String method, JSONArray params) {
		JSONObject rpc = new JSONObject();
		
		if (isRemote) { //if it is remote api, first to add these fields
			try {
				rpc.put("userId", getUserId());
				rpc.put("deviceSysId", getDeviceSysId());				
				rpc.put("sessionId", getSessionId());
				
			} catch (JSONException e) {
				e.printStackTrace();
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
	 * Builds the envelope for session-bound calls by delegating to the JSONObject overload, then
	 * writing the remote ids and isRemote again and appending r_session. Because params is typed
	 * JSONObject, the inner call resolves to that overload, so these envelopes carry no jsonrpc
	 * key; re-putting the same keys only overwrites them with equal values.
	 */
	public JSONObject bulid_json_rpc(String r_session, String method, JSONObject params){
		JSONObject rpc = null;
		rpc = bulid_json_rpc( method, params);
		if (isRemote) { //if it is remote api, first to add these fields
			try {
				rpc.put("userId", getUserId());
				rpc.put("deviceSysId", getDeviceSysId());				
				rpc.put("sessionId", getSessionId());
				
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}				
		try {
			rpc.put("isRemote", isRemote);
			rpc.put("r_session", r_session); // added last
		} catch (JSONException e) {
			e.printStackTrace();
			rpc = null;
		}
		return rpc;
	}

	/**
	 * Same envelope as the array overload minus the jsonrpc key, used directly by calls that need
	 * no session (login, bind, token) and indirectly by the session overload. A null params
	 * removes rather than writes the params key, since org.json's put drops null values, so
	 * callers passing null send no params at all.
	 */
	public JSONObject bulid_json_rpc(String method, JSONObject params) {
		JSONObject rpc = new JSONObject();

		if (isRemote) {//if it is remote api, first to add these fields
			try {
				rpc.put("userId", getUserId());
				rpc.put("deviceSysId", getDeviceSysId());				
				rpc.put("sessionId", getSessionId());
				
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

	/**
	 * Produces a request id of ten characters drawn uniformly from the 36-character alphabet,
	 * about 3.7e15 possibilities; for example nextInt returning 0 appends 'a' and 26 appends '0'.
	 * discoverDevices compares reply ids against it, and each call seeds a new Random.
	 */
	public static String JSONRPC_id() {
		String base = "abcdefghijklmnopqrstuvwxyz0123456789";
		Random random = new Random();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 10; i++) {
			int number = random.nextInt(base.length());
			sb.append(base.charAt(number));
		}
		return sb.toString();
	}

	/**
	 * Broadcasts one device_discover request over UDP and collects a Device per matching reply.
	 * The request is built by hand rather than through bulid_json_rpc, so it never carries the
	 * remote ids or isRemote; userId and sysId are added only when both are non-null. synchronized
	 * makes concurrent calls on one instance wait for each other's three-second listening window.
	 */
	@Override
	public final synchronized  List<Device> discoverDevices(String sysId,String userId) {

		List<Device> devList = new ArrayList<Device>();
		JSONObject params = new JSONObject();
		JSONObject rpc = new JSONObject();
		try {
			rpc.put("id", JSONRPC_id());
			rpc.put("method", "device_discover");
			rpc.put("params", params);
			if (userId != null && sysId != null) {
				rpc.put("userId", userId);
				rpc.put("sysId", sysId);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		DatagramSocket socket = null;
		String message = rpc.toString();// json to string
		// One 1024-byte buffer is reused for every packet received in the loop below.
		byte[] buf = new byte[1024];

		try {
			// The target host comes from the gallatia.discover.host system property, defaulting to
			// the limited broadcast address so every device on the local segment receives the
			// request.
			InetAddress address = InetAddress.getByName(System.getProperty("gallatia.discover.host", "255.255.255.255"));
			socket = new DatagramSocket();
			// Each receive waits at most 3000 ms; the resulting SocketTimeoutException is the
			// loop's normal exit, so discovery lasts until three seconds pass with no reply.
			socket.setSoTimeout(3000);

			DatagramPacket outPacket = new DatagramPacket(message.getBytes(),
					message.length(), address, DISCOVER_PORT);
			socket.send(outPacket);
			// Reads replies until a receive times out or a reply fails to parse; a JSONException,
			// from bad JSON or a missing id, result, bind, devType, model or name, breaks out and
			// ends discovery early while keeping the devices found so far.
			while (true) {
				DatagramPacket inPacket = new DatagramPacket(buf, buf.length);
				socket.receive(inPacket);
				System.out.println("recv:" + new String(buf));
				

				JSONObject json;
				try {
					json = new JSONObject(new String(buf));
					if (json != null) {
						Device dev;
						if(json.get("id").equals(rpc.get("id"))){// only accept replies whose id matches the request
							JSONObject result = json.getJSONObject("result");
							if (result != null) {
								dev = new Device();
								dev.setIsBind(result.getInt("bind"));
								dev.setType(result.getString("devType"));
								dev.setModel(result.getString("model"));
								dev.setName(result.getString("name"));

								// The device address comes from the packet's sender, not from the
								// reply body.
								dev.setAddr(inPacket.getAddress());
								devList.add(dev);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					break;
				}				
			}
		
		} catch (SocketTimeoutException e) {
			// receive timed out: discovery is finished
		} catch (UnknownHostException e) {

			e.printStackTrace();
		} catch (SocketException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} finally {

			if (socket != null)
				socket.close();
		}
		// Returns whatever was gathered before a timeout, parse failure or socket error, possibly
		// an empty list; the finally block closes the socket in each case.
		return devList;

	}

	/**
	 * Uses the two-argument builder, so the login request carries no r_session; the credentials
	 * travel inside params.
	 */
	@Override
	public JSONObject router_login(String username, String password) {
		JSONObject params = new JSONObject();
		try {
			params.put("username", username);
			params.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return netService.json_rpc_call(bulid_json_rpc("router_login", params));
	}

	@Override
	public JSONObject router_bind_user(String userId) {
		JSONObject params = new JSONObject();
		try {
			params.put("userId", userId);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return netService.json_rpc_call(bulid_json_rpc("router_bind_user",
				params));
	}

	/**
	 * mac is optional: when null, params stays empty and the call goes out with an empty params
	 * object.
	 */
	@Override
	public JSONObject router_assoc_dev_info(String r_session, String mac) {
		JSONObject params = new JSONObject();
		try {
			if (mac != null)
				params.put("mac", mac);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_assoc_dev_info", params));
	}

	/**
	 * As in router_assoc_dev_info, mac is omitted when null, while sw is always sent as a number.
	 */
	@Override
	public JSONObject router_equip_storage(String r_session, String mac, int sw) {
		JSONObject params = new JSONObject();
		try {
			if (mac != null)
				params.put("mac", mac);
			params.put("sw", sw);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_equip_storage", params));
	}

	@Override
	public JSONObject router_equip_internet(String r_session, String mac,
			int sw) {
		JSONObject params = new JSONObject();
		try {
			if (mac != null)
				params.put("mac", mac);
			params.put("sw", sw);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_equip_internet", params));
	}

	/**
	 * Passes null instead of an empty object, so the envelope has no params key; router_wan_info,
	 * router_restart, router_factory_restore and router_apclient_scanning do the same.
	 */
	@Override
	public JSONObject router_wifi_info(String r_session) {
		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_wifi_info", null));
	}

	@Override
	public JSONObject router_wifi_sw(String r_session, int sw) {

		JSONObject params = new JSONObject();
		try {
			params.put("sw", sw);

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_wifi_sw", params));
	}

	/**
	 * A null ssid or password is dropped from params by org.json's put rather than sent as a null
	 * value; authMode and hide are always sent.
	 */
	@Override
	public JSONObject router_wifi_setting(String r_session, String ssid,
			int authMode, String password, int hide) {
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
		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_wifi_setting", params));
	}

	@Override
	public JSONObject router_wan_info(String r_session) {
		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_wan_info", null));
	}

	/**
	 * Only the fields for the chosen connection type are sent: type 1 adds the two PPPoE fields,
	 * type 2 the four static fields, and any other value sends type alone. For example, type 2
	 * sends type plus static_ip, static_netmask, static_gateway and static_dns and ignores
	 * pppoe_name.
	 */
	@Override
	public JSONObject router_wan_setting(String r_session, int type,
			String pppoe_name, String pppoe_pasword, String static_ip,
			String static_netmask, String static_gateway, String static_dns) {
		JSONObject params = new JSONObject();
		try {
			params.put("type", type);
			switch (type) {
			case 1:// pppoe
				params.put("pppoe_name", pppoe_name);
				params.put("pppoe_password", pppoe_pasword);
				break;

			case 2:// static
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
		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_wan_setting", params));

	}

	/**
	 * All three passwords are forwarded as given; no check is made here that new_pwd equals
	 * confirm_pwd.
	 */
	@Override
	public JSONObject router_admin_password(String r_session, String old_pwd,
			String new_pwd, String confirm_pwd) {

		JSONObject params = new JSONObject();
		try {
			params.put("old_pwd", old_pwd);
			params.put("new_pwd", new_pwd);
			params.put("confirm_pwd", confirm_pwd);

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_admin_password", params));

	}

	@Override
	public JSONObject router_storage_sw(String r_session, int sw) {

		JSONObject params = new JSONObject();
		try {
			params.put("sw", sw);

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_storage_sw", params));
	}

	@Override
	public JSONObject router_storage_au(String r_session, int sw) {
		JSONObject params = new JSONObject();
		try {
			params.put("sw", sw);

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_storage_au", params));
	}

	@Override
	public JSONObject router_restart(String r_session) {
		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_restart", null));
	}

	@Override
	public JSONObject router_disk_info(String r_session, String disk) {
		JSONObject params = new JSONObject();
		try {
			params.put("disk", disk);

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_disk_info", params));
	}

	@Override
	public JSONObject router_disk_format(String r_session, String disk_part) {
		JSONObject params = new JSONObject();
		try {
			params.put("disk_part", disk_part);

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_disk_format", params));
	}

	@Override
	public JSONObject router_factory_restore(String r_session) {

		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_factory_restore", null));
	}

	@Override
	public JSONObject router_apclient_scanning(String r_session) {
		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_apclient_scanning", null));
	}

	@Override
	public JSONObject router_apclient_setting(String r_session, String ssid, String bssid,
			String security, String channel, String key, int action) {

		JSONObject params = new JSONObject();

		try {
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
		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_apclient_setting", params));
	}

	/**
	 * Unlike the null-params queries, this sends an empty params object, as do the other info
	 * queries below that build an empty params.
	 */
	@Override
	public JSONObject router_summary_info(String r_session) {
		JSONObject params = new JSONObject();

		return netService.json_rpc_call(bulid_json_rpc(r_session, "router_summary_info", params));
	}

	@Override
	public JSONObject router_dmz_port_forward_info(String r_session) {
		JSONObject params = new JSONObject();


		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_dmz_port_forward_info", params));
	}

	@Override
	public JSONObject router_disk_detail(String r_session) {
		JSONObject params = new JSONObject();


		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_disk_detail", params));
	}

	@Override
	public JSONObject router_lan_info(String r_session) {
		JSONObject params = new JSONObject();


		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_lan_info", params));
	}

	@Override
	public JSONObject router_lan_setting(String r_session, String ip, String subnetMask,
			String gateway, String dns) {
		JSONObject params = new JSONObject();

		try {
			params.put("ip", ip);
			params.put("subnetMask", subnetMask);
			params.put("gateway", gateway);
			params.put("dns", dns);

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_lan_setting", params));
	}

	/**
	 * type is sent as a number next to the src and dest paths, with no check on either path.
	 */
	@Override
	public JSONObject router_disk_copy(String r_session, String src, String dest,
			int type) {

		JSONObject params = new JSONObject();

		try {
			params.put("src", src);
			params.put("dest", dest);
			params.put("type", type);
			
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_disk_copy", params));
}


	@Override
	public JSONObject router_disk_copy_info(String r_session) {
		JSONObject params = new JSONObject();

		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_disk_copy_info", params));
	}


	/**
	 * userId and sysId go inside params; this is separate from the envelope-level userId written
	 * in remote mode.
	 */
	@Override
	public JSONObject router_unbind_user(String r_session, String userId,
			String sysId) {
		JSONObject params = new JSONObject();
		
		try {
			params.put("userId", userId);
			params.put("sysId", sysId);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return netService.json_rpc_call(bulid_json_rpc(r_session, "router_unbind_user", params));
		
	}


	@Override
	public JSONObject router_ftp_info(String r_session){
		JSONObject params = new JSONObject();

		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_ftp_info", params));
	}


	@Override
	public JSONObject router_ftp_setting(String r_session, int sw, int port,
			int allow_anonymous, int allow_write) {
		JSONObject params = new JSONObject();
		
		try{
			params.put("sw", sw);
			params.put("port", port);
			params.put("allow_anonymous", allow_anonymous);
			params.put("allow_write", allow_write);
		}catch(JSONException e){
			e.printStackTrace();
			return null;
		}
		
		
		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_ftp_setting", params));
	}


	
	/**
	 * Ports are forwarded as numbers with no range check.
	 */
	@Override
	public JSONObject router_dmz_port_forward_add(String r_session, String name, String proto, 
			int src_port,String dest_ip, int dest_port){
		JSONObject params = new JSONObject();
		
		try{
			params.put("name", name);
			params.put("proto", proto);
			params.put("src_port", src_port);
			params.put("dest_ip", dest_ip);
			params.put("dest_port", dest_port);
		}catch(JSONException e){
			e.printStackTrace();
			return null;
		}
		
		
		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_dmz_port_forward_add", params));
	}


	/**
	 * id is sent as a number under params, distinct from the envelope's random string id.
	 */
	@Override
	public JSONObject router_dmz_port_forward_del(String r_session, int id) {
		JSONObject params = new JSONObject();
		
		try{
			params.put("id", id);
		}catch(JSONException e){
			e.printStackTrace();
			return null;
		}
		
		
		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_dmz_port_forward_del", params));
	}


	@Override
	public JSONObject router_dmz_info(String r_session) {
		JSONObject params = new JSONObject();


		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_dmz_info", params));
	}


	@Override
	public JSONObject router_dmz_enable(String r_session, String dest_ip) {
		JSONObject params = new JSONObject();
		
		try{
			params.put("dest_ip", dest_ip);
		}catch(JSONException e){
			e.printStackTrace();
			return null;
		}
		
		
		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_dmz_enable", params));
	}


	@Override
	public JSONObject router_dmz_disable(String r_session) {
		JSONObject params = new JSONObject();


		return netService.json_rpc_call(bulid_json_rpc(r_session,
				"router_dmz_disable", params));
	}



	/**
	 * A null path leaves params empty.
	 */
	@Override
	public JSONObject router_file_list(String r_session, String path) {
		JSONObject params = new JSONObject();
		
		try {
			params.put("path", path);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}		
		return netService.json_rpc_call(bulid_json_rpc(r_session, "router_file_list", params));
	}
	
	
	/**
	 * type, action and taskId are always written as numbers, while a null path or name is dropped
	 * from params.
	 */
	@Override
	public JSONObject router_file_action(int type, String r_session, String path, int action, String name, int taskId){
		JSONObject params = new JSONObject();
		
		try {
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
	public JSONObject router_version(String r_session, int action) {
		JSONObject params = new JSONObject();
		
		try {
			params.put("action", action);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}		
		return netService.json_rpc_call(bulid_json_rpc(r_session, "router_version", params));
	}


	/**
	 * Uses the two-argument builder, so the token request has no r_session.
	 */
	@Override
	public JSONObject router_gen_token(String token) {
		JSONObject params = new JSONObject();
		
		try {
			params.put("token", token);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}		
		return netService.json_rpc_call(bulid_json_rpc("router_gen_token", params));
	}


	@Override
	public JSONObject router_add_task(String r_session, String url, int type){
		JSONObject params = new JSONObject();
		
		try {
			params.put("url", url);
			params.put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}		
		return netService.json_rpc_call(bulid_json_rpc(r_session, "router_add_task", params));
	}


	/**
	 * taskid is optional and omitted when null; position, offset and type are always sent.
	 */
	@Override
	public JSONObject router_get_tasks(String r_session, String taskid, int position, int offset, int type) {
		JSONObject params = new JSONObject();
		
		try {
			if(taskid!=null){
				params.put("taskid", taskid);
			}			
			params.put("position", position);
			params.put("offset", offset);
			params.put("type", type);

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}		
		return netService.json_rpc_call(bulid_json_rpc(r_session, "router_get_tasks", params));
	}


	/**
	 * The type argument is sent under the key action.
	 */
	@Override
	public JSONObject router_task_action(String r_session, String taskid, int type) {
		JSONObject params = new JSONObject();
		
		try {
			params.put("taskid", taskid);
			params.put("action", type);

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}		
		return netService.json_rpc_call(bulid_json_rpc(r_session, "router_task_action", params));
	}
	
	@Override
	public JSONObject router_get_bt_path(String r_session){
		JSONObject params = new JSONObject();
		

		
		return netService.json_rpc_call(bulid_json_rpc(r_session, "router_get_bt_path", params));
		
	}
	
	/**
	 * disk goes into params under the key disk; a null disk leaves params empty.
	 */
	@Override
	public JSONObject router_set_bt_path(String r_session, String disk){
		JSONObject params = new JSONObject();
		
		try {
			params.put("disk", disk);

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}		
		
		return netService.json_rpc_call(bulid_json_rpc(r_session, "router_set_bt_path", params));
	}
}
