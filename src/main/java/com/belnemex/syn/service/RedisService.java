/*
 * Writes dashboard statistics into Redis database 1 and reads, prunes and updates cached terminal
 * commands in database 2, using static methods that each borrow a Jedis connection from
 * RedisDataSource. Every method follows one pattern: get a connection, select the database index,
 * run its commands, and on any exception pass the connection to returnBrokenResource, log and
 * rethrow. The finally block then calls returnJedisConnection whenever a connection was obtained.
 * The two readers turn keys shaped like prefix_did into SendCommand objects keyed by did, and the
 * remove and update methods write the outcome back to the same database 2 keys.
 */
package com.belnemex.syn.service;

import com.belnemex.syn.dao.RedisDataSource;
import com.belnemex.syn.model.SendCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

public class RedisService{
	
	private static final Logger logger = LoggerFactory.getLogger(RedisService.class);
	
	private RedisDataSource redisConnectionPool = null;
	
	/**
	 * HMSET merges the given fields into the HP_VEHICLE_TOTAL hash, so fields already stored but
	 * absent from vehicleMap keep their old values.
	 */
	public static void synVehicleNum(Map<String,String> vehicleMap) throws Exception {
		Jedis jedis = null;
		try {
			jedis = RedisDataSource.getJedisConnection();
			// The index is chosen on every borrowed connection because other methods here switch
			// pooled connections to database 2.
			jedis.select(1);
			jedis.hmset("HP_VEHICLE_TOTAL", vehicleMap);
		}catch (Exception e) {
			if(jedis != null){
				// The connection is flagged as broken before the exception is rethrown, so the
				// caller still sees the original failure.
				RedisDataSource.returnBrokenResource(jedis);
	        }
			logger.error("保存首页车辆数信息异常:"+e.getMessage(), e);
			throw e;
		}finally{
			if(jedis != null){
				RedisDataSource.returnJedisConnection(jedis);
			}
		}
		
	}
	
	/**
	 * Same merge-into-hash write as synVehicleNum, targeting HP_VEHICLE_FLAG.
	 */
	public static void synVehicleFlag(Map<String,String> vehicleMap) throws Exception {
		Jedis jedis = null;
		try {
			jedis = RedisDataSource.getJedisConnection();
			jedis.select(1);
			jedis.hmset("HP_VEHICLE_FLAG", vehicleMap);
		}catch (Exception e) {
			if(jedis != null){
				RedisDataSource.returnBrokenResource(jedis);
	        }
			logger.error("保存车辆今日行驶数据异常:"+e.getMessage(), e);
			throw e;
		}finally{
			if(jedis != null){
				RedisDataSource.returnJedisConnection(jedis);
			}
		}
		
	}
	
	/**
	 * The type picks the target hash: "TODAY" goes to MILEAGE_TODAY, "YESTERDAY" to
	 * MILEAGE_YESTERDAY and "WEEK" to MILEAGE_WEEK. Any other value, including null or a different
	 * case such as "today", falls through to MILEAGE_MONTH.
	 */
	public static void synMileageStatistics(Map<String,String> mileageMap,String type) throws Exception {
		Jedis jedis = null;
		try {
			jedis = RedisDataSource.getJedisConnection();
			jedis.select(1);
			String key = "";
			if("TODAY".equals(type)){
				key = "MILEAGE_TODAY";
			}else if("YESTERDAY".equals(type)){
				key = "MILEAGE_YESTERDAY";
			}else if("WEEK".equals(type)){
				key = "MILEAGE_WEEK";
			}else{
				key = "MILEAGE_MONTH";
			}
			jedis.hmset(key, mileageMap);
		}catch (Exception e) {
			if(jedis != null){
				RedisDataSource.returnBrokenResource(jedis);
	        }
			logger.error("保存首页车辆运行里程统计数据异常:"+e.getMessage(), e);
			throw e;
		}finally{
			if(jedis != null){
				RedisDataSource.returnJedisConnection(jedis);
			}
		}
		
	}
	
	/**
	 * Uses the same type-to-key mapping as synMileageStatistics with the ALARM_ prefix, so an
	 * unrecognised type writes ALARM_MONTH.
	 */
	public static void synAlarmStatistics(Map<String,String> alarmMap,String type) throws Exception {
		Jedis jedis = null;
		try {
			jedis = RedisDataSource.getJedisConnection();
			jedis.select(1);
			String key = "";
			if("TODAY".equals(type)){
				key = "ALARM_TODAY";
			}else if("YESTERDAY".equals(type)){
				key = "ALARM_YESTERDAY";
			}else if("WEEK".equals(type)){
				key = "ALARM_WEEK";
			}else{
				key = "ALARM_MONTH";
			}
			jedis.hmset(key, alarmMap);
		}catch (Exception e) {
			if(jedis != null){
				RedisDataSource.returnBrokenResource(jedis);
	        }
			logger.error("保存首页车辆故障报警统计数据异常:"+e.getMessage(), e);
			throw e;
		}finally{
			if(jedis != null){
				RedisDataSource.returnJedisConnection(jedis);
			}
		}
		
	}
	
