/*
 * Resolves an Android resource id at runtime by reading a static field of the host package's
 * generated R inner class, such as R$layout. Returns 0 when the class or field is missing.
 */
package com.dorlalio.featuregame;

import android.util.Log;

public class ResourceFileManager {

	public static int getResourceId(String packageName, String category, String fileName) {
		
		int resourceId = 0;
		try {
			Log.w("FeatureSdk","getResourceId: packageName: "+packageName+" category: "+category+" fileName: "+fileName);
			Class tempClass = Class.forName(packageName + ".R$" + category);
			resourceId = tempClass.getField(fileName).getInt(tempClass);
		} catch (Exception e) {
			e.printStackTrace();
			resourceId = 0;
		}
		
		return resourceId;
	}

}
