/*
 * Stands in for the licence server (http://licence-server.example/clms2/clm.cmc: plain GET,
 * answered with "Key: value" lines that licence/Licence reads). It grants nothing: a licence
 * view (do=view) answers Status: 402 (expired), and every key submission a failing submit
 * status: 1 when the key is not of the 4-6-4 digit form, 3 when the name is missing, 4 when the
 * phone number is not a number, else 2 (the key does not check: this server issued none).
 */
package com.drarato.mobilesec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

public class LicenceServer implements HttpHandler {
	private final WebServer server;

	LicenceServer(WebServer server) {
		this.server = server;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = WebServer.query(exchange.getRequestURI().getRawQuery());
		server.record(WebServer.host(exchange), exchange.getRequestURI().getPath(), params);
		String answer;
		if ("view".equals(params.get("do")))
			answer = "Status: 402\r\nUID: " + params.get("uid") + "\r\nRemain: 0\r\nNote: licence expired\r\n";
		else
			answer = "Status: " + submitStatus(params) + "\r\n";
		WebServer.send(exchange, 200, "text/plain; charset=utf-8", answer.getBytes("UTF-8"));
	}

	static int submitStatus(Map<String, String> params) {
		String key = params.get("k"), name = params.get("n"), phone = params.get("p");
		if (key == null || !key.matches("[0-9]{4}-[0-9]{6}-[0-9]{4}"))
			return 1;
		if (name == null || name.trim().length() == 0)
			return 3;
		if (phone == null || !phone.matches("\\+?[0-9]+"))
			return 4;
		return 2;
	}
}
