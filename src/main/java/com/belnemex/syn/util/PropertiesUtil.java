/*
 * Single-instance enum holding a static cache of configuration properties. The first
 * getStringValue call on an empty cache loads system.properties from the classpath, and the int
 * and boolean getters parse that string.
 */
package com.belnemex.syn.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * 配置工具类
 **/
public enum PropertiesUtil {
	PROPERTIES;
	/**
	 * Static and shared by all callers; read merges keys into it, so a later read of another file
	 * overwrites same-named keys.
	 */
	private final static Map<String, String> cacheMap = new HashMap<String, String>();

	public void read(String path) {
		Properties p = new Properties();
		// The try-with-resources closes the stream; an IOException is printed and the cache is
		// left as it was.
		try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)) {
			p.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Iterator<String> it = p.stringPropertyNames().iterator();
		String key = "";
		while (it.hasNext()) {
			key = it.next();
			cacheMap.put(key, p.getProperty(key));
		}
	}

	/**
	 * 读取属性配置文件
	 * 
	 * @param key
	 * @return String 返回属性值
	 */
	public String getStringValue(String key) {
		// If loading adds no entries, the load is attempted again on every call.
		if (cacheMap.size() == 0) {
			read("system.properties");
		}
		return cacheMap.get(key);
	}

	/**
	 * 读取属性配置文件 返回int类型
	 **/
	public int getIntValue(String key) {
		// A missing key passes null to parseInt, which throws NumberFormatException, as does any
		// non-numeric value.
		return Integer.parseInt(getStringValue(key));
	}

	public boolean getBooleanValue(String key) {
		// Returns false for a missing key or for any value other than "true", ignoring case.
		return Boolean.parseBoolean(getStringValue(key));
	}

	public static void main(String[] args) {
		String value = PropertiesUtil.PROPERTIES.getStringValue("onlineTime");
		System.out.println(value);
	}
}
