/*
 * Maps file names to a FILE_TYPE category by their last extension, categories to a wildcard MIME
 * pattern, and login error codes to message text. Each of the three static maps is filled on the
 * first lookup that finds it empty, so callers need no setup call. The first two lookups can be
 * chained: a name's category from get_file_type feeds get_applicaton.
 */
package com.gallatia.sdk.util;

import java.util.HashMap;
import java.util.Map;

public class Mime_type {
	/**
	 * Keys are lower-case extensions with their leading dot, such as ".pdf"; get_file_type
	 * lower-cases its lookup key to match them.
	 */
	static Map<String, FILE_TYPE> mime_map = new HashMap<String, FILE_TYPE>();
	static Map<String, String> error_map = new HashMap<String, String>();
	/**
	 * DIR and TMP_FILE get no entry here, so get_applicaton returns null for them.
	 */
	static Map<FILE_TYPE, String> app_map = new HashMap<FILE_TYPE, String>();
	
	private static void init_app_map(){
		app_map.put(FILE_TYPE.APPLICATION_FILE, "application/*");
		app_map.put(FILE_TYPE.TEXT_FILE, "text/*");
		app_map.put(FILE_TYPE.AUDIO_FILE, "audio/*");
		app_map.put(FILE_TYPE.IMG_FILE, "image/*");
		app_map.put(FILE_TYPE.MEDIA_FILE, "video/*");
		// Unknown files fall back to the same broad pattern as applications.
		app_map.put(FILE_TYPE.UNKONW_FILE, "application/*");
	}
	
	/**
	 * Every key must be lower case, because lookups are lower-cased and an upper-case key here
	 * could never match.
	 */
	private static void init() {
		mime_map.put(".doc", FILE_TYPE.APPLICATION_FILE);
		mime_map.put(".apk", FILE_TYPE.APPLICATION_FILE);
		mime_map.put(".bin", FILE_TYPE.APPLICATION_FILE);
		mime_map.put(".class", FILE_TYPE.APPLICATION_FILE);
		mime_map.put(".docx", FILE_TYPE.APPLICATION_FILE);
		mime_map.put(".xls", FILE_TYPE.APPLICATION_FILE);
		mime_map.put(".xlsx", FILE_TYPE.APPLICATION_FILE);
		mime_map.put(".gtar", FILE_TYPE.APPLICATION_FILE);
		mime_map.put(".gz", FILE_TYPE.APPLICATION_FILE);
		mime_map.put(".jar", FILE_TYPE.APPLICATION_FILE);
		mime_map.put(".js", FILE_TYPE.APPLICATION_FILE);
		mime_map.put(".mpc", FILE_TYPE.APPLICATION_FILE);
		mime_map.put(".msg", FILE_TYPE.APPLICATION_FILE);
		mime_map.put(".pdf", FILE_TYPE.APPLICATION_FILE);
		mime_map.put(".pps", FILE_TYPE.APPLICATION_FILE);
		mime_map.put(".ppt", FILE_TYPE.APPLICATION_FILE);
		mime_map.put(".pptx", FILE_TYPE.APPLICATION_FILE);
		mime_map.put(".tar", FILE_TYPE.APPLICATION_FILE);
		mime_map.put(".tgz", FILE_TYPE.APPLICATION_FILE);
		mime_map.put(".wps", FILE_TYPE.APPLICATION_FILE);
		mime_map.put(".z", FILE_TYPE.APPLICATION_FILE);
		mime_map.put(".zip", FILE_TYPE.APPLICATION_FILE);
		mime_map.put(".txt", FILE_TYPE.TEXT_FILE);
		mime_map.put(".c", FILE_TYPE.TEXT_FILE);
		mime_map.put(".conf", FILE_TYPE.TEXT_FILE);
		mime_map.put(".cpp", FILE_TYPE.TEXT_FILE);
		mime_map.put(".h", FILE_TYPE.TEXT_FILE);
		mime_map.put(".htm", FILE_TYPE.TEXT_FILE);
		mime_map.put(".html", FILE_TYPE.TEXT_FILE);
		mime_map.put(".java", FILE_TYPE.TEXT_FILE);
		mime_map.put(".log", FILE_TYPE.TEXT_FILE);
		mime_map.put(".prop", FILE_TYPE.TEXT_FILE);
		mime_map.put(".rc", FILE_TYPE.TEXT_FILE);
		mime_map.put(".sh", FILE_TYPE.TEXT_FILE);
		mime_map.put(".xml", FILE_TYPE.TEXT_FILE);
		// Audio
		mime_map.put(".mp3", FILE_TYPE.AUDIO_FILE);
		mime_map.put(".m3u", FILE_TYPE.AUDIO_FILE);
		mime_map.put(".m4a", FILE_TYPE.AUDIO_FILE);
		mime_map.put(".m4b", FILE_TYPE.AUDIO_FILE);
		mime_map.put(".m4p", FILE_TYPE.AUDIO_FILE);
		mime_map.put(".mp2", FILE_TYPE.AUDIO_FILE);
		mime_map.put(".mpga", FILE_TYPE.AUDIO_FILE);
		mime_map.put(".ogg", FILE_TYPE.AUDIO_FILE);
		mime_map.put(".wav", FILE_TYPE.AUDIO_FILE);
		mime_map.put(".wma", FILE_TYPE.AUDIO_FILE);

		// video
		mime_map.put(".wmv", FILE_TYPE.MEDIA_FILE);
		mime_map.put(".3gp", FILE_TYPE.MEDIA_FILE);
		mime_map.put(".asf", FILE_TYPE.MEDIA_FILE);
		mime_map.put(".avi", FILE_TYPE.MEDIA_FILE);
		mime_map.put(".m4u", FILE_TYPE.MEDIA_FILE);
		mime_map.put(".m4v", FILE_TYPE.MEDIA_FILE);
		// .mov, .mp4, .mkv, .mpe , .mpeg, .mpg, .mpg4, .rmvb, .flv
		mime_map.put(".mov", FILE_TYPE.MEDIA_FILE);
		mime_map.put(".mp4", FILE_TYPE.MEDIA_FILE);
		mime_map.put(".mkv", FILE_TYPE.MEDIA_FILE);
		mime_map.put(".mpe", FILE_TYPE.MEDIA_FILE);
		mime_map.put(".mpeg", FILE_TYPE.MEDIA_FILE);
		mime_map.put(".mpg", FILE_TYPE.MEDIA_FILE);
		mime_map.put(".mpg4", FILE_TYPE.MEDIA_FILE);
		mime_map.put(".rmvb", FILE_TYPE.MEDIA_FILE);
		mime_map.put(".flv", FILE_TYPE.MEDIA_FILE);

		// img
		mime_map.put(".bmp", FILE_TYPE.IMG_FILE);
		mime_map.put(".gif", FILE_TYPE.IMG_FILE);
		mime_map.put(".jpeg", FILE_TYPE.IMG_FILE);
		mime_map.put(".jpg", FILE_TYPE.IMG_FILE);
		mime_map.put(".png", FILE_TYPE.IMG_FILE);
	}