	/**
	 * Merges the online counts into the ONLINE_STATISTICS hash in database 1.
	 */
	public static void synVehicleOnline(Map<String,String> onlineMap) throws Exception {
		Jedis jedis = null;
		try {
			jedis = RedisDataSource.getJedisConnection();
			jedis.select(1);
			jedis.hmset("ONLINE_STATISTICS", onlineMap);
		}catch (Exception e) {
			if(jedis != null){
				RedisDataSource.returnBrokenResource(jedis);
	        }
			logger.error("保存车辆在线统计数据异常:"+e.getMessage(), e);
			throw e;
		}finally{
			if(jedis != null){
				RedisDataSource.returnJedisConnection(jedis);
			}
		}
		
	}
	
	/**
	 * Merges the location distribution into the VEHICLE_LOCATION hash in database 1.
	 */
	public static void synVehicleLocation(Map<String,String> locationMap) throws Exception {
		Jedis jedis = null;
		try {
			jedis = RedisDataSource.getJedisConnection();
			jedis.select(1);
			jedis.hmset("VEHICLE_LOCATION", locationMap);
		}catch (Exception e) {
			if(jedis != null){
				RedisDataSource.returnBrokenResource(jedis);
	        }
			logger.error("保存首页车辆位置分布统计数据异常:"+e.getMessage(), e);
			throw e;
		}finally{
			if(jedis != null){
				RedisDataSource.returnJedisConnection(jedis);
			}
		}
		
	}
	
	/**
	 * Reads every string key matching type_* from database 2, where each value has the form
	 * param#id. For example, key "set_123" holding "P1#77" yields did "123", param "P1" and id
	 * "77". Two keys with the same second segment overwrite each other in the result, and an empty
	 * map is returned when nothing matches.
	 */
	public static Map<String,SendCommand> getSendCommandCache(String type) throws Exception {
		Jedis jedis = null;
		Map<String,SendCommand> result = new HashMap<String,SendCommand>();
		try{
			jedis = RedisDataSource.getJedisConnection();
			jedis.select(2);
			Set<String> keys = jedis.keys(type+"_*");
			if(keys != null && keys.size() > 0){
				String[] cacheKeys = keys.toArray(new String[keys.size()]);
				// MGET returns values in the order of cacheKeys, which is why index i pairs each
				// value with its key.
				List<String> valueList = jedis.mget(cacheKeys);
				for (int i = 0; i < valueList.size(); i++) {
					// 列出键后被删除或过期的指令
					if (valueList.get(i) == null) {
						continue;
					}
					SendCommand sendCommand = new SendCommand();
					// The did is the second underscore-separated segment, so a type that itself
					// contains an underscore shifts which segment is taken.
					sendCommand.setDid(cacheKeys[i].split("_")[1]);
					String[] value = valueList.get(i).split("#");
					sendCommand.setParam(value[0]);
					sendCommand.setId(value[1]);
					result.put(sendCommand.getDid(), sendCommand);
				}
				
			}
		}catch(Exception e){
			if(jedis != null){
				RedisDataSource.returnBrokenResource(jedis);
	        }
			logger.error("查询参数设置缓存指令异常:"+e.getMessage(), e);
			throw e;
		}finally{
			if(jedis != null){
				RedisDataSource.returnJedisConnection(jedis);
			}
		}
		return result;
	}
	
