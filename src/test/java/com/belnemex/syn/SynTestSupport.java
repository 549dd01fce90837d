/*
 * Shared setup for the integration tests. On first use it recreates the syn_test database from
 * schema.sql, overrides settings through system properties, starts the platform and HTTP stubs,
 * and loads the Spring contexts; all of this is kept in static fields for the life of the JVM.
 * Before each test, clean empties the tables, redis databases 1 and 2, the static caches and the
 * HTTP stub's records. Helpers insert rows, write the platform stub's device file, run a task bean
 * synchronously, and read rows or redis hashes back as strings. Needs MySQL on 3306 (root, empty
 * password) and redis on 6379.
 */
package com.belnemex.syn;

import com.belnemex.syn.service.BigDataApiService;
import com.belnemex.syn.util.Cache;
import com.belnemex.syn.util.TaskAdapter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.BeforeClass;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import redis.clients.jedis.Jedis;
import stub.HttpStub;
import stub.PlatformStub;
import uml.api.bigdata.BigDataApi;
import uml.api.bigdata.BigDataNeApi;
import uml.api.bigdata.CommandApi;

/**
 * 测试基类: 建测试库 syn_test, 在本JVM中启动平台替身, 按 SynServiceMain 的方式加载Spring配置;
 * 定时任务的cron设为2099年, 由测试直接执行任务bean。
 */
public abstract class SynTestSupport {

	protected static final String MYSQL = "jdbc:mysql://127.0.0.1:3306/";
	protected static final String HTTP = "http://127.0.0.1:18090";
	protected static ApplicationContext context;
	protected static ApplicationContext quartz;
	protected static PlatformStub platform;
	private static File devicesFile;
	private static Jedis jedis;

