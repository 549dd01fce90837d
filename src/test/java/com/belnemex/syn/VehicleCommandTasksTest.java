/*
 * Tests the tasks that drive terminals: lost-vehicle tracking, remote upgrade, terminal version
 * sync, parameter setting, and lock, unlock and VIN commands. Each test describes devices for the
 * platform stub, seeds tb_* rows and redis database 2 keys, and runs one task bean. It then checks
 * table rows, redis contents, what HttpStub recorded, and the commands the platform stub logged.
 * Devices whose CAN TIME is 'now' are expected to count as recently reporting; OLD is a fixed past
 * time that makes a device count as stale.
 */
package com.belnemex.syn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belnemex.syn.model.SendCommand;
import com.belnemex.syn.service.RedisService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import stub.HttpStub;
import uml.api.bigdata.pojo.Environment;

/**
 * 失车、远程升级、终端版本、终端参数设置、锁车解锁与vin设置
 */
public class VehicleCommandTasksTest extends SynTestSupport {

	private static final String OLD = "20261101080000";

	/** 替身记录的某设备的指令 */
	private static String commands(String did) {
		StringBuilder sb = new StringBuilder();
		// Reads the stub's command log for the ENERGY environment over a range wide enough to
		// cover any time, and joins the command texts with newlines; the result is empty when
		// nothing was sent.
		for (Map<?, ?> log : platform.getCommandLog(Environment.ENERGY, did, "0", "99999999999999")) {
			sb.append(((Map<?, ?>) log.get("command")).get("command")).append('\n');
		}
		return sb.toString();
	}

	@Test
	public void lostVehiclesGetLastPositionAndSms() throws Exception {
		devices("[{'did':'D1','online':true,'can':{'TIME':'now','GPSAddress':'北京市,北京市'}},"
				+ "{'did':'D3','online':false,'can':{'TIME':'now','GPSAddress':'内蒙古自治区,呼和浩特市'}},"
				+ "{'did':'D4','online':false,'can':{'TIME':'" + OLD + "','GPSAddress':'广东省,广州市'}},"
				// D6 不在平台的在线状态结果中
				+ "{'did':'D6','can':{'TIME':'now','GPSAddress':'上海市,上海市'}}]");
		sql("INSERT INTO tb_vehicle_lost (ID, DID, LOST_STATUS) VALUES ('L1', 'D1', '1'), ('L3', 'D3', '1'), ('L4', 'D4', '1'), ('L5', 'D5', '0'), ('L6', 'D6', '1')");
		task("vehicleLostMessageTask");
		// The last column is 1 when LAST_HEART_TIME was set within the past minute.
		List<String> rows = rows("SELECT ID, LAST_ADDRESS, DID_STATUS, LAST_HEART_TIME > NOW() - INTERVAL 1 MINUTE FROM tb_vehicle_lost ORDER BY ID");
		// D1 online gives status 1; D3 offline and D6, missing from the online result, give 0. D4,
		// with an old CAN time, keeps a null status. L5, with LOST_STATUS 0, is left untouched.
		assertEquals(Arrays.asList("L1,北京市,北京市,1,1", "L3,内蒙古自治区,呼和浩特市,0,1", "L4,广东省,广州市,null,0", "L5,null,null,null",
				"L6,上海市,上海市,0,1"), rows);
		// D4's heart time still comes from its CAN TIME, which is OLD written as a datetime.
		assertEquals(Arrays.asList("2026-11-01 08:00:00"), rows("SELECT LAST_HEART_TIME FROM tb_vehicle_lost WHERE ID = 'L4'"));
		assertEquals(1, HttpStub.smsSent.size());
		// One push carries D1, D3 and D6; D4 is left out because its report is old, and D5 because
		// it is not marked lost.
		assertEquals(new HashSet<>(Arrays.asList("D1", "D3", "D6")), new HashSet<>(HttpStub.smsSent.get(0)));
	}

	private static final String UPGRADE = "INSERT INTO tb_remote_upgrade (DID, FILE_NAME, FILE_SIZE, VERSION, MODEL, PROTOCOL_TYPE,"
			+ " VEHICLE_PROPERTY, RETRY_COUNT, UPGRADE_COUNT, CHARGE_UPGRADE, UPGRADE_RESULT, COMMAND_TIME) VALUES ";

