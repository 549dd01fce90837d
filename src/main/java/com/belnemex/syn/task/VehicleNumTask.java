/*
 * Rebuilds per-organization vehicle counts, rolled up the organization tree, and stores them
 * through RedisService.synVehicleNum. execute runs two configured queries on one pooled
 * connection. The first returns each organization's total and added counts for the current day;
 * the second returns every organization's parent. getParentVehicleNum then adds each count to its
 * organization and to all ancestors. The SQL strings come only from the setters and must be set
 * before execute runs.
 */
package com.belnemex.syn.task;

import com.belnemex.syn.service.RedisService;
import com.belnemex.syn.util.DateUtil;
import com.belnemex.syn.util.TaskAdapter;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 车辆数缓存同步定时任务
 * 
 */
public class VehicleNumTask extends TaskAdapter {

	private static final Logger logger = LoggerFactory.getLogger(VehicleNumTask.class);

	private String sql_queryVehicleNum;

	private String sql_queryAllOrganization;

	@Override
	public void execute() {
		long start = System.currentTimeMillis();
		// Values are "total,added" strings, for example "12,3". The roll-up parses this format
		// again.
		Map<String, String> vehicleMap = new ConcurrentHashMap<String, String>(); // 机构-->车总数和新增车辆数
		Map<String, String> orgMap = new ConcurrentHashMap<String, String>(); // 机构ID-->父机构ID
		Map<String, String> tempVehicleMap = new ConcurrentHashMap<String, String>(); // 机构-->车总数和新增车辆数(累计)
		Connection conn = null;
		PreparedStatement ps = null;
		PreparedStatement pso = null;
		ResultSet rs = null;
		ResultSet rso = null;
		try {
			conn = getMysqlConnectionPool().getConnection();
			ps = conn.prepareStatement(sql_queryVehicleNum);
			// The current day is the vehicle query's only parameter.
			ps.setDate(1, new Date(DateUtil.getCurrentDayYearMonthDay()));
			rs = ps.executeQuery();
			while (rs.next()) {
				vehicleMap.put(rs.getString("ID"), rs.getString("VEHICLE_NUM") + "," + rs.getString("ADD_NUM"));
			}
			pso = conn.prepareStatement(sql_queryAllOrganization);
			rso = pso.executeQuery();
			while (rso.next()) {
				orgMap.put(rso.getString("ID"), rso.getString("PARENT_ID"));
			}
			for (Map.Entry<String, String> tempMap : vehicleMap.entrySet()) {
				getParentVehicleNum(tempVehicleMap, orgMap, tempMap.getValue(), tempMap.getKey());
			}

			// 更新缓存
			RedisService.synVehicleNum(tempVehicleMap);
			long end = System.currentTimeMillis();
			logger.info("--VehicleNumTask--首页车辆数同步任务结束,处理数据:[{}]条, 耗时[{}]ms", tempVehicleMap.size(), end - start);
		} catch (Exception e) {
			logger.error("首页车辆数同步任务:" + e.getMessage(), e);
			System.out.println(e.getMessage());
		} finally {
			close(rs, ps, conn);
			close(rso, pso, conn);
		}
	}

	/**
	 * 将机构车数逐级累加到各上级机构
	 */
	private void getParentVehicleNum(Map<String, String> tempVehicleMap, Map<String, String> orgMap, String numValue,
			String id) {
		// The first value seen for an id is stored as is, and later ones are summed field by
		// field. For example, B stores its own "3,0", then child A's "5,1" makes it "8,1".
		// Visiting order does not change the sum.
		if (!tempVehicleMap.containsKey(id)) {
			tempVehicleMap.put(id, numValue);
		} else {
			String vehicleNum = tempVehicleMap.get(id);
			String[] parentNums = vehicleNum.split(",");
			String[] nums = numValue.split(",");
			int totalNum = Integer.valueOf(parentNums[0]) + Integer.valueOf(nums[0]);
			int addNum = Integer.valueOf(parentNums[1]) + Integer.valueOf(nums[1]);
			tempVehicleMap.put(id, totalNum + "," + addNum);
		}
		// Only the original numValue climbs upward, never the merged value, so no count is added
		// twice. The climb ends at an id that has no non-null parent in orgMap.
		if (null != orgMap.get(id)) {
			getParentVehicleNum(tempVehicleMap, orgMap, numValue, orgMap.get(id));
		}
	}

	/**
	 * 关闭连接
	 */
	private void close(ResultSet rs, PreparedStatement ps, Connection conn) {
		try {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			logger.error("关闭连接异常:" + e.getMessage(), e);
		}
	}

	public void setSql_queryVehicleNum(String sql_queryVehicleNum) {
		this.sql_queryVehicleNum = sql_queryVehicleNum;
	}

	public void setSql_queryAllOrganization(String sql_queryAllOrganization) {
		this.sql_queryAllOrganization = sql_queryAllOrganization;
	}

}
