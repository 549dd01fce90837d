/*
 * 替身(stand-in): 代替服务调用的HTTP接口, 在127.0.0.1上提供
 *   /address?pointX=经度&pointY=纬度      逆地理编码, 回答城市表(stubs/cities.csv)中最近城市的 "省,市"
 *   /api/lockVehicleOfWeb, /api/unLockVehicleOfWeb?dids=..  锁车解锁, 记录各设备锁车状态, 回答 {"returnMap":{did:"发送成功"}}
 *   /jpush/send (POST did的JSON数组)       失车短信推送, 打印并记录收到的did, 回答条数
 */
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HttpStub {

	/** 各设备锁车状态: did -> 1 锁车, 0 解锁 */
	public static final Map<String, String> lockState = new ConcurrentHashMap<>();

	/** 每次短信推送收到的did */
	public static final List<List<String>> smsSent = new CopyOnWriteArrayList<>();

	public static HttpServer start(int port, String citiesFile) throws IOException {
		List<String[]> cities = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(citiesFile), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				cities.add(line.trim().split(","));
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/address", ex -> {
			Map<String, String> q = query(ex);
			double lon = Double.parseDouble(q.get("pointX"));
			double lat = Double.parseDouble(q.get("pointY"));
			String[] nearest = null;
			double best = Double.MAX_VALUE;
			for (String[] city : cities) {
				double dx = Double.parseDouble(city[2]) - lon;
				double dy = Double.parseDouble(city[3]) - lat;
				if (dx * dx + dy * dy < best) {
					best = dx * dx + dy * dy;
					nearest = city;
				}
			}
			reply(ex, nearest[0] + "," + nearest[1]);
		});
		server.createContext("/api/lockVehicleOfWeb", ex -> lock(ex, "1"));
		server.createContext("/api/unLockVehicleOfWeb", ex -> lock(ex, "0"));
		server.createContext("/jpush/send", ex -> {
			List<String> dids = JSON.parseArray(new String(readAll(ex), StandardCharsets.UTF_8), String.class);
			smsSent.add(dids);
			System.out.println("短信推送: " + dids);
			reply(ex, "{\"count\":" + dids.size() + "}");
		});
		server.start();
		return server;
	}

	private static void lock(HttpExchange ex, String state) throws IOException {
		Map<String, String> returnMap = new HashMap<>();
		for (String did : query(ex).get("dids").split(",")) {
			lockState.put(did, state);
			returnMap.put(did, PlatformStub.SEND_SUCCESS);
		}
		JSONObject r = new JSONObject();
		r.put("returnMap", returnMap);
		reply(ex, r.toJSONString());
	}

	private static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> map = new HashMap<>();
		String q = ex.getRequestURI().getRawQuery();
		for (String pair : null == q ? new String[0] : q.split("&")) {
			String[] kv = pair.split("=", 2);
			map.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
		}
		return map;
	}

	private static byte[] readAll(HttpExchange ex) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = ex.getRequestBody().read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void reply(HttpExchange ex, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
