/*
 * Stands in for the account web service (SOAP 1.1 at http://mobile.svc.example/MobileService.asmx,
 * namespace http://svc.example/): a plain sign-in service. It keeps accounts (Register, Loginmd5,
 * Activatemd5, RequestActivateCode, ForgotPassword, LogOutmd5, LoginStatus), one session per
 * device (Init), and what the phone sends for the account of its session (UpdateTel,
 * UpdateDeviceInfo, ReportLocation, UploadFile by type); DownloadFile answers the last file stored
 * for a type with its filelen, tokenkey and md5hash. The mails it would send (activation codes,
 * password reminders) are written to its log. Answers carry <Op>Result and the out parameters
 * that web/apis names (message, needCreateNew, filelen, tokenkey, md5hash).
 */
package com.drarato.mobilesec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

public class SignInService implements HttpHandler {
	static final String NS = "http://svc.example/";

	public static class Account {
		public final String email;
		public final String password;
		public boolean activated;
		public String countryCode, phoneNumber, phoneTime, deviceName;
		public final List<String> locations = new ArrayList<String>();
		/** The last file stored per type (BAK, CMD) and the token it came with. */
		public final Map<String, byte[]> files = new HashMap<String, byte[]>();
		public final Map<String, String> tokens = new HashMap<String, String>();
		String code;

		Account(String email, String password) {
			this.email = email;
			this.password = password;
		}
	}

	private static class Session {
		Account account;
	}

	private final WebServer server;
	/** By the MD5 of the email, which the md5 calls send. */
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, String> deviceSessions = new HashMap<String, String>();
	private final List<String> log = new ArrayList<String>();
	private final SecureRandom random = new SecureRandom();

	SignInService(WebServer server) {
		this.server = server;
	}

	public synchronized Account account(String email) {
		return accounts.get(md5(email));
	}

	public synchronized List<String> log() {
		return new ArrayList<String>(log);
	}

	/** The last activation code that the log shows for email, or null. */
	public synchronized String activationCode(String email) {
		String prefix = "activation code for " + email + ": ";
		for (int i = log.size() - 1; i >= 0; i--)
			if (log.get(i).startsWith(prefix))
				return log.get(i).substring(prefix.length());
		return null;
	}

