/*
 * 替身(stand-in): 代替大数据平台(uml.api.bigdata)的API, 按本服务的调用方写成, 只含被调用的成员。
 */
package uml.api.bigdata.pojo;

import java.io.Serializable;

public class Flag implements Serializable {
	private static final long serialVersionUID = 1L;

	private String did;
	private Long sumAlarm;
	private Double sumMileage;
	private String lon;
	private String lat;
	private String gpsTime;
	private String address;

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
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

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getGpsTime() {
		return gpsTime;
	}

	public void setGpsTime(String gpsTime) {
		this.gpsTime = gpsTime;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
