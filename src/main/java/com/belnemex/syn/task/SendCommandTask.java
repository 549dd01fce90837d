/*
 * Sends queued terminal parameter commands to online vehicles on each run: lock/unlock commands
 * first, then VIN-setting commands. Both steps read the pending commands for their argument type
 * from Redis, keyed by device id, and ask BigDataApiService which of those devices are online.
 * Commands go only to online devices. Each step then writes send statuses ("0" pending, "1" sent)
 * to MySQL and removes the Redis entries of commands that were sent. Each step catches its own
 * exceptions, so a failing lock step does not stop the VIN step.
 */
package com.belnemex.syn.task;

import com.alibaba.fastjson.JSONObject;
import com.belnemex.syn.model.SendCommand;
import com.belnemex.syn.service.BigDataApiService;
import com.belnemex.syn.service.MySqlService;
import com.belnemex.syn.service.RedisService;
import com.belnemex.syn.util.Constant;
import com.belnemex.syn.util.DateUtil;
import com.belnemex.syn.util.HttpServiceClient;
import com.belnemex.syn.util.PropertiesUtil;
import com.belnemex.syn.util.TaskAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sunyu.toolkit.core.JsonKit;

import uml.api.bigdata.pojo.DeviceOnlineStatus;

public class SendCommandTask extends TaskAdapter {

    private static final Logger logger = LoggerFactory.getLogger(SendCommandTask.class);

    private MySqlService mySqlService;
    private String vehicleLockUrl;

    public SendCommandTask(MySqlService mySqlService, String vehicleLockUrl) {
        this.mySqlService = mySqlService;
        this.vehicleLockUrl = vehicleLockUrl;
    }

    @Override
    public void execute() {
        try {
            long start = System.currentTimeMillis();
            log.info("--SendCommandTask--终端参数设置指令发送任务开始");

            // 1. 锁车解锁下发指令
            sendLockCommand();

            // 2. vin设置下发指令
            sendVinCommand();

            log.info("--SendCommandTask--终端参数设置指令发送任务结束, 耗时[{}]", DateUtil.getTimeDesc(System.currentTimeMillis() - start));

        } catch (Exception e) {
            System.out.println(e.getMessage());
            logger.error("终端参数设置指令发送任务:" + e.getMessage(), e);
        }
    }

    private void sendLockCommand() {
        try {
            Map<String, SendCommand> commandMap = RedisService.getSendCommandCache(Constant.SETARG_133);
            logger.info("查询锁车解锁缓存指令信息[{}]条", commandMap.size());

            Map<String, SendCommand> lockMap = new HashMap<>();
            Map<String, SendCommand> unlockMap = new HashMap<>();
            List<String> successKeys = new ArrayList<>();
            if (commandMap.size() > 0) {
                // Every cached device id is passed in, and each key of the result is looked up
                // again in commandMap.
                Map<String, DeviceOnlineStatus> deviceMap = BigDataApiService.getOnlineVehicle(new ArrayList<>(commandMap.keySet()));

                // Only devices returned as online are sorted into the lock or unlock map; offline
                // ones are neither written to MySQL nor removed from Redis, so they stay queued
                // for the next run.
                for (Map.Entry<String, DeviceOnlineStatus> entry : deviceMap.entrySet()) {
                    SendCommand sendCommand = commandMap.get(entry.getKey());
                    sendCommand.setSendStatus("0");
                    // Param "1" requests a lock; any other value is sent as an unlock.
                    if ("1".equals(sendCommand.getParam())) {
                        lockMap.put(entry.getKey(), sendCommand);
                    } else {
                        unlockMap.put(entry.getKey(), sendCommand);
                    }
                }

                // One params map serves both calls; the unlock call overwrites dids with its own
                // list.
                Map<String, String> params = new HashMap<>();
                params.put("userPhone", "admin");
                if (lockMap.size() > 0) {
                    params.put("dids", StringUtils.join(lockMap.keySet(), ","));
                    JSONObject r = HttpServiceClient.httpRequestToString(vehicleLockUrl + "/api/lockVehicleOfWeb", "get", params);
                    getLockSuccessKeys(r, lockMap, successKeys);
                }

                if (unlockMap.size() > 0) {
                    params.put("dids", StringUtils.join(unlockMap.keySet(), ","));
                    JSONObject r = HttpServiceClient.httpRequestToString(vehicleLockUrl + "/api/unLockVehicleOfWeb", "get", params);
                    getLockSuccessKeys(r, unlockMap, successKeys);
                }

                // 批量修改状态
                lockMap.putAll(unlockMap);
                mySqlService.batchUpdateSendCommand(lockMap);

                // 成功下发的指令删除
                RedisService.removeSendCommandCache(successKeys);
                logger.info("redis缓存中成功删除指令:[{}]条,[{}]", successKeys.size(), JsonKit.toJson(successKeys));
            }
        } catch (Exception e) {
            logger.error("下发锁车或解锁指令任务失败:" + e.getMessage(), e);
        }
    }

