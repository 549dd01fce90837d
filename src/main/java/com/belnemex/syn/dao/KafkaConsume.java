/*
 * Runs a Kafka poll loop on a dedicated thread that turns fence notice messages into
 * VehicleFenceNotice objects and passes each non-empty batch to VehicleFenceNoticeTask.putData.
 * Connection settings come from a string map at construction, and the consumer is built lazily on
 * the first run unless one was supplied through setConsumer. Each record on the fence topic is
 * split on '$', and its device number is looked up in Cache.didVehicleMap to get organisation and
 * vehicle ids. Its fifth segment is parsed as key/value pairs. Any exception escaping the loop
 * ends the thread and closes the consumer.
 */
package com.belnemex.syn.dao;

import com.belnemex.syn.model.VehicleFenceNotice;
import com.belnemex.syn.model.VehicleHomePage;
import com.belnemex.syn.task.VehicleFenceNoticeTask;
import com.belnemex.syn.util.Cache;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Class: KafkaConsume.java  
 * @Description: kafka监听器
 */
public class KafkaConsume extends Thread {
	private static Logger log = LoggerFactory.getLogger(KafkaConsume.class);

	/**
	 * Stays null until init or setConsumer runs; run only builds a consumer when this is null.
	 */
	private KafkaConsumer<String, String> consumer;

	private String fenceNoteTopic;
	private String bootstrapServers;
	private String keySerializer;
	private String valueSerializer;
	private String groupId;
	private String topics;

	public KafkaConsume() {
	}

	/**
	 * A key missing from the map leaves its field null, which then goes into the Kafka properties
	 * unchanged.
	 */
	public KafkaConsume(HashMap<String, String> properties) {
		this.bootstrapServers = properties.get("bootstrapServers");
		this.keySerializer = properties.get("keySerializer");
		this.valueSerializer = properties.get("valueSerializer");
		this.groupId = properties.get("groupId");
		this.topics = properties.get("topics");
		this.fenceNoteTopic = properties.get("fenceNoteTopic");
		setName("kafka_consumer_thread");
	}

	/**
	 * Errors are only logged, so a failed build leaves the consumer null; the following poll in
	 * run then throws and the thread ends.
	 */
	public void init() {
		try {
			if (this.consumer == null) {
				Properties props = new Properties();
				props.put("bootstrap.servers", this.bootstrapServers);
				props.put("key.deserializer", this.keySerializer);
				props.put("value.deserializer", this.valueSerializer);
				props.put("group.id", this.groupId);
				this.consumer = new KafkaConsumer<String, String>(props);
				// The whole topics string is subscribed as one topic name; it is not split on any
				// separator.
				this.consumer.subscribe(Arrays.asList(this.topics));
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e.getMessage());
		}

	}

	public void run() {
		try {
			if(this.consumer == null){
				init();
			}
			// No exit condition: the loop ends only when an exception reaches the outer catch.
			while (true) {
				//毫秒值转换成时间
				Timestamp date = new Timestamp(System.currentTimeMillis());

				// 处理kafka数据
				ConsumerRecords<String, String> consumerRecords = this.consumer.poll(1000L);
				VehicleFenceNotice vfn = null;
				if (consumerRecords != null && consumerRecords.count() > 0) {
					List<VehicleFenceNotice> vfnList = new ArrayList<VehicleFenceNotice>();
					for (Iterator<ConsumerRecord<String, String>> iterator = consumerRecords.iterator(); iterator
							.hasNext();) {
						ConsumerRecord<String, String> item = iterator.next();
						// 围栏信息获取topic，根据topic数据处理逻辑
						if (item.topic().equals(this.fenceNoteTopic)) {
							try {
								vfn = conversionVehicleFenceNoticeData(item.value(), date);
							} catch (Exception e) {
								log.error("车辆围栏通知消息处理出错 {}", item.value(), e);
								continue;
							}
							if(vfn != null){
								vfnList.add(vfn);
							}
						}
					}
					// Empty batches are not handed on, so putData only ever receives at least one
					// notice.
					if (vfnList.size() > 0) {
						log.info("一次收到kafka 围栏通知 {} 条数据", vfnList.size());
						VehicleFenceNoticeTask.putData(vfnList);
					}
				}
			}
		} catch (Exception e) {
			log.error("车辆围栏通知task出错{}",e.getMessage());
			return;
		} finally {
			if (this.consumer != null) {
				this.consumer.close();
			}
		}

	}

