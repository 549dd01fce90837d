package com.belnemex.syn.util;

import com.belnemex.syn.dao.MySqlConnectionPool;
import com.belnemex.syn.dao.RedisDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses implement execute; callers invoke run.
 */
public abstract class TaskAdapter {

	// 拿到logger
	protected Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * 任务名称
	 */
	private String name = "";

	/**
	 * Stays null unless the setter is called.
	 */
	private MySqlConnectionPool mysqlConnectionPool = null;

	private RedisDataSource redisConnectionPool = null;

	/**
	 * 是否启用
	 */
	private boolean enable = true;
	
	public abstract void execute();

	public void run() {
		try {
			// enable is checked on every run, so setEnable(false) stops later runs without
			// removing the task.
			if (enable)
				execute();
			else
				log.info("任务[" + name + "]设置不执行");
		} catch (Exception e) {
			// Logged and not rethrown, so the caller of run never sees an exception from execute.
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the mysqlConnectionPool
	 */
	public MySqlConnectionPool getMysqlConnectionPool() {
		return mysqlConnectionPool;
	}

	/**
	 * @param mysqlConnectionPool the mysqlConnectionPool to set
	 */
	public void setMysqlConnectionPool(MySqlConnectionPool mysqlConnectionPool) {
		this.mysqlConnectionPool = mysqlConnectionPool;
	}

	/**
	 * @return the redisConnectionPool
	 */
	protected RedisDataSource getRedisConnectionPool() {
		return redisConnectionPool;
	}

	/**
	 * @param redisConnectionPool the redisConnectionPool to set
	 */
	public void setRedisConnectionPool(RedisDataSource redisConnectionPool) {
		this.redisConnectionPool = redisConnectionPool;
	}

	/**
	 * @param enable the enable to set
	 */
	public void setEnable(boolean enable) {
		this.enable = enable;
	}

}
