package com.evritix.ebike;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** The resources that aapt links keep the ids that the committed R.java gives them. */
public class ResourceIdsTest extends AppHarness {

	@Test
	public void definedResourcesKeepTheirRJavaIds() throws Exception {
		int defined = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field f : type.getFields()) {
				int id = app.getResources().getIdentifier(f.getName(), type.getSimpleName(), app.getPackageName());
				if (id != 0) {
					assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), id);
					defined++;
				}
			}
		}
		assertEquals(190, defined);
	}
}
