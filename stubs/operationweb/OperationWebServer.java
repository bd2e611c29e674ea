package operationweb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the supervision server ("Operation.Web") that the app talks to; the real one
 * commands remote stations and can't be had here. It serves the twelve calls of the app over
 * HTTPS on 127.0.0.1 only, with a self-signed key made at start, from a small data set held in
 * memory that changes when the app acts. Contract: SERVER.md beside the project.
 *
 * By hand: java stubs/operationweb/OperationWebServer.java [port] [maxSessions] [language]
 */
public class OperationWebServer {

	static final String PREFIX = "/Operation.Web/";
	static final String COOKIE = "ASP.NET_SessionId";
	static final long CALL_DURATION_MS = 3000;

	static class User {
		final String name, password;
		final boolean canAck, canCall, canSetValue;
		final int startStationId;

		User(String name, String password, boolean canAck, boolean canCall, boolean canSetValue, int startStationId) {
			this.name = name;
			this.password = password;
			this.canAck = canAck;
			this.canCall = canCall;
			this.canSetValue = canSetValue;
			this.startStationId = startStationId;
		}
	}

	static class Station {
		final int id, number, kind;
		final String name;
		final boolean callable;
		long lastCall, calledUntil;
		final List<Info> infos = new ArrayList<>();

		Station(int id, int number, String name, int kind, boolean callable, long lastCall) {
			this.id = id;
			this.number = number;
			this.name = name;
			this.kind = kind;
			this.callable = callable;
			this.lastCall = lastCall;
		}
	}

	static class Info {
		final int id, number, kind, precision, presentationMode;
		final String name, unit, suffix0, suffix1;
		final boolean editable;
		final Station station;
		final double[] labelValues;
		final String[] labels;
		double value;
		long timeStamp;

		Info(Station station, int id, int number, String name, int kind, boolean editable, double value, int precision,
				String unit, String suffix0, String suffix1, String[] labels, double[] labelValues, long timeStamp) {
			this.station = station;
			this.id = id;
			this.number = number;
			this.name = name;
			this.kind = kind;
			this.editable = editable;
			this.value = value;
			this.precision = precision;
			this.unit = unit;
			this.suffix0 = suffix0;
			this.suffix1 = suffix1;
			this.labels = labels;
			this.labelValues = labelValues;
			this.presentationMode = labels == null ? 0 : 1;
			this.timeStamp = timeStamp;
			station.infos.add(this);
		}
	}

	static class Alarm {
		final int id;
		final Station station;
		final Info info;
		int state, ackStatus;
		final long appeared;
		long disappeared, acknowledged;

		Alarm(int id, Info info, int state, int ackStatus, long appeared, long disappeared, long acknowledged) {
			this.id = id;
			this.station = info.station;
			this.info = info;
			this.state = state;
			this.ackStatus = ackStatus;
			this.appeared = appeared;
			this.disappeared = disappeared;
			this.acknowledged = acknowledged;
		}
	}

	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<Integer, Station> stations = new LinkedHashMap<>();
	private final List<Alarm> alarms = new ArrayList<>();
	private final Map<String, User> sessions = new HashMap<>();
	private final int maxSessions;
	private final String language;
	private final HttpsServer server;

