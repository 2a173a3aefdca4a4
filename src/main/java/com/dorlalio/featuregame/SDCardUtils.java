package com.dorlalio.featuregame;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SDCardUtils {
	/**
	 * Relative paths passed to the methods below are appended directly to this value, so it must
	 * end with a slash. setSDCARD() replaces it.
	 */
	private static String SDCARD_DIR = "/sdcard/.chm/";
	private static final String NOMEDIA_FILE = ".nomedia";
	public static void setSDCARD(String sdcards) {
		SDCARD_DIR = sdcards;
	}
	
	public static String getSDCARDString() {
		return SDCARD_DIR;
	}
	
	/**
	 * \brief	Test has sdcard or not
	 */
	public static boolean hasSDCard() {
		String status = Environment.getExternalStorageState();
		if ( status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * \brief	Test has dic or not, dir = SDCARD_DIR
	 */
	public static boolean hasDIR() {
		File f = new File(SDCARD_DIR);
		return f.exists();
	}
	
	public static boolean hasNoMedia() {
		File f = new File(SDCARD_DIR + NOMEDIA_FILE);
		return f.exists();
	}
	
	/**
	 * \brief	create a dic
	 */
	public static boolean createDIR() {
		if ( !hasNoMedia() ) {
			File f = new File(SDCARD_DIR);
			try {
				f.mkdirs();
				try {
					f = new File(SDCARD_DIR + NOMEDIA_FILE);
					f.createNewFile();
				} catch (Exception  e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * \brief	Test the file is exits or not
	 * @param filename
	 * @return	true: the file is exits
	 * 			false: the file is not exits
	 */
	public static boolean checkFileExits(String filename) {
		File file = new File(SDCARD_DIR + filename);
		return file.exists();
	}
	
	public static byte[] getFile(String filename) throws Exception {
		createDIR();
		InputStream reader = new FileInputStream(SDCARD_DIR + filename);
		try {
			// This assumes available() reports the whole file size and that one read() fills the
			// buffer.
			byte[] b = new byte[reader.available()];
			reader.read(b);
			return b;
		} finally {
			reader.close();
		}
	}
	
	/**
	 * \brief	need to check the filename is exits or not.
	 * @param filename
	 * @param b
	 */
	public static void saveFile(String filename, byte[] b) throws Exception {
		createDIR();
		OutputStream writer = new FileOutputStream(SDCARD_DIR + filename);
		try {
			writer.write(b);
		} finally {
			writer.close();
		}
	}
}
