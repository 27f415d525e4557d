/*
 * Stand-in for the carrier's WLAN portal, a sign-in server that can't be had here: an HTTP
 * server on loopback with one account. While nobody is logged on, a GET of any path but the
 * portal's gets a login page whose input tags carry wlanacname (in mixed case) and wlanuserip;
 * while logged on, a page that names www.baidu.com. A POST to the portal's path logs on
 * (actiontype LOGIN, the account's USER and PWD, the page's wlanacname) or off (LOGOUT, the
 * current logonsessid).
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class WlanPortal {

	private static final String AC_NAME = "StandIn-AC";

	private final HttpServer server;
	private final String path;
	private final String phone;
	private final String password;
	/** the session id of whoever is logged on, null while nobody is */
	private String sessionId;

	/** Listens on loopback at the port of portalUrl; its path is the portal's. */
	public WlanPortal(String portalUrl, String phone, String password) throws IOException {
		URI uri = URI.create(portalUrl);
		this.path = uri.getPath();
		this.phone = phone;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), uri.getPort()), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String page;
		if (!exchange.getRequestURI().getPath().equals(path)) {
			page = sessionId != null ? "<html><body><a href=\"http://www.baidu.com\">www.baidu.com</a></body></html>"
					: "<html><body><form method=\"post\" action=\"" + path + "\">"
					+ "<input type=\"hidden\" name=\"wlanacname\" value=\"" + AC_NAME + "\">"
					+ "<input type=\"hidden\" name=\"wlanuserip\" value=\"" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\">"
					+ "<input name=\"USER\"><input name=\"PWD\" type=\"password\"></form></body></html>";
		} else {
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] nameValue = pair.split("=", 2);
				form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
			if ("LOGIN".equals(form.get("actiontype"))) {
				if (phone.equals(form.get("USER")) && password.equals(form.get("PWD")) && AC_NAME.equals(form.get("wlanacname"))) {
					sessionId = "Sess-" + UUID.randomUUID();
					page = "login_res|0|<input type=\"hidden\" name=\"logonsessid\" value=\"" + sessionId + "\">";
				} else {
					page = "login_res|1|";
				}
			} else if ("LOGOUT".equals(form.get("actiontype")) && sessionId != null && sessionId.equals(form.get("logonsessid"))) {
				sessionId = null;
				page = "offline_res|0|";
			} else {
				page = "offline_res|1|";
			}
		}
		byte[] body = page.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
