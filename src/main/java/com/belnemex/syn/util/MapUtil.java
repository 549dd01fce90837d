/*
 * Reorders a map's entries by descending value into an insertion-ordered copy.
 */
package com.belnemex.syn.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Map工具类
 */
public class MapUtil {

	/**
	 * 按value降序排序
	 */
	public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
		List<Map.Entry<K, V>> list = new ArrayList<Map.Entry<K, V>>(map.entrySet());
		// The arguments are swapped to get descending order; list.sort is stable, so equal values
		// keep the source map's iteration order, and a null value throws.
		list.sort((e1, e2) -> e2.getValue().compareTo(e1.getValue()));
		Map<K, V> result = new LinkedHashMap<K, V>();
		for (Map.Entry<K, V> entry : list) {
			// LinkedHashMap keeps this sorted order when iterated, so {a=1, b=3} becomes {b=3,
			// a=1}.
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}
}
