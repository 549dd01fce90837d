/*
 * 替身(stand-in): 代替大数据平台(uml.api.bigdata)的API, 按本服务的调用方写成, 只含被调用的成员。
 */
package uml.api.bigdata.pojo.xny;

import java.io.Serializable;
import uml.api.bigdata.pojo.Environment;

public class TodayFlagParams implements Serializable {
	private static final long serialVersionUID = 1L;

	private String groupId;
	private boolean cascade;
	private Environment environment;
	private boolean returnJourney;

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

	public Environment getEnvironment() {
		return environment;
	}

	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	public boolean getReturnJourney() {
		return returnJourney;
	}

	public void setReturnJourney(boolean returnJourney) {
		this.returnJourney = returnJourney;
	}
}
