package com.gallatia.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.gallatia.RemoteMode;
import com.gallatia.TestUtil;
import com.gallatia.router.services.KIRouterService;
import com.gallatia.sdk.router.RouterServiceImpl;
import com.gallatia.stubs.RouterStub;
import com.gallatia.stubs.Stubs;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 10 and 33 underneath the screens: the router clients, directly and through the cloud's relay. */
@RunWith(RobolectricTestRunner.class)
public class RouterClientTest {

	@Test
	public void theRemoteServiceUsesTheCloudSessionAndItsClientStillReachesTheRouterDirectly() throws Exception {
		// The cloud login fills "lan_session" with the userId, sysid, r_session and sessionid that
		// setRouterToWan takes below.
		RemoteMode.login("13800000010");
		SharedPreferences lan = TestUtil.app().getSharedPreferences("lan_session", Context.MODE_PRIVATE);
		String rSession = lan.getString("r_session", "");
		KIRouterService.setRouterToWan(Stubs.ROUTER_IP, lan.getString("userId", ""), lan.getString("sysid", ""),
				rSession, lan.getString("sessionid", ""));
		RouterServiceImpl remote = (RouterServiceImpl) KIRouterService.getRouterService();
		// The wifi answer asked through the relay carries the router state's SSID.
		assertEquals(RouterStub.state().ssid, remote.router_wifi_info(rSession).getJSONObject("result").getString("ssid"));

		// the same client, asked without the relay afterwards, goes to the router again
		JSONObject login = new RouterServiceImpl(remote.getNetService()).router_login("gallatia", RouterStub.state().password);
		// The r_session from this direct login is one of those the router now holds.
		assertTrue(RouterStub.state().sessions.contains(login.getJSONObject("result").getString("r_session")));
	}

	@Test
	public void diskInfoAndFormatAskForThemselves() throws Exception {
		TestUtil.lan();
		// The r_session of a LAN login, as the main screen's intent carries it.
		String rSession = TestUtil.lanMain().getStringExtra("r_session");
		RouterServiceImpl rs = new RouterServiceImpl(new RouterNetServiceHttpImpl(Stubs.ROUTER_IP + "/gallatia.cgi"));
		// A disk sdz1 with one folder, so the format has something to clear; finally removes both
		// even when an assertion fails.
		File disk = new File(Stubs.DISK, "sdz1");
		new File(disk, "old").mkdirs();
		try {
			assertEquals("/dev/sdz1", rs.router_disk_info(rSession, "/dev/sdz1").getJSONObject("result").getString("dev"));
			// isNull("error") holds when the answer has no "error" key or a JSON null there.
			assertTrue(rs.router_disk_format(rSession, "/dev/sdz1").isNull("error"));
			// The formatted disk's directory is left empty.
			assertEquals(0, disk.list().length);
		} finally {
			new File(disk, "old").delete();
			disk.delete();
		}
	}

	/** Answers one connection on 127.0.0.1:8080, where the TCP clients reach the router, with reply. */
	static void answerOnce(final ServerSocket router, final String reply) {
		// Each call serves a single accept on its own thread, so it is called again before the
		// second client connects.
		new Thread(() -> {
			try (Socket s = router.accept()) {
				// One read of up to 4096 bytes, not parsed, then the reply; closing the socket at
				// the end of try marks the reply's end.
				s.getInputStream().read(new byte[4096]);
				s.getOutputStream().write(reply.getBytes("UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}

	@Test
	public void theTcpClientsReadTheWholeReplyAndAFailedConnectionGivesNone() throws Exception {
		// "%6000s" left-pads "x" to 6000 characters, so the reply is longer than one 4096-byte
		// read and must be read whole.
		String reply = new JSONObject().put("id", "1").put("result", String.format("%6000s", "x")).toString();
		try (ServerSocket router = new ServerSocket(8080, 1, InetAddress.getByName("127.0.0.1"))) {
			answerOnce(router, reply);
			// Both TCP client classes, the sdk one and the router one, get the same whole reply.
			assertEquals(reply, new com.gallatia.sdk.router.RouterNetServiceTcpImpl().socket_send("{\"id\":\"1\"}"));
			answerOnce(router, reply);
			assertEquals(reply, new RouterNetServiceTcpImpl().socket_send("{\"id\":\"1\"}"));
		}
		// The server socket is closed by now, so the connection fails and json_rpc_call returns
		// null.
		assertNull(new RouterNetServiceTcpImpl().json_rpc_call(new JSONObject().put("id", "1")));
	}
}
