/*
 * Builds per-organization vehicle location distributions grouped by model, province and city. It
 * publishes them to Redis as chart JSON and replaces the per-vehicle location rows in MySQL.
 * execute fetches vehicles from BigDataApiService with the shard size and address URL given to the
 * constructor, and rolls each vehicle up into its organization and every ancestor. For each
 * organization, getModelLocationMap counts vehicles per model, province and city, and
 * getVehicleLocationList turns those counts into chart series. getModelLocationMap also sets
 * province and city on the shared vehicle objects before the detail rows are inserted.
 */
package com.belnemex.syn.task;

import com.belnemex.syn.model.LocationStat;
import com.belnemex.syn.model.VehicleHomePage;
import com.belnemex.syn.model.VehicleLocation;
import com.belnemex.syn.service.BigDataApiService;
import com.belnemex.syn.service.MySqlService;
import com.belnemex.syn.service.RedisService;
import com.belnemex.syn.util.Cache;
import com.belnemex.syn.util.TaskAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sunyu.toolkit.core.JsonKit;

/**
 * 首页车辆位置分布图像同步任务
 */
public class VehicleLocationStatTask  extends TaskAdapter {
	
	private static final Logger logger = LoggerFactory.getLogger(VehicleLocationStatTask.class);
		
	private int dataShardSize;
	
	private String addressUrl;
	
	private MySqlService mySqlService;
		
	/**
	 * mySqlService must be non-null, since execute calls it whenever any vehicle is fetched.
	 */
	public VehicleLocationStatTask(final int dataShardSize,final String addressUrl,final MySqlService mySqlService) {
		super();
		this.dataShardSize = dataShardSize;
		this.addressUrl = addressUrl;
		this.mySqlService = mySqlService;
	}
	
	@Override
	public void execute() {
		long start = System.currentTimeMillis();
		Map<String, String> resultLocationMap = new HashMap<String, String>();
		// Collects only vehicles whose address holds a comma after its first character, for the
		// MySQL insert.
		List<VehicleHomePage> detail = new ArrayList<VehicleHomePage>();
		try {
			List<VehicleHomePage> vehicleList = BigDataApiService.getVehicleLocation(this.dataShardSize,this.addressUrl);
			if (vehicleList.size() > 0) {
				Map<String, List<VehicleHomePage>> tempMap = new HashMap<String, List<VehicleHomePage>>();
				for (int i = 0; i < vehicleList.size(); i++) {
					VehicleHomePage vehicle = vehicleList.get(i);
					getOrgVehicleFlag(vehicle.getOrgId(), vehicle, tempMap);
				}
				for(Map.Entry<String, List<VehicleHomePage>> map:tempMap.entrySet()) {
					List<VehicleHomePage> list = map.getValue();
					Map<String, Map<String, Map<String, Integer>>> modelLocationMap = getModelLocationMap(list);
					List<VehicleLocation> locationList = getVehicleLocationList(modelLocationMap);			
					
					// typeList holds the model names in the same order as dataList, because both
					// are read from locationList.
					String[] typeArray = new String[locationList.size()];
					for(int i=0;i<locationList.size();i++)
					{
						typeArray[i] = locationList.get(i).getName();
					}
					// The outer JSON wrapper is built by hand around the JsonKit output for the
					// two arrays.
					StringBuffer sb = new StringBuffer();
					sb.append("{\"data\":{\"typeList\":");
					sb.append(JsonKit.toJson(typeArray));
					sb.append(",\"dataList\":");
					sb.append(JsonKit.toJson(locationList));
					sb.append("}}");
				
					resultLocationMap.put(map.getKey(), sb.toString());
				}
				// Redis is updated before the table is cleared; if the delete or the insert
				// throws, Redis already holds the new data while the table may be left empty.
				RedisService.synVehicleLocation(resultLocationMap);
				//先删除数据
				this.mySqlService.deleteTableData("tb_vehicle_location");
				// Uses the same address test as getModelLocationMap, and every vehicle passed
				// through at least its own organization's list, so each inserted vehicle already
				// has province and city set.
				vehicleList.forEach(v -> {
					if(null != v.getAddress() && v.getAddress().indexOf(",") > 0)detail.add(v);
				});
				//保存车辆位置数据
				this.mySqlService.batchInsertLocationDetail(detail);
			}
			long end = System.currentTimeMillis();
			logger.info("--VehicleLocationStatTask--首页车辆位置分布同步任务,处理数据:[{}]条, 耗时[{}]ms", resultLocationMap.size(),end-start);
		} catch (Exception e) {
			logger.error("首页车辆位置分布同步任务执行异常:" + e.getMessage(), e);
		}
	}

