/*
 * Checks that getResourceId finds an id by package, type and name, matching the generated R
 * constants, and gives 0 when the name or the whole package is unknown.
 */
package com.dorlalio.featuregame;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceFileManagerTest {

	@Test
	public void findsIdsInThePackagesRClassAndZeroForWhatIsMissing() {
		assertEquals(R.layout.hm_featrueview_layout, ResourceFileManager.getResourceId("com.dorlalio.featuregame", "layout", "hm_featrueview_layout"));
		assertEquals(R.id.feature_text, ResourceFileManager.getResourceId("com.dorlalio.featuregame", "id", "feature_text"));
		assertEquals(0, ResourceFileManager.getResourceId("com.dorlalio.featuregame", "id", "no_such_view"));
		// A package with no R class gives 0 rather than an exception.
		assertEquals(0, ResourceFileManager.getResourceId("no.such.app", "id", "feature_text"));
	}
}
