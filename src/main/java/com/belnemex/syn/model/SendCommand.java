/*
 * Serializable carrier for a command sent to a device: single and plural forms of ids, parameters
 * and values, send and execute tallies held both as strings and as ints, a status string and a
 * boolean flag. It has no logic, and each field is copied in and out through a plain getter and
 * setter.
 */
package com.belnemex.syn.model;

import java.io.Serializable;

/**
 * @Class: SendCommand.java  
 * @Description: 下发指令信息
 */
public class SendCommand implements Serializable{
	private static final long serialVersionUID = -2914650365710296347L;

	private String did;
	private String id;
	private String param;
	private String value;
	/**
	 * Plural counterparts of param, value and id, held as raw strings; no separator or format is
	 * imposed here.
	 */
	private String params;
	private String paramsValue;
	private String ids;
	/**
	 * String forms of the tallies; nothing links them to sendCount and executeCount, so a caller
	 * that sets one form must set the other itself.
	 */
	private String sendCounts;
	private String executeCounts;
	private int sendCount;
	private int executeCount;
	private String sendStatus;
	/**
	 * Reads false when never set.
	 */
	private boolean flag;
	
	public String getDid() {
		return did;
	}
	public void setDid(String did) {
		this.did = did;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getParam() {
		return param;
	}
	public void setParam(String param) {
		this.param = param;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getParams() {
		return params;
	}
	public void setParams(String params) {
		this.params = params;
	}
	public String getParamsValue() {
		return paramsValue;
	}
	public void setParamsValue(String paramsValue) {
		this.paramsValue = paramsValue;
	}
	public String getIds() {
		return ids;
	}
	public void setIds(String ids) {
		this.ids = ids;
	}
	public String getSendCounts() {
		return sendCounts;
	}
	public void setSendCounts(String sendCounts) {
		this.sendCounts = sendCounts;
	}
	public String getExecuteCounts() {
		return executeCounts;
	}
	public void setExecuteCounts(String executeCounts) {
		this.executeCounts = executeCounts;
	}
	public int getSendCount() {
		return sendCount;
	}
	public void setSendCount(int sendCount) {
		this.sendCount = sendCount;
	}
	public int getExecuteCount() {
		return executeCount;
	}
	public void setExecuteCount(int executeCount) {
		this.executeCount = executeCount;
	}
	public String getSendStatus() {
		return sendStatus;
	}
	public void setSendStatus(String sendStatus) {
		this.sendStatus = sendStatus;
	}
	public boolean isFlag() {
		return flag;
	}
	public void setFlag(boolean flag) {
		this.flag = flag;
	}
}
