/*
 * Reloads the organisation child-to-parent map from MySQL into Cache each time execute runs as a
 * TaskAdapter task. execute hands off to orgParentSyn, which reads every row of the configured
 * query over a pooled connection and builds a fresh map. Any row whose parent is "0" is recorded
 * as the root organisation, and the map replaces the cached one only if at least one row was
 * stored. The query text must be injected through setSql_queryOrgCache before the first run.
 */
package com.belnemex.syn.task;

import com.belnemex.syn.util.Cache;
import com.belnemex.syn.util.TaskAdapter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class OrgParentCacheTask extends TaskAdapter {

    private static final Logger logger = LoggerFactory.getLogger(OrgParentCacheTask.class);

    /**
     * Must select columns named ID and PARENT_ID, which orgParentSyn reads by those names.
     */
    private String sql_queryOrgCache;

    @Override
    public void execute() {
        try {
            orgParentSyn();
        } catch (Exception e) {
            log.error("组织缓存同步任务异常:", e);
        }
    }

    private void orgParentSyn() {
        long start = System.currentTimeMillis();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        int index = 0;
        int error = 0;

        // A fresh map per run means organisations missing from the query disappear from the cache
        // once putAllOrgParent is called.
        Map<String, String> orgMap = new ConcurrentHashMap<>();

        try {
            conn = this.getMysqlConnectionPool().getConnection();

            ps = conn.prepareStatement(sql_queryOrgCache);
            rs = ps.executeQuery();
            while (rs.next()) {
                try {
                    // ConcurrentHashMap rejects null keys and values, so a row with a null ID or
                    // PARENT_ID throws here and is counted in error rather than index, and cannot
                    // become the root.
                    orgMap.put(rs.getString("ID"), rs.getString("PARENT_ID"));
                    // 缓存根节点id
                    if ("0".equals(rs.getString("PARENT_ID"))) {
                        Cache.setRootOrgId(rs.getString("ID"));
                    }
                    index++;
                } catch (Exception e) {
                    error++;
                }
            }

            // When no row succeeded, the existing cache is left as it was instead of being
            // replaced with an empty map.
            if (index > 0) {
                Cache.putAllOrgParent(orgMap);
            }

            long end = System.currentTimeMillis();
            logger.info("--OrgParentCacheTask--组织缓存数据同步任务结束,处理数据:[{}]条, 正常:[{}]条, 异常:[{}]条, 耗时[{}]ms", index + error, index, error, end - start);
        } catch (SQLException e) {
            logger.error("组织缓存同步任务异常:" + e.getMessage(), e);
        } finally {
            // Resources are closed in reverse order of opening: result set, then statement, then
            // connection back to the pool.
            try {
                if (null != rs) {
                    rs.close();
                }
                if (null != ps) {
                    ps.close();
                }
                if (null != conn) {
                    conn.close();
                }
            } catch (SQLException e) {
                logger.error("组织缓存同步任务--关闭连接资源异常:" + e.getMessage(), e);
            }
        }
    }

    public void setSql_queryOrgCache(String sql_queryOrgCache) {
        this.sql_queryOrgCache = sql_queryOrgCache;
    }
}
