/*
 * Runs the MySQL reads and writes for this service, with each method taking one connection from
 * the shared pool, running one configured SQL statement and closing result set, statement and
 * connection in its finally block. No SQL text is built here: every statement comes from a setter
 * and must be injected before the matching method is called. Query methods turn rows into maps
 * keyed by DID. Update and insert methods bind one parameter row per element and send them in a
 * single executeBatch. The query methods and four of the batch updates log and swallow failures,
 * while the history, expiry, delete and insert methods log and rethrow.
 */
package com.belnemex.syn.service;

import com.belnemex.syn.dao.MySqlConnectionPool;
import com.belnemex.syn.model.RemoteUpgrade;
import com.belnemex.syn.model.SendCommand;
import com.belnemex.syn.model.TerminalVersion;
import com.belnemex.syn.model.VehicleHomePage;
import com.belnemex.syn.model.VehicleLost;
import com.belnemex.syn.util.DateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * sql查询及更新操作
 */
public class MySqlService {
    private static final Logger log = LoggerFactory.getLogger(MySqlService.class);

    /**
     * 查询车辆远程升级信息
     */
    private String sql_queryUpgradeVehicle;

    /**
     * 更新升级结果
     */
    private String sql_updateResult;

    /**
     * 查询终端设备版本号
     */
    private String sql_queryTerminal;

    /**
     * 批量更新终端设备版本号
     */
    private String sql_updateTerminalVersion;

    /**
     * 查询丢失车辆设备列表
     */
    private String sql_queryLostVehicleDidList;

    /**
     * 批量更新丢失车辆最后位置信息
     */
    private String sql_updateLostVehicleAddress;

    /**
     * 批量更新下发指令信息
     */
    private String sql_updateSendCommandHistory;

    /**
     * 批量更新下发指令信息
     */
    private String sql_updateSendCommand;

    /**
     * 更新7天过期的指令发送状态
     */
    private String sql_selectUpdateSendStatus;

    /**
     * 清空数据
     */
    private String sql_deleteData;

    /**
     * 插入车辆分布详情
     */
    private String sql_insertLocationDetail;

    /**
     * 数据库连接池
     */
    private MySqlConnectionPool mySqlConnectionPool;

    /**
     * The pool is the only collaborator taken at construction; the eleven SQL strings stay null
     * until their setters are called.
     */
    public MySqlService(MySqlConnectionPool mySqlConnectionPool) {
        this.mySqlConnectionPool = mySqlConnectionPool;
    }

