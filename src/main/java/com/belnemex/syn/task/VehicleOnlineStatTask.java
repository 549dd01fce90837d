/*
 * Computes online and newly added vehicle counts per model for each organization and its
 * ancestors, and writes them to Redis. Vehicles from BigDataApiService.getVehicleOnlineStatus are
 * grouped by getOrgVehicleFlag. Each group is reduced to two per-model counters, sorted by online
 * count, and rendered as JSON. The cache is written once, after all groups; an empty source list
 * or an exception leaves it unchanged.
 */
package com.belnemex.syn.task;

import com.belnemex.syn.model.VehicleHomePage;
import com.belnemex.syn.service.BigDataApiService;
import com.belnemex.syn.service.RedisService;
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
 * 首页在线车辆数同步定时任务
 * 
 */
public class VehicleOnlineStatTask extends TaskAdapter {

	private static final Logger logger = LoggerFactory.getLogger(VehicleOnlineStatTask.class);

	@Override
	public void execute() {
		long start = System.currentTimeMillis();
		Map<String, String> resultOnlineMap = new HashMap<String, String>();
		try {
			List<VehicleHomePage> vehicleList = BigDataApiService.getVehicleOnlineStatus();
			if (vehicleList.size() > 0) {

				// 缓存机构车辆信息
				Map<String, List<VehicleHomePage>> tempMap = new HashMap<String, List<VehicleHomePage>>();
				for (int i = 0; i < vehicleList.size(); i++) {
					VehicleHomePage vehicle = vehicleList.get(i);
					getOrgVehicleFlag(vehicle.getOrgId(), vehicle, tempMap);
				}

				for (Map.Entry<String, List<VehicleHomePage>> map : tempMap.entrySet()) {
					List<VehicleHomePage> list = map.getValue();
					Map<String, Integer> modelOnlineMap = new HashMap<String, Integer>(); // 车型-->在线车辆
					Map<String, Integer> modelAddMap = new HashMap<String, Integer>(); // 新增车辆
					for (VehicleHomePage vehicle : list) {
						String modelName = vehicle.getModelName();
						// The first vehicle of a model always creates an entry of 0 or 1, so
						// models with no online vehicle still appear. Later vehicles add only when
						// the flag is 1; for example, flags 0, 1, 1 for model X give 2.
						if (modelOnlineMap.containsKey(modelName)) {
							if (vehicle.getIsOnline() == 1) {
								modelOnlineMap.put(modelName, modelOnlineMap.get(modelName) + 1);
							}
						} else {
							if (vehicle.getIsOnline() == 1) {
								modelOnlineMap.put(modelName, 1);
							} else {
								modelOnlineMap.put(modelName, 0);
							}
						}
						// getAddNum follows the same pattern: only a value of 1 is counted.
						if (modelAddMap.containsKey(modelName)) {
							if (vehicle.getAddNum() == 1) {
								modelAddMap.put(modelName, modelAddMap.get(modelName) + 1);
							}
						} else {
							if (vehicle.getAddNum() == 1) {
								modelAddMap.put(modelName, 1);
							} else {
								modelAddMap.put(modelName, 0);
							}
						}
					}
					// 统计机构车型下在线车辆数, 降序排序, 组装json
					Map<String, Integer> sortMap = MapUtil.sortByValue(modelOnlineMap);
					String resultJson = StringUtil.getResultOnlineJson(sortMap, modelAddMap);
					resultOnlineMap.put(map.getKey(), resultJson);
				}

				// 更新缓存
				RedisService.synVehicleOnline(resultOnlineMap);
			}
			long end = System.currentTimeMillis();
			logger.info("--VehicleOnlineStatTask--首页车辆在线统计同步任务,处理数据:[{}]条, 耗时[{}]ms", resultOnlineMap.size(), end - start);
		} catch (Exception e) {
			logger.error("首页车辆在线统计同步任务:" + e.getMessage(), e);
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Files the vehicle under orgId and under every ancestor found through Cache.getParentId,
	 * stopping at null or "0". This way a parent's counts include its descendants.
	 */
	private void getOrgVehicleFlag(String orgId, VehicleHomePage vehicle, Map<String, List<VehicleHomePage>> tempMap) {
		List<VehicleHomePage> tempList = tempMap.get(orgId);
		if (null == tempList) {
			tempList = new ArrayList<VehicleHomePage>();
			tempMap.put(orgId, tempList);
		}
		tempList.add(vehicle);
		String parentId = Cache.getParentId(orgId);
		if (null != parentId && !"0".equals(parentId)) {
			getOrgVehicleFlag(parentId, vehicle, tempMap);
		}
	}

}
