/*
 * Keeps one static Properties table backed by a properties file under the external storage
 * directory. loadConfig creates the folder and the file when they are absent, then reads the file
 * into the table. getConfig and SaveConfig call loadConfig first if nothing has loaded yet, so
 * callers need no setup. SaveConfig changes one key and rewrites the whole file from the in-memory
 * table.
 */
package com.gallatia.fileTaskManager;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class KIConfig {
	
	
	@SuppressLint("SdCardPath") static public final String ConfigFolder =Environment.
			getExternalStorageDirectory().getPath()+"/com.gallatia.data/data/properties/";
	
	static public final String ConfigFilePath = ConfigFolder+"KIConfig.properites";
	/**
	 * Shared by all callers; holds every key read from the file plus any keys set since.
	 */
	static private Properties properties = new Properties();
	/**
	 * Set only after a successful load, so a failed load leaves it false and the next get or save
	 * tries again.
	 */
	static boolean isLoaded = false;
	
	public static boolean loadConfig()
	{
		try {
			File configFolder = new File(ConfigFolder);
			if (!configFolder.exists())
			{
				configFolder.mkdirs();
			}
			File configPath = new File(ConfigFilePath);
			if (!configPath.exists())
			{
				// An empty file loads as an empty table, so the first run reads without error.
				configPath.createNewFile();
			}
			
			FileInputStream fileInputStream = new FileInputStream(ConfigFilePath);
			
			properties.load(fileInputStream);
			
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
			
		}
		isLoaded = true;
		
		return true;
	}
	
	
	
	
	public static String getConfig(String key)
	{
		if (!isLoaded)
			loadConfig();
	
		// Null when the key is absent from the table.
		return (String) properties.get(key);
	}
	
	/**
	 * Sets the key in the loaded properties and writes them all back. I/O errors are printed, not
	 * thrown.
	 */
	public static void SaveConfig(String key,String value){
		if (!isLoaded)
			loadConfig();
		
		FileOutputStream outputFile = null;  
		try 
		{
			outputFile = new FileOutputStream(ConfigFilePath, false);// 如果为false那么会覆盖其他的内容。
			Properties properties = KIConfig.properties;
			
			File configPath = new File(ConfigFilePath);
			if (!configPath.exists())
			{
				configPath.createNewFile();
			}
			
			properties.setProperty(key, value);
			properties.store(outputFile, null);  
			
			
		}catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}finally {
			 try {
				 if (outputFile != null) {
					 outputFile.close();
				 }
			 }
			 catch (IOException e) {
				 e.printStackTrace();
			 }
			 
		 }
	}
	
	
}
