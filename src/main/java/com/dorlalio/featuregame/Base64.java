package com.dorlalio.featuregame;

/**
 * Encodes the icon cache file names: URL-safe Base64 on one line, so the result holds no '/'.
 */
public class Base64 {

	public static byte[] encode(byte[] data) {
		// The URL alphabet uses '-' and '_' for '+' and '/', and keeps '=' padding.
		return java.util.Base64.getUrlEncoder().encode(data);
	}

}
