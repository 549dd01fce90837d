/*
 * Rebuilds the in-memory vehicle caches in Cache from one MySQL query. orgVehicleSyn runs the
 * configured SQL with today's date and maps each row to a VehicleHomePage. It fills the
 * did-to-vehicle map, the full vehicle list, and the list of vehicles whose ADD_NUM is 0. The SQL
 * text must be set through setSql_queryVehicleCache before execute runs.
 */
package com.belnemex.syn.task;

import com.belnemex.syn.model.VehicleHomePage;
import com.belnemex.syn.util.Cache;
import com.belnemex.syn.util.DateUtil;
import com.belnemex.syn.util.TaskAdapter;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 车辆缓存任务
 * @className VehicleCacheTask
 *
 */
public class VehicleCacheTask extends TaskAdapter {
	private static final Logger logger = LoggerFactory.getLogger(VehicleCacheTask.class);
	/**
	 * Injected SQL, whose single parameter is bound to the current day.
	 */
	private String sql_queryVehicleCache;
	
	@Override
	public void execute(){
		try {
			orgVehicleSyn();
		} catch (Exception e) {
			log.error("车辆缓存同步任务异常:", e);
		}
	}

	private void orgVehicleSyn() {
		long start = System.currentTimeMillis();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int index = 0;
		int error = 0;
		List<VehicleHomePage> vehicleList = new ArrayList<VehicleHomePage>();
		List<VehicleHomePage> noAddVehicleList = new ArrayList<VehicleHomePage>();
		try {
			conn = getMysqlConnectionPool().getConnection();
			ps = conn.prepareStatement(sql_queryVehicleCache);
			ps.setDate(1, new Date(DateUtil.getCurrentDayYearMonthDay()));
			rs = ps.executeQuery();
			// The did map is cleared before any row is read, so it is empty after a query with no
			// rows. The two lists below, by contrast, are replaced only when at least one row was
			// mapped.
			Cache.didVehicleMap.clear();
			while(rs.next()) {
				try {
					VehicleHomePage vehicle = new VehicleHomePage();
					vehicle.setDid(rs.getString("DID"));
					vehicle.setOrgId(rs.getString("ORG_ID"));
					vehicle.setParentId(rs.getString("PARENT_ID"));
					vehicle.setVehicleModelId(rs.getString("VEHICLE_MODEL_ID"));
					vehicle.setModelName(rs.getString("MODEL_NAME"));
					vehicle.setAddNum(rs.getInt("ADD_NUM"));
					vehicle.setVid(rs.getString("VID"));
					vehicle.setOrgName(rs.getString("ORG_NAME"));
					vehicle.setVehicleNo(rs.getString("VEHICLE_NUMBER"));
					vehicle.setVin(rs.getString("VIN"));
					vehicle.setIdPath(rs.getString("ID_PATH"));
					// 缓存did-VehicleHomePage关系
					Cache.didVehicleMap.put(vehicle.getDid(), vehicle);
					vehicleList.add(vehicle);
					if(rs.getInt("ADD_NUM") == 0) {
						noAddVehicleList.add(vehicle);
					}
					index ++;
				} catch (Exception e) {
					// A failing row is counted and skipped. If the failure happens after the put
					// into didVehicleMap, that vehicle stays in the map but is missing from the
					// lists.
					error ++;
				}
			}
			// Clearing and refilling are separate calls, so a reader between them can see an empty
			// list. With zero good rows, the previous lists are kept.
			if(index > 0) {
				Cache.getVehicleCacheList().clear();
				Cache.addAllVehicle(vehicleList);
				Cache.getNoAddVehicleCacheList().clear();
				Cache.addAllNoAddVehicle(noAddVehicleList);
			}
			long end = System.currentTimeMillis();
			logger.info("--VehicleCacheTask--车辆缓存数据同步任务结束," 
					+ "处理数据:[{}]条, 正常:[{}]条, 异常:[{}]条, 耗时[{}]ms", 
					(index + error), index, error, (end - start));
		} catch (SQLException e) {
			logger.error("车辆缓存同步任务异常:"+e.getMessage(), e);
		} finally{
			try {
				// Resources are closed in the reverse order of opening.
				if(null != rs) rs.close();
				if(null != ps) ps.close();
				if(null != conn) conn.close();
			} catch (SQLException e) {
				logger.error("车辆缓存同步任务--关闭连接资源异常:"+e.getMessage(), e);
			}
		}
	}

	public void setSql_queryVehicleCache(String sql_queryVehicleCache) {
		this.sql_queryVehicleCache = sql_queryVehicleCache;
	}
}
