/*
 * 替身(stand-in): 代替大数据平台(uml.api.bigdata)的API, 按本服务的调用方写成, 只含被调用的成员。
 */
package uml.api.bigdata.pojo;

/** 终端参数, name为参数编号 */
public enum QueryParamsEnum {
	本地存储时间周期("1"), 正常上报时间间隔("2"), 报警上报时间间隔("3"), 心跳发送周期("9"), 车辆vin("128");

	private final String name;

	QueryParamsEnum(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
