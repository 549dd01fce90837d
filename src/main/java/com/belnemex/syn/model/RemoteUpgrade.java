/*
 * Serializable data holder for one remote upgrade record, covering the target file and device, the
 * retry and upgrade counters, the result, the command time, a send flag, the protocol and the file
 * size. It holds fields with plain getters and setters and no logic.
 */
package com.belnemex.syn.model;

import java.io.Serializable;

public class RemoteUpgrade implements Serializable{

	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = -4753663994834228051L;
	private int id;
	
	private String fileName;
	
	private String version;
	
	private String model;
	
	private String did;
	
	/**
	 * Primitive counters such as this one start at 0 when never set.
	 */
	private int retryCount;
	
	private int upgradeCount;
	
	private String chargeUpgrade;
	
	private String upgradeNo;
	
	private String upgradeResult;
	
	/**
	 * Kept as a primitive long, so an unset time reads as 0 rather than null.
	 */
	private long commandTime;
	
	private boolean send;
	
	private String protocolType;
	
	/**
	 * Boxed Long, so unlike the primitive fields it can be null; unboxing an unset size throws
	 * NullPointerException.
	 */
	private Long fileSize;
	
	private String vehicleProperty;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public int getUpgradeCount() {
		return upgradeCount;
	}

	public void setUpgradeCount(int upgradeCount) {
		this.upgradeCount = upgradeCount;
	}

	public String getChargeUpgrade() {
		return chargeUpgrade;
	}

	public void setChargeUpgrade(String chargeUpgrade) {
		this.chargeUpgrade = chargeUpgrade;
	}

	public String getUpgradeNo() {
		return upgradeNo;
	}

	public void setUpgradeNo(String upgradeNo) {
		this.upgradeNo = upgradeNo;
	}

	public String getUpgradeResult() {
		return upgradeResult;
	}

	public void setUpgradeResult(String upgradeResult) {
		this.upgradeResult = upgradeResult;
	}

	public long getCommandTime() {
		return commandTime;
	}

	public void setCommandTime(long commandTime) {
		this.commandTime = commandTime;
	}

	public boolean getSend() {
		return send;
	}

	public void setSend(boolean send) {
		this.send = send;
	}

	public String getProtocolType() {
		return protocolType;
	}

	public void setProtocolType(String protocolType) {
		this.protocolType = protocolType;
	}

	/**
	 * May return null when no size was set; check before unboxing.
	 */
	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public String getVehicleProperty() {
		return vehicleProperty;
	}

	public void setVehicleProperty(String vehicleProperty) {
		this.vehicleProperty = vehicleProperty;
	}
	
	

}
