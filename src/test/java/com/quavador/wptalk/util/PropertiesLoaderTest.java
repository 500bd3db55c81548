package com.quavador.wptalk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PropertiesLoaderTest {

	@Test
	public void loadsByNameAndGivesEmptyForMissing() {
		// a name without a leading slash is found beside the class
		assertEquals("WPTalk", PropertiesLoader.loadProperties("sample.properties").getProperty("name"));
		assertTrue(PropertiesLoader.loadProperties("missing.properties").isEmpty());
	}
}
