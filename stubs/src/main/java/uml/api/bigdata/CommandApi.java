/*
 * 替身(stand-in): 代替大数据平台(uml.api.bigdata)的API, 按本服务的调用方写成, 只含被调用的成员。
 */
package uml.api.bigdata;

import java.util.List;
import java.util.Map;

import uml.api.bigdata.pojo.CmdEnvironment;
import uml.api.bigdata.pojo.QueryParamsEnum;
import uml.api.bigdata.pojo.SetParamsEnum;
import uml.api.bigdata.pojo.TerminalControlEnum;

/** 指令下发, 返回"发送成功"或失败原因 */
public interface CommandApi {

	String terminalControlGB(CmdEnvironment environment, List<String> didList, String user, String source,
			String command, String url, TerminalControlEnum[] controls);

	String remoteUpgrade(CmdEnvironment environment, List<String> didList, String user, String source,
			String command, String url, String fileSize, String checkCode, String remark);

	String setParam(CmdEnvironment environment, List<String> didList, String user, String source,
			Map<SetParamsEnum, String> params);

	String queryParam(CmdEnvironment environment, List<String> didList, String user, String source,
			QueryParamsEnum[] params);
}
