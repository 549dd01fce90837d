/*
 * Fills cached vehicle home-page records with remote driving, online and location data, and sends
 * terminal commands and then checks their replies. All remote calls go through three static
 * clients that init must set before any other method runs. The vehicle queries share one pattern:
 * read a list from Cache, make one remote call, index the list by did with getVehicleHomePageMap,
 * and copy returned fields onto matching records. They update the list in place and return that
 * same list. Location lookup splits the devices into shards, runs the shards on a thread pool, and
 * waits on a latch before merging. The command methods mark each SendCommand as sent or failed,
 * and the history methods later read command logs to confirm the replies.
 */
package com.belnemex.syn.service;

import com.belnemex.syn.model.RemoteUpgrade;
import com.belnemex.syn.model.SendCommand;
import com.belnemex.syn.model.VehicleHomePage;
import com.belnemex.syn.util.Cache;
import com.belnemex.syn.util.Constant;
import com.belnemex.syn.util.DateUtil;
import com.belnemex.syn.util.ParallelComputing;

import java.io.BufferedInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sunyu.toolkit.core.JsonKit;

import uml.api.bigdata.BigDataApi;
import uml.api.bigdata.BigDataNeApi;
import uml.api.bigdata.CommandApi;
import uml.api.bigdata.pojo.CmdEnvironment;
import uml.api.bigdata.pojo.DeviceOnlineStatus;
import uml.api.bigdata.pojo.Environment;
import uml.api.bigdata.pojo.Flag;
import uml.api.bigdata.pojo.QueryParamsEnum;
import uml.api.bigdata.pojo.SetParamsEnum;
import uml.api.bigdata.pojo.SimpleFlag;
import uml.api.bigdata.pojo.TerminalControlEnum;
import uml.api.bigdata.pojo.xny.FlagHistoryParams;
import uml.api.bigdata.pojo.xny.TodayFlagParams;

/**
 * Has only static state and static methods, so every caller in the process shares the same
 * clients.
 */
public class BigDataApiService {

    private static final Logger logger = LoggerFactory.getLogger(BigDataApiService.class);

    /**
     * These stay null until init runs. In the methods wrapped in try/catch, the resulting
     * exception is logged and the cached list comes back unchanged. The other methods pass the
     * exception on to their caller.
     */
    private static BigDataApi bigDataApi;
    private static BigDataNeApi bigDataNeApi;
    private static CommandApi commandApi;

    /**
     * Sets all three clients together. A later call replaces them for every caller, because the
     * fields are static.
     */
    public static void init(BigDataApi bigDataApi, BigDataNeApi bigDataNeApi, CommandApi commandApi) {
        BigDataApiService.bigDataApi = bigDataApi;
        BigDataApiService.bigDataNeApi = bigDataNeApi;
        BigDataApiService.commandApi = commandApi;
    }


    /**
     * 批量查询车辆当日行驶数据(通过GroupId)
     */
    public static List<VehicleHomePage> getVehicleFlag() {
        // The cached list is updated in place and returned even when the remote call fails, so on
        // error callers get the values from the last successful run.
        List<VehicleHomePage> vehicleList = Cache.getVehicleCacheList();
        try {
            // An empty cache skips the remote call entirely and returns the empty list.
            if (vehicleList.size() > 0) {
                TodayFlagParams params = new TodayFlagParams();
                // Queries by the root organisation with cascade on, so one call covers every
                // device under the tree rather than a did list.
                params.setGroupId(Cache.getRootOrgId());
                params.setCascade(true);
                params.setEnvironment(Environment.ENERGY);
                params.setReturnJourney(false);
                // Only sumAlarm, sumMileage and totalMileage are read from each result. Records
                // with no matching result keep their earlier values.
                List<SimpleFlag> flag = bigDataNeApi.getTodayFlag(params);
                Map<String, VehicleHomePage> dataMap = getVehicleHomePageMap(vehicleList);
                if (flag.size() > 0) {
                    for (int i = 0; i < flag.size(); i++) {
                        // Results whose did is not in the cached list find no record and are
                        // skipped by the null check below.
                        VehicleHomePage vehicle = dataMap.get(flag.get(i).getDid());
                        if (null != vehicle) {
                            vehicle.setSumAlarm(flag.get(i).getSumAlarm());
                            // 今日行驶里程
                            vehicle.setSumMileage(flag.get(i).getSumMileage());
                            // 总里程
                            vehicle.setTotalMileage(flag.get(i).getTotalMileage());
                        }
                    }
                }

            }
        } catch (Exception e) {
            logger.error("查询首页车辆今日行驶数据异常:" + e.getMessage(), e);
        }
        return vehicleList;
    }

