/*
 * Builds one process-wide Jedis pool from RedisProperties when an instance is constructed. It
 * exposes static methods to borrow, return, discard and destroy connections. The pool and
 * properties are static, so a second construction replaces the pool for every caller. Until the
 * first construction, jedisPool is null and the static methods fail.
 */
package com.belnemex.syn.dao;

import com.belnemex.syn.model.RedisProperties;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisDataSource {
	private static JedisPool jedisPool = null;
	private static RedisProperties redisProperties = null;

	public RedisDataSource(RedisProperties redisProperties) {
		// Must be set before initJedisConfig, which reads the static field rather than the
		// argument.
		RedisDataSource.redisProperties = redisProperties;
		JedisPoolConfig jedisPoolConfig = initJedisConfig();
		// Both an empty and a null password choose the pool constructor that sends no password.
		if ("".equals(redisProperties.getPwd()) || null == redisProperties.getPwd()) {
			jedisPool = new JedisPool(jedisPoolConfig, redisProperties.getHost(), redisProperties.getPort(),
					redisProperties.getRedisTimeout());
		} else {
			jedisPool = new JedisPool(jedisPoolConfig, redisProperties.getHost(), redisProperties.getPort(),
					redisProperties.getRedisTimeout(), redisProperties.getPwd());
		}
	}

	/**
	 * 初始化Jedis连接池相关参数
	 */
	private static JedisPoolConfig initJedisConfig() {
		JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
		jedisPoolConfig.setMaxActive(redisProperties.getMaxActive());
		jedisPoolConfig.setMaxIdle(redisProperties.getMaxIdle());
		jedisPoolConfig.setMaxWait(redisProperties.getMaxWait());
		// Connections are validated on borrow, on return and while idle, with the idle check
		// running every 60000 ms, one minute.
		jedisPoolConfig.setTestOnBorrow(true);
		jedisPoolConfig.setTestOnReturn(true);
		jedisPoolConfig.setTestWhileIdle(true);
		jedisPoolConfig.setTimeBetweenEvictionRunsMillis(60000L);
		return jedisPoolConfig;
	}

	public static Jedis getJedisConnection() {
		return jedisPool.getResource();
	}

	public static void returnJedisConnection(Jedis jedis) {
		jedisPool.returnResource(jedis);
	}

	public static void destroy() {
		jedisPool.destroy();
	}

	public static void returnBrokenResource(Jedis jedis) {
		jedisPool.returnBrokenResource(jedis);
	}
}
