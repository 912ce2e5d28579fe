package com.gallatia.stubs;

import java.io.File;
import java.io.IOException;

/**
 * Starts, once per JVM, the stand-ins that the tests and the start command talk to: the router
 * (a device, not rebuilt: RouterStub), the vendor cloud (CloudStub) and the TCP file relay
 * (FileRelayStub). All listen on loopback only. The router's USB disk is the folder DISK, which
 * Samba (stubs/smb.conf) shares as sda1.
 */
public class Stubs {
	/** The router's address; -Dgallatia.discover.host points discovery at it. */
	public static final String ROUTER_IP = "127.0.0.2";
	/** The cloud's and the relay's address; stubs/hosts maps the cloud's host names to it. */
	public static final String CLOUD_IP = "127.0.0.1";
	/** The folder of the router's disks: one sub-folder a disk, sda1 first. */
	public static final File DISK = new File(System.getProperty("gallatia.disk", "/tmp/gallatia-disk"));

	public static synchronized void startAll() throws IOException {
		new File(DISK, "sda1").mkdirs();
		RouterStub.start();
		CloudStub.start();
		FileRelayStub.start();
	}
}