	/**
	 * 
	 * @Description: 围栏信息转换，消息以$分隔为5段，第3段为设备号，第5段为 KEY:VALUE,KEY:VALUE 形式的数据
	 */
	private VehicleFenceNotice conversionVehicleFenceNoticeData(String data, Timestamp time) {
		VehicleFenceNotice vfn = null;
		String[] segments = data.split("\\$");
		//异常消息处理
		if(segments.length != 5) {
			log.info("车辆围栏通知消息出错 {}",data);
			return null;
		}
		VehicleHomePage vhp = Cache.didVehicleMap.get(segments[2]);
		if (vhp == null) {
			log.info("缓存中不存在{}设备",segments[2]);
			return null;
		}
		HashMap<String, String> valueMap = value2Map(segments[4]);
		// Any TYPE other than "2" or "3", including a missing one, returns null without logging.
		if("2".equals(valueMap.get("TYPE")) || "3".equals(valueMap.get("TYPE"))){
			if(valueMap.get("FENCEID") == null || "".equals(valueMap.get("FENCEID"))) {
				log.info("FENCEID 为空！消息{}",data);
				return null;
			}
			// Key 2602 becomes the constructor's lon argument and 2603 its lat; missing keys pass
			// null.
			vfn = new VehicleFenceNotice(segments[2], valueMap.get("FENCEID"), valueMap.get("2602"),
					valueMap.get("2603"), valueMap.get("TIME"), valueMap.get("TYPE"), vhp.getOrgId(), vhp.getVid(), time);
		}
		return vfn;
		
	}
	
	/**
	 * 将 KEY:VALUE,KEY:VALUE 形式的字符串转换为Map
	 */
	private HashMap<String, String> value2Map(String value) {
		HashMap<String, String> valueMap = new HashMap<String, String>();
		// An entry without ':' is skipped, and a repeated key overwrites the earlier value. Only
		// the text between the first and second colon is kept, so "A:1:2" maps A to "1".
		for (String str : value.split(",")) {
			String[] pair = str.split(":");
			if (pair.length < 2) {
				continue;
			}
			valueMap.put(pair[0], pair[1]);
		}
		return valueMap;
	}

	public KafkaConsumer<String, String> getConsumer() {
		return this.consumer;
	}

	/**
	 * Setting a consumer before start makes run skip init and use it as given.
	 */
	public void setConsumer(KafkaConsumer<String, String> consumer) {
		this.consumer = consumer;
	}

	public String getFenceNoteTopic() {
		return this.fenceNoteTopic;
	}

	public void setFenceNoteTopic(String fenceNoteTopic) {
		this.fenceNoteTopic = fenceNoteTopic;
	}

	public String getBootstrapServers() {
		return this.bootstrapServers;
	}

	public void setBootstrapServers(String bootstrapServers) {
		this.bootstrapServers = bootstrapServers;
	}

	public String getKeySerializer() {
		return this.keySerializer;
	}

	public void setKeySerializer(String keySerializer) {
		this.keySerializer = keySerializer;
	}

	public String getValueSerializer() {
		return this.valueSerializer;
	}

	public void setValueSerializer(String valueSerializer) {
		this.valueSerializer = valueSerializer;
	}

	public String getGroupId() {
		return this.groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getTopics() {
		return this.topics;
	}

	public void setTopics(String topics) {
		this.topics = topics;
	}
}