    /**
     * 查询车辆远程升级信息
     */
    public Map<String, RemoteUpgrade> queryUpgradeVehicle() {
        // start serves only the elapsed time written to the log.
        long start = System.currentTimeMillis();
        // This map is returned even on failure, so if an exception hits mid-read the caller gets
        // the rows mapped so far, possibly none, but never null.
        Map<String, RemoteUpgrade> resultMap = new HashMap<String, RemoteUpgrade>();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Borrowed here and released in close, so every path through the method gives the
            // connection back.
            conn = mySqlConnectionPool.getConnection();
            ps = conn.prepareStatement(sql_queryUpgradeVehicle);
            rs = ps.executeQuery();
            // Each row becomes one RemoteUpgrade, so the query must return every column named
            // below or the getter throws and reading stops.
            while (rs.next()){
                RemoteUpgrade upgrade = new RemoteUpgrade();
                upgrade.setId(rs.getInt("ID"));
                upgrade.setVersion(rs.getString("VERSION"));
                upgrade.setModel(rs.getString("MODEL"));
                upgrade.setFileName(rs.getString("FILE_NAME"));
                upgrade.setDid(rs.getString("DID"));
                upgrade.setRetryCount(rs.getInt("RETRY_COUNT"));
                upgrade.setUpgradeCount(rs.getInt("UPGRADE_COUNT"));
                upgrade.setChargeUpgrade(rs.getString("CHARGE_UPGRADE"));
                upgrade.setUpgradeNo(rs.getString("UPGRADE_NO"));
                upgrade.setUpgradeResult(rs.getString("UPGRADE_RESULT"));
                // For SQL NULL, getLong and getInt return 0, so a null COMMAND_TIME arrives as 0,
                // which batchUpdateResult turns back into NULL.
                upgrade.setCommandTime(rs.getLong("COMMAND_TIME"));
                upgrade.setProtocolType(rs.getString("PROTOCOL_TYPE"));
                upgrade.setFileSize(rs.getLong("FILE_SIZE"));
                upgrade.setVehicleProperty(rs.getString("VEHICLE_PROPERTY"));
                // Keyed by DID, so when two rows share a DID the later row replaces the earlier
                // one; e.g. rows with ID 4 and ID 9 for one DID leave only ID 9.
                resultMap.put(rs.getString("DID"), upgrade);
            }
            log.info("查询需要发送升级指令车辆[{}]条, 耗时[{}]", resultMap.size(), DateUtil.getTimeDesc(System.currentTimeMillis()-start));
        } catch (Exception e) {
            log.error("查询需要发送升级指令车辆异常:{}" + e.getMessage(), e);
        } finally {
            // Runs on success and failure alike, releasing the statement and connection opened
            // above.
            close(rs, ps, conn);
        }
        return resultMap;
    }

    /**
     * 批量更新升级结果
     */
    public void batchUpdateResult(List<RemoteUpgrade> list) {
        long start = System.currentTimeMillis();
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = mySqlConnectionPool.getConnection();
            ps = conn.prepareStatement(sql_updateResult);
            // Binding order must match the placeholders in sql_updateResult: result, upgrade
            // count, command time, then ID as the row key.
            for (RemoteUpgrade remoteUpgrade : list) {
                ps.setString(1, remoteUpgrade.getUpgradeResult());
                ps.setInt(2, remoteUpgrade.getUpgradeCount());
                // A command time of 0 is written as NULL rather than 0; e.g. 0 binds NULL, while
                // 5000 binds 5000.
                if (remoteUpgrade.getCommandTime() != 0) {
                    ps.setLong(3, remoteUpgrade.getCommandTime());
                }else {
                    ps.setNull(3, Types.DECIMAL);
                }
                ps.setInt(4, remoteUpgrade.getId());
                ps.addBatch();
            }
            // All rows go out in one batch, and an exception here is logged and swallowed, so the
            // caller gets no signal of failure.
            ps.executeBatch();
            log.info("批量更新升级结果[{}]条, 耗时[{}]", list.size(), DateUtil.getTimeDesc(System.currentTimeMillis()-start));
        } catch (Exception e) {
            log.error("批量更新升级结果异常:{}" + e.getMessage(), e);
        } finally {
            close(null, ps, conn);
        }
    }

    /**
     * 查询车辆终端设备
     */
    public Map<String, TerminalVersion> queryTerminal() {
        long start = System.currentTimeMillis();
        Map<String, TerminalVersion> resultMap = new HashMap<String, TerminalVersion>();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = mySqlConnectionPool.getConnection();
            ps = conn.prepareStatement(sql_queryTerminal);
            rs = ps.executeQuery();
            while (rs.next()){
                TerminalVersion terminalVersion = new TerminalVersion();
                // ID is read as a string here, while queryUpgradeVehicle reads its ID as an int.
                terminalVersion.setId(rs.getString("ID"));
                terminalVersion.setDid(rs.getString("DID"));
                terminalVersion.setVersion(rs.getString("VERSION"));
                // Keyed by DID, and a repeated DID keeps the last row read.
                resultMap.put(rs.getString("DID"), terminalVersion);
            }
            log.info("查询终端设备[{}]条, 耗时[{}]", resultMap.size(), DateUtil.getTimeDesc(System.currentTimeMillis()-start));
        } catch (Exception e) {
            log.error("查询终端设备异常:{}" + e.getMessage(), e);
        } finally {
            close(rs, ps, conn);
        }
        return resultMap;
    }

    /**
     * 批量更新设备版本号
     */
    public void batchUpdateVersion(List<TerminalVersion> list) {
        long start = System.currentTimeMillis();
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = mySqlConnectionPool.getConnection();
            ps = conn.prepareStatement(sql_updateTerminalVersion);
            // Version is bound first and ID second, so sql_updateTerminalVersion must place its
            // placeholders in that order.
            for (TerminalVersion terminalVersion : list) {
                ps.setString(1, terminalVersion.getVersion());
                ps.setString(2, terminalVersion.getId());
                ps.addBatch();
            }
            ps.executeBatch();
            log.info("批量更新设备版本号[{}]条, 耗时[{}]", list.size(), DateUtil.getTimeDesc(System.currentTimeMillis()-start));
        } catch (Exception e) {
            log.error("批量更新设备版本号异常:{}" + e.getMessage(), e);
        } finally {
            close(null, ps, conn);
        }
    }

    /**
     * 查询车辆丢失设备列表
     */
    public Map<String, String> queryVehicleLostDidList() {
        long start = System.currentTimeMillis();
        Map<String, String> resultMap = new HashMap<String, String>();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = mySqlConnectionPool.getConnection();
            ps = conn.prepareStatement(sql_queryLostVehicleDidList);
            rs = ps.executeQuery();
            while (rs.next()){
                // Maps DID to row ID, so a lost device's row ID can be found from its DID; a
                // repeated DID keeps the last ID read.
                resultMap.put(rs.getString("DID"), rs.getString("ID"));
            }
            log.info("查询车辆丢失设备列表[{}]条, 耗时[{}]", resultMap.size(), DateUtil.getTimeDesc(System.currentTimeMillis()-start));
        } catch (Exception e) {
            log.error("查询车辆丢失设备列表:{}" + e.getMessage(), e);
        } finally {
            close(rs, ps, conn);
        }
        return resultMap;
    }

    /**
     * 批量更新丢失车辆最后位置信息
     */
    public void batchUpdateLostVehicleAddress(List<VehicleLost> list) {
        long start = System.currentTimeMillis();
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = mySqlConnectionPool.getConnection();
            ps = conn.prepareStatement(sql_updateLostVehicleAddress);
            for (VehicleLost vehicleLost : list) {
                // A missing heartbeat time or address is bound as a typed NULL, which clears that
                // column for the row.
                if (null != vehicleLost.getLastHeartTime()) {
                    ps.setTimestamp(1, vehicleLost.getLastHeartTime());
                }else {
                    ps.setNull(1, Types.TIMESTAMP);
                }
                if (null != vehicleLost.getLastAddress()) {
                    ps.setString(2, vehicleLost.getLastAddress());
                }else {
                    ps.setNull(2, Types.VARCHAR);
                }
                ps.setString(3, vehicleLost.getDidStatus());
                // didStatus and ID are bound as given, with ID as the last placeholder that
                // selects the row.
                ps.setString(4, vehicleLost.getId());
                ps.addBatch();
            }
            ps.executeBatch();
            log.info("批量更新丢失车辆最后位置信息[{}]条, 耗时[{}]", list.size(), DateUtil.getTimeDesc(System.currentTimeMillis()-start));
        } catch (Exception e) {
            log.error("批量更新丢失车辆最后位置信息异常:{}" + e.getMessage(), e);
        } finally {
            close(null, ps, conn);
        }
    }

    /**
     * 批量更新下发指令信息
     */
    public void batchUpdateSendCommand(Map<String, SendCommand> sendCommandMap) {
        long start = System.currentTimeMillis();
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = mySqlConnectionPool.getConnection();
            ps = conn.prepareStatement(sql_updateSendCommand);
            // Only the map values are used; the keys play no part in the update.
            for (Map.Entry<String, SendCommand> entry : sendCommandMap.entrySet()) {
                SendCommand command = entry.getValue();
                // Every row gets the same value, the method's start time in epoch milliseconds,
                // not the time each row was added.
                ps.setLong(1, start);
                ps.setString(2, command.getSendStatus());
                ps.setString(3, command.getId());
                ps.addBatch();
            }
            ps.executeBatch();
            log.info("批量更新下发指令信息[{}]条, 耗时[{}]", sendCommandMap.size(), DateUtil.getTimeDesc(System.currentTimeMillis()-start));
        } catch (Exception e) {
            log.error("批量更新下发指令信息异常:{}" + e.getMessage(), e);
        } finally {
            close(null, ps, conn);
        }
    }

    /**
     * 批量更新下发指令信息
     */
    public void batchUpdateSendCommandHistory(List<SendCommand> updateList) throws Exception {
        long start = System.currentTimeMillis();
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = mySqlConnectionPool.getConnection();
            ps = conn.prepareStatement(sql_updateSendCommandHistory);
            for (SendCommand command : updateList) {
                // All rows share the start timestamp, and the send status fills placeholders 2 to
                // 5, so sql_updateSendCommandHistory must use that status four times before the
                // ID.
                ps.setLong(1, start);
                ps.setString(2, command.getSendStatus());
                ps.setString(3, command.getSendStatus());
                ps.setString(4, command.getSendStatus());
                ps.setString(5, command.getSendStatus());
                ps.setString(6, command.getId());
                ps.addBatch();
            }
            ps.executeBatch();
            log.info("批量更新下发指令信息[{}]条, 耗时[{}]", updateList.size(), DateUtil.getTimeDesc(System.currentTimeMillis()-start));
        } catch (Exception e) {
            log.error("批量更新下发指令信息异常:{}" + e.getMessage(), e);
            // Rethrown after logging so the caller can react, and the finally block still closes
            // the statement and connection.
            throw e;
        } finally {
            close(null, ps, conn);
        }
    }

    /**
     * 更新7天过期的指令发送状态
     */
    public void updateSendStatusToFail() throws Exception {
        long start = System.currentTimeMillis();
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = mySqlConnectionPool.getConnection();
            ps = conn.prepareStatement(sql_selectUpdateSendStatus);
            // Runs sql_selectUpdateSendStatus with no parameters, so the statement itself must
            // carry the expiry condition.
            ps.execute();
            log.info("更新7天过期的指令发送状态, 耗时[{}]", DateUtil.getTimeDesc(System.currentTimeMillis()-start));
        } catch (Exception e) {
            log.error("更新7天过期的指令发送状态:{}" + e.getMessage(), e);
            throw e;
        } finally {
            close(null, ps, conn);
        }
    }

    /**
     * 清空表内数据
     */
    public void deleteTableData(String tableName) throws Exception {
        long start = System.currentTimeMillis();
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = mySqlConnectionPool.getConnection();
            // sql_deleteData runs exactly as configured; tableName is not bound into it and
            // appears only in the log lines, so the SQL alone decides which table is cleared.
            ps = conn.prepareStatement(sql_deleteData);
            ps.executeUpdate();
            log.info("清空[{}]表, 耗时[{}]", tableName, DateUtil.getTimeDesc(System.currentTimeMillis()-start));
        } catch (Exception e) {
            // Only the message is logged here, without the stack trace, before rethrowing.
            log.error("清空[{}]表异常:{}", tableName, e.getMessage());
            throw e;
        } finally {
            close(null, ps, conn);
        }
    }

    /**
     * 批量插入车辆分布详情
     */
    public void batchInsertLocationDetail(List<VehicleHomePage> list) throws Exception {
        long start = System.currentTimeMillis();
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = mySqlConnectionPool.getConnection();
            ps = conn.prepareStatement(sql_insertLocationDetail);
            // index numbers rows from 1 in list order and is bound as a string in the first
            // column, restarting at 1 on each call; e.g. three items get "1", "2" and "3".
            int index = 1;
            for (VehicleHomePage vehicleHomePage : list) {
                ps.setString(1, String.valueOf(index));
                ps.setString(2, vehicleHomePage.getProvince());
                ps.setString(3, vehicleHomePage.getCity());
                ps.setString(4, vehicleHomePage.getModelName());
                ps.setString(5, vehicleHomePage.getVehicleNo());
                ps.setString(6, vehicleHomePage.getVin());
                ps.setString(7, vehicleHomePage.getDid());
                ps.setString(8, vehicleHomePage.getOrgName());
                // A null GPS time is bound as a NULL timestamp; otherwise DateUtil.getSqlDate
                // converts it.
                if (null != vehicleHomePage.getGpsTime()) {
                    ps.setTimestamp(9, DateUtil.getSqlDate(vehicleHomePage.getGpsTime()));
                }else {
                    ps.setNull(9, Types.TIMESTAMP);
                }
                ps.setString(10, vehicleHomePage.getAddress());
                ps.setString(11, vehicleHomePage.getVid());
                ps.setString(12, vehicleHomePage.getIdPath());
                ps.addBatch();
                index++;
            }
            // The whole list goes in one batch, and any failure is rethrown after logging.
            ps.executeBatch();
            // Unlike the update methods, this log line does not report a row count.
            log.info("添加车辆分布详情, 耗时[{}]", DateUtil.getTimeDesc(System.currentTimeMillis()-start));
        } catch (Exception e) {
            log.error("添加车辆分布详情:{}" + e.getMessage(), e);
            throw e;
        } finally {
            close(null, ps, conn);
        }
    }

    /**
     * 关闭连接
     */
    private void close(ResultSet rs, PreparedStatement ps, Connection conn) {
        // Closes in reverse of opening order and skips any null argument, which lets callers
        // without a result set pass null.
        try {
            if(rs != null){
                rs.close();
            }
            if(ps != null){
                ps.close();
            }
            if(conn != null){
                conn.close();
            }
        } catch (SQLException e) {
            // Close errors are logged, not thrown, so they never replace the method's own result
            // or exception.
            log.error("关闭连接异常:" + e.getMessage(), e);
        }
    }

    /**
     * setter方法
     */
    public void setSql_queryUpgradeVehicle(String sql_queryUpgradeVehicle) {
        // Each setter holds the SQL for one method; call it before that method runs, since the
        // statement is prepared from the field's value at call time.
        this.sql_queryUpgradeVehicle = sql_queryUpgradeVehicle;
    }
    public void setSql_updateResult(String sql_updateResult) {
        this.sql_updateResult = sql_updateResult;
    }
    public void setSql_queryTerminal(String sql_queryTerminal) {
        this.sql_queryTerminal = sql_queryTerminal;
    }
    public void setSql_updateTerminalVersion(String sql_updateTerminalVersion) {
        this.sql_updateTerminalVersion = sql_updateTerminalVersion;
    }
    public void setSql_queryLostVehicleDidList(String sql_queryLostVehicleDidList) {
        this.sql_queryLostVehicleDidList = sql_queryLostVehicleDidList;
    }
    public void setSql_updateLostVehicleAddress(String sql_updateLostVehicleAddress) {
        this.sql_updateLostVehicleAddress = sql_updateLostVehicleAddress;
    }
    public void setSql_updateSendCommand(String sql_updateSendCommand) {
        this.sql_updateSendCommand = sql_updateSendCommand;
    }
    public void setSql_updateSendCommandHistory(String sql_updateSendCommandHistory) {
        this.sql_updateSendCommandHistory = sql_updateSendCommandHistory;
    }
    public void setSql_selectUpdateSendStatus(String sql_selectUpdateSendStatus) {
        this.sql_selectUpdateSendStatus = sql_selectUpdateSendStatus;
    }
    public void setSql_deleteData(String sql_deleteData) {
        this.sql_deleteData = sql_deleteData;
    }
    public void setSql_insertLocationDetail(String sql_insertLocationDetail) {
        this.sql_insertLocationDetail = sql_insertLocationDetail;
    }
}
