package demo.playfile.sdk.util;

/**
 * Where PlayFileService's local HTTP server listens. Files on SMB are opened as
 * http://ip:port/smb=<path>, files on the router from outside as http://remoteIp:remotePort/ki=<path>.
 * The service listens on both addresses (once when they are the same); both are loopback, so the
 * server is reached only from this device.
 */
public class FileUtil {
	public static String ip = "127.0.0.1";
	public static int port = 8089;
	public static String remoteIp = "127.0.0.1";
	public static int remotePort = 8089;
}
