/*
 * Integration tests that publish fence messages to a live Kafka broker, let KafkaConsume queue
 * them, then run the fence notice task until rows appear in tb_vehicle_fence_notice. The consumer
 * is started once per JVM and kept in static fields. Before that first start, the topic is created
 * and the group's offset is committed at 0. sendAndStore polls up to 300 times at 100 ms,
 * rerunning the task on each pass. The superclass clean runs before startListener, so every test
 * starts with empty tables and reloads the four fixture vehicles through vehicles().
 */
package com.belnemex.syn;

import static org.junit.Assert.assertEquals;

import com.belnemex.syn.dao.KafkaConsume;
import com.belnemex.syn.task.VehicleFenceNoticeTask;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.Before;
import org.junit.Test;

/**
 * 围栏通知: kafka消息经 KafkaConsume 转换入队, 由 VehicleFenceNoticeTask 存入围栏通知表 (需要 127.0.0.1:9092 的kafka)
 */
public class FenceNoticeTest extends SynTestSupport {

	private static KafkaConsume consume;
	private static Map<String, String> props;

	@Before
	@SuppressWarnings("unchecked")
	public void startListener() throws Exception {
		vehicles();
		// Later tests reuse the running consumer; only the fixture data has to be reloaded,
		// because clean wipes the tables and caches before each test.
		if (null != consume) {
			return;
		}
		props = (Map<String, String>) context.getBean("consumerProperties");
		String topic = props.get("topics");
		Properties p = new Properties();
		p.put("bootstrap.servers", props.get("bootstrapServers"));
		try (AdminClient admin = AdminClient.create(p)) {
			// The topic name carries a timestamp set in SynTestSupport, so it is new on every run;
			// a single partition lets the offset commit below cover the whole topic.
			admin.createTopics(Collections.singletonList(new NewTopic(topic, 1, (short) 1))).all().get();
		}
		// 监听组从头消费, 不漏掉监听启动前发出的消息
		p.put("group.id", props.get("groupId"));
		try (KafkaConsumer<String, String> c = new KafkaConsumer<>(p, new StringDeserializer(), new StringDeserializer())) {
			TopicPartition tp = new TopicPartition(topic, 0);
			c.assign(Collections.singletonList(tp));
			c.commitSync(Collections.singletonMap(tp, new OffsetAndMetadata(0)));
		}
		consume = new KafkaConsume(new HashMap<>(props));
		consume.start();
	}

	private void send(String... messages) throws Exception {
		Properties p = new Properties();
		p.put("bootstrap.servers", props.get("bootstrapServers"));
		try (KafkaProducer<String, String> producer = new KafkaProducer<>(p, new StringSerializer(), new StringSerializer())) {
			for (String message : messages) {
				// get() blocks until the broker acknowledges each record, so every message,
				// including a null value, is on the topic in order before polling begins.
				producer.send(new ProducerRecord<>(props.get("topics"), message)).get();
			}
		}
	}

	private List<String> sendAndStore(String... messages) throws Exception {
		send(messages);
		// 最后一条为正常消息, 其入库说明之前的消息都已处理
		String last = messages[messages.length - 1].split("FENCEID:")[1].split(",")[0];
		// About 30 seconds at most. The task runs on every pass because queued notices reach the
		// table only when the task drains the queue. If the row never appears, the loop just ends
		// and the caller's assertion fails.
		for (int i = 0; i < 300 && rows("SELECT ID FROM tb_vehicle_fence_notice WHERE FENCE_ID = '" + last + "'").isEmpty(); i++) {
			Thread.sleep(100);
			task("vehicleFenceNoticeTask");
		}
		// COORDINATE itself holds a comma, so one row reads like "D1,F1,116.41,39.91,2026-12-08
		// 09:30:00,2,2,V1", with IN_OUT_TYPE 2 followed by ORG_ID 2.
		return rows("SELECT DID, FENCE_ID, COORDINATE, IN_OUT_DATE, IN_OUT_TYPE, ORG_ID, VID FROM tb_vehicle_fence_notice ORDER BY FENCE_ID");
	}

	@Test
	public void fenceMessageEndsAsRow() throws Exception {
		assertEquals(Arrays.asList("D1,F1,116.41,39.91,2026-12-08 09:30:00,2,2,V1"),
				sendAndStore("20261208$01$D1$FENCE$FENCEID:F1,2602:116.41,2603:39.91,TIME:20261208093000,TYPE:2"));
	}

	@Test
	public void malformedOrIrrelevantMessagesAreSkipped() throws Exception {
		// Only F9 from D4 (organisation 3, vehicle V4) becomes a row. Each earlier message differs
		// from it in one way: a missing FENCE segment, a null value, unknown device D9, an empty
		// fence id, or TYPE:1.
		assertEquals(Arrays.asList("D4,F9,113.3,23.2,2026-12-08 09:31:00,3,3,V4"), sendAndStore(
				"20261208$01$D1$FENCEID:F2,2602:116.41,2603:39.91,TIME:20261208093000,TYPE:2", null,
				"20261208$01$D9$FENCE$FENCEID:F3,2602:116.41,2603:39.91,TIME:20261208093000,TYPE:2",
				"20261208$01$D1$FENCE$FENCEID:,2602:116.41,2603:39.91,TIME:20261208093000,TYPE:2",
				"20261208$01$D1$FENCE$FENCEID:F4,2602:116.41,2603:39.91,TIME:20261208093000,TYPE:1",
				"20261208$01$D4$FENCE$FENCEID:F9,2602:113.3,2603:23.2,TIME:20261208093100,TYPE:3"));
	}

	/** 存库出错时已取出的通知放回队列, 下次任务存储 */
	@Test
	public void noticesKeptWhenStoringFails() throws Exception {
		// Renaming the table makes the task's insert fail while a notice is queued; the finally
		// block restores the name even if the wait or the task throws.
		sql("RENAME TABLE tb_vehicle_fence_notice TO tb_fence_notice_away");
		try {
			send("20261208$01$D1$FENCE$FENCEID:F5,2602:116.41,2603:39.91,TIME:20261208093000,TYPE:2");
			// Waits until the consumer has queued F5, so the failing task run really has a notice
			// in hand.
			for (int i = 0; i < 300 && VehicleFenceNoticeTask.queue.isEmpty(); i++) {
				Thread.sleep(100);
			}
			task("vehicleFenceNoticeTask");
		} finally {
			sql("RENAME TABLE tb_fence_notice_away TO tb_vehicle_fence_notice");
		}
		// F5 can appear only if the failed run put it back into the queue; the task runs inside
		// sendAndStore then store it together with F6.
		assertEquals(Arrays.asList("D1,F5,116.41,39.91,2026-12-08 09:30:00,2,2,V1", "D1,F6,116.41,39.91,2026-12-08 09:30:00,2,2,V1"),
				sendAndStore("20261208$01$D1$FENCE$FENCEID:F6,2602:116.41,2603:39.91,TIME:20261208093000,TYPE:2"));
	}
}
