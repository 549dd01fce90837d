/*
 * Process-wide static store for vehicle lists, an org-to-parent map and the root org id, filled by
 * the add/put methods and read by tasks such as VehicleYesterdayStatTask. The getters hand back
 * the live lists, so callers share and can change them. The add methods append rather than
 * replace, so loading the same data twice duplicates entries.
 */
package com.belnemex.syn.util;

import com.belnemex.syn.model.VehicleHomePage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cache {
	
	public static List<VehicleHomePage> vehicleCacheList = new ArrayList<VehicleHomePage>();
	public static List<VehicleHomePage> noAddVehicleCacheList = new ArrayList<VehicleHomePage>();
	/**
	 * ConcurrentHashMap rejects null keys, so getParentId(null) throws NullPointerException.
	 */
	public static Map<String, String> orgParentCacheMap = new ConcurrentHashMap<String, String>();
	/**
	 * No method here reads or writes this map; it is reached only as a public field.
	 */
	public static Map<String, VehicleHomePage> didVehicleMap = new ConcurrentHashMap<String, VehicleHomePage>();
	public static String rootOrgId = null;
	
	public static void addAllVehicle(List<VehicleHomePage> vehicleList){
		vehicleCacheList.addAll(vehicleList);
	}
	public static void addAllNoAddVehicle(List<VehicleHomePage> noAddVehicleList){
		noAddVehicleCacheList.addAll(noAddVehicleList);
	}
	
	/**
	 * Merges into the existing map; a repeated org id takes the new parent.
	 */
	public static void putAllOrgParent(Map<String, String> map){
		orgParentCacheMap.putAll(map);
	}

	public static List<VehicleHomePage> getVehicleCacheList() {
		return vehicleCacheList;
	}
	public static List<VehicleHomePage> getNoAddVehicleCacheList() {
		return noAddVehicleCacheList;
	}
	public static String getParentId(String orgId){
		return orgParentCacheMap.get(orgId);
	}
	public static String getRootOrgId() {
		return rootOrgId;
	}
	public static void setRootOrgId(String rootOrgId) {
		Cache.rootOrgId = rootOrgId;
	}
	
}