	public static FILE_TYPE get_file_type(String file) {
		FILE_TYPE type = null;
		// A dot at index 0, as in ".bashrc", or no dot at all counts as no extension, so such
		// names are UNKONW_FILE without touching the map.
		if (null != file && file.lastIndexOf(".") > 0) {
			if (null == mime_map || mime_map.isEmpty()) {
				init();
			}
			// Only the text from the last dot is used: "Backup.TAR.GZ" looks up ".gz" and yields
			// APPLICATION_FILE.
			type = mime_map.get(file.substring(file.lastIndexOf(".")).toLowerCase());
			// Extensions missing from the table, such as ".webp", also fall back to UNKONW_FILE,
			// so this method never returns null.
			if (null == type) {
				type = FILE_TYPE.UNKONW_FILE;
			}
		} else {
			type = FILE_TYPE.UNKONW_FILE;
		}
		return type;
	}
	
	public static String get_applicaton(FILE_TYPE file){
		if(null == app_map|| app_map.isEmpty()){
			init_app_map();
		}
		
		return app_map.get(file);
	}

	private static void init_error_map(){
		error_map.put("203", "登录已失效，请重新登录");
	}

	/**
	 * Text shown for an error code of the router's login reply; a code with no entry is named in
	 * a general login failure message.
	 */
	public static String get_error(String error){
		if(null == error_map|| error_map.isEmpty()){
			init_error_map();
		}
		// A null code is looked up like any other and, having no entry, yields the general message
		// ending in "null".
		String text = error_map.get(error);
		if(null == text){
			text = "登录失败，错误码：" + error;
		}
		return text;
	}

}
