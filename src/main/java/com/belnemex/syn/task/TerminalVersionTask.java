/*
 * Syncs each terminal's stored version with the latest value reported by the big data API. execute
 * loads the terminals from MySQL as a map. getTerminalVersion compares them with the last CAN
 * record for each map key, and only changed entries are batch-updated back. Exceptions are logged,
 * not rethrown.
 */
package com.belnemex.syn.task;

import com.belnemex.syn.model.TerminalVersion;
import com.belnemex.syn.service.BigDataApiService;
import com.belnemex.syn.service.MySqlService;
import com.belnemex.syn.util.DateUtil;
import com.belnemex.syn.util.TaskAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 终端版本号同步任务
 * @className TerminalVersionTask 
 *
 */
public class TerminalVersionTask extends TaskAdapter {
	private static final Logger  log = LoggerFactory.getLogger(TerminalVersionTask.class);
	private MySqlService mySqlService;
	
	public TerminalVersionTask(MySqlService mySqlService) {
		this.mySqlService = mySqlService;
	}
	
	@Override
	public void execute() {
		try {
			long start = System.currentTimeMillis();
			log.info("--TerminalVersionTask--终端版本号同步任务开始");
			// 提取终端与版本号的对应关系
			Map<String, TerminalVersion> map = mySqlService.queryTerminal();
			List<TerminalVersion> updateList = getTerminalVersion(map);
			mySqlService.batchUpdateVersion(updateList);
			log.info("--TerminalVersionTask--终端版本号同步任务结束, 耗时[{}]ms", DateUtil.getTimeDesc(
					System.currentTimeMillis() - start));
		} catch (Exception e) {
			log.error("终端版本号同步任务执行异常:", e);
		}
	}
	
	private List<TerminalVersion> getTerminalVersion(Map<String, TerminalVersion> map) {
		List<TerminalVersion> updateList = new ArrayList<TerminalVersion>();
		// The map keys are sent as the device list. A null result gives an empty update list, so
		// the batch update receives nothing.
		List<Map> canMapList = BigDataApiService.getVehicleLastCan(null, new ArrayList<String>(map.keySet()));
		if(null != canMapList) {
			for(Map<String, String> canMap : canMapList) {
				if (null != canMap) {
					String did = canMap.get("did");
					// The TerminalVersion taken from the map is changed in place, so the same
					// object is what goes into updateList.
					TerminalVersion terminalVersion = map.get(did);
					String hardwareInternalVersion = canMap.get("3051");
					// The reported value under key "3051" wins whenever it is non-null and differs
					// from the stored one. For example, stored "V1" with reported "V2" is updated
					// to "V2", and a stored null is simply filled. A missing reported value leaves
					// the terminal out of the update.
					if(null != hardwareInternalVersion && null != terminalVersion.getVersion()) {
						if(!hardwareInternalVersion.equals(terminalVersion.getVersion())) {
							terminalVersion.setVersion(hardwareInternalVersion);
							updateList.add(terminalVersion);
						}
					} else if(null != hardwareInternalVersion && null == terminalVersion.getVersion()) {
						terminalVersion.setVersion(hardwareInternalVersion);
						updateList.add(terminalVersion);
					}
				}
			}
		}
		return updateList;
	}
}
