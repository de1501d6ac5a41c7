// Stand-in for a RAK415 Wi-Fi module (a device, not rebuilt), for tests and the start command.
// It answers RAK415_Scan_Config's scan datagram on a UDP port with its 43-byte record (IP
// 127.0.0.1, its MAC, its name; format in RAK415_Scan_Config), and serves on a TCP port of
// 127.0.0.1 the module pages that com.peldavik.ApConfig calls, each checking the Basic
// authorization user:password:
//   GET  /sta_search.html   the networks it sees, one selectedSSIDChange('<ssid>') per network
//   POST /save_success.html form wifi_mode=STA&sta_ssid=..[&sta_psk=..]: remembers SSID/password
//   POST /reset_success.html form module_cmd=reset: counts the resets
// A wrong or missing authorization gets 401. The UDP socket listens on all local addresses so
// that a scan sent to a broadcast address such as 127.255.255.255 reaches it.
// Run: java -Drak415.port=25000 com.example.rak415_scan_config.RakModule <httpPort> <user> <password> [ssid ...]
package com.example.rak415_scan_config;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RakModule {
	public static final byte[] DEFAULT_MAC = { (byte) 0x60, (byte) 0xC5, (byte) 0xA8, 0x00, 0x00, 0x01 };

	private final int udpPort, httpPort;
	private final String authorization;
	private final List<String> networks;
	private final byte[] record = new byte[RAK415_Scan_Config.RECORD_LENGTH];
	private DatagramSocket udp;
	private HttpServer http;
	private volatile String savedSsid, savedPsk;
	private volatile int resetCount;

	public RakModule(int udpPort, int httpPort, String user, String password, String... networks) {
		this.udpPort = udpPort;
		this.httpPort = httpPort;
		this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
		this.networks = Arrays.asList(networks.length > 0 ? networks : new String[] { "HomeWiFi", "Office-2.4G" });
		record[0] = 127;
		record[3] = 1;
		System.arraycopy(DEFAULT_MAC, 0, record, 4, 6);
		byte[] name = "RAK415".getBytes();
		System.arraycopy(name, 0, record, 10, name.length);
	}

	public void start() throws IOException {
		udp = new DatagramSocket(udpPort);
		Thread t = new Thread("rak-udp") {
			public void run() {
				byte[] buf = new byte[64];
				while (!udp.isClosed()) {
					try {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						udp.receive(p);
						if (Arrays.equals(Arrays.copyOf(buf, p.getLength()), RAK415_Scan_Config.SCAN_REQUEST)) {
							udp.send(new DatagramPacket(record, record.length, p.getSocketAddress()));
						}
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();

		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), httpPort), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String auth = ex.getRequestHeaders().getFirst("Authorization");
				String path = ex.getRequestURI().getPath();
				int status = 200;
				String page;
				if (auth == null || !auth.trim().equals(authorization)) {
					status = 401;
					page = "<html><body>401 Unauthorized</body></html>";
				} else if (path.equals("/sta_search.html")) {
					StringBuilder sb = new StringBuilder("<html><body>\n");
					for (String ssid : networks) {
						sb.append("<a href=\"#\" onclick=\"selectedSSIDChange('").append(ssid).append("')\">")
								.append(ssid).append("</a><br>\n");
					}
					page = sb.append("</body></html>").toString();
				} else if (path.equals("/save_success.html") && ex.getRequestMethod().equals("POST")) {
					Map<String, String> form = readForm(ex.getRequestBody());
					savedSsid = form.get("sta_ssid");
					savedPsk = form.containsKey("sta_psk") ? form.get("sta_psk") : "";
					page = "<html><body>Save success</body></html>";
				} else if (path.equals("/reset_success.html") && ex.getRequestMethod().equals("POST")) {
					if ("reset".equals(readForm(ex.getRequestBody()).get("module_cmd"))) resetCount++;
					page = "<html><body>Reset success</body></html>";
				} else {
					status = 404;
					page = "<html><body>404 Not Found</body></html>";
				}
				byte[] body = page.getBytes("UTF-8");
				if (status == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"RAK415\"");
				ex.getResponseHeaders().set("Content-Type", "text/html");
				ex.sendResponseHeaders(status, body.length);
				OutputStream os = ex.getResponseBody();
				os.write(body);
				os.close();
			}
		});
		http.start();
	}

	private static Map<String, String> readForm(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.read(buf)) > 0) bytes.write(buf, 0, n);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : bytes.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
					URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	public void stop() {
		if (udp != null) udp.close();
		if (http != null) http.stop(0);
	}

	public String getSavedSsid() {
		return savedSsid;
	}

	public String getSavedPsk() {
		return savedPsk;
	}

	public int getResetCount() {
		return resetCount;
	}

	public static void main(String[] args) throws Exception {
		RakModule module = new RakModule(Integer.getInteger("rak415.port", 25000), Integer.parseInt(args[0]),
				args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
		module.start();
		System.out.println("RAK module stand-in: UDP " + module.udpPort + ", HTTP 127.0.0.1:" + module.httpPort);
		Thread.currentThread().join();
	}
}
