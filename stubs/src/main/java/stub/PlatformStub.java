/*
 * 替身(stand-in): 代替大数据平台(向车辆下发指令的服务器), 通过Motan在给定端口导出 BigDataApi、BigDataNeApi、CommandApi,
 * 同时启动 HttpStub (逆地理编码、锁车、短信推送)。设备数据来自JSON文件, 每次调用重新读取。
 * 启动: java -cp "target/classes:target/lib/*" stub.PlatformStub <motan端口> <设备JSON> [http端口] [城市表]
 */
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.weibo.api.motan.common.MotanConstants;
import com.weibo.api.motan.config.ProtocolConfig;
import com.weibo.api.motan.config.RegistryConfig;
import com.weibo.api.motan.config.ServiceConfig;
import com.weibo.api.motan.util.MotanSwitcherUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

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
 * 设备JSON: [{"did", "online", "lon", "lat", "gpsTime", "can": {"TIME", "2202", "3051", "3006", "GPSAddress"},
 * "totalMileage", "days": {"yyyyMMdd": {"sumMileage", "sumAlarm"}}, "params": {"128": vin}, "replyDelay": 毫秒}]。
 * 时间写 "now" 为当前时间, 日期键也可写相对今天的天数("0" 今天, "-1" 昨天)。
 */
@SuppressWarnings("rawtypes")
public class PlatformStub implements BigDataApi, BigDataNeApi, CommandApi {

	public static final String SEND_SUCCESS = "发送成功";

	private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;

	private final String devicesFile;

	/** 指令日志: did -> [{time, command: {command, replyCommand}}] */
	private final Map<String, List<Map>> commandLog = new ConcurrentHashMap<>();

	/** 延迟回复的设备在此计时后写入回复 */
	private final Timer replyTimer = new Timer("device-reply", true);

	/** setParam 保存在设备上的参数值: did -> 参数编号 -> 值 */
	private final Map<String, Map<String, String>> deviceParams = new ConcurrentHashMap<>();

