package com.gallatia.base;

/**
 * Held by FileProgressAdapter; the pictures themselves are loaded by com.gallatia.sdk.util.ImageLoader.
 */
public class ImageLoader {
}
