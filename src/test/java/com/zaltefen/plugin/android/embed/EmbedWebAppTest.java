package com.zaltefen.plugin.android.embed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;

// 以 web.xml 启动应用（嵌入 Jetty，回环地址，任意空闲端口），web 根目录为临时目录
public abstract class EmbedWebAppTest {

	static Server server;
	static WebAppContext webApp;
	static Path root;
	static String base;

	@BeforeClass
	public static void startWebApp() throws Exception {
		root = Files.createTempDirectory("inspection");
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		webApp = new WebAppContext(root.toString(), "/inspection");
		webApp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		server.setHandler(webApp);
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort();
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		server.stop();
	}

	// 加密写入：每个字节加一（decrypt 的逆运算）
	static void writeEncoded(String path, byte[] plain) throws IOException {
		byte[] encoded = new byte[plain.length];
		for (int i = 0; i < plain.length; i++) {
			// Byte addition wraps, so 0xFF is stored as 0x00.
			encoded[i] = (byte) (plain[i] + 1);
		}
		Path file = root.resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, encoded);
	}

	/**
	 * A null form gives a plain GET. Otherwise setDoOutput turns the request into a POST with the
	 * form as its body.
	 */
	static HttpURLConnection request(String pathAndQuery, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
		if (form != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		return connection;
	}

	/**
	 * getInputStream throws for an error status such as 404, so a test expecting one reads
	 * getResponseCode instead.
	 */
	static String body(HttpURLConnection connection) throws IOException {
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	static String get(String pathAndQuery) throws IOException {
		return body(request(pathAndQuery, null));
	}

	static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

}
