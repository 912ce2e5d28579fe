package com.gallatia.sdk.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Copies files between the phone and the router's FTP server. Files and folders are copied;
 * folders with everything under them.
 */
public class FTP {
	private final String hostName;
	private final int serverPort;
	private final String userName;
	private final String password;

	/** The server uploading sends to; null user and password log in anonymously. */
	public FTP(String hostName, int serverPort, String userName, String password) {
		this.hostName = hostName;
		this.serverPort = serverPort;
		this.userName = userName;
		this.password = password;
	}

	/**
	 * Downloads remotePath from the server of url ("ftp://host:port/", user and password in it
	 * if any, else this object's) into the local folder localPath, keeping its name. localPath
	 * may also name the file to write.
	 */
	public void download(String url, String remotePath, String localPath) throws IOException {
		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			throw new IOException("Bad FTP address " + url);
		}
		if (uri.getHost() == null)
			throw new IOException("Bad FTP address " + url);
		String user = userName;
		String pass = password;
		if (uri.getUserInfo() != null) {
			String[] info = uri.getUserInfo().split(":", 2);
			user = info[0];
			pass = info.length > 1 ? info[1] : "";
		}
		FTPClient client = connect(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 21, user, pass);
		try {
			File local = new File(localPath);
			String name = remotePath;
			while (name.endsWith("/") && name.length() > 1)
				name = name.substring(0, name.length() - 1);
			name = name.substring(name.lastIndexOf('/') + 1);
			if (local.isDirectory())
				local = new File(local, name);
			get(client, remotePath, local);
		} finally {
			close(client);
		}
	}

	/**
	 * Uploads the file (or folder) into the server folder remotePath, keeping its name.
	 */
	public Result uploading(File localFile, String remotePath) throws IOException {
		if (localFile == null || !localFile.exists())
			return new Result(false);
		FTPClient client = connect(hostName, serverPort, userName, password);
		try {
			String dir = remotePath == null ? "" : remotePath;
			if (dir.length() > 0 && !dir.endsWith("/"))
				dir = dir + "/";
			return new Result(put(client, localFile, dir + localFile.getName()));
		} finally {
			close(client);
		}
	}

	private FTPClient connect(String host, int port, String user, String pass) throws IOException {
		FTPClient client = new FTPClient();
		client.setControlEncoding("UTF-8");
		client.setConnectTimeout(10000);
		client.connect(host, port);
		if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
			close(client);
			throw new IOException("FTP server refused connection: " + client.getReplyString());
		}
		boolean logged;
		if (user != null && pass != null)
			logged = client.login(user, pass);
		else
			logged = client.login("anonymous", "anonymous");
		if (!logged) {
			close(client);
			throw new IOException("FTP login failed: " + client.getReplyString());
		}
		client.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
		client.enterLocalPassiveMode();
		return client;
	}

	/** Copies the remote file or folder remote to local. */
	private void get(FTPClient client, String remote, File local) throws IOException {
		String cwd = client.printWorkingDirectory();
		boolean isDir = client.changeWorkingDirectory(remote);
		if (cwd != null)
			client.changeWorkingDirectory(cwd);
		if (isDir) {
			if (!local.isDirectory() && !local.mkdirs())
				throw new IOException("Cannot make " + local);
			String base = remote.endsWith("/") ? remote : remote + "/";
			for (FTPFile f : client.listFiles(base)) {
				if (f == null || ".".equals(f.getName()) || "..".equals(f.getName()))
					continue;
				get(client, base + f.getName(), new File(local, f.getName()));
			}
			return;
		}
		OutputStream out = new BufferedOutputStream(new FileOutputStream(local));
		boolean ok;
		try {
			ok = client.retrieveFile(remote, out);
		} finally {
			out.close();
		}
		if (!ok) {
			local.delete();
			throw new IOException("FTP download of " + remote + " failed: " + client.getReplyString());
		}
	}

	/** Copies the local file or folder to the server path remote; false when the server refused. */
	private boolean put(FTPClient client, File local, String remote) throws IOException {
		if (local.isDirectory()) {
			// A folder that is already there is fine.
			client.makeDirectory(remote);
			File[] files = local.listFiles();
			if (files == null)
				return false;
			boolean ok = true;
			for (File f : files) {
				ok &= put(client, f, remote + "/" + f.getName());
			}
			return ok;
		}
		InputStream in = new BufferedInputStream(new FileInputStream(local));
		try {
			return client.storeFile(remote, in);
		} finally {
			in.close();
		}
	}

	private static void close(FTPClient client) {
		if (!client.isConnected())
			return;
		try {
			client.logout();
		} catch (IOException e) {
			// The connection is closed below anyway.
		}
		try {
			client.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
