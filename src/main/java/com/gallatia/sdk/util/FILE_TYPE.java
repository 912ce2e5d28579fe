package com.gallatia.sdk.util;

/**
 * DIR and TMP_FILE have no app_map entry, so get_applicaton returns null for them.
 */
public enum FILE_TYPE{
		/**应用软件*/
		APPLICATION_FILE,
		/**文本文件*/
		TEXT_FILE,
		/**多媒体文件*/
		MEDIA_FILE, 
		/**音频文件*/
		AUDIO_FILE, 
		/**图片文件*/
		IMG_FILE, 
		/**未知文件*/
		UNKONW_FILE,
		DIR,
		TMP_FILE,
}
