/*
 * 替身(stand-in): 代替大数据平台(uml.api.bigdata)的API, 按本服务的调用方写成, 只含被调用的成员。
 */
package uml.api.bigdata.pojo;

import java.io.Serializable;

public class SimpleFlag implements Serializable {
	private static final long serialVersionUID = 1L;

	private String did;
	private Long sumAlarm;
	private Double sumMileage;
	private Double totalMileage;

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

	public Double getTotalMileage() {
		return totalMileage;
	}

	public void setTotalMileage(Double totalMileage) {
		this.totalMileage = totalMileage;
	}
}
