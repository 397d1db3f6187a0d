/*
 * Stands in for the update server (http://update-server.example/acu/list.dat and
 * http://updates.example/acu/bhl.list, in the format of update/UpdateInfoParser): it serves one
 * folder. Both lists are computed from the files in it at each request (name, size, MD5, date;
 * Revision from the newest change), with the requested host as Domain and /acu/files as BaseURL,
 * under which each file downloads.
 */
package com.drarato.mobilesec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class UpdateServer implements HttpHandler {
	static final String BASE_URL = "/acu/files";

	/** The folder served: tests put the files of an update here. */
	public final File folder;
	private final WebServer server;

	UpdateServer(WebServer server, File folder) {
		this.server = server;
		this.folder = folder;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		server.record(WebServer.host(exchange), path, WebServer.query(exchange.getRequestURI().getRawQuery()));
		File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
		if (path.equals("/acu/list.dat") || path.equals("/acu/bhl.list"))
			WebServer.send(exchange, 200, "text/plain", list(WebServer.host(exchange)).getBytes("UTF-8"));
		else if (path.equals(BASE_URL + "/" + file.getName()) && file.isFile())
			WebServer.send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		else
			WebServer.send(exchange, 404, "text/plain", new byte[0]);
	}

	private String list(String host) throws IOException {
		File[] files = folder.listFiles(File::isFile);
		Arrays.sort(files);
		long newest = 0;
		for (File file : files)
			newest = Math.max(newest, file.lastModified());
		SimpleDateFormat date = new SimpleDateFormat("yyyyMMddHHmmss");
		// minutes since 1970: an int, as ListingTask reads it
		String revision = String.valueOf(newest / 60000);
		StringBuilder list = new StringBuilder();
		list.append("Revision=").append(revision).append("\r\n");
		list.append("Domain=").append(host).append("\r\n");
		list.append("Builder=UpdateServer\r\n");
		list.append("prType=adr\r\n");
		list.append("CoreFlag=0\r\n");
		list.append("CoreFlagE=0\r\n");
		list.append("BHLFormatVersion=1\r\n");
		list.append("ZipUpdate=0\r\n");
		list.append("SuiteVersion=").append(revision).append("\r\n");
		list.append("BaseURL=").append(BASE_URL).append("\r\n");
		list.append("Since=").append(date.format(new Date(newest))).append("\r\n");
		list.append("Count=").append(files.length).append("\r\n");
		for (int i = 1; i <= files.length; i++) {
			File file = files[i - 1];
			list.append('f').append(i).append('=').append(file.getName()).append("\r\n");
			list.append('s').append(i).append('=').append(file.length()).append("\r\n");
			list.append('m').append(i).append('=').append(WebServer.md5(Files.readAllBytes(file.toPath()))).append("\r\n");
			list.append('d').append(i).append('=').append(date.format(new Date(file.lastModified()))).append("\r\n");
			list.append('z').append(i).append("=0\r\n");
			list.append('o').append(i).append("=0\r\n");
			list.append("zm").append(i).append("=\r\n");
		}
		return list.toString();
	}
}
