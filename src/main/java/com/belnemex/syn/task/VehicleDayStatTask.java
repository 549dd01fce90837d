/*
 * Builds per-organization rankings of today's mileage and fault alarms by vehicle model, and
 * pushes them to Redis under the label "TODAY". execute fetches the vehicle list from
 * BigDataApiService. getOrgVehicleFlag then files each vehicle under its own organization and
 * under every ancestor found through Cache.getParentId, so a parent organization rolls up its
 * children's vehicles. For each organization, the values are summed per model name, sorted by
 * value through MapUtil and turned into JSON by StringUtil. The results go into two maps keyed by
 * organization id, which are written to Redis only after every organization is processed.
 */
package com.belnemex.syn.task;

import com.belnemex.syn.model.VehicleHomePage;
import com.belnemex.syn.service.BigDataApiService;
import com.belnemex.syn.service.RedisService;
import com.belnemex.syn.util.ArithUtil;
import com.belnemex.syn.util.Cache;
import com.belnemex.syn.util.MapUtil;
import com.belnemex.syn.util.StringUtil;
import com.belnemex.syn.util.TaskAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 首页车辆今日运行里程和故障报警统计同步任务
 */
public class VehicleDayStatTask  extends TaskAdapter {
	
	
	private static final Logger logger = LoggerFactory.getLogger(VehicleDayStatTask.class);

	
	@Override
	public void execute() {
		long start = System.currentTimeMillis();
		// On an empty vehicle list these maps stay empty, nothing is sent to Redis, and the log
		// line reports zero.
		Map<String, String> resultMileageMap = new HashMap<String, String>();
		Map<String, String> resultAlarmMap = new HashMap<String, String>();
		try {
			List<VehicleHomePage> vehicleList = BigDataApiService.getVehicleFlag();
			if (vehicleList.size() > 0) {
				Map<String, List<VehicleHomePage>> tempMap = new HashMap<String, List<VehicleHomePage>>();
				for (int i = 0; i < vehicleList.size(); i++) {
					VehicleHomePage vehicle = vehicleList.get(i);
					// One vehicle lands in several lists, one per level of its organization chain;
					// e.g. a vehicle in org C, whose parent is B, whose parent is A, is counted in
					// C, B and A.
					getOrgVehicleFlag(vehicle.getOrgId(), vehicle, tempMap);
				}
				for(Map.Entry<String, List<VehicleHomePage>> map:tempMap.entrySet()) {
					List<VehicleHomePage> list = map.getValue();
					Map<String, Double> modelMileageMap = new HashMap<String, Double>();
					Map<String, Long> modelAlarmMap = new HashMap<String, Long>();
					 Map<String, Integer> modelVehicleMap = new HashMap<String, Integer>();
					for(VehicleHomePage vehicle: list) {
						String modelName = vehicle.getModelName();
						// Null mileage counts as 0, but the vehicle is still counted under its
						// model, so a model with only null mileage still appears with 0.
						Double sumMileage = null!=vehicle.getSumMileage()?vehicle.getSumMileage():0D;
						if(modelMileageMap.containsKey(modelName)) {
							modelMileageMap.put(modelName, ArithUtil.add(modelMileageMap.get(modelName), sumMileage));
						}else {
							modelMileageMap.put(modelName, sumMileage);
						}
						Long sumAlarm = null!=vehicle.getSumAlarm()?vehicle.getSumAlarm():0L;
						if(modelAlarmMap.containsKey(modelName)) {
							modelAlarmMap.put(modelName, modelAlarmMap.get(modelName) + sumAlarm);
						}else {
							modelAlarmMap.put(modelName, sumAlarm);
						}
						// The vehicle count per model goes to the alarm JSON builder together with
						// the sorted alarm sums.
						if(modelVehicleMap.containsKey(modelName)) {
							modelVehicleMap.put(modelName, modelVehicleMap.get(modelName) + 1);
						}else {
							modelVehicleMap.put(modelName, 1);
						}
					}
					Map<String, Double> sortMileageMap = MapUtil.sortByValue(modelMileageMap);
					String mileageJson = StringUtil.getResultMileageJson(sortMileageMap);
					resultMileageMap.put(map.getKey(), mileageJson);
					Map<String, Long> sortAlarmMap = MapUtil.sortByValue(modelAlarmMap);
					String alarmJson = StringUtil.getResultAlarmJson(sortAlarmMap, modelVehicleMap);
					resultAlarmMap.put(map.getKey(), alarmJson);
				}
				// Both Redis writes happen once, with all organizations; an exception anywhere
				// above skips both of them.
				RedisService.synMileageStatistics(resultMileageMap, "TODAY");
				RedisService.synAlarmStatistics(resultAlarmMap, "TODAY");
			}
			long end = System.currentTimeMillis();
			logger.info("--VehicleDayStatTask--首页车辆今日运行里程和故障报警统计同步任务,处理数据:[{}]条, 耗时[{}]ms", resultMileageMap.size(),end-start);
		} catch (Exception e) {
			logger.error("首页车辆今日运行里程和故障报警统计同步任务:" + e.getMessage(), e);
			System.out.println(e.getMessage());
		}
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
		// Recursion stops at a null parent or at "0", which ends the chain; no visited set is
		// kept, so the cached hierarchy must have no cycles.
		String parentId = Cache.getParentId(orgId);
		if (null != parentId && !"0".equals(parentId)) {
			getOrgVehicleFlag(parentId, vehicle, tempMap);
		}
	}

}
