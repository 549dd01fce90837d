/*
 * Pushes cached terminal parameter-setting commands to online devices and reconciles the results
 * across Redis and MySQL. execute first has MySQL mark send status as failed. sendParamSetCommand
 * then reads the cached commands, keeps those whose device is reported online, sends them, queries
 * the parameters, waits, and fetches the command history. Commands whose send status comes back as
 * "1" are removed from the cache. The rest are written back through getUpdateRedisMap with a
 * raised send count. Any exception is logged and ends the run without being rethrown.
 */
package com.belnemex.syn.task;

import com.belnemex.syn.model.SendCommand;
import com.belnemex.syn.service.BigDataApiService;
import com.belnemex.syn.service.MySqlService;
import com.belnemex.syn.service.RedisService;
import com.belnemex.syn.util.DateUtil;
import com.belnemex.syn.util.TaskAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uml.api.bigdata.pojo.DeviceOnlineStatus;

/**
 * 终端参数设置发送任务
 * @className TerminalParamSetTask
 *
 */
public class TerminalParamSetTask extends TaskAdapter {
	private static final Logger logger = LoggerFactory.getLogger(TerminalParamSetTask.class);
	private MySqlService mySqlService;
	
	public TerminalParamSetTask(MySqlService mySqlService) {
		this.mySqlService = mySqlService;
	}

	@Override
	public void execute() {
		try {
			long start = System.currentTimeMillis();
			log.info("--TerminalParamSetTask--终端参数设置指令发送任务开始");
			// Runs before the cache is read, so the status update happens on every run, even when
			// no command is cached or sent.
			mySqlService.updateSendStatusToFail();
			sendParamSetCommand();
			log.info("--TerminalParamSetTask--终端参数设置指令发送任务结束, 耗时[{}]", DateUtil.getTimeDesc(System.currentTimeMillis() - start));
		} catch (Exception e) {
			System.out.println(e.getMessage());
			logger.error("终端参数设置指令发送任务:" + e.getMessage() , e);
		}
	}

	private void sendParamSetCommand(){
		// This start time is passed to queryParamCommandHistory further down, which ties the
		// history lookup to the moment this run began.
		long start = System.currentTimeMillis();
		try {
			Map<String,SendCommand> commandMap = RedisService.getParamSendCommandCache("param");
			logger.info("查询终端参数设置缓存指令信息[{}]条", commandMap.size());
			List<SendCommand> commandList = new ArrayList<SendCommand>();
			List<SendCommand> updateList = new ArrayList<SendCommand>();
			if(commandMap.size() > 0) {
				Map<String, DeviceOnlineStatus> deviceMap = BigDataApiService.getOnlineVehicle(new ArrayList<String>(commandMap.keySet()));
				// Only devices present in the online map are sent to. Cached commands for other
				// devices stay in Redis untouched until a later run.
				for(Map.Entry<String,DeviceOnlineStatus> entry : deviceMap.entrySet()) {
					SendCommand sendCommand = commandMap.get(entry.getKey());
					commandList.add(sendCommand);
				}
				if(!commandList.isEmpty()) {
					// 下发参数指令
					BigDataApiService.sendParamSetCommand(commandList);
					// 发送查询'可直接查询的参数'指令
					Thread.sleep(1000);
					BigDataApiService.queryTerminalParams(commandList);
					// 设置延时20秒执行
					Thread.sleep(20000);
					// 查询下发指令结果, 成功的从缓存移除, 否则更新缓存中的发送次数
					BigDataApiService.queryParamCommandHistory(commandList, updateList, start);
					// updateList is filled by queryParamCommandHistory just above. It is both
					// persisted here and split below, so that call must come first.
					mySqlService.batchUpdateSendCommandHistory(updateList);
					List<SendCommand> successList = new ArrayList<SendCommand>();
					List<SendCommand> updateCountList = new ArrayList<SendCommand>();
					for(SendCommand sendCommand : updateList) {
						// Only a send status of exactly "1" counts as success. Any other value,
						// null included, sends the command back to the cache with a higher count.
						if("1".equals(sendCommand.getSendStatus())) {
							successList.add(sendCommand);
						} else {
							updateCountList.add(sendCommand);
						}
					}
					RedisService.removeSendCommandHistoryCache(successList);
					logger.info("删除下发成功的指令:[{}]条", successList.size());
					Map<String, Map<String, String>> updateRedisMap = getUpdateRedisMap(updateCountList);
					RedisService.updateSendCommandCache(updateRedisMap);
					logger.info("更新redis中不成功的参数设置次数:[{}]个设备", updateRedisMap.keySet().size());
				}
			}
		} catch (Exception e) {
			logger.error("终端参数设置指令发送任务失败:" + e.getMessage(), e);
		}
	}
	
	/**
	 * Groups the unsuccessful commands under the key "param_" + did, each holding a param-to-value
	 * map; a later command with the same did and param replaces the earlier one. For example, did
	 * "d1", param "p", value "60", id "7" and execute count "3" become key "param_d1" with entry p
	 * -> "60#7#<sendCount + 1>#3".
	 */
	private Map<String, Map<String, String>> getUpdateRedisMap(List<SendCommand> updateCountList) {
		Map<String, Map<String, String>> updateRedisMap = new HashMap<String, Map<String, String>>();
		for(SendCommand sendCommand : updateCountList) {
			String value = sendCommand.getValue() + "#" + sendCommand.getId() + "#" + (sendCommand.getSendCount() + 1)
					+ "#" + sendCommand.getExecuteCount();
			if(updateRedisMap.containsKey("param_" + sendCommand.getDid())) {
				Map<String, String> map = updateRedisMap.get("param_" + sendCommand.getDid());
				map.put(sendCommand.getParam(), value);
			} else {
				Map<String, String> map = new HashMap<String, String>();
				map.put(sendCommand.getParam(), value);
				updateRedisMap.put("param_" + sendCommand.getDid(), map);
			}
		}
		return updateRedisMap;
	}
}
