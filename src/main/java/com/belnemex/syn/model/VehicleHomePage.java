/*
 * Serializable snapshot of one vehicle for home page statistics: identity (did, vid, vehicle
 * number, VIN), owning organization and its parent, model, mileage and alarm totals, online state,
 * and last known address, GPS time, province and city. It holds no logic, and values go in and out
 * through plain getters and setters. Primitive fields read zero when unset, while the boxed totals
 * read null, so code summing them must tell a missing value from zero.
 */
package com.belnemex.syn.model;

import java.io.Serializable;

/**
 * @Class: VehicleHomePage.java  
 * @Description: 首页统计用车辆信息(缓存)
 */
public class VehicleHomePage implements Serializable{
	private static final long serialVersionUID = 5126436087370431931L;

	private String did;
	private String orgId;
	private String parentId;
	private String vehicleModelId;
	private String modelName;
	private int addNum;
	private String vid;
	private String orgName;
	private String vehicleNo;
	private String vin;
	private String idPath;
	/**
	 * The boxed Long and Double types let these totals be null; passing a null one to
	 * ArithUtil.add, which takes double arguments, unboxes it and throws NullPointerException.
	 */
	private Long sumAlarm;
	private Double sumMileage;
	private Double totalMileage;
	/**
	 * Kept as an int rather than a boolean; nothing here limits which values it may hold.
	 */
	private int isOnline;
	private String address;
	/**
	 * GPS time is kept as text, and no format is enforced here.
	 */
	private String gpsTime;
	private String province;
	private String city;
	
	public String getDid() {
		return did;
	}
	public void setDid(String did) {
		this.did = did;
	}
	public String getOrgId() {
		return orgId;
	}
	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}
	public String getParentId() {
		return parentId;
	}
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	public String getVehicleModelId() {
		return vehicleModelId;
	}
	public void setVehicleModelId(String vehicleModelId) {
		this.vehicleModelId = vehicleModelId;
	}
	public String getModelName() {
		return modelName;
	}
	public void setModelName(String modelName) {
		this.modelName = modelName;
	}
	public int getAddNum() {
		return addNum;
	}
	public void setAddNum(int addNum) {
		this.addNum = addNum;
	}
	public String getVid() {
		return vid;
	}
	public void setVid(String vid) {
		this.vid = vid;
	}
	public String getOrgName() {
		return orgName;
	}
	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}
	public String getVehicleNo() {
		return vehicleNo;
	}
	public void setVehicleNo(String vehicleNo) {
		this.vehicleNo = vehicleNo;
	}
	public String getVin() {
		return vin;
	}
	public void setVin(String vin) {
		this.vin = vin;
	}
	public String getIdPath() {
		return idPath;
	}
	public void setIdPath(String idPath) {
		this.idPath = idPath;
	}
	public Long getSumAlarm() {
		return sumAlarm;
	}
	public void setSumAlarm(Long sumAlarm) {
		this.sumAlarm = sumAlarm;
	}
	public Double getSumMileage() {
		return sumMileage;
	}
	public void setSumMileage(Double sumMileage) {
		this.sumMileage = sumMileage;
	}
	public Double getTotalMileage() {
		return totalMileage;
	}
	public void setTotalMileage(Double totalMileage) {
		this.totalMileage = totalMileage;
	}
	public int getIsOnline() {
		return isOnline;
	}
	public void setIsOnline(int isOnline) {
		this.isOnline = isOnline;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getGpsTime() {
		return gpsTime;
	}
	public void setGpsTime(String gpsTime) {
		this.gpsTime = gpsTime;
	}
	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
}
