/*
 * Refreshes stored data for vehicles marked as lost and sends one batch notification for some of
 * them. execute reads a did-to-record-id map from MySqlService and hands it to sendMessage.
 * sendMessage fetches each device's latest CAN record and online status from BigDataApiService,
 * builds one VehicleLost per record, and posts the selected dids to jpushSendApi. The returned
 * list is then written back through batchUpdateLostVehicleAddress.
 */
package com.belnemex.syn.task;

import com.belnemex.syn.model.VehicleLost;
import com.belnemex.syn.service.BigDataApiService;
import com.belnemex.syn.service.MySqlService;
import com.belnemex.syn.util.DateUtil;
import com.belnemex.syn.util.TaskAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sunyu.toolkit.core.JsonKit;

import uml.api.bigdata.pojo.DeviceOnlineStatus;

/**
 * <p>
 *     失车发送短信定时任务
 * </p>
 *
 */
public class VehicleLostMessageTask extends TaskAdapter {

	private static final Logger log = LoggerFactory.getLogger(VehicleLostMessageTask.class);
	
	private MySqlService mySqlService;
	
	/**
	 * Threshold compared with DateUtil.dateFormatToUtc of each record's TIME. Only records whose
	 * converted value is below it get an online status and join the push list.
	 */
	private long loseVehicleInterval;
	
	private String jpushSendApi;
	
	public VehicleLostMessageTask(MySqlService mySqlService, long loseVehicleInterval, String jpushSendApi) {
		this.mySqlService = mySqlService;
		this.loseVehicleInterval = loseVehicleInterval;
		this.jpushSendApi = jpushSendApi;
	}
	
	@Override public void execute() {
		try {
			// httpClientApi catches its own exceptions, so the batch update still runs when the
			// push fails. An exception from either MySqlService call ends the run and is only
			// logged.
			long start = System.currentTimeMillis();
			log.info("--VehicleLostMessageTask--丢失车辆短信发送任务开始");
			//查询丢失车辆和失车状态车辆的did列表
			Map<String, String> didMap = mySqlService.queryVehicleLostDidList();
			//查询最新位置和状态并处理
			List<VehicleLost> updateList = sendMessage(didMap);
			//查询的位置信息批量更新到数据库
			mySqlService.batchUpdateLostVehicleAddress(updateList);
			log.info("--VehicleLostMessageTask--丢失车辆短信发送任务结束, 耗时[{}]",
					 DateUtil.getTimeDesc(System.currentTimeMillis()-start));
		} catch (Exception e) {
			log.error("丢失车辆短信发送任务执行异常:",e);
		}
	}
	
	public List<VehicleLost> sendMessage(Map<String, String> didMap) {
		List<VehicleLost> updateList = new ArrayList<VehicleLost>();
		List<String> didList = new ArrayList<String>();
		// The CAN records are matched back to record ids by their "did" entry. A did that is
		// absent from didMap gets a null id.
		List<Map> mapList = BigDataApiService.getVehicleLastCan("丢失管理中标记丢失状态车辆", 
																new ArrayList<String>(didMap.keySet()));
		Map<String, DeviceOnlineStatus> onlineStatusMap = BigDataApiService.getVehicleOnlineStatus(new ArrayList<String>(didMap.keySet()));
		// If the CAN query returns null, nothing is posted and an empty list is returned.
		if (null != mapList) {
			for (Map<String, String> canMap : mapList) {
				// Every non-null record joins updateList, whether or not it passes the threshold,
				// so its address and last heart time are always refreshed.
				if (null != canMap) {
					String time = canMap.get("TIME");
					String did = canMap.get("did");
					String id = didMap.get(did);
					VehicleLost vehicleLost = new VehicleLost();
					vehicleLost.setId(id);
					vehicleLost.setDid(did);
					vehicleLost.setLastAddress(canMap.get("GPSAddress"));
					vehicleLost.setLastHeartTime(DateUtil.getSqlDate(time));
					
					//最后上报时间与失车间隔比较, 满足条件的车辆记录在线状态并加入短信发送列表
					if (DateUtil.dateFormatToUtc(time) < loseVehicleInterval) {
						DeviceOnlineStatus deviceOnlineStatus = onlineStatusMap.get(did);
						// A device missing from onlineStatusMap counts as offline ("0").
						vehicleLost.setDidStatus(null != deviceOnlineStatus && deviceOnlineStatus.getOnline() ? "1" : "0");
						didList.add(did);
					}
					updateList.add(vehicleLost);
				}
			}
			//调用短信接口群发
			httpClientApi(didList);
		}
		return updateList;
	}

	private void httpClientApi(List<String> didList) {
		// A new client is created per call, and its connection manager is shut down in finally.
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(jpushSendApi);
		try {
			String json = JsonKit.toJson(didList);
			StringEntity entity = new StringEntity(json, Consts.UTF_8);
			httpPost.addHeader("Content-type", "application/json");  
			httpPost.addHeader("Accept", "application/json");
			httpPost.setEntity(entity);
			HttpResponse response = httpclient.execute(httpPost);
			log.info("调用短信推送接口, Response content:{}", EntityUtils.toString(response.getEntity()));
		} catch (Exception e) {
			e.printStackTrace();
			log.error("调用短信推送接口异常:" + e.getMessage(), e);
		} finally {
			try {
				httpclient.getConnectionManager().shutdown();
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
		}
	}
	
}
