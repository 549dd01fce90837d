/*
 * Holds one node of a location tally: a label, an integer count and a list of child nodes of the
 * same type, so entries can nest into a tree and be serialized.
 */
package com.belnemex.syn.model;

import java.io.Serializable;
import java.util.List;

/**
 * @Class: LocationStat.java  
 * @Description: 车辆位置分布统计(省/市)
 */
public class LocationStat implements Serializable{
	private static final long serialVersionUID = -6612408337145580236L;

	private String name;
	private int value;
	/**
	 * Nested entries, null until set, so code walking the tree must check before iterating.
	 */
	private List<LocationStat> child;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getValue() {
		return value;
	}
	public void setValue(int value) {
		this.value = value;
	}
	public List<LocationStat> getChild() {
		return child;
	}
	public void setChild(List<LocationStat> child) {
		this.child = child;
	}
}
