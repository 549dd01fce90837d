/*
 * 替身(stand-in): 代替大数据平台(uml.api.bigdata)的API, 按本服务的调用方写成, 只含被调用的成员。
 */
package uml.api.bigdata;

import java.util.List;
import java.util.Map;
import java.util.Set;

import uml.api.bigdata.pojo.Flag;
import uml.api.bigdata.pojo.SimpleFlag;
import uml.api.bigdata.pojo.xny.FlagHistoryParams;
import uml.api.bigdata.pojo.xny.TodayFlagParams;

public interface BigDataNeApi {

	/** 今日行驶统计 */
	List<SimpleFlag> getTodayFlag(TodayFlagParams params);

	/** 时间段内(yyyyMMdd)各设备的行驶统计合计 */
	Set<Flag> getFlagAlone(FlagHistoryParams params);

	/** 最新CAN数据, fields为逗号分隔的字段名 */
	@SuppressWarnings("rawtypes")
	List<Map> getLastCan(List<String> didList, String fields);
}
