/*
 * Checks that PropertiesUtil.PROPERTIES reads two shipped settings, one as a string and one as an
 * int.
 */
package com.belnemex.syn.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PropertiesUtilTest {

	@Test
	public void readsShippedSettings() {
		assertEquals("600000", PropertiesUtil.PROPERTIES.getStringValue("onlineTime"));
		assertEquals(3, PropertiesUtil.PROPERTIES.getIntValue("queryCommandInterval"));
	}
}