	/**
	 * Each type_* key is a hash whose field is a parameter name and whose value is
	 * paramValue#id#sendCount#executeCount. Fields with sendCount equal to executeCount are
	 * dropped. The rest are joined into parallel comma-separated lists, one SendCommand per key,
	 * keyed by the did segment of the key.
	 */
	public static Map<String,SendCommand> getParamSendCommandCache(String type) throws Exception {
		Jedis jedis = null;
		Map<String,SendCommand> result = new HashMap<String,SendCommand>();
		try{
			jedis = RedisDataSource.getJedisConnection();
			jedis.select(2);
			Set<String> keys = jedis.keys(type+"_*");
			if(keys != null && keys.size() > 0){
				for(String key : keys) {
					StringBuilder params = new StringBuilder();
					StringBuilder paramsValue = new StringBuilder();
					StringBuilder ids = new StringBuilder();
					StringBuilder counts = new StringBuilder();
					StringBuilder executeCounts = new StringBuilder();
					Map<String,String> resultMap = jedis.hgetAll(key);
					Set<String> keySet = resultMap.keySet();
					// Field order comes from the HashMap key set, so the order of the lists is not
					// defined, but all five lists share one order.
					List<String> valuesList = new ArrayList<String>(keySet);
					
					for (int i = 0; i < valuesList.size(); i++) {
						String value = resultMap.get(valuesList.get(i));
						String[] valArray = value.split("#");
						// A non-numeric count throws NumberFormatException, which reaches the
						// catch block and aborts the whole read.
						int sendCount = Integer.valueOf(valArray[2]);
						int executeCount = Integer.valueOf(valArray[3]);
						//当前参数没有满足发送条件，不再发送
						if(sendCount == executeCount){
							// A comma is added only after a kept field that is not last, so a
							// skipped last field would leave a trailing comma. For example, with A
							// = v1#10#3#1 followed by B = v2#11#2#2, A gives "A,", B is skipped,
							// and the commas are trimmed here to give "A".
							if(i == valuesList.size()-1){
								if(params.length() > 0){
									params.deleteCharAt(params.length() - 1);
								}
								if(paramsValue.length() > 0){
									paramsValue.deleteCharAt(paramsValue.length() - 1);
								}
								if(ids.length() > 0){
									ids.deleteCharAt(ids.length() - 1);
								}
								if(counts.length() > 0){
									counts.deleteCharAt(counts.length() - 1);
								}
								if(executeCounts.length() > 0){
									executeCounts.deleteCharAt(executeCounts.length() - 1);
								}
							}
						}else{
							params.append(valuesList.get(i));
							paramsValue.append(valArray[0]);
							ids.append(valArray[1]);
							counts.append(valArray[2]);
							// The parsed int is appended rather than the raw text, so "03" is
							// stored as "3".
							executeCounts.append(executeCount);
							if(i < valuesList.size()-1){
								params.append(",");
								paramsValue.append(",");
								ids.append(",");
								counts.append(",");
								executeCounts.append(",");
							}
						}
					}
					
					//如果还有需要发送的参数
					if(!ids.toString().equals("")){
						String[] keyArray = key.split("_");
						SendCommand sendCommand = new SendCommand();
						sendCommand.setDid(keyArray[1]);
						sendCommand.setParams(params.toString());
						sendCommand.setParamsValue(paramsValue.toString());
						sendCommand.setIds(ids.toString());
						sendCommand.setSendCounts(counts.toString());
						sendCommand.setExecuteCounts(executeCounts.toString());
						result.put(keyArray[1], sendCommand);
					}
				}
				
			}
		}catch(Exception e){
			if(jedis != null){
				RedisDataSource.returnBrokenResource(jedis);
	        }
			logger.error("查询终端参数设置缓存指令异常:"+e.getMessage(), e);
			throw e;
		}finally{
			if(jedis != null){
				RedisDataSource.returnJedisConnection(jedis);
			}
		}
		return result;
	}
	
	
	/**
	 * Deletes whole keys from database 2. DEL is skipped for an empty list because it needs at
	 * least one key.
	 */
	public static void removeSendCommandCache(List<String> successKeys) throws Exception {
		Jedis jedis = null;
		try{
			jedis = RedisDataSource.getJedisConnection();
			jedis.select(2);
			if(successKeys.size() > 0){
				jedis.del(successKeys.toArray(new String[successKeys.size()]));
			}
		}catch(Exception e){
			if(jedis != null){
				RedisDataSource.returnBrokenResource(jedis);
	        }
			logger.error("删除参数设置下发指令缓存异常:"+e.getMessage(), e);
			throw e;
		}finally{
			if(jedis != null){
				RedisDataSource.returnJedisConnection(jedis);
			}
		}
	}
	
	/**
	 * Removes only the single field named by getParam from the hash "param_" + did, with one HDEL
	 * per command, leaving that terminal's other pending parameters in place.
	 */
	public static void removeSendCommandHistoryCache(List<SendCommand> list) throws Exception {
		Jedis jedis = null;
		try{
			jedis = RedisDataSource.getJedisConnection();
			jedis.select(2);
			for(SendCommand sendCommand:list){
				jedis.hdel("param_"+sendCommand.getDid(),sendCommand.getParam());
			}
		}catch(Exception e){
			if(jedis != null){
				RedisDataSource.returnBrokenResource(jedis);
	        }
			logger.error("删除参数设置下发指令缓存异常:"+e.getMessage(), e);
			throw e;
		}finally{
			if(jedis != null){
				RedisDataSource.returnJedisConnection(jedis);
			}
		}
	}
	
	/**
	 * Each outer key names a database 2 hash, and the inner map's fields overwrite the matching
	 * fields, for example to store updated send counts for commands that did not succeed.
	 */
	public static void updateSendCommandCache(Map<String,Map<String,String>> updateRedisMap) throws Exception {
		Jedis jedis = null;
		try{
			jedis = RedisDataSource.getJedisConnection();
			jedis.select(2);
			for(Map.Entry<String, Map<String, String>> entry:updateRedisMap.entrySet()){
				jedis.hmset(entry.getKey(), entry.getValue());
			}
		}catch(Exception e){
			if(jedis != null){
				RedisDataSource.returnBrokenResource(jedis);
	        }
			logger.error("更新没有成功的终端参数设置的发送次数异常:"+e.getMessage(), e);
			throw e;
		}finally{
			if(jedis != null){
				RedisDataSource.returnJedisConnection(jedis);
			}
		}
	}
	
	public RedisDataSource getRedisConnectionPool() {
		return redisConnectionPool;
	}

	public void setRedisConnectionPool(RedisDataSource redisConnectionPool) {
		this.redisConnectionPool = redisConnectionPool;
	}
}
