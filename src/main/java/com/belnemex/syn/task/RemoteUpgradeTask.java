/*
 * Drives remote firmware upgrades for vehicles: each run loads the upgrade records, decides per
 * device whether to send, resend, or mark success, failure or offline, sends the commands and
 * writes the outcomes back to MySQL. execute passes the record map to analysisRemoteUpgrade. That
 * method splits device ids by upgrade state and by protocol type "1" (the GB lists) versus the
 * rest, and runs the not-upgrading and upgrading analysers on each group. Those analysers mutate
 * the shared RemoteUpgrade objects from the map, and setUpdatingResult is where a record is
 * flagged for sending and its count advanced.
 */
package com.belnemex.syn.task;

import com.belnemex.syn.model.RemoteUpgrade;
import com.belnemex.syn.service.BigDataApiService;
import com.belnemex.syn.service.MySqlService;
import com.belnemex.syn.util.DateUtil;
import com.belnemex.syn.util.TaskAdapter;
import com.xiaoleilu.hutool.util.StrUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteUpgradeTask extends TaskAdapter {

    private static final Logger log = LoggerFactory.getLogger(RemoteUpgradeTask.class);

    private MySqlService mySqlService;
    /**
     * Compared with the value DateUtil.dateFormatToUtc derives from a device's last report time;
     * below it, the device counts as online.
     */
    private long onlineTime;
    /**
     * Sent along with GB-protocol commands; ftpAddressItr goes with all other protocol types.
     */
    private String ftpAddress;
    private String ftpAddressItr;

    public RemoteUpgradeTask(MySqlService mySqlService, long onlineTime, String ftpAddress, String ftpAddressItr) {
        this.mySqlService = mySqlService;
        this.onlineTime = onlineTime;
        this.ftpAddress = ftpAddress;
        this.ftpAddressItr = ftpAddressItr;
    }

    @Override
    public void execute() {
        try {
            long start = System.currentTimeMillis();
            log.info("--RemoteUpgradeTask--远程升级指令下发任务开始");

            // 查询升级车辆
            Map<String, RemoteUpgrade> map = mySqlService.queryUpgradeVehicle();
            List<RemoteUpgrade> updateList = analysisRemoteUpgrade(map);

            // analysisRemoteUpgrade returns null for an empty record map, so nothing is written
            // then.
            if (null != updateList && updateList.size() > 0) {
                mySqlService.batchUpdateResult(updateList);
            }

            log.info("--RemoteUpgradeTask--远程升级指令下发任务结束, 耗时[{}]", DateUtil.getTimeDesc(System.currentTimeMillis() - start));

        } catch (Exception e) {
            e.printStackTrace();
            log.error("远程升级指令下发任务执行异常:", e);
        }
    }

    private List<RemoteUpgrade> analysisRemoteUpgrade(Map<String, RemoteUpgrade> map) {
        List<String> notUpdatingListGB = new ArrayList<>();
        List<String> updatingListGB = new ArrayList<>();
        List<String> notUpdatingList = new ArrayList<>();
        List<String> updatingList = new ArrayList<>();

        if (map.size() > 0) {
            for (Map.Entry<String, RemoteUpgrade> entry : map.entrySet()) {
                // 分类未升级的所有设备和升级中的所有设备
                if (null == entry.getValue().getUpgradeResult() || "4".equals(entry.getValue().getUpgradeResult())) {
                    if ("1".equals(entry.getValue().getProtocolType())) {
                        notUpdatingListGB.add(entry.getKey());
                    } else {
                        notUpdatingList.add(entry.getKey());
                    }
                } else {
                    if ("1".equals(entry.getValue().getProtocolType())) {
                        updatingListGB.add(entry.getKey());
                    } else {
                        updatingList.add(entry.getKey());
                    }
                }
            }

            // GB records from both analysers are merged and sent together with ftpAddress; the
            // other protocol types follow with ftpAddressItr.
            List<RemoteUpgrade> updateListGB = analysisNotUpdatingList(notUpdatingListGB, map);
            List<RemoteUpgrade> upgradeListGB = analysisUpdatingList(updatingListGB, map);
            updateListGB.addAll(upgradeListGB);
            BigDataApiService.sendCommandGB(updateListGB, ftpAddress);

            List<RemoteUpgrade> updateList = analysisNotUpdatingList(notUpdatingList, map);
            List<RemoteUpgrade> upgradeList = analysisUpdatingList(updatingList, map);
            updateList.addAll(upgradeList);
            BigDataApiService.sendCommand(updateList, ftpAddressItr);

            // GB records are appended only after sendCommand has run, so the returned list carries
            // both groups for the single database update.
            updateList.addAll(updateListGB);

            return updateList;
        }
        return null;

    }

    @SuppressWarnings("unchecked")
    private List<RemoteUpgrade> analysisNotUpdatingList(List<String> notUpdatingList, Map<String, RemoteUpgrade> map) {
        List<RemoteUpgrade> updateList = new ArrayList<>();
        // Devices for which no CAN record comes back produce no entry, so their records are not
        // updated this run.
        List<Map> canMapList = BigDataApiService.getVehicleLastCan("远程升级-未升级的设备", notUpdatingList);
        if (null != canMapList) {
            for (Map<String, String> canMap : canMapList) {
                if (null != canMap) {
                    String did = canMap.get("did");
                    if (StrUtil.isNotBlank(did)) {
                        RemoteUpgrade remoteUpgrade = map.get(did);
                        String time = canMap.get("TIME");
                        // 根据最后上报时间判断设备是否在线, 在线则尝试下发升级指令
                        if (null != time && DateUtil.dateFormatToUtc(time) < onlineTime) {
                            setUpdatingResult(canMap, remoteUpgrade);
                        } else {
                            // 设备不在线
                            remoteUpgrade.setUpgradeResult("4");
                            log.info("设备[{}]不在线", did);
                        }
                        updateList.add(remoteUpgrade);
                    } else {
                        log.info("数据异常,无法升级:{}", canMap);
                    }
                }
            }
        }
        return updateList;
    }

    @SuppressWarnings("unchecked")
    private List<RemoteUpgrade> analysisUpdatingList(List<String> updatingList, Map<String, RemoteUpgrade> map) {
        List<RemoteUpgrade> updateList = new ArrayList<>();
        List<Map> canMapList = BigDataApiService.getVehicleLastCan("远程升级-升级中的设备", updatingList);
        if (null != canMapList) {
            for (Map<String, String> canMap : canMapList) {
                if (null != canMap) {
                    String did = canMap.get("did");
                    if (StrUtil.isNotBlank(did)) {
                        RemoteUpgrade remoteUpgrade = map.get(did);
                        String upgradeVersion = remoteUpgrade.getVersion();
                        String model = remoteUpgrade.getModel();
                        String hardwareInternalVersion = canMap.get("3051");
                        String softwareVersion = canMap.get("3006");
                        String version = "";
                        // For protocol type "1" the running version comes from field 3051 split on
                        // dots: model "S" takes the first segment, other models the second, e.g.
                        // "12.34.5" gives "12" for S and "34" otherwise, while "7" gives "" for a
                        // non-S model. Other protocols use field 3006 unchanged.
                        if ("1".equals(remoteUpgrade.getProtocolType())) {
                            if (null != hardwareInternalVersion) {
                                if ("S".equals(model)) {
                                    version = hardwareInternalVersion.split("\\.")[0];
                                } else {
                                    String[] versions = hardwareInternalVersion.split("\\.");
                                    version = versions.length > 1 ? versions[1] : "";
                                }
                            }
                        } else {
                            version = softwareVersion;
                        }
                        String time = canMap.get("TIME");
                        // 最后上报时间大于指令下发时间, 响应成功
                        if (StringUtils.isNotEmpty(time) && DateUtil.dateStrToUtc(time) > remoteUpgrade.getCommandTime()) {
                            // A missing field 3006 leaves version null, which never equals the
                            // target version and so counts as a mismatch.
                            if (upgradeVersion.equals(version)) {
                                // 升级成功
                                remoteUpgrade.setUpgradeResult("1");
                            } else {
                                // 未超过重试次数则继续升级, 否则升级失败
                                int retryCount = remoteUpgrade.getRetryCount(); // 失败重试次数
                                int upgradeCount = remoteUpgrade.getUpgradeCount(); // 指令下发次数
                                // upgradeCount includes the first send, so with retryCount 3 a
                                // device sent 3 commands that still reports the old version is
                                // marked "2", while one sent 2 commands is resent if online.
                                if (upgradeCount < retryCount) {
                                    // 设备在线时继续下发升级指令
                                    if (DateUtil.dateFormatToUtc(time) < onlineTime) {
                                        setUpdatingResult(canMap, remoteUpgrade);
                                    }
                                } else {
                                    remoteUpgrade.setUpgradeResult("2");
                                    log.info("设备[{}]升级失败,指令下发次数[{}],升级失败重试次数[{}]", did, upgradeCount, retryCount);
                                }
                            }
                            updateList.add(remoteUpgrade);
                        }
                    } else {
                        log.info("数据异常,无法升级:{}", canMap);
                    }
                }
            }
        }
        return updateList;
    }

    /**
     * Flags a record for sending: result "3", upgradeCount plus one (e.g. 2 becomes 3), command
     * time set to now, and send set. A record that supports charge upgrade is flagged only while
     * field 2202 reports "1" (parked charging); otherwise it is left unchanged.
     */
    private void setUpdatingResult(Map<String, String> canMap, RemoteUpgrade remoteUpgrade) {
        long currentTime = System.currentTimeMillis();
        String did = remoteUpgrade.getDid();
        String chargeUpgrade = remoteUpgrade.getChargeUpgrade();// 充电升级属性:1:支持充电升级
        String rechargeStatus = canMap.get("2202");// 充电状态:1:停车充电状态
        int count = remoteUpgrade.getUpgradeCount() + 1;
        if ("1".equals(chargeUpgrade)) {
            // 停车充电状态, 可以升级;否则, 不可升级
            if ("1".equals(rechargeStatus)) {
                remoteUpgrade.setUpgradeResult("3");
                remoteUpgrade.setUpgradeCount(count);// 累加升级次数
                remoteUpgrade.setCommandTime(currentTime);
                remoteUpgrade.setSend(true);
                log.info("设备[{}]在线,充电状态为停车充电状态,可下发升级指令,指令下发次数[{}]", did, count);
            } else {
                // 不升级, 升级状态不更新
                log.info("设备[{}]在线,充电状态非停车充电状态,不下发升级指令,升级状态不更新", did);
            }
        } else {
            remoteUpgrade.setUpgradeResult("3");
            remoteUpgrade.setUpgradeCount(count);// 累加升级次数
            remoteUpgrade.setCommandTime(currentTime);
            remoteUpgrade.setSend(true);
            log.info("设备[{}]在线,可下发升级指令,指令下发次数[{}]", did, count);
        }
    }
}