	/** Stores a file for the account as its owner's web page does (e.g. a CMD file). */
	public synchronized void storeFile(String email, String type, byte[] content) {
		Account account = account(email);
		account.files.put(type, content);
		account.tokens.put(type, WebServer.md5(content));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String op = null;
		Map<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element body = child(factory.newDocumentBuilder().parse(exchange.getRequestBody())
					.getDocumentElement(), "Body");
			Element request = child(body, null);
			if (NS.equals(request.getNamespaceURI())) {
				op = request.getLocalName();
				for (Node node = request.getFirstChild(); node != null; node = node.getNextSibling())
					if (node instanceof Element)
						params.put(node.getLocalName(), node.getTextContent());
			}
		} catch (Exception e) {
			op = null;
		}
		server.record(WebServer.host(exchange), String.valueOf(op), params);
		Map<String, String> out = op == null ? null : answer(op, params);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
		if (out == null) {
			xml.append("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Unknown operation: ")
					.append(escape(String.valueOf(op))).append("</faultstring></soap:Fault>");
		} else {
			xml.append('<').append(op).append("Response xmlns=\"").append(NS).append("\">");
			for (Map.Entry<String, String> entry : out.entrySet())
				xml.append('<').append(entry.getKey()).append('>').append(escape(entry.getValue()))
						.append("</").append(entry.getKey()).append('>');
			xml.append("</").append(op).append("Response>");
		}
		xml.append("</soap:Body></soap:Envelope>");
		WebServer.send(exchange, out == null ? 500 : 200, "text/xml; charset=utf-8", xml.toString().getBytes("UTF-8"));
	}

	private synchronized Map<String, String> answer(String op, Map<String, String> in) {
		Map<String, String> out = new LinkedHashMap<String, String>();
		Session session = sessions.get(in.get("sessionKey"));
		Account account = session == null ? null : session.account;
		String message = "";
		boolean ok;
		switch (op) {
		case "Init":
			String key = deviceSessions.get(in.get("imei"));
			if (key == null) {
				key = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
				deviceSessions.put(in.get("imei"), key);
				sessions.put(key, new Session());
			}
			out.put("InitResult", key);
			return out;
		case "Register":
			String email = in.get("email"), password = in.get("password");
			ok = session != null && email != null && email.contains("@") && password != null
					&& password.length() > 0 && !accounts.containsKey(md5(email));
			if (ok) {
				account = new Account(email, password);
				accounts.put(md5(email), account);
				session.account = account;
				issueCode(account);
			} else
				message = session == null ? "invalid session" : "account exists or is invalid";
			out.put("RegisterResult", String.valueOf(ok));
			out.put("message", message);
			return out;
		case "Loginmd5":
			account = byMd5(in.get("email"));
			ok = session != null && account != null && md5(account.password).equalsIgnoreCase(in.get("password"));
			if (ok)
				session.account = account;
			else
				message = session == null ? "invalid session" : "wrong email or password";
			out.put("Loginmd5Result", String.valueOf(ok));
			out.put("needCreateNew", String.valueOf(account == null));
			out.put("message", message);
			return out;
		case "Activatemd5":
			account = byMd5(in.get("email"));
			ok = session != null && account != null && account.code != null
					&& account.code.equals(String.valueOf(in.get("activatekey")).trim());
			if (ok) {
				account.activated = true;
				account.code = null;
				session.account = account;
			} else
				message = session == null ? "invalid session" : "wrong activation code";
			out.put("Activatemd5Result", String.valueOf(ok));
			out.put("message", message);
			return out;
		case "RequestActivateCode":
			account = byMd5(in.get("email"));
			ok = session != null && account != null && md5(account.password).equalsIgnoreCase(in.get("password"));
			if (ok)
				issueCode(account);
			out.put("RequestActivateCodeResult", String.valueOf(ok));
			return out;
		case "ForgotPassword":
			account = in.get("email") == null ? null : accounts.get(md5(in.get("email")));
			ok = account != null;
			if (ok)
				log.add("password reminder for " + account.email + ": " + account.password);
			out.put("ForgotPasswordResult", String.valueOf(ok));
			return out;
		case "LogOutmd5":
			ok = account != null && md5(account.email).equalsIgnoreCase(in.get("email"));
			if (ok)
				session.account = null;
			out.put("LogOutmd5Result", String.valueOf(ok));
			return out;
		case "LoginStatus":
			out.put("LoginStatusResult", String.valueOf(account != null));
			return out;
		case "UpdateTel":
			if (account != null) {
				account.countryCode = in.get("countryCode");
				account.phoneNumber = in.get("phoneNumber");
				account.phoneTime = in.get("time");
			}
			out.put("UpdateTelResult", String.valueOf(account != null));
			return out;
		case "UpdateDeviceInfo":
			if (account != null)
				account.deviceName = in.get("productname");
			out.put("UpdateDeviceInfoResult", String.valueOf(account != null));
			return out;
		case "ReportLocation":
			ok = account != null && in.get("vectors") != null && in.get("vectors").length() > 0;
			if (ok)
				for (String vector : in.get("vectors").split(";"))
					account.locations.add(vector);
			out.put("ReportLocationResult", String.valueOf(ok));
			return out;
		case "UploadFile":
			ok = account != null && in.get("type") != null && in.get("fs") != null;
			if (ok) {
				account.files.put(in.get("type"), Base64.getMimeDecoder().decode(in.get("fs")));
				account.tokens.put(in.get("type"), in.get("token"));
			}
			out.put("UploadFileResult", String.valueOf(ok));
			return out;
		case "DownloadFile":
			byte[] content = account == null ? null : account.files.get(in.get("type"));
			out.put("DownloadFileResult", content == null ? "" : Base64.getEncoder().encodeToString(content));
			out.put("filelen", String.valueOf(content == null ? 0 : content.length));
			out.put("tokenkey", content == null ? "" : String.valueOf(account.tokens.get(in.get("type"))));
			out.put("md5hash", content == null ? "" : WebServer.md5(content));
			return out;
		default:
			return null;
		}
	}

	private void issueCode(Account account) {
		account.code = String.format("%06d", random.nextInt(1000000));
		log.add("activation code for " + account.email + ": " + account.code);
	}

	private Account byMd5(String emailMd5) {
		return emailMd5 == null ? null : accounts.get(emailMd5.toLowerCase());
	}

	private static String md5(String text) {
		try {
			return WebServer.md5(text.getBytes("UTF-8"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Element child(Element parent, String localName) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element && (localName == null || localName.equals(node.getLocalName())))
				return (Element) node;
		return null;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