	public OperationWebServer(int port, int maxSessions, String language) throws Exception {
		this.maxSessions = maxSessions;
		this.language = language;
		loadData(System.currentTimeMillis());
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext(PREFIX, this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		((ExecutorService) server.getExecutor()).shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		int max = args.length > 1 ? Integer.parseInt(args[1]) : 5;
		String language = args.length > 2 ? args[2] : "en-US";
		OperationWebServer s = new OperationWebServer(port, max, language);
		System.out.println("Operation.Web stand-in on https://127.0.0.1:" + s.getPort() + PREFIX
				+ " - log in with address 127.0.0.1:" + s.getPort()
				+ ", user operator1 / password1 (all rights) or visitor01 / password2 (no rights)");
	}

	/** The data set: two users, five stations of every kind the app meets, and alarms in each state. */
	private void loadData(long now) {
		long hour = 3600 * 1000L;
		users.put("operator1", new User("operator1", "password1", true, true, true, 1));
		users.put("visitor01", new User("visitor01", "password2", false, false, false, 2));

		Station north = station(1, 101, "North reservoir", 0, true, now - 26 * hour);
		Station south = station(2, 102, "South well", 0, false, now - 50 * hour);
		Station east = station(3, 103, "East tower", 0, true, now - 3 * hour);
		Station network = station(4, 200, "West network", 1, false, now - hour);
		station(5, 300, "Level sensor 17", 2, false, now - hour);

		Info pump = new Info(north, 11, 1, "Pump 1", 0, true, 1, 0, null, "Stopped", "Running", null, null, now - hour);
		Info door = new Info(north, 12, 2, "Door", 0, false, 0, 0, null, "Closed", "Open", null, null, now - 2 * hour);
		Info level = new Info(north, 13, 3, "Level", 1, false, 3.14159, 2, "m", null, null, null, null, now - hour);
		new Info(north, 14, 4, "Level set point", 1, true, 2.5, 1, "m", null, null, null, null, now - 5 * hour);
		new Info(north, 15, 5, "Pump mode", 1, true, 2, 0, "", null, null,
				new String[] { "Off", "Manual", "Auto" }, new double[] { 0, 1, 2 }, now - 4 * hour);
		new Info(north, 16, 6, "Flow", 1, false, 12.345, 0, "m3/h", null, null, null, null, now - hour);
		for (int i = 1; i <= 25; i++) {
			new Info(south, 100 + i, i, "Measure " + i, 1, i == 1, i * 1.5, 1, "bar", null, null, null, null, now - i * hour);
		}
		Info eastLevel = new Info(east, 31, 1, "Tank level", 1, false, 7.25, 2, "m", null, null, null, null, now - hour);
		network.infos.add(pump);
		network.infos.add(level);
		network.infos.add(south.infos.get(0));
		network.infos.add(eastLevel);

		alarms.add(new Alarm(1, door, 0, 1, now - 2 * hour, 0, 0));
		alarms.add(new Alarm(2, south.infos.get(2), 0, 0, now - 5 * hour, 0, now - 4 * hour));
		alarms.add(new Alarm(3, level, 1, 1, now - 8 * hour, now - 7 * hour, 0));
		alarms.add(new Alarm(4, eastLevel, 1, 0, now - 30 * hour, now - 29 * hour, now - 28 * hour));
		alarms.add(new Alarm(5, eastLevel, 0, 1, now - hour, 0, 0));
	}

	private Station station(int id, int number, String name, int kind, boolean callable, long lastCall) {
		Station s = new Station(id, number, name, kind, callable, lastCall);
		stations.put(id, s);
		return s;
	}

	private void handle(HttpExchange exchange) {
		String reply;
		String cookie = null;
		try {
			String call = exchange.getRequestURI().getPath().substring(PREFIX.length());
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			User caller = credentials(exchange.getRequestHeaders().getFirst("Authorization"));
			synchronized (this) {
				if (call.equals("SmartUserManager.svc/Connect")) {
					if (caller == null) {
						reply = error(513);
					} else if (sessions.containsValue(caller)) {
						reply = error(516);
					} else if (sessions.size() >= maxSessions) {
						reply = error(514);
					} else {
						cookie = UUID.randomUUID().toString();
						sessions.put(cookie, caller);
						reply = "{\"ConnectResult\":{\"UserRights\":[" + rights(caller) + "]}}";
					}
				} else if (call.equals("SmartUserManager.svc/Disconnect")) {
					reply = caller != null && sessions.values().remove(caller) ? "{\"DisconnectResult\":true}" : error(2);
				} else {
					User user = sessions.get(sessionCookie(exchange.getRequestHeaders().getFirst("Cookie")));
					reply = user == null ? error(2) : answer(call, query, user);
				}
			}
		} catch (RuntimeException e) {
			reply = error(1);
		}
		try {
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/json; charset=utf-8");
			if (cookie != null) {
				exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + cookie + "; Path=/");
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} catch (Exception e) {
			exchange.close();
		}
	}

	private String answer(String call, Map<String, String> query, User user) {
		long now = System.currentTimeMillis();
		switch (call) {
			case "SmartGeneralParametersManager.svc/GetApplicationParameters":
				return "{\"GetApplicationParametersResult\":{\"Language\":" + str(language) + "}}";
			case "SmartAlarmManager.svc/GetAlarmsCount": {
				int count = 0;
				for (Alarm a : alarms) {
					count += a.ackStatus;
				}
				return "{\"GetAlarmsCountResult\":" + count + "}";
			}
			case "SmartUserManager.svc/GetStartStation": {
				Station s = stations.get(user.startStationId);
				return s == null ? error(522) : "{\"GetStartStationResult\":" + station(s) + "}";
			}
			case "SmartStationManager.svc/GetStationsList": {
				StringBuilder list = new StringBuilder();
				for (Station s : stations.values()) {
					list.append(list.length() == 0 ? "" : ",").append(station(s));
				}
				return "{\"GetStationsListResult\":[" + list + "]}";
			}
			case "SmartInformationManager.svc/GetPagedInformationsList": {
				Station s = stations.get(Integer.parseInt(query.get("stationId")));
				if (s == null) {
					return error(0x0301);
				}
				List<String> items = new ArrayList<>();
				for (Info i : s.infos) {
					items.add(info(i));
				}
				return paged("GetPagedInformationsListResult", items, query);
			}
			case "SmartInformationManager.svc/SetInformationValue": {
				Info info = findInfo(Integer.parseInt(query.get("infoId")));
				boolean done = info != null && info.editable && user.canSetValue;
				if (done) {
					String value = query.get("value");
					if (info.kind == 0 && (value.equals("true") || value.equals("false"))) {
						info.value = value.equals("true") ? 1 : 0;
					} else if (info.kind == 1) {
						try {
							info.value = Double.parseDouble(value.replace(',', '.'));
						} catch (NumberFormatException e) {
							done = false;
						}
					} else {
						done = false;
					}
					if (done) {
						info.timeStamp = now;
					}
				}
				return "{\"SetInformationValueResult\":" + done + "}";
			}
			case "SmartStationManager.svc/StartCall": {
				Station s = stations.get(Integer.parseInt(query.get("stationId")));
				if (s == null) {
					return error(272);
				} else if (!s.callable) {
					return error(273);
				} else if (!user.canCall) {
					return error(279);
				} else if (s.calledUntil > now) {
					return error(274);
				}
				s.calledUntil = now + CALL_DURATION_MS;
				s.lastCall = now;
				return "{\"StartCallResult\":true}";
			}
			case "SmartAlarmManager.svc/GetPagedAlarmsList": {
				String filter = query.get("filter");
				int stationId = Integer.parseInt(query.get("filterStationId"));
				List<String> items = new ArrayList<>();
				for (Alarm a : alarms) {
					boolean kept = filter.equals("0") || (filter.equals("1") && a.state == 0)
							|| (filter.equals("2") && a.state == 1) || (filter.equals("4") && a.ackStatus == 1);
					if (kept && (stationId == -1 || stationId == a.station.id)) {
						items.add(alarm(a));
					}
				}
				return paged("GetPagedAlarmsListResult", items, query);
			}
			case "SmartAlarmManager.svc/AcquitAlarm": {
				if (!user.canAck) {
					return error(0x0501);
				}
				int id = Integer.parseInt(query.get("alarmId"));
				for (Alarm a : alarms) {
					if (a.id == id) {
						acknowledge(a, now);
						return "{\"AcquitAlarmResult\":true}";
					}
				}
				return error(0x0505);
			}
			case "SmartAlarmManager.svc/AcquitAllAlarms":
				if (!user.canAck) {
					return error(0x0501);
				}
				for (Alarm a : alarms) {
					acknowledge(a, now);
				}
				return "{\"AcquitAllAlarmsResult\":true}";
			default:
				return error(1);
		}
	}

	private static void acknowledge(Alarm a, long now) {
		if (a.ackStatus == 1) {
			a.ackStatus = 0;
			a.acknowledged = now;
		}
	}

	private Info findInfo(int id) {
		for (Station s : stations.values()) {
			for (Info i : s.infos) {
				if (i.id == id) {
					return i;
				}
			}
		}
		return null;
	}

	private static String paged(String key, List<String> items, Map<String, String> query) {
		int size = Integer.parseInt(query.get("pageSize"));
		int from = Math.min(items.size(), Integer.parseInt(query.get("pageIndex")) * size);
		List<String> page = items.subList(from, Math.min(items.size(), from + size));
		return "{\"" + key + "\":{\"ItemCount\":" + items.size() + ",\"ItemsList\":[" + String.join(",", page) + "]}}";
	}

	private static String rights(User u) {
		List<String> rights = new ArrayList<>();
		if (u.canAck) {
			rights.add("{\"Kind\":0}");
		}
		if (u.canCall) {
			rights.add("{\"Kind\":1}");
		}
		if (u.canSetValue) {
			rights.add("{\"Kind\":2}");
		}
		return String.join(",", rights);
	}

	private static String station(Station s) {
		return "{\"Id\":" + s.id + ",\"Number\":" + s.number + ",\"Name\":" + str(s.name) + ",\"Kind\":" + s.kind
				+ ",\"IsCallable\":" + s.callable + ",\"InformationsSystemList\":[{\"SubCategory\":13,\"TimeStamp\":"
				+ date(s.lastCall) + "}]}";
	}

	private static String info(Info i) {
		StringBuilder json = new StringBuilder("{\"Id\":" + i.id + ",\"Number\":" + i.number + ",\"Name\":" + str(i.name)
				+ ",\"Kind\":" + i.kind + ",\"IsUIEditable\":" + i.editable + ",\"TimeStamp\":" + date(i.timeStamp)
				+ ",\"ParentStation\":" + station(i.station));
		if (i.kind == 0) {
			json.append(",\"Value\":" + (i.value != 0) + ",\"StateSuffix0\":" + str(i.suffix0) + ",\"StateSuffix1\":"
					+ str(i.suffix1));
		} else {
			json.append(",\"Value\":" + i.value + ",\"Precision\":" + i.precision + ",\"Unit\":" + str(i.unit)
					+ ",\"PresentationMode\":" + i.presentationMode);
			if (i.labels != null) {
				json.append(",\"LabelList\":{\"Id\":" + i.id + ",\"LabelValuesList\":[");
				for (int l = 0; l < i.labels.length; l++) {
					json.append(l == 0 ? "" : ",").append("{\"Label\":" + str(i.labels[l]) + ",\"Value\":" + i.labelValues[l] + "}");
				}
				json.append("]}");
			}
		}
		return json.append("}").toString();
	}

	private static String alarm(Alarm a) {
		return "{\"Id\":" + a.id + ",\"StationNumber\":" + a.station.number + ",\"StationName\":" + str(a.station.name)
				+ ",\"InformationNumber\":" + a.info.number + ",\"InformationName\":" + str(a.info.name) + ",\"State\":"
				+ a.state + ",\"AckStatus\":" + a.ackStatus + ",\"LastAppearanceDate\":" + date(a.appeared)
				+ (a.disappeared == 0 ? "" : ",\"LastDisappearanceDate\":" + date(a.disappeared))
				+ (a.acknowledged == 0 ? "" : ",\"AcknowledgeDate\":" + date(a.acknowledged)) + "}";
	}

	private static String date(long millis) {
		return "\"/Date(" + millis + "+0000)/\"";
	}

	private static String str(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String error(int code) {
		return "{\"errCode\":" + code + "}";
	}

	private User credentials(String header) {
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		User u = users.get(pair[0]);
		return u != null && pair.length == 2 && u.password.equals(pair[1]) ? u : null;
	}

	private static String sessionCookie(String header) {
		if (header != null) {
			for (String c : header.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(COOKIE)) {
					return kv[1];
				}
			}
		}
		return "";
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null) {
			for (String p : raw.split("&")) {
				String[] kv = p.split("=", 2);
				map.put(kv[0], kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return map;
	}

	private static File keyStore;

	/** A key pair made by keytool at the first start, then shared by every server of this process. */
	private static synchronized SSLContext sslContext() throws Exception {
		char[] pass = "changeit".toCharArray();
		if (keyStore == null) {
			File file = File.createTempFile("operationweb", ".p12");
			file.delete();
			file.deleteOnExit();
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub",
					"-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-dname", "CN=127.0.0.1", "-storetype", "PKCS12",
					"-keystore", file.getPath(), "-storepass", "changeit", "-keypass", "changeit")
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (p.waitFor() != 0) {
				throw new IllegalStateException("keytool failed");
			}
			keyStore = file;
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, pass);
		// Robolectric puts Conscrypt first, and the JDK's own TLS then fails in that JVM.
		SSLContext context = SSLContext.getInstance("TLS", Security.getProvider("Conscrypt") != null ? "Conscrypt" : "SunJSSE");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}
}
