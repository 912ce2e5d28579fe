/*
 * Runs one transfer from the command line against a relay at port 30333, taking its address from
 * the first argument or else loopback. It builds the configs and a JSON connect message, then
 * starts a KIRemoteFileClient thread. join makes main wait for that thread to end, so the printed
 * status, progress and transferred size are final values.
 */
package com.gallatia.tcp.test;

import org.json.JSONException;
import org.json.JSONObject;

public class test {

	public static void main(String[] args) {
		String ip = args.length > 0 ? args[0] : "127.0.0.1"; // the relay's address, given on the command line
		KIFileConfig uploadConfig = KIRemoteFileClient.generate_upload_config(ip,30333, "/tmp/", "test2.log", "d://", "java_test.log");
		KIRemoteFileClient.generate_download_config(ip,30333, "d://", "java_test.log", "/tmp/", "test.log");
		
		JSONObject connectObj = new JSONObject();
		try {
			connectObj.put("sysId", "abcdefg");
			connectObj.put("userId", "aaaaaaaaaa");
			connectObj.put("from", 0);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Only the upload config is given to the client.
		KIRemoteFileClient fc = new KIRemoteFileClient(uploadConfig, 100,connectObj.toString());
		fc.start();
		try {
			fc.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		fc.getTotalSize();
		System.out.println("status -> "+fc.getStatus());
		System.out.println("progress -> "+fc.getProgress());
		System.out.println("transfer -> "+fc.getTransferSize());

		
	}
}