	@Test
	public void remoteUpgradeSendsCommandsAndWritesResults() throws Exception {
		devices("[{'did':'D1','online':true,'can':{'TIME':'now','2202':'0','3051':'2.1.0'}},"
				+ "{'did':'D4','online':true,'can':{'TIME':'now','2202':'0','3006':'V1.0'}}]");
		sql(UPGRADE + "('D1', 'gb.bin', 100, '3', 'S', '1', '4', 3, 0, '0', NULL, NULL),"
				+ " ('D4', 'itr.bin', 200, 'V2.0', 'T', '2', '4', 3, 0, '0', '4', NULL)");
		task("remoteUpgradeTask");
		// Both rows end with result 3, one attempt and a command time set. Protocol type 1 gets a
		// CONTROL command and type 2 an UPGRADE command whose path includes the file name without
		// its extension and the file size.
		assertEquals(Arrays.asList("D1,3,1,1", "D4,3,1,1"),
				rows("SELECT DID, UPGRADE_RESULT, UPGRADE_COUNT, COMMAND_TIME > 0 FROM tb_remote_upgrade ORDER BY DID"));
		assertTrue(commands("D1"), commands("D1").contains("$CONTROL$1,ftp://127.0.0.1:21/upgrade/gb.bin:S"));
		assertTrue(commands("D4"), commands("D4").contains("$UPGRADE$ftp://127.0.0.1:21/upgrade/itr/itr.bin,200"));
	}

	/** 不在线 → 4; 充电升级但未充电 → 不变; 升级中版本已一致 → 1; 重试次数用完 → 2 */
	@Test
	public void remoteUpgradeDecisions() throws Exception {
		long sent = System.currentTimeMillis() - 60000;
		devices("[{'did':'D1','online':true,'can':{'TIME':'now','2202':'0','3006':'V1.0'}},"
				+ "{'did':'D2','online':true,'can':{'TIME':'now','2202':'1','3006':'V1.0'}},"
				+ "{'did':'D3','online':false,'can':{'TIME':'" + OLD + "','2202':'1','3006':'V1.0'}},"
				+ "{'did':'D4','online':true,'can':{'TIME':'now','2202':'1','3006':'V2.0'}}]");
		// Column order matches UPGRADE: RETRY_COUNT, UPGRADE_COUNT, CHARGE_UPGRADE,
		// UPGRADE_RESULT, COMMAND_TIME. D2 has used 3 of 3 retries; D4 has 1 attempt in progress
		// and already reports the target V2.0.
		sql(UPGRADE + "('D1', 'a.bin', 1, 'V2.0', 'T', '2', '4', 3, 0, '1', NULL, NULL),"
				+ " ('D2', 'a.bin', 1, 'V2.0', 'T', '2', '4', 3, 3, '0', '3', " + sent + "),"
				+ " ('D3', 'a.bin', 1, 'V2.0', 'T', '2', '4', 3, 0, '0', NULL, NULL),"
				+ " ('D4', 'a.bin', 1, 'V2.0', 'T', '2', '4', 3, 1, '0', '3', " + sent + ")");
		task("remoteUpgradeTask");
		assertEquals(Arrays.asList("D1,null,0", "D2,2,3", "D3,4,0", "D4,1,1"),
				rows("SELECT DID, UPGRADE_RESULT, UPGRADE_COUNT FROM tb_remote_upgrade ORDER BY DID"));
		// None of these four decisions sends a command.
		assertEquals("", commands("D1") + commands("D2") + commands("D3") + commands("D4"));
	}

	@Test
	public void terminalVersionSync() throws Exception {
		devices("[{'did':'D1','can':{'3051':'2.1.0'}},{'did':'D2','can':{'3051':'2.1.0'}},{'did':'D3','can':{}}]");
		sql("INSERT INTO tb_terminal VALUES ('T1', 'D1', '2.0.0'), ('T2', 'D2', NULL), ('T3', 'D3', '1.0.0')");
		task("terminalVersionTask");
		// T2's null version is filled from D2, while T3 keeps 1.0.0 because D3's CAN data has no
		// 3051 value.
		assertEquals(Arrays.asList("T1,2.1.0", "T2,2.1.0", "T3,1.0.0"), rows("SELECT ID, VERSION FROM tb_terminal ORDER BY ID"));
	}

