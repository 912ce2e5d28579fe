/*
 * Keeps one in-memory key/value set backed by a properties file on external storage. loadConfig
 * creates the folder and an empty file when they are missing, then reads the file into the shared
 * set. getConfig and SaveConfig each call loadConfig first whenever isLoaded is false. SaveConfig
 * updates the shared set and rewrites every key to the file, so values persist between runs.
 */
package com.gallatia.sdk.fileTask;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class KIConfig {
	
	@SuppressLint("SdCardPath")
	public static final String ConfigFolder =  Environment.getExternalStorageDirectory().getPath()+"/com.gallatia.data/data/properties/";
	public static final String ConfigFilePath = ConfigFolder+ "KIConfig.properites";
	private static Properties properties = new Properties();
	static boolean isLoaded = false;

	/**
	 * Any exception returns false and leaves isLoaded false, so the next getConfig or SaveConfig
	 * tries the load again.
	 */
	public static boolean loadConfig() {
		try {
			File dir = new File(ConfigFolder);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			
			File file = new File(ConfigFilePath);
			if (!file.exists())
				file.createNewFile();
			FileInputStream ins = new FileInputStream(ConfigFilePath);
			properties.load(ins);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		isLoaded = true;
		return true;
	}

	public static String getConfig(String key) {
		if (!isLoaded) {
			loadConfig();
		}
		// Returns null for an absent key, including after a failed load.
		return (String) properties.get(key);
	}

	public static void SaveConfig(String key, String value) {
		if (!isLoaded) {
			loadConfig();
		}
		
		FileOutputStream fos = null;
		try {
			// append is false, so the file is truncated before all the keys are written again.
			fos = new FileOutputStream(ConfigFilePath, false);
			Properties properties = KIConfig.properties;
			File file = new File(ConfigFilePath);
			if (!file.exists())
				file.createNewFile();

			// The key goes into the shared set before store runs, so getConfig sees the new value
			// even if the write then throws.
			properties.setProperty(key, value);
			properties.store(fos, null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
