/*
 * 替身(stand-in): 代替大数据平台(uml.api.bigdata)的API, 按本服务的调用方写成, 只含被调用的成员。
 */
package uml.api.bigdata;

import java.util.List;
import java.util.Map;

import uml.api.bigdata.pojo.DeviceOnlineStatus;
import uml.api.bigdata.pojo.Environment;
import uml.api.bigdata.pojo.Flag;

public interface BigDataApi {

	/** 某日(yyyyMMdd)各设备的行驶统计 */
	List<Flag> getFlag(Environment environment, List<String> didList, String day);

	/** 设备在线状态 */
	List<DeviceOnlineStatus> getDeviceOnlineStatus(Environment environment, List<String> didList);

	/** 设备最后位置 */
	List<Flag> getLastFlag(Environment environment, List<String> didList);

	/** 设备在起止时间(yyyyMMddHHmmss)内的指令日志, 每条含command: {command, replyCommand} */
	@SuppressWarnings("rawtypes")
	List<Map> getCommandLog(Environment environment, String did, String startTime, String endTime);
}