	/** 已设置成功的参数从缓存删除; 终端未回复的参数发送次数加1; 超过7天的指令置为2 */
	@Test
	public void terminalParamSetting() throws Exception {
		devices("[{'did':'D1','online':true},{'did':'D3','online':false}]");
		sql("INSERT INTO tb_send_command (ID, DID, PARAM, VALUE) VALUES ('C1', 'D1', '2', '60'), ('C2', 'D1', '99', '7'), ('C3', 'D3', '2', '60')",
				"INSERT INTO tb_send_command (ID, DID, PARAM, VALUE, CREATE_TIME) VALUES ('C4', 'D3', '9', '30', NOW() - INTERVAL 8 DAY)");
		// Each device has a hash param_<did> keyed by parameter, with value
		// "value#commandId#sendCount#executeCount".
		redis(2).hset("param_D1", "2", "60#C1#0#3");
		redis(2).hset("param_D1", "99", "7#C2#0#3");
		redis(2).hset("param_D3", "2", "60#C3#0#3");
		task("terminalParamSetTask");
		// C2 got no reply, so its send count rises to 1, in the table and in redis. C3's device is
		// offline and nothing changes. C4, created eight days ago, is closed with status 2.
		assertEquals(Arrays.asList("C1,1,设置成功,1", "C2,null,未回复,1", "C3,null,null,0", "C4,2,超过7天未成功,0"),
				rows("SELECT ID, SEND_STATUS, REMARK, SEND_COUNT FROM tb_send_command ORDER BY ID"));
		assertEquals(Collections.singletonMap("99", "7#C2#1#3"), redis(2).hgetAll("param_D1"));
		assertEquals(Collections.singletonMap("2", "60#C3#0#3"), redis(2).hgetAll("param_D3"));
		assertTrue(commands("D1"), commands("D1").contains("$SETARG$2:60"));
	}

	/** 发送次数等于执行次数的参数不再发送 */
	@Test
	public void exhaustedParamsAreNotPending() throws Exception {
		redis(2).hset("param_D1", "2", "60#C1#1#3");
		redis(2).hset("param_D1", "3", "30#C2#3#3");
		redis(2).hset("param_D2", "2", "60#C3#3#3");
		Map<String, SendCommand> pending = RedisService.getParamSendCommandCache("param");
		// D2's only entry has used 3 of 3 sends, so D2 drops out entirely; D1 keeps only parameter
		// 2, since parameter 3 is also at 3 of 3.
		assertEquals(Collections.singleton("D1"), pending.keySet());
		SendCommand command = pending.get("D1");
		assertEquals("D1,2,60,C1,1,3", String.join(",", command.getDid(), command.getParams(), command.getParamsValue(),
				command.getIds(), command.getSendCounts(), command.getExecuteCounts()));
	}

	/** vin设置: 先查询比对的D4 (HashMap中在D2之前) 3秒后才回复, 下一轮查询时比对成功 */
	@Test
	public void lockUnlockAndVinSetting() throws Exception {
		devices("[{'did':'D1','online':true},{'did':'D2','online':true,'params':{'128':'VINOLD2'}},"
				+ "{'did':'D3','online':false},{'did':'D4','online':true,'replyDelay':3000}]");
		sql("INSERT INTO tb_send_command (ID, DID, PARAM, VALUE) VALUES ('C1', 'D1', '133', '1'), ('C2', 'D4', '133', '0'),"
				+ " ('C3', 'D3', '133', '1'), ('C4', 'D2', '128', 'VINNEW2'), ('C5', 'D3', '128', 'VINNEW3'), ('C6', 'D4', '128', 'VINNEW4')");
		// Keys are "<param>_<did>" with value "value#commandId"; parameter 133 carries 1 for lock
		// or 0 for unlock, which HttpStub records as lock state, and 128 carries a VIN.
		for (String kv : new String[] { "133_D1=1#C1", "133_D4=0#C2", "133_D3=1#C3", "128_D2=VINNEW2#C4", "128_D3=VINNEW3#C5", "128_D4=VINNEW4#C6" }) {
			redis(2).set(kv.split("=")[0], kv.split("=")[1]);
		}
		task("sendCommandTask");
		assertEquals("1", HttpStub.lockState.get("D1"));
		assertEquals("0", HttpStub.lockState.get("D4"));
		assertEquals(2, HttpStub.lockState.size());
		// Offline D3's lock command stays null and its VIN command gets 0, and only its two keys
		// remain in redis. D4's VIN still succeeds despite its 3-second reply delay.
		assertEquals(Arrays.asList("C1,1", "C2,1", "C3,null", "C4,1", "C5,0", "C6,1"), rows("SELECT ID, SEND_STATUS FROM tb_send_command ORDER BY ID"));
		assertEquals(new HashSet<>(Arrays.asList("133_D3", "128_D3")), redis(2).keys("*"));
		assertTrue(commands("D2"), commands("D2").contains("$SETARG$128:VINNEW2"));
		assertEquals("", commands("D3"));
	}
}
