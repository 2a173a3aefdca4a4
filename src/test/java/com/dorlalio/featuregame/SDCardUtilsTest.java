/*
 * Tests SDCardUtils' file cache in a folder named by setSDCARD, and hasSDCard against the external
 * storage state.
 */
package com.dorlalio.featuregame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SDCardUtilsTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder(new File("target"));

	@Test
	public void savedFilesComeBackFromTheFolderThatSetSDCARDNames() throws Exception {
		// The trailing slash matters: getSDCARDString returns the string exactly as given.
		String dir = temp.getRoot() + "/icons/";
		SDCardUtils.setSDCARD(dir);
		assertEquals(dir, SDCardUtils.getSDCARDString());
		// The folder does not exist until the first save, which creates it along with a .nomedia
		// file.
		assertFalse(SDCardUtils.hasDIR());
		assertFalse(SDCardUtils.checkFileExits("a"));
		SDCardUtils.saveFile("a", new byte[] {1, 2, 3});
		assertTrue(SDCardUtils.hasDIR());
		assertTrue(new File(dir, ".nomedia").isFile());
		assertTrue(SDCardUtils.hasNoMedia());
		assertTrue(SDCardUtils.checkFileExits("a"));
		// The bytes come back as saved, read by the same short name.
		assertArrayEquals(new byte[] {1, 2, 3}, SDCardUtils.getFile("a"));
	}

	@Test
	public void hasSDCardFollowsTheStorageState() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(SDCardUtils.hasSDCard());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// hasSDCard follows the state as it changes rather than a value read once.
		assertFalse(SDCardUtils.hasSDCard());
	}
}
