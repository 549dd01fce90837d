/*
 * Plain serializable holder for Redis connection settings: host, port, password, timeout and three
 * pool limits, each read and written through its own getter and setter with no checks or defaults
 * beyond Java's zero and null.
 */
package com.belnemex.syn.model;

import java.io.Serializable;

/**
 * @Class: RedisProperties.java  
 * @Description: redis连接配置
 */
public class RedisProperties implements Serializable{
	private static final long serialVersionUID = 1860732402316214711L;

	private String host;
	private int port;
	private String pwd;
	/**
	 * Timeout and pool limits are stored as given; they read zero when no setter runs, and nothing
	 * here rejects negative or zero values.
	 */
	private int redisTimeout;
	private int maxActive;
	private int maxIdle;
	private long maxWait;
	
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getPwd() {
		return pwd;
	}
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
	public int getRedisTimeout() {
		return redisTimeout;
	}
	public void setRedisTimeout(int redisTimeout) {
		this.redisTimeout = redisTimeout;
	}
	public int getMaxActive() {
		return maxActive;
	}
	public void setMaxActive(int maxActive) {
		this.maxActive = maxActive;
	}
	public int getMaxIdle() {
		return maxIdle;
	}
	public void setMaxIdle(int maxIdle) {
		this.maxIdle = maxIdle;
	}
	public long getMaxWait() {
		return maxWait;
	}
	public void setMaxWait(long maxWait) {
		this.maxWait = maxWait;
	}
}
