/*
 * Eight constants sorting files, directories and temporary files by kind.
 */
package com.gallatia.utils;

public enum FILE_TYPE {
    APPLICATION_FILE,
    TEXT_FILE,
    MEDIA_FILE,
    AUDIO_FILE,
    IMG_FILE,
    UNKONW_FILE,
    DIR,
    TMP_FILE,
}
