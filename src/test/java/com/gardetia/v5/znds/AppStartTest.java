/*
 * Checks that the manifest makes GardetiaApplication the application class. It also checks that
 * every field in the generated R classes resolves to a resource with the same name and type.
 */
package com.gardetia.v5.znds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void appComesUpFromItsManifestWithEveryCommittedResource() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof GardetiaApplication);
		Resources res = app.getResources();
		int count = 0;
		// Each R inner class (layout, string and so on) must match the resource type name the app
		// reports for each of its ids.
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (Field f : type.getFields()) {
				assertEquals(f.getName(), res.getResourceEntryName(f.getInt(null)));
				assertEquals(type.getSimpleName(), res.getResourceTypeName(f.getInt(null)));
				count++;
			}
		}
		// The total of 11 breaks when a resource is added or removed without this count being
		// updated.
		assertEquals(11, count);
	}
}
