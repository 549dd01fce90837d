/*
 * Checks the home page statistics tasks against the fixture from vehicles(): caches, vehicle
 * counts per organisation, mileage and alarm totals, per-model statistics, online counts and
 * vehicle locations. Each test writes device data for the platform stub, runs task beans directly,
 * then reads redis database 1 hashes keyed by organisation id, or reads tb_vehicle_location.
 * Figures for organisations 2 and 3 roll up into root 1. In the per-model JSON, the expected
 * typeList and dataList are ordered by value, largest first.
 */
package com.belnemex.syn;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belnemex.syn.util.Cache;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/**
 * 首页统计任务: 缓存、车辆数、今日行驶、里程报警、在线、位置分布
 */
public class HomePageTasksTest extends SynTestSupport {

	@Test
	public void cacheTasksFillCacheFromDatabase() throws Exception {
		vehicles();
		// Four vehicles in all, three once D2, created today, is left out; D2's add count of 1
		// marks it as new.
		assertEquals(4, Cache.getVehicleCacheList().size());
		assertEquals(3, Cache.getNoAddVehicleCacheList().size());
		assertEquals("VIN2", Cache.didVehicleMap.get("D2").getVin());
		assertEquals(1, Cache.didVehicleMap.get("D2").getAddNum());
		assertEquals("乘用车", Cache.didVehicleMap.get("D4").getModelName());
		assertEquals("1/3", Cache.didVehicleMap.get("D4").getIdPath());
		assertEquals("1", Cache.getParentId("3"));
		assertEquals("1", Cache.getRootOrgId());
	}

	@Test
	public void vehicleNumRollsUpToParentOrganisations() throws Exception {
		vehicles();
		task("vehicleNumTask");
		Map<String, String> total = hash("HP_VEHICLE_TOTAL");
		// Each value reads "total,new": organisation 2 holds D1 and D3 with none new, organisation
		// 3 holds D4 and the new D2, and the root sums to 4,1.
		assertEquals("2,0", total.get("2"));
		assertEquals("2,1", total.get("3"));
		assertEquals("4,1", total.get("1"));
	}

	@Test
	public void todayFlagSumsMileageAndAlarms() throws Exception {
		vehicles();
		devices("[{'did':'D1','totalMileage':1000.5,'days':{'0':{'sumMileage':10.25,'sumAlarm':2}}},"
				+ "{'did':'D2','totalMileage':500,'days':{'0':{'sumMileage':5,'sumAlarm':1}}},"
				+ "{'did':'D3','totalMileage':100}, {'did':'D4','totalMileage':0.5}]");
		task("vehicleFlagTask");
		Map<String, String> flag = hash("HP_VEHICLE_FLAG");
		// Format is "total mileage,today's mileage,today's alarms" with two decimals: organisation
		// 2 is 1000.5 + 100 = 1100.50, organisation 3 is 500 + 0.5 = 500.50, and the root is
		// 1601.00, 15.25, 3.
		assertEquals("1100.50,10.25,2", flag.get("2"));
		assertEquals("500.50,5.00,1", flag.get("3"));
		assertEquals("1601.00,15.25,3", flag.get("1"));
	}

	@Test
	public void mileageAndAlarmStatisticsByModel() throws Exception {
		vehicles();
		devices("[{'did':'D1','days':{'0':{'sumMileage':10,'sumAlarm':2},'-1':{'sumMileage':20,'sumAlarm':1},"
				+ "'-3':{'sumMileage':5,'sumAlarm':1},'-20':{'sumMileage':100,'sumAlarm':4}}},"
				+ "{'did':'D2','days':{'0':{'sumMileage':5,'sumAlarm':1},'-1':{'sumMileage':7,'sumAlarm':7}}},"
				+ "{'did':'D3','days':{'-1':{'sumMileage':1,'sumAlarm':0},'-10':{'sumMileage':50,'sumAlarm':2}}},"
				+ "{'did':'D4','days':{'0':{'sumMileage':30,'sumAlarm':0},'-1':{'sumMileage':2,'sumAlarm':3},'-31':{'sumMileage':9,'sumAlarm':9}}}]");
		for (String name : new String[] { "vehicleDayStatTask", "vehicleYesterdayStatTask", "vehicleWeekStatTask", "vehicleMonthStatTask" }) {
			task(name);
		}
		// Day "0" is today. 乘用车: D2 5 + D4 30 = 35. 轻型货车: D1 10, with no value for D3. Alarms:
		// 轻型货车 2 against 乘用车 1 + 0, with two vehicles of each model.
		assertEquals("{\"data\":{\"typeList\":[\"乘用车\",\"轻型货车\"],\"dataList\":[35.0,10.0]}}", hash("MILEAGE_TODAY").get("1"));
		assertEquals("{\"data\":{\"typeList\":[\"轻型货车\",\"乘用车\"],\"dataList\":[2,1],\"vehicleList\":[2,2]}}",
				hash("ALARM_TODAY").get("1"));
		// 昨日、7天、30天不含今天新增的D2
		assertEquals("{\"data\":{\"typeList\":[\"轻型货车\",\"乘用车\"],\"dataList\":[21.0,2.0]}}", hash("MILEAGE_YESTERDAY").get("1"));
		assertEquals("{\"data\":{\"typeList\":[\"乘用车\",\"轻型货车\"],\"dataList\":[3,1],\"vehicleList\":[1,2]}}",
				hash("ALARM_YESTERDAY").get("1"));
		// Organisation 2 over the week: D1 20 + 5 plus D3 1 = 26, so today's 10 and days -10 and
		// -20 are outside the window.
		assertEquals("{\"data\":{\"typeList\":[\"轻型货车\"],\"dataList\":[26.0]}}", hash("MILEAGE_WEEK").get("2"));
		assertEquals("{\"data\":{\"typeList\":[\"轻型货车\"],\"dataList\":[2],\"vehicleList\":[2]}}", hash("ALARM_WEEK").get("2"));
		// Over the month, organisation 2 counts D1 20 + 5 + 100 and D3 1 + 50, giving 176; day -20
		// is inside the window and today is not.
		assertEquals("{\"data\":{\"typeList\":[\"轻型货车\"],\"dataList\":[176.0]}}", hash("MILEAGE_MONTH").get("2"));
		// Organisation 3 counts only D4's 3 alarms from day -1; day -31 falls outside the window
		// and D2 is excluded.
		assertEquals("{\"data\":{\"typeList\":[\"乘用车\"],\"dataList\":[3],\"vehicleList\":[1]}}", hash("ALARM_MONTH").get("3"));
	}