	/**
	 * 获取车型省市分组统计对象
	 * @param list
	 * @return
	 */
	private Map<String, Map<String, Map<String, Integer>>> getModelLocationMap(List<VehicleHomePage> list) {
		Map<String, Map<String, Map<String, Integer>>> modelLocationMap = new HashMap<String, Map<String, Map<String, Integer>>>();
		for(VehicleHomePage vehicle: list) {
			String modelName = vehicle.getModelName();
			// A trailing comma is appended so that the city always ends at a comma; e.g. "江苏省,南京市"
			// becomes "江苏省,南京市,", giving province 江苏 and city 南京市, while "A,B,C" gives city B.
			if(null != vehicle.getAddress() && vehicle.getAddress().indexOf(",") > 0) {
				String address = vehicle.getAddress() + ",";
				int indexNum = address.indexOf(",");
				String province = getProvince(address.substring(0, indexNum));
				String city = address.substring(indexNum+1, address.indexOf(",", indexNum+1));
				vehicle.setProvince(province);
				vehicle.setCity(city);
				
				// Counts are nested as model, then province, then city, each level created on the
				// first vehicle that reaches it.
				if(modelLocationMap.containsKey(modelName)) {
					Map<String, Map<String, Integer>> provinceMap = modelLocationMap.get(modelName); 
					if(null != address) {
						if(provinceMap.containsKey(province)) {
							Map<String,Integer> cityMap = provinceMap.get(province);
							if(cityMap.containsKey(city)) {
								cityMap.put(city, cityMap.get(city)+1);
							}else {
								cityMap.put(city, 1);
							}
						}else {
							Map<String,Integer> cityMap = new HashMap<String,Integer>();
							cityMap.put(city, 1);
							provinceMap.put(province, cityMap);
						}
					}
				}else {
					if(null != address) {
						Map<String, Map<String, Integer>> provinceMap = new HashMap<String,Map<String, Integer>>();
						Map<String,Integer> cityMap = new HashMap<String,Integer>();
						cityMap.put(city, 1);
						provinceMap.put(province, cityMap);
						modelLocationMap.put(modelName, provinceMap);
					}
				}
			}
		}
		return modelLocationMap;
	}
	
	/**
	 * 获取车辆位置分布图数据列表
	 * @param modelLocationMap
	 * @return
	 */
	private List<VehicleLocation> getVehicleLocationList(Map<String, Map<String,Map<String, Integer>>> modelLocationMap) {
		List<VehicleLocation> modelLocation = new ArrayList<VehicleLocation>();
		if(modelLocationMap.size() > 0) {
			for(Map.Entry<String, Map<String,Map<String, Integer>>> modelMap: modelLocationMap.entrySet()) {
				VehicleLocation location = new VehicleLocation();
				List<LocationStat> lsList = new ArrayList<LocationStat>();
				// Each series gets its own fresh style map, with labels shown in both normal and
				// emphasis states.
				location.setItemStyle(getItemStyle());
				location.setName(modelMap.getKey());
				location.setData(lsList);
				
				Map<String,Map<String, Integer>> tempMap = modelMap.getValue();
				for(Map.Entry<String,Map<String, Integer>> provinceMap: tempMap.entrySet()) {
					LocationStat ls = new LocationStat();
					ls.setName(provinceMap.getKey());
					// A province's value is the sum of its city counts; e.g. cities with 3 and 2
					// vehicles give 5.
					int num = 0;
					
					List<LocationStat> childList = new ArrayList<LocationStat>();
					for(Map.Entry<String, Integer> cityMap:provinceMap.getValue().entrySet()) {
						num += cityMap.getValue();
						
						LocationStat child = new LocationStat();
						child.setName(cityMap.getKey());
						child.setValue(cityMap.getValue());
						childList.add(child);
					}
					ls.setValue(num);
					ls.setChild(childList);
					
					lsList.add(ls);
				}
				modelLocation.add(location);
			}
		}
		return modelLocation;
	}
	
	
	/**
	 * 根据组织ID获取当前及所有上级组织的list
	 * @param orgId
	 * @param vehicle
	 * @param tempMap
	 */
	private void getOrgVehicleFlag(String orgId, VehicleHomePage vehicle, Map<String, List<VehicleHomePage>> tempMap) {
		
		List<VehicleHomePage> tempList = tempMap.get(orgId);
		if(null==tempList) {
			tempList = new ArrayList<VehicleHomePage>();
			tempMap.put(orgId, tempList);
		}
		tempList.add(vehicle);
		// Same upward walk as in the other tasks: it stops at a null parent or "0".
		String parentId = Cache.getParentId(orgId);
		if (null != parentId && !"0".equals(parentId)) {
			getOrgVehicleFlag(parentId, vehicle, tempMap);
		}

	}
	
	/**
	 * 获取位置分布图图像值
	 * @return
	 */
	private Map<String, Object> getItemStyle(){
		Map<String, Object> itemStyle = new HashMap<String, Object>();
		Map<String, Object> label = new HashMap<String, Object>();
		Map<String, Object> label1 = new HashMap<String, Object>();
		Map<String, Object> data = new HashMap<String, Object>();
		Map<String, Object> data1 = new HashMap<String, Object>();
		data.put("show", true);
		data1.put("show", true);
		label.put("label", data);
		label1.put("label", data1);
		itemStyle.put("normal", label);
		itemStyle.put("emphasis", label1);
		return itemStyle;
	}
	
	/**
	 * 根据车辆地址获取对应的省份
	 * @param address
	 * @return
	 */
	private String getProvince(String address) {
		String province = "";
		// A name starting with one of these seven prefixes maps to that prefix alone; any other
		// name loses every 省 and 市 character, e.g. 北京市 becomes 北京.
		if(address.indexOf("内蒙古") == 0) {
			province = "内蒙古";
		}else if(address.indexOf("西藏") == 0) {
			province = "西藏";
		}else if(address.indexOf("新疆") == 0) {
			province = "新疆";
		}else if(address.indexOf("宁夏") == 0) {
			province = "宁夏";
		}else if(address.indexOf("广西") == 0) {
			province = "广西";
		}else if(address.indexOf("香港") == 0) {
			province = "香港";
		}else if(address.indexOf("澳门") == 0) {
			province = "澳门";
		}else {
			province = address.replaceAll("[省市]", "");
		}
		return province;
	}
}