	@BeforeClass
	public static void startService() throws Exception {
		// Every test class triggers @BeforeClass; this guard keeps the database, stubs and
		// contexts from being created again within one JVM.
		if (null != context) {
			return;
		}
		try (Connection conn = DriverManager.getConnection(MYSQL, "root", ""); Statement st = conn.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS syn_test");
			st.execute("CREATE DATABASE syn_test DEFAULT CHARSET utf8mb4");
			st.execute("USE syn_test");
			String schema = new String(Files.readAllBytes(Paths.get("src/main/resources/schema.sql")), StandardCharsets.UTF_8);
			// Removes whole-line -- comments, then splits on ';', so schema.sql must have no
			// semicolon inside a statement and no comment at the end of a statement line.
			for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";")) {
				if (!sql.trim().isEmpty()) {
					st.execute(sql);
				}
			}
		}
		Properties settings = new Properties();
		settings.load(SynTestSupport.class.getResourceAsStream("/system.properties"));
		for (String key : settings.stringPropertyNames()) {
			// Only cron keys present in system.properties get the far-future schedule.
			if (key.startsWith("cron.")) {
				System.setProperty(key, "0 0 0 1 1 ? 2099");
			}
		}
		System.setProperty("jdbc.url", MYSQL + "syn_test?useUnicode=true&characterEncoding=utf8");
		System.setProperty("motan.address", "127.0.0.1:18002");
		// With 10 vehicles per shard, the 1000-vehicle location test spans 100 shards.
		System.setProperty("dataShardSize", "10");
		System.setProperty("addressUrl", HTTP + "/address?");
		System.setProperty("vehicleLockUrl", HTTP);
		System.setProperty("jpushSendApi", HTTP + "/jpush/send");
		// A timestamped topic and group id are new on every run, so messages left by earlier runs
		// are never consumed.
		String topic = "fence_notice_test_" + System.currentTimeMillis();
		System.setProperty("kafka.topics", topic);
		System.setProperty("kafka.fenceNoteTopic", topic);
		System.setProperty("kafka.groupId", topic);
		devicesFile = File.createTempFile("devices", ".json");
		// Writes an empty device array, so the file already holds JSON when its path is passed to
		// the platform stub.
		devices("[]");
		platform = PlatformStub.start(18002, devicesFile.getPath());
		HttpStub.start(18090, "stubs/cities.csv");
		context = new ClassPathXmlApplicationContext("classpath:/spring-context.xml", "classpath:/spring-motan-client.xml");
		// Hands the RPC client beans to BigDataApiService's static init before the quartz context,
		// whose task beans the tests run, is created.
		BigDataApiService.init(context.getBean(BigDataApi.class), context.getBean(BigDataNeApi.class),
				context.getBean(CommandApi.class));
		// Built without a parent context; task() looks up beans only here, and sql() and rows()
		// take the DataSource from context.
		quartz = new ClassPathXmlApplicationContext("classpath:/spring-quartz.xml");
		jedis = new Jedis("127.0.0.1", 6379);
	}

	@Before
	public void clean() throws Exception {
		for (String table : new String[] { "tb_organization", "tb_vehicle_model", "tb_vehicle", "tb_terminal",
				"tb_vehicle_lost", "tb_remote_upgrade", "tb_send_command", "tb_vehicle_fence_notice", "tb_vehicle_location" }) {
			sql("DELETE FROM " + table);
		}
		// Only databases 1 and 2 are flushed: hash() reads 1, and the command tests use 2.
		for (int db = 1; db <= 2; db++) {
			redis(db).flushDB();
		}
		// These caches are static, so without clearing them a previous test's vehicles would stay
		// visible.
		Cache.getVehicleCacheList().clear();
		Cache.getNoAddVehicleCacheList().clear();
		Cache.didVehicleMap.clear();
		Cache.orgParentCacheMap.clear();
		HttpStub.smsSent.clear();
		HttpStub.lockState.clear();
	}

	/**
	 * 组织 1(根) 下有 2、3; 车辆 D1、D3 在组织2(轻型货车), D2(今天新增)、D4 在组织3(乘用车); 并执行缓存任务
	 */
	protected void vehicles() throws Exception {
		// The tb_vehicle insert gives no column list, so it depends on schema.sql's column order:
		// ID, DID, VIN, plate number, organisation, model, create time.
		sql("INSERT INTO tb_organization VALUES ('1', '0', '总公司', '1'), ('2', '1', '北京', '1/2'), ('3', '1', '广州', '1/3')",
				"INSERT INTO tb_vehicle_model VALUES ('M1', '轻型货车'), ('M2', '乘用车')",
				"INSERT INTO tb_vehicle VALUES ('V1', 'D1', 'VIN1', '京A1', '2', 'M1', NOW() - INTERVAL 9 DAY),"
						+ " ('V2', 'D2', 'VIN2', '粤A2', '3', 'M2', NOW()), ('V3', 'D3', 'VIN3', '京A3', '2', 'M1', NOW() - INTERVAL 9 DAY),"
						+ " ('V4', 'D4', 'VIN4', '粤A4', '3', 'M2', NOW() - INTERVAL 9 DAY)");
		task("vehicleCacheTask");
		task("orgParentCacheTask");
	}

	/** 写平台替身的设备数据, 单引号代替双引号 */
	protected static void devices(String json) throws Exception {
		// Replaces every single quote with a double quote, so values in the device JSON cannot
		// contain an apostrophe.
		Files.write(devicesFile.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
	}

	protected static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	protected static void task(String name) {
		// Runs the task in the calling thread, so its effects can be asserted as soon as this
		// returns.
		quartz.getBean(name, TaskAdapter.class).run();
	}

	protected static void sql(String... sqls) throws Exception {
		// All statements in one call share a connection and run in order; the first failure throws
		// and skips the rest.
		try (Connection conn = context.getBean(DataSource.class).getConnection(); Statement st = conn.createStatement()) {
			for (String sql : sqls) {
				st.execute(sql);
			}
		}
	}

	/** 查询结果, 每行各列以逗号连接 */
	protected static List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection conn = context.getBean(DataSource.class).getConnection(); Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// A NULL column comes out as the text "null", as in "L5,null,null,null".
					sb.append(i > 1 ? "," : "").append(rs.getString(i));
				}
				rows.add(sb.toString());
			}
		}
		return rows;
	}

	/** 测试用的redis连接 (测试单线程执行) */
	protected static Jedis redis(int db) {
		// One connection is shared: select switches the database for every later call, which is
		// why hash() reselects database 1 each time.
		jedis.select(db);
		return jedis;
	}

	protected static Map<String, String> hash(String key) {
		return redis(1).hgetAll(key);
	}
}
