/*
 * Wraps a Druid data source and hands out pooled JDBC connections; a null source makes
 * getConnection throw SQLException rather than NullPointerException.
 */
package com.belnemex.syn.dao;

import com.alibaba.druid.pool.DruidDataSource;

import java.sql.Connection;
import java.sql.SQLException;

public class MySqlConnectionPool {

	// Druid的数据源
	private DruidDataSource dds = null;

	public MySqlConnectionPool(DruidDataSource dds) {
		this.dds = dds;
	}

	public Connection getConnection() throws SQLException {
		if (dds == null) {
			throw new SQLException("OracleConnectionPoolDataSource is null.");
		} else {
			return dds.getConnection();
		}
	}

}