    private void sendVinCommand() {
        try {
            Map<String, SendCommand> commandMap = RedisService.getSendCommandCache(Constant.SETARG_128);
            logger.info("查询vin设置缓存指令信息[{}]条", commandMap.size());

            List<SendCommand> vinList = new ArrayList<>();
            List<String> successKeys = new ArrayList<>();
            if (commandMap.size() > 0) {
                long start = System.currentTimeMillis();
                Map<String, DeviceOnlineStatus> deviceMap = BigDataApiService.getOnlineVehicle(new ArrayList<>(commandMap.keySet()));
                // Unlike the lock step, every cached command is reset to "0" here, including those
                // for offline devices, and all of them are written to MySQL below.
                for (Map.Entry<String, SendCommand> entry : commandMap.entrySet()) {
                    entry.getValue().setSendStatus("0");
                    if (deviceMap.containsKey(entry.getKey())) {
                        vinList.add(entry.getValue());
                    }
                }

                if (!vinList.isEmpty()) {
                    // 下发vin设置指令, 再查询终端vin, 比对查询结果
                    BigDataApiService.sendVinCommand(vinList);
                    Thread.sleep(1000);
                    BigDataApiService.queryTerminalParam(vinList);
                    BigDataApiService.queryCommandHistory(vinList, start, PropertiesUtil.PROPERTIES.getIntValue("queryCommandInterval"));
                }

                // 批量修改状态, 成功下发的指令删除
                mySqlService.batchUpdateSendCommand(commandMap);
                for (Map.Entry<String, SendCommand> entry : commandMap.entrySet()) {
                    if ("1".equals(entry.getValue().getSendStatus())) {
                        // Redis keys are the argument type and the device id joined by an
                        // underscore.
                        successKeys.add(Constant.SETARG_128 + "_" + entry.getKey());
                    }
                }
                RedisService.removeSendCommandCache(successKeys);
                logger.info("redis缓存中成功删除vin设置指令:[{}]条,[{}]", successKeys.size(), JsonKit.toJson(successKeys));
            }
        } catch (Exception e) {
            logger.error("下发vin设置指令任务失败:" + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private void getLockSuccessKeys(JSONObject r, Map<String, SendCommand> commandMap, List<String> successKeys) {
        if (null != r.get("returnMap")) {
            Map<String, String> returnMap = (Map<String, String>) r.get("returnMap");
            if (returnMap.size() > 0) {
                for (Map.Entry<String, String> entry : returnMap.entrySet()) {
                    if ("发送成功".equals(entry.getValue())) {
                        commandMap.get(entry.getKey()).setSendStatus("1");
                        successKeys.add(Constant.SETARG_133 + "_" + entry.getKey());
                    }
                }
            }
        }
    }
}
