/*
 * Drains lists of fence notices from a shared static queue and writes them to MySQL inside one
 * transaction. Producers call putData to enqueue lists. execute takes as many lists as the queue
 * held when it began, flattens them, and inserts rows through a prepared statement whose SQL must
 * be set by setSql_InsertVehicleFenceNotice before it runs. Rows are committed every 200, and on
 * failure the uncommitted tail goes back onto the queue as one list for the next run.
 */
package com.belnemex.syn.task;

import com.belnemex.syn.model.VehicleFenceNotice;
import com.belnemex.syn.util.TaskAdapter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 车辆围栏通知信息
 */
public class VehicleFenceNoticeTask extends TaskAdapter {

	private static final Logger logger = LoggerFactory.getLogger(VehicleFenceNoticeTask.class);
	
	/**
	 * The queue is static, so every instance and producer shares it; it has no capacity bound, so
	 * putData in practice only fails when the calling thread is interrupted.
	 */
	public static LinkedBlockingQueue<List<VehicleFenceNotice>> queue = new LinkedBlockingQueue<>();
	
	private String sql_InsertVehicleFenceNotice;

	@Override
	public void execute() {
		
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<VehicleFenceNotice> data = null;
		// 已提交入库的条数
		int committed = 0;
		try {
			if(!queue.isEmpty()) {
				data = new ArrayList<>();
				// The size is read once, so lists that producers add during draining wait for the
				// next run; poll can still return null, which the check below tolerates.
				int queueSize = queue.size();
				List<VehicleFenceNotice> notices = null;
				for(int i = 0;i < queueSize;i++){
					notices = queue.poll();
					if(notices != null && notices.size() > 0) {
						data.addAll(notices);
					}
				}
				long time = System.currentTimeMillis();
				// One id prefix per run, made of milliseconds plus a random 0–999 suffix, and each
				// row appends its index; e.g. time 5000 with random 42 gives prefix 500042, so row
				// 3 gets 5000423.
				String id = getId(String.valueOf(time));
				
				if(data.size() > 0) {
					conn = this.getMysqlConnectionPool().getConnection();
					conn.setAutoCommit(false);
					ps = conn.prepareStatement(sql_InsertVehicleFenceNotice);
					int count = 0;
					VehicleFenceNotice vf = null;
					for(int i = 0; i < data.size(); i++) {
						vf = data.get(i);
						ps.setString(1, id+i);
						ps.setString(2, vf.getDid());
						ps.setString(3, vf.getFenceId());
						ps.setString(4, vf.getCoordinate());
						ps.setTimestamp(5, vf.getDate());
						ps.setString(6, vf.getInOutType());
						ps.setString(7, vf.getOrgId());
						ps.setString(8, vf.getVid());
						ps.setTimestamp(9, vf.getCreateTime());
						ps.addBatch();
						// After every 200th row the batch is flushed and committed, and committed
						// becomes i+1; e.g. it is 200 after index 199, so a later failure requeues
						// only from index 200 onward.
						if(++count == 200) {
							ps.executeBatch();
							conn.commit();
							committed = i + 1;
							count = 0;
						}
					}
					// Flushes the remaining fewer-than-200 rows, which may be none, and commits
					// them.
					ps.executeBatch();
					ps.close();
					conn.commit();
					committed = data.size();
					conn.setAutoCommit(true);
					conn.close();
				}
				logger.info("存储围栏通知共{}条,耗时{}毫秒", data.size(),System.currentTimeMillis() - time);
			}
		} catch (Exception e) {
			logger.error("存储围栏通知任务:"+e.getMessage(),e);
			System.out.println(e.getMessage());
			// 未提交的通知放回队列, 下次任务再存储
			if(data != null && committed < data.size()) {
				// The range is copied into a new list because subList is only a view backed by
				// data.
				putData(new ArrayList<>(data.subList(committed, data.size())));
			}
		}finally {
			// Also runs on success, when ps and conn are already closed; closing an already closed
			// JDBC object has no effect.
			close(rs,ps,conn);
		}
	}
	
	/**
	 * 放入队列
	 * @param addlist
	 */
	public static void putData(List<VehicleFenceNotice> addlist) {
		try {
			queue.put(addlist);
		} catch (InterruptedException e) {
			logger.error("车辆围栏通知队列新增出错{}",e.getMessage());
		}
	}

	private void close(ResultSet rs,PreparedStatement ps, Connection conn) {
		try {
			if(rs != null) {
				rs.close();
			}
			if(ps != null) {
				ps.close();
			}
			if(conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			logger.error("关闭连接异常:"+e.getMessage(),e);
		}
	}
	
	public void setSql_InsertVehicleFenceNotice(String sql_InsertVehicleFenceNotice) {
		this.sql_InsertVehicleFenceNotice = sql_InsertVehicleFenceNotice;
	}
	
	private static String getId(String time){
		return time+(int)(Math.random()*1000);
	}
	
}
