/*
 * Checks by reflection that every field of each nested R class resolves, through the app's
 * Resources, to a resource with the same package, type and entry name.
 */
package com.ixronix.ul.example.aout.demo;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	/** Every id the given R.java names must be the one aapt assigned to that resource. */
	@Test
	public void everyRIdMatchesTheCompiledResources() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (Field field : type.getDeclaredFields()) {
				// R fields are static, so getInt reads them with a null instance.
				int id = field.getInt(null);
				assertEquals(field.getName(), "com.ixronix.ul.example.aout.demo", res.getResourcePackageName(id));
				assertEquals(field.getName(), type.getSimpleName(), res.getResourceTypeName(id));
				// A resource name containing dots is exposed in R with underscores, so Theme.App
				// must match the field Theme_App.
				assertEquals(type.getSimpleName(), field.getName(), res.getResourceEntryName(id).replace('.', '_'));
			}
		}
	}
}
