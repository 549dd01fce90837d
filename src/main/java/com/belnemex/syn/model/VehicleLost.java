/*
 * Serializable data holder for a device's lost heartbeat, recording the device number, the last
 * heartbeat time, the last address and the device status. It has getters and setters only.
 */
package com.belnemex.syn.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * @Class: VehicleLost.java  
 * @Description: 车辆心跳丢失通知表
 */
public class VehicleLost implements Serializable{
	private static final long serialVersionUID = -370458340503715937L;

	/**
	 * No constructor sets any field, so every value is null until its setter runs.
	 */
	private String id;
	private String did;
	private Timestamp lastHeartTime;
	private String lastAddress;
	private String didStatus;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getDid() {
		return did;
	}
	public void setDid(String did) {
		this.did = did;
	}
	public Timestamp getLastHeartTime() {
		return lastHeartTime;
	}
	public void setLastHeartTime(Timestamp lastHeartTime) {
		// The Timestamp is stored as passed, so later changes to that object show through this
		// field.
		this.lastHeartTime = lastHeartTime;
	}
	public String getLastAddress() {
		return lastAddress;
	}
	public void setLastAddress(String lastAddress) {
		this.lastAddress = lastAddress;
	}
	public String getDidStatus() {
		return didStatus;
	}
	public void setDidStatus(String didStatus) {
		this.didStatus = didStatus;
	}
}
