package com.gallatia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain stand-in for the router, a device; not rebuilt. It answers the app's JSON-RPC requests
 * (POST {"id", "method", "params", ["r_session"], ...} to http://127.0.0.2:80/gallatia.cgi) with
 * {"id", "error": null, "result": ...}, or {"id", "error": code} without a result when a call
 * fails, and the UDP "device_discover" broadcast on 127.0.0.2:9601 with {"id", "result": {"bind",
 * "devType", "model", "name"}}. It keeps what it is told in State (a setting saved is what the
 * info call returns) and serves the router's USB disks from the sub-folders of Stubs.DISK: the
 * disk sda1 is Stubs.DISK/sda1, shown as the device /dev/sda1, and the router path /sda1/dir is
 * the folder Stubs.DISK/sda1/dir. Set calls answer result 101. The bt download and task methods
 * are not offered (no screen calls them). Tests read and change the state through state() and
 * put it back with reset().
 */
public class RouterStub {
	/** Result of a set call that succeeded. */
	public static final int OK = 101;
	/** Wrong user name or password, or a token that is not the bound user's. */
	public static final int E_LOGIN = 201;
	/** A missing or unknown parameter: disk, path, device, rule, network, WAN type. */
	public static final int E_PARAM = 202;
	/** No r_session, or one this router did not hand out (the app logs out on it). */
	public static final int E_SESSION = 203;
	/** A method this router does not offer. */
	public static final int E_METHOD = 204;
	/** Bound to another user, or a disk copy already running. */
	public static final int E_BUSY = 205;
	/** The codes router_version action 1 answers on each call of an upgrade: downloading, then flashing. */
	static final int[] UPGRADE = { 315, 315, 314, 314 };
	/** The code router_version action 1 answers when there is no newer firmware. */
	static final int E_NO_UPGRADE = 313;

	public static final int DISCOVER_PORT = 9601;

	/** A device on the router's LAN. */
	public static class Device {
		public String name, mac, ip, connectTime;
		public int internet = 1, storage = 1;

		public Device(String name, String mac, String ip) {
			this.name = name;
			this.mac = mac;
			this.ip = ip;
			connectTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		}
	}

	/** A port forwarding rule. */
	public static class Rule {
		public int id, srcPort, destPort;
		public String name, proto, destIp;
	}

	/** A Wi-Fi network the router sees when it scans for one to repeat. */
	public static class Network {
		public String ssid, bssid, channel, security;
		public int signal;

		public Network(String ssid, String bssid, String channel, String security, int signal) {
			this.ssid = ssid;
			this.bssid = bssid;
			this.channel = channel;
			this.security = security;
			this.signal = signal;
		}
	}

	/** Everything the router keeps; a new State is the router as it leaves the factory. */
	public static class State {
		public String name = "Gallatia-R1", model = "GR-100", devType = "router", sysId = "GR100A0001";
		public String password = "gallatia";
		public Set<String> sessions = new HashSet<String>();
		/** The cloud user the router is bound to, or null. */
		public String boundUser;
		public String version = "1.3.3";
		/** The newer firmware on offer, or null. */
		public String newVersion = "1.3.4";
		/** Calls of router_version action 1 answered in the running upgrade, -1 when none runs. */
		public int upgradeStep = -1;
		/** 1 when the WAN side is connected. */
		public int internet = 1;
		/** The address the upstream network gave (PPPoE, DHCP, repeater). */
		public String wanIp = "127.0.0.3";
		public String ssid = "Gallatia-5A3C", wifiPassword = "gallatia2024";
		public int authMode = 2, hide = 0, wifiSw = 1;
		public String lanIp = Stubs.ROUTER_IP, lanMask = "255.0.0.0", lanGateway = Stubs.ROUTER_IP,
				lanDns = Stubs.ROUTER_IP;
		/** 1 PPPoE, 2 static, 3 DHCP, 4 Wi-Fi repeater. */
		public int wanType = 3;
		public String pppoeName = "", pppoePassword = "";
		public String staticIp = "", staticMask = "", staticGateway = "", staticDns = "";
		public String apcliSsid = "", apcliBssid = "", apcliSecurity = "", apcliChannel = "", apcliKey = "";
		public List<Network> networks = new ArrayList<Network>(Arrays.asList(
				new Network("Neighbour-2G", "02:1a:11:00:00:01", "6", "WPA2PSK", 78),
				new Network("Cafe-Guest", "02:1a:11:00:00:02", "11", "OPEN", 41)));
		/** The DMZ host, "" when off. */
		public String dmz = "";
		public List<Rule> rules = new ArrayList<Rule>();
		public int nextRuleId = 1;
		public int ftpSw = 0, ftpPort = 21, ftpAnonymous = 0, ftpWrite = 0;
		public List<Device> devices = new ArrayList<Device>(Arrays.asList(
				new Device("android-phone", "02:00:00:00:00:01", "127.0.0.1"),
				new Device("office-PC", "02:00:00:00:00:02", "127.0.0.11")));
		/** The internet and storage rights of guests (router_equip_* with no device). */
		public int guestInternet = 1, guestStorage = 1;
		public int storageSw = 1, storageAu = 0;
		/** The file system of each disk that is not the default vfat. */
		public Map<String, String> filesystems = new HashMap<String, String>();
		/** Disk copy: 0 never run, 1 copying, 2 done; and its bytes. */
		public int copyStatus = 0;
		public long copyTotal, copyDone;
		/** The file transfers the app announced (router_file_action type 2 and 3), their params. */
		public List<JSONObject> transfers = new ArrayList<JSONObject>();
		public int restarts = 0;
	}

	private static State state = new State();
	private static Runnable stopper;

	/** The router's state; tests read and change it. */
	public static synchronized State state() {
		return state;
	}

	/** Back to the state the router leaves the factory in. */
	public static synchronized void reset() {
		state = new State();
	}

	/**
	 * Listens once per class loader. Robolectric loads this class again in each sandbox; the copy
	 * that starts last takes the ports from the one before it (System properties are shared), so
	 * the state a test reads is the one the router answers from.
	 */
	public static synchronized void start() throws IOException {
		Object running = System.getProperties().get("gallatia.router");
		if (running != null && running == stopper)
			return;
		if (running instanceof Runnable)
			((Runnable) running).run();
		InetAddress ip = InetAddress.getByName(Stubs.ROUTER_IP);
		final HttpServer http = HttpServer.create(new InetSocketAddress(ip, 80), 50);
		http.createContext("/gallatia.cgi", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] out;
				try {
					out = answer(new JSONObject(read(ex.getRequestBody()))).toString().getBytes(StandardCharsets.UTF_8);
				} catch (JSONException e) {
					ex.sendResponseHeaders(400, -1);
					ex.close();
					return;
				}
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				ex.sendResponseHeaders(200, out.length);
				OutputStream os = ex.getResponseBody();
				os.write(out);
				os.close();
			}
		});
		http.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "router-http");
				t.setDaemon(true);
				return t;
			}
		}));
		http.start();
		final DatagramSocket udp = new DatagramSocket(new InetSocketAddress(ip, DISCOVER_PORT));
		Thread t = new Thread(new Runnable() {
			public void run() {
				byte[] buf = new byte[2048];
				while (!udp.isClosed()) {
					try {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						udp.receive(p);
						JSONObject reply = discover(new JSONObject(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8)));
						if (reply != null) {
							byte[] b = reply.toString().getBytes(StandardCharsets.UTF_8);
							udp.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
						}
					} catch (JSONException e) {
						// not a request: no answer
					} catch (IOException e) {
						// closed
					}
				}
			}
		}, "router-discover");
		t.setDaemon(true);
		t.start();
		stopper = new Runnable() {
			public void run() {
				http.stop(0);
				udp.close();
				// the port is free once the thread blocked in receive has left it
				try {
					t.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		};
		System.getProperties().put("gallatia.router", stopper);
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			b.write(buf, 0, n);
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	/** The answer to device_discover. */
	static synchronized JSONObject discover(JSONObject req) throws JSONException {
		if (!"device_discover".equals(req.optString("method")))
			return null;
		JSONObject result = new JSONObject();
		result.put("bind", state.boundUser == null ? 0 : 1);
		result.put("devType", state.devType);
		result.put("model", state.model);
		result.put("name", state.name);
		return new JSONObject().put("id", req.opt("id")).put("result", result);
	}

	/** One JSON-RPC request; the reply as the app reads it. */
	static synchronized JSONObject answer(JSONObject req) throws JSONException {
		String method = req.optString("method");
		// params absent, or in the array form no caller sends, is taken as no parameters
		JSONObject p = req.optJSONObject("params");
		if (p == null)
			p = new JSONObject();
		Object result;
		try {
			if (!method.equals("router_login") && !method.equals("router_gen_token")
					&& !method.equals("router_bind_user") && !state.sessions.contains(req.optString("r_session")))
				throw new Failure(E_SESSION);
			result = call(method, p);
		} catch (JSONException e) {
			return new JSONObject().put("id", req.opt("id")).put("error", E_PARAM);
		} catch (Failure f) {
			return new JSONObject().put("id", req.opt("id")).put("error", f.code);
		}
		return new JSONObject().put("id", req.opt("id")).put("error", JSONObject.NULL).put("result", result);
	}

	static class Failure extends Exception {
		final int code;

		Failure(int code) {
			this.code = code;
		}
	}

	static Object call(String method, JSONObject p) throws JSONException, Failure {
		State s = state;
		if (method.equals("router_login")) {
			// The app sends the user "gallatia" in any case (it compares it upper-cased).
			if (!"gallatia".equalsIgnoreCase(p.optString("username")) || !s.password.equals(p.optString("password")))
				throw new Failure(E_LOGIN);
			return session();
		} else if (method.equals("router_gen_token")) {
			if (s.boundUser == null || !md5(s.boundUser + s.sysId).equals(p.optString("token")))
				throw new Failure(E_LOGIN);
			return session();
		} else if (method.equals("router_bind_user")) {
			String user = need(p, "userId");
			if (s.boundUser != null && !s.boundUser.equals(user))
				throw new Failure(E_BUSY);
			s.boundUser = user;
			// the router reports its user to the cloud, which then lists it (getDeviceListByUserId)
			CloudStub.bindRouter(user, s.sysId, s.name, true);
			return OK;
		} else if (method.equals("router_unbind_user")) {
			// and tells the cloud, which no longer lists it
			if (s.boundUser != null)
				CloudStub.unbindRouter(s.boundUser, s.sysId);
			s.boundUser = null;
			return OK;
		} else if (method.equals("router_summary_info")) {
			JSONObject r = new JSONObject();
			r.put("ssid", s.ssid);
			r.put("version", s.version);
			r.put("internet", s.internet);
			r.put("wan_ip", s.internet != 1 ? "" : s.wanType == 2 ? s.staticIp : s.wanIp);
			return r;
		} else if (method.equals("router_disk_detail")) {
			JSONArray r = new JSONArray();
			for (String disk : disks())
				r.put(disk(disk));
			return r;
		} else if (method.equals("router_disk_info")) {
			return disk(diskName(need(p, "disk")));
		} else if (method.equals("router_disk_format")) {
			File d = new File(Stubs.DISK, diskName(need(p, "disk_part")));
			File[] files = d.listFiles();
			for (int i = 0; files != null && i < files.length; i++)
				delete(files[i]);
			return OK;
		} else if (method.equals("router_disk_copy")) {
			return diskCopy(diskName(need(p, "src")), diskName(need(p, "dest")));
		} else if (method.equals("router_disk_copy_info")) {
			JSONObject r = new JSONObject();
			r.put("status", s.copyStatus);
			r.put("progress", s.copyTotal == 0 ? (s.copyStatus == 2 ? 100 : 0) : (int) (s.copyDone * 100 / s.copyTotal));
			return r;
		} else if (method.equals("router_file_list")) {
			File dir = path(need(p, "path"));
			if (!dir.isDirectory())
				throw new Failure(E_PARAM);
			String[] names = dir.list();
			Arrays.sort(names);
			JSONArray r = new JSONArray();
			for (String name : names)
				r.put(new JSONObject().put("name", name).put("type", new File(dir, name).isDirectory() ? 0 : 1));
			return r;
		} else if (method.equals("router_file_action")) {
			return fileAction(p);
		} else if (method.equals("router_wifi_info")) {
			JSONObject r = new JSONObject();
			r.put("ssid", s.ssid);
			r.put("hide", s.hide);
			r.put("password", s.wifiPassword);
			r.put("authMode", s.authMode);
			r.put("sw", s.wifiSw);
			return r;
		} else if (method.equals("router_wifi_setting")) {
			s.ssid = need(p, "ssid");
			s.authMode = p.optInt("authMode", s.authMode);
			s.wifiPassword = p.optString("password");
			s.hide = p.optInt("hide", s.hide);
			return OK;
		} else if (method.equals("router_wifi_sw")) {
			s.wifiSw = p.getInt("sw");
			return OK;
		} else if (method.equals("router_lan_info")) {
			JSONObject r = new JSONObject();
			r.put("ip", s.lanIp);
			r.put("subnetMask", s.lanMask);
			r.put("gateway", s.lanGateway);
			r.put("dns", s.lanDns);
			return r;
		} else if (method.equals("router_lan_setting")) {
			s.lanIp = need(p, "ip");
			s.lanMask = need(p, "subnetMask");
			s.lanGateway = p.optString("gateway", s.lanGateway);
			s.lanDns = p.optString("dns", s.lanDns);
			return OK;
		} else if (method.equals("router_wan_info")) {
			JSONObject r = new JSONObject();
			r.put("type", s.wanType);
			r.put("pppoe_name", s.pppoeName);
			r.put("pppoe_password", s.pppoePassword);
			r.put("static_ip", s.staticIp);
			r.put("static_mask", s.staticMask);
			r.put("static_gateway", s.staticGateway);
			r.put("static_dns", s.staticDns);
			r.put("apcli_ssid", s.apcliSsid);
			return r;
		} else if (method.equals("router_wan_setting")) {
			int type = p.optInt("type");
			if (type == 1) {
				s.pppoeName = need(p, "pppoe_name");
				s.pppoePassword = p.optString("pppoe_password");
			} else if (type == 2) {
				s.staticIp = need(p, "static_ip");
				s.staticMask = need(p, "static_netmask");
				s.staticGateway = need(p, "static_gateway");
				s.staticDns = need(p, "static_dns");
			} else if (type != 3 && type != 4) {
				throw new Failure(E_PARAM);
			}
			s.wanType = type;
			return OK;
		} else if (method.equals("router_apclient_scanning")) {
			JSONArray list = new JSONArray();
			for (Network n : s.networks)
				list.put(new JSONObject().put("ssid", n.ssid).put("bssid", n.bssid).put("channel", n.channel)
						.put("security", n.security).put("signal", n.signal));
			return new JSONObject().put("scanlist", list);
		} else if (method.equals("router_apclient_setting")) {
			Network n = null;
			for (Network each : s.networks)
				if (each.bssid.equalsIgnoreCase(p.optString("bssid")))
					n = each;
			if (n == null || p.optInt("action") != 1)
				throw new Failure(E_PARAM);
			s.apcliSsid = n.ssid;
			s.apcliBssid = n.bssid;
			s.apcliSecurity = p.optString("security", n.security);
			s.apcliChannel = p.optString("channel", n.channel);
			s.apcliKey = p.optString("key");
			s.wanType = 4;
			return OK;
		} else if (method.equals("router_dmz_info")) {
			JSONObject r = new JSONObject();
			if (!s.dmz.equals(""))
				r.put("dest_ip", s.dmz);
			return r;
		} else if (method.equals("router_dmz_enable")) {
			s.dmz = need(p, "dest_ip");
			return OK;
		} else if (method.equals("router_dmz_disable")) {
			s.dmz = "";
			return OK;
		} else if (method.equals("router_dmz_port_forward_info")) {
			JSONArray r = new JSONArray();
			for (Rule rule : s.rules)
				r.put(new JSONObject().put("id", rule.id).put("name", rule.name).put("proto", rule.proto)
						.put("src_port", rule.srcPort).put("dest_ip", rule.destIp).put("dest_port", rule.destPort));
			return r;
		} else if (method.equals("router_dmz_port_forward_add")) {
			Rule rule = new Rule();
			rule.name = need(p, "name");
			rule.proto = need(p, "proto");
			rule.srcPort = p.getInt("src_port");
			rule.destIp = need(p, "dest_ip");
			rule.destPort = p.getInt("dest_port");
			rule.id = s.nextRuleId++;
			s.rules.add(rule);
			return OK;
		} else if (method.equals("router_dmz_port_forward_del")) {
			for (Rule rule : s.rules)
				if (rule.id == p.optInt("id", -1)) {
					s.rules.remove(rule);
					return OK;
				}
			throw new Failure(E_PARAM);
		} else if (method.equals("router_ftp_info")) {
			JSONObject r = new JSONObject();
			r.put("sw", s.ftpSw);
			r.put("port", s.ftpPort);
			r.put("allow_anonymous", s.ftpAnonymous);
			r.put("allow_write", s.ftpWrite);
			return r;
		} else if (method.equals("router_ftp_setting")) {
			s.ftpSw = p.getInt("sw");
			s.ftpPort = p.getInt("port");
			s.ftpAnonymous = p.getInt("allow_anonymous");
			s.ftpWrite = p.getInt("allow_write");
			return OK;
		} else if (method.equals("router_admin_password")) {
			if (!s.password.equals(p.optString("old_pwd")))
				throw new Failure(E_LOGIN);
			String pwd = need(p, "new_pwd");
			if (!pwd.equals(p.optString("confirm_pwd")))
				throw new Failure(E_PARAM);
			s.password = pwd;
			return OK;
		} else if (method.equals("router_assoc_dev_info")) {
			JSONArray list = new JSONArray();
			for (Device d : s.devices)
				if (!p.has("mac") || d.mac.equalsIgnoreCase(p.getString("mac")))
					list.put(new JSONObject().put("name", d.name).put("mac", d.mac).put("ip", d.ip)
							.put("connectTime", d.connectTime).put("internet", d.internet).put("storage", d.storage));
			return new JSONObject().put("devices", list);
		} else if (method.equals("router_equip_internet") || method.equals("router_equip_storage")) {
			boolean internet = method.equals("router_equip_internet");
			int sw = p.getInt("sw");
			String mac = p.optString("mac");
			if (mac.equals("")) {
				if (internet)
					s.guestInternet = sw;
				else
					s.guestStorage = sw;
				return OK;
			}
			for (Device d : s.devices)
				if (d.mac.equalsIgnoreCase(mac)) {
					if (internet)
						d.internet = sw;
					else
						d.storage = sw;
					return OK;
				}
			throw new Failure(E_PARAM);
		} else if (method.equals("router_storage_sw")) {
			s.storageSw = p.getInt("sw");
			return OK;
		} else if (method.equals("router_storage_au")) {
			s.storageAu = p.getInt("sw");
			return OK;
		} else if (method.equals("router_restart")) {
			s.restarts++;
			s.sessions.clear();
			return OK;
		} else if (method.equals("router_factory_restore")) {
			state = new State();
			return OK;
		} else if (method.equals("router_version")) {
			return version(p.optInt("action"));
		}
		throw new Failure(E_METHOD);
	}

	static String need(JSONObject p, String key) throws Failure {
		String v = p.optString(key, "");
		if (v.equals(""))
			throw new Failure(E_PARAM);
		return v;
	}

	static JSONObject session() throws JSONException {
		String id = UUID.randomUUID().toString().replace("-", "");
		state.sessions.add(id);
		return new JSONObject().put("r_session", id);
	}

	/** Action 0: the firmware and whether a newer one is on offer. Action 1: the upgrade's next code. */
	static Object version(int action) throws JSONException {
		State s = state;
		if (action == 0)
			return new JSONObject().put("version", s.version).put("upgrade", s.newVersion == null ? 0 : 1);
		if (s.upgradeStep < 0) {
			if (s.newVersion == null)
				return E_NO_UPGRADE;
			s.upgradeStep = 0;
		}
		int code = UPGRADE[s.upgradeStep++];
		if (s.upgradeStep == UPGRADE.length) {
			// flashed: the router restarts on the new firmware
			s.version = s.newVersion;
			s.newVersion = null;
			s.upgradeStep = -1;
			s.restarts++;
			s.sessions.clear();
		}
		return code;
	}

	/** The disks: the sub-folders of Stubs.DISK, by name. */
	static List<String> disks() {
		String[] names = Stubs.DISK.list();
		List<String> disks = new ArrayList<String>();
		for (int i = 0; names != null && i < names.length; i++)
			if (new File(Stubs.DISK, names[i]).isDirectory())
				disks.add(names[i]);
		Collections.sort(disks);
		return disks;
	}

	/** A disk named as the app names it, /dev/sda1 or sda1; E_PARAM when there is no such disk. */
	static String diskName(String dev) throws Failure {
		String name = dev.substring(dev.lastIndexOf('/') + 1);
		if (!disks().contains(name))
			throw new Failure(E_PARAM);
		return name;
	}

	static JSONObject disk(String disk) throws JSONException {
		File d = new File(Stubs.DISK, disk);
		long total = d.getTotalSpace();
		JSONObject r = new JSONObject();
		r.put("dev", "/dev/" + disk);
		r.put("total", total);
		r.put("free", d.getUsableSpace());
		r.put("used", total - d.getFreeSpace());
		r.put("filesystem", state.filesystems.containsKey(disk) ? state.filesystems.get(disk) : "vfat");
		return r;
	}

	/** The folder of a router path (/sda1/dir, also //sda1/dir/); E_PARAM for a path leaving the disks. */
	static File path(String path) throws Failure {
		File f = Stubs.DISK;
		for (String part : path.split("/")) {
			if (part.equals("") || part.equals("."))
				continue;
			if (part.equals(".."))
				throw new Failure(E_PARAM);
			f = new File(f, part);
		}
		return f;
	}

	/**
	 * Type 0: action 0 makes the folder name in path, action 1 deletes path. Types 2 and 3 announce
	 * a file transfer through the file relay (action 2 the router sends path, action 3 it receives
	 * name); the relay stand-in moves the bytes, this router keeps the announcement.
	 */
	static Object fileAction(JSONObject p) throws JSONException, Failure {
		int type = p.optInt("type", -1);
		int action = p.optInt("action", -1);
		String path = need(p, "path");
		if (type == 0 && action == 0) {
			String name = need(p, "name");
			File dir = new File(path(path), name);
			if (name.contains("/") || name.equals("..") || !dir.isDirectory() && !dir.mkdir())
				throw new Failure(E_PARAM);
			return OK;
		}
		if (type == 0 && action == 1) {
			File f = path(path);
			// a disk itself is not deleted
			if (!f.exists() || f.getParentFile().equals(Stubs.DISK) || f.equals(Stubs.DISK))
				throw new Failure(E_PARAM);
			delete(f);
			return OK;
		}
		if ((type == 2 || type == 3) && (action == 2 || action == 3)) {
			if (action == 2 && !path(path).isFile())
				throw new Failure(E_PARAM);
			state.transfers.add(p);
			return OK;
		}
		throw new Failure(E_PARAM);
	}

	static void delete(File f) {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		f.delete();
	}

	/** Copies the disk src into the folder dest/src on another disk, on a thread of its own. */
	static Object diskCopy(final String src, final String dest) throws Failure {
		final State s = state;
		if (src.equals(dest))
			throw new Failure(E_PARAM);
		if (s.copyStatus == 1)
			throw new Failure(E_BUSY);
		final File from = new File(Stubs.DISK, src);
		s.copyTotal = size(from);
		s.copyDone = 0;
		s.copyStatus = 1;
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					copy(s, from, new File(new File(Stubs.DISK, dest), src));
				} catch (IOException e) {
					// what was copied stays; the copy ends
				}
				synchronized (RouterStub.class) {
					s.copyStatus = 2;
				}
			}
		}, "router-disk-copy");
		t.setDaemon(true);
		t.start();
		return OK;
	}

	static long size(File f) {
		if (f.isFile())
			return f.length();
		long n = 0;
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			n += size(files[i]);
		return n;
	}

	static void copy(State s, File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			String[] names = from.list();
			for (int i = 0; names != null && i < names.length; i++)
				copy(s, new File(from, names[i]), new File(to, names[i]));
			return;
		}
		InputStream in = new FileInputStream(from);
		OutputStream out = new FileOutputStream(to);
		try {
			byte[] buf = new byte[64 * 1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				synchronized (RouterStub.class) {
					s.copyDone += n;
				}
			}
		} finally {
			in.close();
			out.close();
		}
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