    /**
     * 批量查询车辆昨日行驶数据
     */
    public static List<VehicleHomePage> getVehicleYesterdayFlag(String queryDay) {
        // Reads the no-add cache list rather than the list getVehicleFlag uses, so the two methods
        // may update different record sets.
        List<VehicleHomePage> vehicleList = Cache.getNoAddVehicleCacheList();
        try {
            if (vehicleList.size() > 0) {
                List<Flag> flag = new ArrayList<>();
                List<String> didList = new ArrayList<>();
                for (int i = 0; i < vehicleList.size(); i++) {
                    VehicleHomePage vehicle = vehicleList.get(i);
                        didList.add(vehicle.getDid());
                }
                // Makes one batch call for every collected did on queryDay, which is passed
                // through unchanged. Only sumAlarm and sumMileage are copied, so totalMileage
                // keeps whatever value the record already had.
                flag.addAll(bigDataApi.getFlag(Environment.ENERGY, didList, queryDay));
                Map<String, VehicleHomePage> dataMap = getVehicleHomePageMap(vehicleList);
                if (flag.size() > 0) {
                    for (int i = 0; i < flag.size(); i++) {
                        VehicleHomePage vehicle = dataMap.get(flag.get(i).getDid());
                        // 昨日报警数
                        vehicle.setSumAlarm(flag.get(i).getSumAlarm());
                        // 取昨日行驶里程
                        vehicle.setSumMileage(flag.get(i).getSumMileage());
                    }
                }

            }
        } catch (Exception e) {
            logger.error("查询首页车辆昨日行驶数据异常:" + e.getMessage(), e);
        }
        return vehicleList;
    }
    
    
    /**
     * 批量查询车辆某时间段内行驶数据
     */
    public static List<VehicleHomePage> getVehicleTimeFlag(String startTime, String endTime) {
        List<VehicleHomePage> vehicleList = Cache.getNoAddVehicleCacheList();
        try {
            if (vehicleList.size() > 0) {
                // Selects devices by root group with cascade instead of a did list, and returns
                // totals for the span from startTime to endTime.
                FlagHistoryParams params = new FlagHistoryParams();
                params.setEnvironment(Environment.ENERGY);
                params.setGroupId(Cache.getRootOrgId());
                params.setCascade(true);
                params.setStartTime(startTime);
                params.setEndTime(endTime);
                Set<Flag> list = bigDataNeApi.getFlagAlone(params);
                Map<String, VehicleHomePage> dataMap = getVehicleHomePageMap(vehicleList);
                if (list.size() > 0) {
                    for (Flag flag : list) {
                        // Devices the service returns that are not in the cached list are skipped.
                        // Cached records the service does not return keep their previous alarm and
                        // mileage values.
                        VehicleHomePage vehicle = dataMap.get(flag.getDid());
                        if (null != vehicle) {
                            // 时间段内报警数
                            vehicle.setSumAlarm(flag.getSumAlarm());
                            // 时间段内行驶里程
                            vehicle.setSumMileage(flag.getSumMileage());
                        }
                    }
                }

            }
        } catch (Exception e) {
            logger.error("查询首页车辆某时间段行驶数据异常:" + e.getMessage(), e);
        }
        return vehicleList;
    }


