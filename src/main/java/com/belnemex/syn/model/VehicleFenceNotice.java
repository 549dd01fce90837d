/*
 * Holds one fence notice built from a parsed message. It stores the device and fence ids, a
 * "lon,lat" coordinate string, the event time, the in/out type, the organisation and vehicle ids,
 * and a creation timestamp. The only logic is in the constructor, which joins the coordinate and
 * converts the event time string.
 */
package com.belnemex.syn.model;

import com.belnemex.syn.util.DateUtil;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * @Class: VehicleFenceNotice.java  
 * @Description: 车辆围栏通知表
 */
public class VehicleFenceNotice implements Serializable{
	private static final long serialVersionUID = 3234843533126214625L;
	/**
	 * Not set by the constructor; it stays null until setId is called.
	 */
	private String id;
	private String did;
	private String fenceId;
	private String coordinate;
	private Timestamp date;
	private String inOutType;
	private Timestamp createTime;
	private String orgId;
	private String vid;
	
	public VehicleFenceNotice(String did, String fenceId, String lon, String lat, String inOutDate,
			String inOutType, String orgId, String vid, Timestamp createTime) {
		super();
		this.did = did;
		this.fenceId = fenceId;
		// Plain concatenation, e.g. "116.3" and "39.9" become "116.3,39.9"; a null argument
		// appears as the text "null".
		this.coordinate = lon + "," + lat;
		// The raw time string is converted through DateUtil.getSqlDate.
		this.date = DateUtil.getSqlDate(inOutDate);
		this.inOutType = inOutType;
		this.orgId = orgId;
		this.vid = vid;
		// The caller supplies this time rather than the constructor taking the current clock.
		this.createTime = createTime;
	}
	
public String getVid() {
		return vid;
	}

	public void setVid(String vid) {
		this.vid = vid;
	}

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

	public String getFenceId() {
		return fenceId;
	}

	public void setFenceId(String fenceId) {
		this.fenceId = fenceId;
	}

	public String getCoordinate() {
		return coordinate;
	}

	public void setCoordinate(String coordinate) {
		this.coordinate = coordinate;
	}

	public String getInOutType() {
		return inOutType;
	}

	public void setInOutType(String inOutType) {
		this.inOutType = inOutType;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}
	
	public Timestamp getDate() {
		return date;
	}

	public void setDate(Timestamp date) {
		this.date = date;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}
}