	public PlatformStub(String devicesFile) {
		this.devicesFile = devicesFile;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1]);
		HttpStub.start(args.length > 2 ? Integer.parseInt(args[2]) : 8090, args.length > 3 ? args[3] : "stubs/cities.csv");
		System.out.println("大数据平台替身已启动, motan端口 " + args[0]);
	}

	/** 在给定端口导出三个平台API */
	public static PlatformStub start(int port, String devicesFile) {
		PlatformStub stub = new PlatformStub(devicesFile);
		RegistryConfig registry = new RegistryConfig();
		registry.setRegProtocol("local");
		ProtocolConfig protocol = new ProtocolConfig();
		protocol.setId("motan");
		protocol.setName("motan");
		export(BigDataApi.class, stub, registry, protocol, port);
		export(BigDataNeApi.class, stub, registry, protocol, port);
		export(CommandApi.class, stub, registry, protocol, port);
		MotanSwitcherUtil.setSwitcherValue(MotanConstants.REGISTRY_HEARTBEAT_SWITCHER, true);
		return stub;
	}

	private static <T> void export(Class<T> type, T ref, RegistryConfig registry, ProtocolConfig protocol, int port) {
		ServiceConfig<T> config = new ServiceConfig<>();
		config.setInterface(type);
		config.setRef(ref);
		config.setRegistry(registry);
		config.setProtocol(protocol);
		config.setExport("motan:" + port);
		config.setHost("127.0.0.1");
		config.setShareChannel(true);
		config.export();
	}

	/** 读取设备数据: did -> 设备 */
	private Map<String, JSONObject> devices() {
		try {
			String text = new String(Files.readAllBytes(Paths.get(devicesFile)), StandardCharsets.UTF_8);
			Map<String, JSONObject> map = new LinkedHashMap<>();
			for (Object o : JSON.parseArray(text)) {
				map.put(((JSONObject) o).getString("did"), (JSONObject) o);
			}
			return map;
		} catch (Exception e) {
			throw new IllegalStateException("读取设备数据失败: " + devicesFile, e);
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	private static String time(String value) {
		return "now".equals(value) ? now() : value;
	}

	/** 设备某日(yyyyMMdd)的统计, 没有时返回null */
	private static JSONObject day(JSONObject device, String day) {
		JSONObject days = device.getJSONObject("days");
		if (null == days) {
			return null;
		}
		for (String key : days.keySet()) {
			String d = key.length() == 8 ? key : LocalDate.now().plusDays(Long.parseLong(key)).format(DAY);
			if (d.equals(day)) {
				return days.getJSONObject(key);
			}
		}
		return null;
	}

	private static Flag flag(String did, JSONObject day) {
		Flag flag = new Flag();
		flag.setDid(did);
		flag.setSumMileage(day.getDouble("sumMileage"));
		flag.setSumAlarm(day.getLong("sumAlarm"));
		return flag;
	}

	@Override
	public List<Flag> getFlag(Environment environment, List<String> didList, String day) {
		Map<String, JSONObject> devices = devices();
		List<Flag> list = new ArrayList<>();
		for (String did : didList) {
			JSONObject d = devices.containsKey(did) ? day(devices.get(did), day) : null;
			if (null != d) {
				list.add(flag(did, d));
			}
		}
		return list;
	}

	@Override
	public List<DeviceOnlineStatus> getDeviceOnlineStatus(Environment environment, List<String> didList) {
		Map<String, JSONObject> devices = devices();
		List<DeviceOnlineStatus> list = new ArrayList<>();
		for (String did : didList) {
			// 没有online的设备不在结果中(平台不知其在线状态)
			if (devices.containsKey(did) && null != devices.get(did).get("online")) {
				DeviceOnlineStatus status = new DeviceOnlineStatus();
				status.setDid(did);
				status.setOnline(devices.get(did).getBooleanValue("online"));
				list.add(status);
			}
		}
		return list;
	}

	@Override
	public List<Flag> getLastFlag(Environment environment, List<String> didList) {
		Map<String, JSONObject> devices = devices();
		List<Flag> list = new ArrayList<>();
		for (String did : didList) {
			JSONObject device = devices.get(did);
			if (null != device) {
				Flag flag = new Flag();
				flag.setDid(did);
				flag.setLon(device.getString("lon"));
				flag.setLat(device.getString("lat"));
				flag.setGpsTime(time(device.getString("gpsTime")));
				list.add(flag);
			}
		}
		return list;
	}

	@Override
	public List<Map> getCommandLog(Environment environment, String did, String startTime, String endTime) {
		List<Map> list = new ArrayList<>();
		for (Map log : commandLog.getOrDefault(did, new ArrayList<>())) {
			String time = (String) log.get("time");
			if (time.compareTo(startTime) >= 0 && time.compareTo(endTime) <= 0) {
				list.add(log);
			}
		}
		return list;
	}

	@Override
	public List<SimpleFlag> getTodayFlag(TodayFlagParams params) {
		String today = LocalDate.now().format(DAY);
		List<SimpleFlag> list = new ArrayList<>();
		for (JSONObject device : devices().values()) {
			SimpleFlag flag = new SimpleFlag();
			flag.setDid(device.getString("did"));
			flag.setTotalMileage(device.getDouble("totalMileage"));
			JSONObject d = day(device, today);
			if (null != d) {
				flag.setSumMileage(d.getDouble("sumMileage"));
				flag.setSumAlarm(d.getLong("sumAlarm"));
			}
			list.add(flag);
		}
		return list;
	}

	@Override
	public Set<Flag> getFlagAlone(FlagHistoryParams params) {
		Set<Flag> set = new HashSet<>();
		for (JSONObject device : devices().values()) {
			double mileage = 0;
			long alarm = 0;
			String day = params.getStartTime();
			while (day.compareTo(params.getEndTime()) <= 0) {
				JSONObject d = day(device, day);
				if (null != d) {
					mileage += d.getDoubleValue("sumMileage");
					alarm += d.getLongValue("sumAlarm");
				}
				day = LocalDate.parse(day, DAY).plusDays(1).format(DAY);
			}
			JSONObject sum = new JSONObject();
			sum.put("sumMileage", mileage);
			sum.put("sumAlarm", alarm);
			set.add(flag(device.getString("did"), sum));
		}
		return set;
	}

	@Override
	public List<Map> getLastCan(List<String> didList, String fields) {
		Map<String, JSONObject> devices = devices();
		List<Map> list = new ArrayList<>();
		for (String did : didList) {
			JSONObject device = devices.get(did);
			if (null == device) {
				continue;
			}
			JSONObject can = device.getJSONObject("can");
			Map<String, String> map = new HashMap<>();
			map.put("did", did);
			for (String field : fields.split(",")) {
				if (null != can && can.containsKey(field)) {
					map.put(field, "TIME".equals(field) ? time(can.getString(field)) : can.getString(field));
				}
			}
			list.add(map);
		}
		return list;
	}

	/** 向在线设备下发指令并记录日志, 不在线的设备不下发 */
	private String send(Map<String, JSONObject> devices, List<String> didList, String source, String type, String content,
			Map<String, String> reply) {
		List<String> offline = new ArrayList<>();
		for (String did : didList) {
			JSONObject device = devices.get(did);
			if (null == device || !device.getBooleanValue("online")) {
				offline.add(did);
				continue;
			}
			String time = now();
			Map<String, String> command = new ConcurrentHashMap<>();
			command.put("command", String.join("$", time, did, source, type, content));
			String replyCommand = String.join("$", time, did, source, type, null == reply ? "RESULT:0" : reply.get(did));
			// replyDelay: 设备在下发后多少毫秒回复, 回复前日志中没有 replyCommand
			long delay = device.getLongValue("replyDelay");
			if (delay > 0) {
				replyTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						command.put("replyCommand", replyCommand);
					}
				}, delay);
			} else {
				command.put("replyCommand", replyCommand);
			}
			Map<String, Object> log = new HashMap<>();
			log.put("time", time);
			log.put("command", command);
			commandLog.computeIfAbsent(did, k -> new CopyOnWriteArrayList<>()).add(log);
		}
		return offline.isEmpty() ? SEND_SUCCESS : "设备不在线:" + offline;
	}

	@Override
	public String terminalControlGB(CmdEnvironment environment, List<String> didList, String user, String source,
			String command, String url, TerminalControlEnum[] controls) {
		return send(devices(), didList, source, "CONTROL", command + "," + url, null);
	}

	@Override
	public String remoteUpgrade(CmdEnvironment environment, List<String> didList, String user, String source,
			String command, String url, String fileSize, String checkCode, String remark) {
		return send(devices(), didList, source, "UPGRADE", url + "," + fileSize, null);
	}

	@Override
	public String setParam(CmdEnvironment environment, List<String> didList, String user, String source,
			Map<SetParamsEnum, String> params) {
		List<String> content = new ArrayList<>();
		for (Map.Entry<SetParamsEnum, String> entry : params.entrySet()) {
			content.add(entry.getKey().getName() + ":" + entry.getValue());
		}
		Map<String, JSONObject> devices = devices();
		String result = send(devices, didList, source, "SETARG", String.join(",", content), null);
		for (String did : didList) {
			if (devices.containsKey(did) && devices.get(did).getBooleanValue("online")) {
				Map<String, String> stored = deviceParams.computeIfAbsent(did, k -> new ConcurrentHashMap<>());
				params.forEach((k, v) -> stored.put(k.getName(), v));
			}
		}
		return result;
	}

	@Override
	public String queryParam(CmdEnvironment environment, List<String> didList, String user, String source,
			QueryParamsEnum[] params) {
		Map<String, JSONObject> devices = devices();
		List<String> names = new ArrayList<>();
		for (QueryParamsEnum param : params) {
			if (null != param) {
				names.add(param.getName());
			}
		}
		Map<String, String> reply = new HashMap<>();
		for (String did : didList) {
			Map<String, String> values = new HashMap<>();
			JSONObject device = devices.get(did);
			if (null != device && null != device.getJSONObject("params")) {
				device.getJSONObject("params").forEach((k, v) -> values.put(k, String.valueOf(v)));
			}
			values.putAll(deviceParams.getOrDefault(did, new HashMap<>()));
			StringBuilder sb = new StringBuilder("RESULT:0");
			for (String name : names) {
				String value = values.get(name);
				if (null != value) {
					sb.append(',').append(name).append(':').append("128".equals(name)
							? Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)) : value);
				}
			}
			reply.put(did, sb.toString());
		}
		return send(devices, didList, source, "GETARG", String.join(",", names), reply);
	}
}