    /**
     * 批量查询车辆在线状态
     */
    public static List<VehicleHomePage> getVehicleOnlineStatus() {
        // Reads the same cache list as getVehicleFlag, so both methods write to the same records.
        List<VehicleHomePage> vehicleList = Cache.getVehicleCacheList();
        try {
            if (vehicleList.size() > 0) {
                List<DeviceOnlineStatus> statusList = new ArrayList<>();
                List<String> didList = new ArrayList<>();
                for (int i = 0; i < vehicleList.size(); i++) {
                    VehicleHomePage vehicle = vehicleList.get(i);
                    didList.add(vehicle.getDid());
                }
                statusList.addAll(bigDataApi.getDeviceOnlineStatus(Environment.ENERGY, didList));
                Map<String, VehicleHomePage> dataMap = getVehicleHomePageMap(vehicleList);
                if (statusList.size() > 0) {
                    for (int i = 0; i < statusList.size(); i++) {
                        VehicleHomePage vehicle = dataMap.get(statusList.get(i).getDid());
                        // Stores the boolean as 1 for online and 0 for offline. Devices absent
                        // from the reply keep their previous isOnline value.
                        vehicle.setIsOnline(statusList.get(i).getOnline() ? 1 : 0);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("查询首页车辆在线状态异常:" + e.getMessage(), e);
        }
        return vehicleList;
    }

    /**
     * 批量查询车辆位置分布
     */
    public static List<VehicleHomePage> getVehicleLocation(int dataShardSize, String addressUrl) {
        List<VehicleHomePage> vehicleList = Cache.getNoAddVehicleCacheList();
        // Created before the try so the finally block closes it on every path, including an empty
        // cache or a failed remote call.
        ParallelComputing p = new ParallelComputing("getVehicleLocation");
        try {
            if (vehicleList.size() > 0) {
                List<Flag> flag = new ArrayList<>();
                List<String> didList = new ArrayList<>();
                for (int i = 0; i < vehicleList.size(); i++) {
                    VehicleHomePage vehicle = vehicleList.get(i);
                    // Null dids are left out of the batch here, while the other batch queries add
                    // every did.
                    if (null != vehicle.getDid()) {
                        didList.add(vehicle.getDid());
                    }
                }
                // Gets the latest position of each device. The address field is filled in
                // afterwards by the shard workers.
                flag.addAll(bigDataApi.getLastFlag(Environment.ENERGY, didList));
                // Synchronized because every shard worker appends to it from its own thread.
                List<Flag> pageList = Collections.synchronizedList(new ArrayList<>());
                //分片执行
                {
                    // Takes the ceiling of listSize divided by dataShardSize. With 25 flags and a
                    // shard size of 10, threadNum is 2 and dataMon is 5, so threadFullNum is 3. An
                    // empty flag list gives 0 shards and the latch wait returns at once. A
                    // dataShardSize of 0 throws ArithmeticException, which the outer catch logs.
                    int listSize = flag.size();
                    int threadNum = listSize / dataShardSize;
                    int dataMon = listSize % dataShardSize;
                    final int threadFullNum = threadNum + (dataMon > 0 ? 1 : 0);
                    final CountDownLatch latch = new CountDownLatch(threadFullNum);
                    for (int i = 0; i < threadFullNum; i++) {
                        // The end index is capped at listSize, so the three shards in the example
                        // cover 0–10, 10–20 and 20–25. Each shard is a subList view of flag, so
                        // workers update the same Flag objects that flag holds.
                        final List<Flag> listShard = flag.subList(i * dataShardSize, (i + 1) * dataShardSize < listSize ? (i + 1) * dataShardSize : listSize);
                        final int threadId = i;
                        Runnable t = new Runnable() {
                            @Override
                            public void run() {
                                // getAddress catches Exception itself, so control normally returns
                                // here and every shard counts the latch down exactly once.
                                getAddress(listShard, pageList, threadId,addressUrl);
                                latch.countDown();
                            }
                        };
                        p.execute(t);
                    }
                    long startTime = System.currentTimeMillis();
                    logger.info("-多线程查询车辆位置信息 START (thread count:" + threadFullNum + ",Sharding size:" + dataShardSize + ",total count：" + listSize + ")");
                    try {
                        // Blocks until every shard has counted down, so pageList holds all shards
                        // before the merge below. If the thread is interrupted, the wait ends
                        // early and the merge uses only the shards finished so far.
                        latch.await();
                    } catch (InterruptedException e) {
                        logger.error("多线程查询车辆位置信息 ERROR!", e);
                        e.printStackTrace();
                    }
                    logger.info("-多线程查询车辆位置信息 FINISH (thread count:" + threadFullNum + ",Sharding size:" + dataShardSize + ",total count：" + listSize + ") use time " + (System.currentTimeMillis() - startTime) + "ms");
                }

                Map<String, VehicleHomePage> dataMap = getVehicleHomePageMap(vehicleList);
                if (pageList.size() > 0) {
                    for (int i = 0; i < pageList.size(); i++) {
                        // Copies the looked-up address and the GPS report time onto the cached
                        // record with the same did.
                        VehicleHomePage vehicle = dataMap.get(pageList.get(i).getDid());
                        vehicle.setAddress(pageList.get(i).getAddress());
                        //上报时间
                        vehicle.setGpsTime(pageList.get(i).getGpsTime());
                    }
                }

            }
        } catch (Exception e) {
            logger.error("查询首页车辆位置分布数据异常:" + e.getMessage(), e);
        } finally {
            p.close();
        }
        return vehicleList;
    }


    /**
     * 按经纬度查询分片内车辆的位置描述
     */
    private static void getAddress(List<Flag> listShard, List<Flag> pageList, int threadId,String addressUrl) {
        // Appends the whole shard to pageList after the loop. This includes flags with no
        // coordinates or a failed lookup, which keep their previous address.
        long startTime = System.currentTimeMillis();
        try {
                for (Flag flag : listShard) {
                    String lon = flag.getLon();
                    String lat = flag.getLat();
                    if (null != lon && null != lat) {
                        // The parameters are appended straight onto addressUrl, so addressUrl must
                        // already end where a query string can start. With lon 116.3 and lat 39.9
                        // the suffix is pointX=116.3&pointY=39.9.
                        String href = "pointX=" + lon + "&pointY=" + lat;
                        //调用方法
                        URL url = new URL(addressUrl + href);
                        // Reads the whole response as UTF-8 text one char at a time and stores it
                        // as the address. A failure for one device is logged and the loop moves on
                        // to the next flag.
                        try (Reader reader = new InputStreamReader(new BufferedInputStream(url.openStream()), "utf-8")) {
                            int c = 0;
                            StringBuffer sb = new StringBuffer();
                            while ((c = reader.read()) != -1) {
                                sb.append((char) c);
                            }
                            flag.setAddress(sb.toString());
                        } catch (Exception e) {
                            logger.error("查询车辆[{}]位置描述异常:{}", flag.getDid(), e.getMessage());
                        }
                    }
                }
                pageList.addAll(listShard);
            logger.info("getAddressTask-{},批量获取车辆位置查询结束, 耗时[{}]", threadId, DateUtil.getTimeDesc(System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }


/**
     * 查询车辆最新CAN数据
     *
     * @param type 执行类型
     * @param didList 车辆did
     */
    public static List<Map> getVehicleLastCan(String type, List<String> didList) {
        // Requests a fixed comma-separated field list for every did and returns the result
        // unchanged. A non-null type only turns on logging of the request and response. Exceptions
        // are not caught here.
        List<Map> canMapList = bigDataNeApi.getLastCan(didList,"did,TIME,2202,3051,3006,GPSAddress");
        if (null != type) {
            logger.info("{},{} 获取CAN数据,key:{},value:{}", DateUtil.getNowDateStr(), type, JsonKit.toJson(didList), JsonKit.toJson(canMapList));
        }
        return canMapList;
    }



    /***************
     *
     * 发送升级指令(国标)
     *
     * @param updateList 同步升级信息
     * @param ftpAddress ftp服务器地址
     */
    public static void sendCommandGB(List<RemoteUpgrade> updateList, String ftpAddress) {
        // Groups devices that share an upgrade file and model, so one command is sent per group
        // rather than per device. Entries whose getSend is false are left out. One exception stops
        // every remaining group.
        try {
            Map<String, List<String>> sendMap = new HashMap<>();
            if (updateList.size() > 0) {
                for (RemoteUpgrade remoteUpgrade : updateList) {
                    if (remoteUpgrade.getSend()) {
                        // File fw.bin with model M1 gives the key fw.bin:M1. The whole key, model
                        // included, is appended to ftpAddress to form the URL sent below.
                        String key = remoteUpgrade.getFileName() + ":" + remoteUpgrade.getModel();
                        if (sendMap.containsKey(key)) {
                            sendMap.get(key).add(remoteUpgrade.getDid());
                        } else {
                            // Wrapped in a new ArrayList because later devices with the same key
                            // add to this list, and Arrays.asList alone is fixed-size.
                            sendMap.put(key, new ArrayList<>(Arrays.asList(remoteUpgrade.getDid())));
                        }
                    }
                }
                for (Map.Entry<String, List<String>> entry : sendMap.entrySet()) {
                    String url = ftpAddress + entry.getKey();
                    // Success is decided only by the returned text equalling 发送成功. Any other text,
                    // including null, is logged as a failure and is not retried.
                    String flag = commandApi.terminalControlGB(CmdEnvironment.新能源国标, entry.getValue(), "admin", "WEB", "1", url, new TerminalControlEnum[0]);
                    if (null != flag && "发送成功".equals(flag)) {
                        logger.info("国标设备{}升级指令发送成功,升级文件:[{}]", JsonKit.toJson(entry.getValue()), url);
                    } else {
                        logger.info("国标设备{}升级指令发送失败,升级文件:[{}]", JsonKit.toJson(entry.getValue()), url);
                    }

                }
            }
        } catch (Exception e) {
            logger.error("发送升级指令异常:" + e.getMessage(), e);
        }
    }

    
    /***************
     *
     * 发送升级指令
     *
     * @param updateList 同步升级信息
     * @param ftpAddressItr ftp服务器地址
     */
    public static void sendCommand(List<RemoteUpgrade> updateList, String ftpAddressItr) {
        try {
            /*两轮车设备*/
            Map<String,List<String>> sendMap2 = new HashMap<>();
            /*四轮车设备*/
            Map<String,List<String>> sendMap4 = new HashMap<>();
            if(updateList.size() > 0 ) {
                for(RemoteUpgrade remoteUpgrade : updateList) {
                    if(remoteUpgrade.getSend()) {
                        // Joins file name and size with '#' so both travel in one key and are
                        // split back below. For example, fw.bin#2048 yields URL ftpAddressItr +
                        // fw.bin and size 2048.
                        String key = remoteUpgrade.getFileName() + "#" + remoteUpgrade.getFileSize();
                        if("2".equals(remoteUpgrade.getVehicleProperty())) {
                            if(sendMap2.containsKey(key)) {
                                sendMap2.get(key).add(remoteUpgrade.getDid());
                            }else {
                                sendMap2.put(key, new ArrayList<String>(Arrays.asList(remoteUpgrade.getDid())));
                            }
                        } else if("4".equals(remoteUpgrade.getVehicleProperty())) {
                            if(sendMap4.containsKey(key)) {
                                sendMap4.get(key).add(remoteUpgrade.getDid());
                            }else {
                                sendMap4.put(key, new ArrayList<String>(Arrays.asList(remoteUpgrade.getDid())));
                            }
                        }
                    }
                }
                for(Map.Entry<String,List<String>> entry : sendMap2.entrySet()) {
                    String[] keyArray = entry.getKey().split("#");
                    String url = ftpAddressItr + keyArray[0];
                    // Two-wheel groups go to 新能源非标 and four-wheel groups to 四轮非标. The rest of the
                    // call is the same for both.
                    String flag = commandApi.remoteUpgrade(CmdEnvironment.新能源非标,entry.getValue(),"admin","WEB","2",url,keyArray[1],null,null);
                    if(null != flag && "发送成功".equals(flag)) {
                        logger.info("两轮车非国标设备{}升级指发送成功,升级文件:[{}]", JsonKit.toJson(entry.getValue()), url);
                    }else {
                        logger.info("两轮车非国标设备{}升级指发送失败,升级文件:[{}]", JsonKit.toJson(entry.getValue()), url);
                    }
                }
                for(Map.Entry<String,List<String>> entry : sendMap4.entrySet()) {
                    String[] keyArray = entry.getKey().split("#");
                    String url = ftpAddressItr + keyArray[0];
                    String flag = commandApi.remoteUpgrade(CmdEnvironment.四轮非标,entry.getValue(),"admin","WEB","2",url,keyArray[1],null,null);
                    if(null != flag && "发送成功".equals(flag)) {
                        logger.info("四轮车非国标设备{}升级指发送成功,升级文件:[{}]", JsonKit.toJson(entry.getValue()), url);
                    }else {
                        logger.info("四轮车非国标设备{}升级指发送失败,升级文件:[{}]", JsonKit.toJson(entry.getValue()), url);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("发送升级指令异常:" + e.getMessage(),e);
        }
    }

    /**
     * 查询车辆在线状态
     */
    public static Map<String, DeviceOnlineStatus> getVehicleOnlineStatus(List<String> didList) {
        // Keys results by did, so a repeated did keeps only the last status. Dids the service does
        // not return are absent from the map. Unlike the cache variant, exceptions reach the
        // caller.
        Map<String, DeviceOnlineStatus> resultMap = new HashMap<>();
        List<DeviceOnlineStatus> list = bigDataApi.getDeviceOnlineStatus(Environment.ENERGY, didList);
        for (DeviceOnlineStatus deviceOnlineStatus : list) {
            resultMap.put(deviceOnlineStatus.getDid(), deviceOnlineStatus);
        }
        return resultMap;
    }

    /**
     * 查询在线车辆的状态(去除不在线车辆)
     */
	public static Map<String, DeviceOnlineStatus> getOnlineVehicle(List<String> didList) {
		Map<String, DeviceOnlineStatus> resultMap = new HashMap<>();
        List<DeviceOnlineStatus> list = bigDataApi.getDeviceOnlineStatus(Environment.ENERGY, didList);
        for (DeviceOnlineStatus deviceOnlineStatus : list) {
			// Only devices whose getOnline is true are kept. The log line below compares the
			// requested count with the online count.
			if(deviceOnlineStatus.getOnline()) {
				resultMap.put(deviceOnlineStatus.getDid(),deviceOnlineStatus);
			}
        }
        logger.info("总共查询设备数:[{}],在线设备:[{}]", didList.size(),resultMap.size());
        return resultMap;
	}
	
	/***************
     *
     * 发送vin车架号设置指令
     *
     * @param list 存储指令信息
     */
    public static void sendVinCommand(List<SendCommand> list) {
        // One map is reused for every command. It only ever holds the 车辆vin key, so each put
        // replaces the previous vin before that command is sent.
        Map<SetParamsEnum, String> setParams = new HashMap<>();
        try {
            for (SendCommand sendCommand : list) {
                setParams.put(SetParamsEnum.车辆vin, sendCommand.getParam());
                String flag = commandApi.setParam(CmdEnvironment.新能源国标, Arrays.asList(sendCommand.getDid()), "admin", "WEB", setParams);
                if (null != flag && "发送成功".equals(flag)) {
                    // A true flag marks the command as sent, so the query and history steps
                    // process it. On failure sendStatus is also set to "0". An exception ends the
                    // loop and leaves later commands as they were.
                    sendCommand.setFlag(true);
                } else {
                    sendCommand.setFlag(false);
                    sendCommand.setSendStatus("0");
                }
            }
        } catch (Exception e) {
            logger.error("发送vin设置指令异常:" + e.getMessage(), e);
        }
    }

    /***************
     *
     * 发送终端参数设置指令
     *
     * @param list 存储指令信息
     */
    public static void sendParamSetCommand(List<SendCommand> list){
        try {
            for (SendCommand sendCommand : list) {
                SetParamsEnum[] enumArray = SetParamsEnum.values();
                // Names and values are paired by position and each name is matched to an enum by
                // getName. Params "a,b" with values "1,2" give two entries. Names with no matching
                // enum are dropped. If there are fewer values than names, the index throws and the
                // outer catch stops the whole loop.
                String[] params = sendCommand.getParams().split(",");
                String[] paramsValue = sendCommand.getParamsValue().split(",");
                Map<SetParamsEnum, String> setParams = new HashMap<>();
                for (int i = 0; i < params.length; i++) {
                    for (SetParamsEnum e : enumArray) {
                        if (e.getName().equals(params[i])) {
                            setParams.put(e, paramsValue[i]);
                            break;
                        }
                    }
                }

                String flag = commandApi.setParam(CmdEnvironment.新能源国标, Arrays.asList(sendCommand.getDid()), "admin", "WEB", setParams);
                if (null != flag && "发送成功".equals(flag)) {
                    sendCommand.setFlag(true);
                } else {
                    sendCommand.setFlag(false);
                    sendCommand.setSendStatus("0");
                }
            }
        } catch (Exception e) {
            logger.error("发送终端参数设置指令异常:" + e.getMessage(), e);
        }
    }

    
    /***************
     *
     * 查询vin车架号指令
     *
     * @param vinList 存储指令信息
     */
    public static void queryTerminalParam(List<SendCommand> vinList){
        // A single-element array reused for every device, always holding 车辆vin.
        QueryParamsEnum[] enums = new QueryParamsEnum[1];
        try {
            for(SendCommand sendCommand : vinList) {
                enums[0] = QueryParamsEnum.车辆vin;
                // Only commands whose set step succeeded are queried. A failed query clears the
                // flag, so queryCommandHistory skips that command.
                if(sendCommand.isFlag()) {
                    String flag = commandApi.queryParam(CmdEnvironment.新能源国标,Arrays.asList(sendCommand.getDid()),"admin","WEB",enums);
                    if(null != flag && "发送成功".equals(flag)) {
                        sendCommand.setFlag(true);
                    }else {
                        sendCommand.setFlag(false);
                        //发送指令失败标志
                        sendCommand.setSendStatus("0");
                    }
                }
            }
        }catch(Exception e) {
            logger.error("发送vin查询指令异常:"+e.getMessage(),e);
        }
    }
    
    
    /***************
     *
     * 查询终端参数指令
     *
     * @param list 存储指令信息
     */
    public static void queryTerminalParams(List<SendCommand> list){
        try {
            for (SendCommand sendCommand : list) {
                if(sendCommand.isFlag()) {
                    QueryParamsEnum[] enumArray = QueryParamsEnum.values();
                    String[] params = sendCommand.getParams().split(",");
                    // Has one slot per requested name. A name with no matching enum leaves its
                    // slot null, and the array is passed on as it is.
                    QueryParamsEnum[] enums = new QueryParamsEnum[params.length];
                    for (int i = 0; i < params.length; i++) {
                        for (QueryParamsEnum e : enumArray) {
                            if (e.getName().equals(params[i])) {
                                enums[i] = e;
                                break;
                            }
                        }
                    }
                    // Uses the same success test as the set methods. A failure clears the flag so
                    // the history step skips this device.
                    String flag = commandApi.queryParam(CmdEnvironment.新能源国标,Arrays.asList(sendCommand.getDid()),"admin","WEB",enums);
                    if(null != flag && "发送成功".equals(flag)) {
                        sendCommand.setFlag(true);
                    }else {
                        sendCommand.setFlag(false);
                        sendCommand.setSendStatus("0");
                    }
                }
            }
        }catch(Exception e) {
            logger.error("发送终端参数查询指令异常:"+e.getMessage(),e);
        }
    }
    
    
    /**
     * 查询历史指令接口
     *
     * @param vinList 存储指令信息
     * @param time 指令发送时间
     * @param queryCommandInterval 查询指令次数
     */
    public static void queryCommandHistory(List<SendCommand> vinList, long time, int queryCommandInterval) {
        // Polls for up to queryCommandInterval rounds and stops early once a round confirms every
        // flagged command. Every unfinished round sleeps 10 seconds, including the last, so an
        // interval of 3 can wait about 30 seconds. time is in milliseconds, so the log window runs
        // from time-10000 to time+30000.
        boolean flag = false;
        // 查询区间为发送前10秒至发送后30秒
        long endTime = time + 30000;
        try {
            for(int j = 0 ; j < queryCommandInterval; j++) {
                // 所有指令都比对成功才不再查询
                flag = true;
                for(SendCommand sendCommand : vinList) {
                    if(sendCommand.isFlag()) {
                        // Each round queries every flagged command again, including ones already
                        // confirmed, so a later round can overwrite sendStatus.
                        List<Map> logs = bigDataApi.getCommandLog(Environment.ENERGY, sendCommand.getDid(), DateUtil.utcToStr(time-10000, DateUtil.TIME_PATTERN), DateUtil.utcToStr(endTime, DateUtil.TIME_PATTERN));
                        if(null != logs && logs.size()>0) {
                            String replyCommand = null;
                            String replyStatus = null;
                            String[] message = null;
                            for(int i=0; i<logs.size(); i++) {
                                Map logMap = logs.get(i);
                                // 指令发送记录转换
                                Map commandMap = (Map) logMap.get("command");
                                // 原始指令
                                String command = String.valueOf(commandMap.get("command"));
                                // 查找GETARG(查询终端参数)类型的指令并取其回复状态
                                message = command.split("\\$");
                                // The command text is split on '$', and field 3 names the command
                                // type. Only the first GETARG entry in the log is used, and the
                                // RESULT digit of its reply becomes replyStatus.
                                if(("GETARG".equals(message[3]))) {
                                    replyCommand = String.valueOf(commandMap.get("replyCommand"));
                                    replyStatus =  getValueByReg(replyCommand, "RESULT", 1);
                                    break;
                                }
                            }

                            // A reply counts only when a GETARG entry was found, RESULT is "0" and
                            // a reply exists. String.valueOf turns a missing reply into the text
                            // "null", so that text is excluded.
                            if("GETARG".equals(message[3]) && null != replyStatus && "0".equals(replyStatus) && !"null".equals(replyCommand)) {
                                String[] receiveMessage = replyCommand.split("\\$");
                                // Field 4 of the reply carries the parameter list, which
                                // getMessageParam searches for the vin.
                                String newVin = getMessageParam(receiveMessage[4]);
                                // If the reply holds no vin, neither sendStatus nor the round's
                                // flag changes for this device.
                                if(StringUtils.isNotEmpty(newVin)) {
                                    // 比对vin值
                                    if(newVin.equals(sendCommand.getParam())) {
                                        sendCommand.setSendStatus("1");
                                    }else {
                                        sendCommand.setSendStatus("0");
                                        flag = false;
                                    }
                                }
                            }else {
                                // 更新指令发送失败标识
                                sendCommand.setSendStatus("0");
                                flag = false;
                            }
                        }else {
                            // No log entries yet for this device: its status is left unchanged,
                            // but the round is not complete, so polling continues.
                            flag = false;
                        }
                    }
                }
                if(flag) {
                    break;
                }
                // InterruptedException from this sleep reaches the outer catch, which logs it and
                // ends polling.
                Thread.sleep(10000);
            }
        } catch (Exception e){
            logger.error("查询终端参数设置历史记录异常:"+e.getMessage(),e);
        }
    }


    /**
     * 查询参数指令历史并比对参数值
     * @param list 存储指令信息
     * @param updateList 比对结果
     * @param time 指令发送时间
     */
    public static void queryParamCommandHistory(List<SendCommand> list, List<SendCommand> updateList, long time) {
        // 查询区间为发送前10秒至发送后30秒
        long endTime = time + 30000;
        // Checks each flagged command once, without polling, and adds one result SendCommand per
        // parameter to updateList. A device with no log entries adds nothing.
        try {
            for(SendCommand sendCommand : list) {
                if(sendCommand.isFlag()) {
                    List<Map> logs = bigDataApi.getCommandLog(Environment.ENERGY, sendCommand.getDid(),DateUtil.utcToStr(time-10000, DateUtil.TIME_PATTERN),DateUtil.utcToStr(endTime, DateUtil.TIME_PATTERN));
                    if(null != logs && logs.size()>0) {
                        String replyCommand = null;
                        String replyStatus = null;
                        String[] message = null;
                        // The five comma lists run in parallel: item i of each describes the same
                        // parameter, so all must have at least as many items as params. Params
                        // "a,b" with ids "7,8" give two results with ids 7 and 8.
                        String[] paramsArr = sendCommand.getParams().split(",");
                        String[] paramsValueArr = sendCommand.getParamsValue().split(",");
                        String[] idsArr = sendCommand.getIds().split(",");
                        String[] sendCountArr = sendCommand.getSendCounts().split(",");
                        String[] executeCountArr = sendCommand.getExecuteCounts().split(",");
                        for(int i=0; i<logs.size(); i++) {
                            Map logMap = logs.get(i);
                            Map commandMap = (Map) logMap.get("command");
                            String command = String.valueOf(commandMap.get("command"));
                            message = command.split("\\$");
                            if(("GETARG".equals(message[3]))) {
                                replyCommand = String.valueOf(commandMap.get("replyCommand"));
                                replyStatus =  getValueByReg(replyCommand, "RESULT", 1);
                                break;
                            }
                        }

                        if("GETARG".equals(message[3]) && null != replyStatus && "0".equals(replyStatus) && !"null".equals(replyCommand)) {
                            Map<String,String> compareMap = new HashMap<>();
                            String[] receiveMessage = replyCommand.split("\\$");
                            String receiveParams = receiveMessage[4];
                            String[] arrTmp = receiveParams.split(",");
                            // 遍历回复消息内容中返回的参数与参数值
                            for(String receiveCommand : arrTmp ) {
                                String[] arr = receiveCommand.split(":");
                                String val;
                                if(arr[0].equals(Constant.SETARG_128)) {
                                    // base64解码
                                    byte[] asBytes = Base64.getDecoder().decode(arr[1]);
                                    val = new String(asBytes, "utf-8");
                                }else {
                                    val = arr[1];
                                }
                                compareMap.put(arr[0],val);
                            }
                            //将回复消息中返回的值与发送的参数值逐项比较
                            for(int i = 0; i < paramsArr.length; i++) {
                                SendCommand command = new SendCommand();
                                command.setDid(sendCommand.getDid());
                                command.setId(idsArr[i]);
                                command.setParam(paramsArr[i]);
                                command.setValue(paramsValueArr[i]);
                                command.setSendCount(Integer.valueOf(sendCountArr[i]));
                                command.setExecuteCount(Integer.valueOf(executeCountArr[i]));
                                // A parameter missing from the reply gets no sendStatus here, so
                                // its result keeps whatever default SendCommand has.
                                if(compareMap.containsKey(paramsArr[i])) {
                                    String v = compareMap.get(paramsArr[i]);
                                    if(paramsValueArr[i].equals(v)) {
                                        //返回值与设置值一致，设置成功
                                        command.setSendStatus("1");
                                    }else{
                                        //返回值与设置值不一致，设置失败
                                        command.setSendStatus("0");
                                    }
                                }
                                updateList.add(command);
                            }
                        }else {
                            // No usable GETARG reply, so every parameter of this device is
                            // recorded with sendStatus "0".
                            for (int i = 0; i < paramsArr.length; i++) {
                                SendCommand command = new SendCommand();
                                command.setDid(sendCommand.getDid());
                                command.setId(idsArr[i]);
                                command.setParam(paramsArr[i]);
                                command.setValue(paramsValueArr[i]);
                                command.setSendCount(Integer.valueOf(sendCountArr[i]));
                                command.setExecuteCount(Integer.valueOf(executeCountArr[i]));
                                // 更新指令发送失败标识
                                command.setSendStatus("0");
                                updateList.add(command);
                            }
                        }
                    }
                }
            }
        } catch (Exception e){
            logger.error("查询终端参数设置历史记录异常:"+e.getMessage(),e);
        }
    }


    /**
     * 按did构建缓存车辆数据映射
     */
    private static Map<String,VehicleHomePage> getVehicleHomePageMap(List<VehicleHomePage> list) {
        // A later record with the same did replaces an earlier one, so callers update only the
        // last. A null did becomes the HashMap's null key.
        Map<String,VehicleHomePage> dataMap = new HashMap<>();
        for(VehicleHomePage vehicleHomePage : list) {
            dataMap.put(vehicleHomePage.getDid(), vehicleHomePage);
        }
        return dataMap;
    }

    /**
     * 通过正则表达式获取字符串
     * @param content 匹配数据对象
     * @param key 匹配key值
     * @param length 数值位数
     */
    private static String getValueByReg(String content,String key,int length) {
        String result = null;
        // 匹配key值加数值
        Pattern pattern = Pattern.compile("("+key+":)(\\d{"+length+"})");
        Matcher m = pattern.matcher(content);
        // Only the first match is used. Returns null when nothing matches.
        if(m.find()) {
            // 获取匹配到的字符串
            result = m.group(2);
        }
        return result;
    }

    /**
     * 获取终端查询指令下发返回的回应消息中的查询参数值
     * @param commandMessage
     * @return 回应消息中的查询参数值
     */
    private static String getMessageParam(String commandMessage) {
        String result = null;
        if(null != commandMessage) {
            /*数据拼装，多个参数项编号:参数值,多个参数项编号:参数值*/
            String[] params = commandMessage.split(",");
            /*遍历消息体，返回指定查询内容的参数值,过滤第一个参数内容，为返回指令状态*/
            for(int i=1; i<params.length; i++) {
                // The limit of -1 keeps a trailing empty value, so "code:" splits into two items
                // and value[1] exists as an empty string.
                String[] value = params[i].split(":",-1);
                // 判断当前参数项为车辆vin,返回参数值128
                if(Constant.SETARG_128.equals(value[0])) {
                    // Decodes the matched value with hutool's Base64 and stops at this first
                    // match.
                    result = com.xiaoleilu.hutool.lang.Base64.decodeStr(value[1]);
                    break;
                }
            }
        }
        return result;
    }
}