	@Test
	public void onlineStatisticsByModel() throws Exception {
		vehicles();
		devices("[{'did':'D1','online':true},{'did':'D2','online':true},{'did':'D3','online':false},{'did':'D4','online':false}]");
		task("vehicleOnlineStatTask");
		Map<String, String> online = hash("ONLINE_STATISTICS");
		// Organisation 2 has D1 online and no new vehicle; organisation 3 has D2 online, and D2 is
		// also counted in addList as new.
		assertEquals("{\"data\":{\"typeList\":[\"轻型货车\"],\"dataList\":[1],\"addList\":[0]}}", online.get("2"));
		assertEquals("{\"data\":{\"typeList\":[\"乘用车\"],\"dataList\":[1],\"addList\":[1]}}", online.get("3"));
	}

	/** 车辆多于一个分片(测试中为10辆)时多个线程同时查询位置, 每辆车的上报时间都取回; 并发问题, 执行15次 */
	@Test
	public void locationOfVehiclesInManyShards() throws Exception {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < 1000; i++) {
			// Vehicles V0 to V999 (devices D0 to D999), all in organisation 2 and created nine
			// days ago, so each one is in the no-add cache list; with dataShardSize 10 they form
			// 100 shards.
			rows.append(i > 0 ? "," : "").append("('V").append(i).append("', 'D").append(i).append("', '2', 'M1', NOW() - INTERVAL 9 DAY)");
		}
		sql("INSERT INTO tb_organization VALUES ('1', '0', '总公司', '1'), ('2', '1', '北京', '1/2')",
				"INSERT INTO tb_vehicle_model VALUES ('M1', '轻型货车')",
				"INSERT INTO tb_vehicle (ID, DID, ORG_ID, VEHICLE_MODEL_ID, CREATE_TIME) VALUES " + rows);
		task("vehicleCacheTask");
		task("orgParentCacheTask");
		for (int round = 10; round < 25; round++) {
			// Each round uses a new time, from 20261208101510 to 20261208101524, so the count
			// passes only if every vehicle was refreshed in that round.
			String gpsTime = "202612081015" + round;
			StringBuilder devices = new StringBuilder();
			for (int i = 0; i < 1000; i++) {
				devices.append(i > 0 ? "," : "").append("{'did':'D").append(i).append("','gpsTime':'").append(gpsTime).append("'}");
			}
			devices("[" + devices + "]");
			task("vehicleLocationStatTask");
			assertEquals(1000, Cache.getNoAddVehicleCacheList().stream().filter(v -> gpsTime.equals(v.getGpsTime())).count());
		}
	}

	/** 位置分布, 含省份名称规则: 去掉省市, 自治区取简称 */
	@Test
	public void locationDistributionWithProvinceNames() throws Exception {
		vehicles();
		// D2 has no gpsTime and has no row below. Province names drop 省 or 市, and an autonomous
		// region keeps its short name, while ADDRESS keeps the full names returned by the address
		// stub.
		devices("[{'did':'D1','lon':'116.4','lat':'39.9','gpsTime':'20261208101500'},{'did':'D2','lon':'113.2','lat':'23.1'},"
				+ "{'did':'D3','lon':'111.8','lat':'40.9','gpsTime':'20261208101600'},{'did':'D4','lon':'113.3','lat':'23.2','gpsTime':'20261208101700'}]");
		task("vehicleLocationStatTask");
		assertEquals(Arrays.asList("北京,北京市,D1,VIN1,京A1,2026-12-08 10:15:00,北京市,北京市,1/2",
				"内蒙古,呼和浩特市,D3,VIN3,京A3,2026-12-08 10:16:00,内蒙古自治区,呼和浩特市,1/2",
				"广东,广州市,D4,VIN4,粤A4,2026-12-08 10:17:00,广东省,广州市,1/3"),
				rows("SELECT PROVINCE, CITY, DID, VIN, VEHICLE_NUMBER, GPS_TIME, ADDRESS, ID_PATH FROM tb_vehicle_location ORDER BY DID"));
		// Organisation 3 has only D4 located, so the first province is 广东 with one vehicle and the
		// child city 广州市.
		JSONObject data = JSON.parseObject(hash("VEHICLE_LOCATION").get("3")).getJSONObject("data");
		assertEquals("[\"乘用车\"]", data.getString("typeList"));
		JSONObject province = data.getJSONArray("dataList").getJSONObject(0).getJSONArray("data").getJSONObject(0);
		assertEquals("广东", province.getString("name"));
		assertEquals(1, province.getIntValue("value"));
		assertEquals("广州市", province.getJSONArray("child").getJSONObject(0).getString("name"));
	}
}
