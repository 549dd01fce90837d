/*
 * 替身(stand-in): 代替大数据平台(uml.api.bigdata)的API, 按本服务的调用方写成, 只含被调用的成员。
 */
package uml.api.bigdata.pojo.xny;

import java.io.Serializable;
import uml.api.bigdata.pojo.Environment;

public class FlagHistoryParams implements Serializable {
	private static final long serialVersionUID = 1L;

	private Environment environment;
	private String groupId;
	private boolean cascade;
	private String startTime;
	private String endTime;

	public Environment getEnvironment() {
		return environment;
	}

	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public boolean getCascade() {
		return cascade;
	}

	public void setCascade(boolean cascade) {
		this.cascade = cascade;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
}
