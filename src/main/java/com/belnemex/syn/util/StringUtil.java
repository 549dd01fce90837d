/*
 * Builds home page chart JSON strings from per-model maps. Three public entry points delegate to
 * one builder, which writes the map keys as typeList and the values as dataList. When asked, it
 * adds a third list, looked up by key from a second map.
 */
package com.belnemex.syn.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sunyu.toolkit.core.JsonKit;

/**
 * 首页统计json组装
 */
public class StringUtil {

	/**
	 * 车型运行里程 {"data":{"typeList":[车型],"dataList":[里程]}}
	 */
	public static String getResultMileageJson(Map<String, Double> sortMap) {
		return getResultJson(sortMap, null, null);
	}

	/**
	 * 车型故障报警 {"data":{"typeList":[车型],"dataList":[报警数],"vehicleList":[车辆数]}}
	 */
	public static String getResultAlarmJson(Map<String, Long> sortMap, Map<String, Integer> vehicleMap) {
		return getResultJson(sortMap, "vehicleList", vehicleMap);
	}

	/**
	 * 车型在线车辆 {"data":{"typeList":[车型],"dataList":[在线数],"addList":[新增数]}}
	 */
	public static String getResultOnlineJson(Map<String, Integer> sortMap, Map<String, Integer> addMap) {
		return getResultJson(sortMap, "addList", addMap);
	}

	private static String getResultJson(Map<String, ? extends Number> sortMap, String otherName,
			Map<String, Integer> otherMap) {
		// The extra list follows sortMap's key order, so the arrays line up by index; a key
		// missing from otherMap adds null.
		List<Integer> otherList = new ArrayList<Integer>();
		if (null != otherMap) {
			for (String modelName : sortMap.keySet()) {
				otherList.add(otherMap.get(modelName));
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("{\"data\":{\"typeList\":");
		// keySet and values iterate in the same order, so typeList and dataList stay aligned; if
		// sortMap comes from MapUtil.sortByValue, that order is descending by value.
		sb.append(JsonKit.toJson(sortMap.keySet()));
		sb.append(",\"dataList\":");
		sb.append(JsonKit.toJson(sortMap.values()));
		// With otherName null, as for mileage, the third key is left out; a name given with a null
		// map yields an empty list.
		if (null != otherName) {
			sb.append(",\"").append(otherName).append("\":");
			sb.append(JsonKit.toJson(otherList));
		}
		sb.append("}}");
		return sb.toString();
	}
}
