/*
 * Runs as a dedicated background thread that periodically rebuilds the organisation
 * child-to-parent map in Cache from MySQL. run wakes every 30 seconds and calls orgParentSyn once
 * the configured interval has passed since the previous sync finished. orgParentSyn reads the
 * configured query through the injected pool and hands the resulting map to Cache.putAllOrgParent.
 * Both setters must be called before start, because run uses intervalTime and the query text from
 * its first pass.
 */
package com.belnemex.syn.task;

import com.belnemex.syn.dao.MySqlConnectionPool;
import com.belnemex.syn.util.Cache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class OrgParentCacheThread extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(OrgParentCacheThread.class);

    private long intervalTime;
    /**
     * Starts at 0, so the first loop pass always syncs immediately.
     */
    private long lastTime = 0;
    private MySqlConnectionPool mysqlConnectionPool;
    private String sql_queryOrgCache;

    public OrgParentCacheThread(MySqlConnectionPool mysqlConnectionPool) throws Exception {
        super("OrgParentCacheThread");
        this.mysqlConnectionPool = mysqlConnectionPool;
    }

    @Override
    public void run() {
        long currentTime;
        while (true) {
            try {
                currentTime = System.currentTimeMillis();
                // Checked only after each 30-second sleep, so with a 5-minute interval a sync
                // happens roughly every 5 to 5.5 minutes plus the sync's own duration; an unset
                // interval of 0 syncs on every pass.
                if (currentTime - lastTime > intervalTime) {
                    orgParentSyn(true);
                    // Taken after the sync, so the interval runs from the end of one sync to the
                    // start of the next.
                    lastTime = System.currentTimeMillis();
                }
                Thread.sleep(30000);

            } catch (Exception e) {
                logger.error("组织缓存同步任务异常:" + e.getMessage(), e);
            }
        }
    }

    private void orgParentSyn(boolean allFlag) {
        long start = System.currentTimeMillis();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        int index = 0;
        int error = 0;

        Map<String, String> orgMap = new ConcurrentHashMap<>();

        try {
            conn = mysqlConnectionPool.getConnection();

            ps = conn.prepareStatement(sql_queryOrgCache);
            rs = ps.executeQuery();
            while (rs.next()) {
                try {
                    // A null ID or PARENT_ID makes ConcurrentHashMap throw, which counts the row
                    // as an error; unlike OrgParentCacheTask, no root organisation is recorded
                    // here.
                    orgMap.put(rs.getString("ID"), rs.getString("PARENT_ID"));
                    index++;
                } catch (Exception e) {
                    error++;
                }
            }

            // An empty or fully failed result keeps the previously cached map.
            if (index > 0) {
                Cache.putAllOrgParent(orgMap);
            }

            long end = System.currentTimeMillis();
            logger.info("--OrgParentCacheThread--组织缓存数据同步任务结束,处理数据:[{}]条, 正常:[{}]条, 异常:[{}]条, 耗时[{}]ms", index + error, index, error, end - start);
        } catch (SQLException e) {
            logger.error("组织缓存同步任务异常:" + e.getMessage(), e);
        } finally {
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

    public void setIntervalTime(long intervalTime) {
        // Takes minutes and stores milliseconds, e.g. 5 becomes 300000.
        this.intervalTime = intervalTime*60*1000;
    }

    public void setSql_queryOrgCache(String sql_queryOrgCache) {
        this.sql_queryOrgCache = sql_queryOrgCache;
    }
}
