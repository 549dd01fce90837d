/*
 * Serializable chart series for location spread: a name, an open map of style settings and a list
 * of LocationStat nodes, each of which can nest children.
 */
package com.belnemex.syn.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * @Class: VehicleLocation.java  
 * @Description: 车辆位置分布图数据(车型)
 */
public class VehicleLocation implements Serializable{
	private static final long serialVersionUID = 3391207514867760581L;

	private String name;
	/**
	 * Untyped map, so any key and value pass through unchecked, and a null map stays null.
	 */
	private Map<String, Object> itemStyle;
	private List<LocationStat> data;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Map<String, Object> getItemStyle() {
		return itemStyle;
	}
	public void setItemStyle(Map<String, Object> itemStyle) {
		this.itemStyle = itemStyle;
	}
	public List<LocationStat> getData() {
		return data;
	}
	public void setData(List<LocationStat> data) {
		this.data = data;
	}
}
