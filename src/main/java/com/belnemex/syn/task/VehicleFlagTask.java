/*
 * Computes, for each organization, the sums of cumulative mileage, daily mileage and daily fault
 * alarms, and pushes them to Redis. execute fetches vehicles from BigDataApiService.
 * getOrgVehicleFlag assigns each vehicle to its organization and to all ancestors from
 * Cache.getParentId. Each organization's list is then summed into one comma-separated string, and
 * all of them are written through RedisService.synVehicleFlag in a single call.
 */
package com.belnemex.syn.task;

import com.belnemex.syn.model.VehicleHomePage;
import com.belnemex.syn.service.BigDataApiService;
import com.belnemex.syn.service.RedisService;
import com.belnemex.syn.util.ArithUtil;
import com.belnemex.syn.util.Cache;
import com.belnemex.syn.util.TaskAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 首页车辆今日行驶数据统计同步任务
 */
public class VehicleFlagTask extends TaskAdapter {

	private static final Logger logger = LoggerFactory.getLogger(VehicleFlagTask.class);
	
	@Override
	public void execute() {
		long start = System.currentTimeMillis();
		Map<String, String> resultMap = new HashMap<String, String>();
		try {
			List<VehicleHomePage> vehicleList = BigDataApiService.getVehicleFlag();
			if (vehicleList.size() > 0) {
				Map<String, List<VehicleHomePage>> tempMap = new HashMap<String, List<VehicleHomePage>>();
				for (int i = 0; i < vehicleList.size(); i++) {
					VehicleHomePage vehicle = vehicleList.get(i);
					getOrgVehicleFlag(vehicle.getOrgId(), vehicle, tempMap);
				}
				for(Map.Entry<String, List<VehicleHomePage>> map:tempMap.entrySet()) {
					// Null fields are skipped, so they add nothing to the sums.
					Double tempTotalMileage = 0.0;//累计行驶里程
					Double tempSumMileage = 0.0;//日行驶里程
					long tempSumAlarm = 0;//日故障报警
					List<VehicleHomePage> list = map.getValue();
					for(VehicleHomePage v: list) {
						if(null!=v.getSumMileage()) {
							tempSumMileage = ArithUtil.add(tempSumMileage, v.getSumMileage());
						}
						if(null!=v.getSumAlarm()) {
							tempSumAlarm += v.getSumAlarm();
						}
						if(null!=v.getTotalMileage()) {
							tempTotalMileage = ArithUtil.add(tempTotalMileage, v.getTotalMileage());
						}
					}
					// The value format is total,daily,alarms: both mileages are formatted by
					// ArithUtil.decimalFormat and the alarm count is written as a plain integer,
					// e.g. "<total>,<daily>,4".
					resultMap.put(map.getKey(), ArithUtil.decimalFormat.format(tempTotalMileage)+","
							+ ArithUtil.decimalFormat.format(tempSumMileage)+","
							+ tempSumAlarm);
				}
				// Reached only when vehicles were fetched; an empty result leaves Redis unchanged
				// by this task.
				RedisService.synVehicleFlag(resultMap);
			}
			long end = System.currentTimeMillis();
			logger.info("--VehicleFlagTask--首页车辆今日行驶数据同步任务结束,处理数据:[{}]条, 耗时[{}]ms", resultMap.size(),end-start);
		} catch (Exception e) {
			logger.error("首页车辆今日行驶数据同步任务执行异常:" + e.getMessage(), e);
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
		// Recursion climbs until the parent is null or "0", so every ancestor's list receives the
		// vehicle.
		String parentId = Cache.getParentId(orgId);
		if (null != parentId && !"0".equals(parentId)) {
			getOrgVehicleFlag(parentId, vehicle, tempMap);
		}

	}
	
	 
}
