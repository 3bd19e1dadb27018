package com.zaltefen.plugin.android.embed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class __AppHttpResourceWrapperEngineTest extends EmbedWebAppTest {

	@Test
	public void answersDecodedResourceByNameWithItsType() throws Exception {
		byte[] plain = { (byte) 0xFF, 'P', 'N', 'G', 0 };
		writeEncoded("embed/img/logo.bin", plain);
		HttpURLConnection connection = request("/inspection/__AppHttpResourceWrapperEngine?EmbedResource=img/logo.bin&OriType=png", null);
		assertEquals("image/png", connection.getContentType());
		assertArrayEquals(plain, connection.getInputStream().readAllBytes());

		writeEncoded("embed/page.html", "<p>hi</p>".getBytes(StandardCharsets.UTF_8));
		connection = request("/inspection/__AppHttpResourceWrapperEngine?EmbedResource=page.html", null);
		assertEquals("text/html", connection.getContentType());
		assertEquals("<p>hi</p>", body(connection));
	}

	@Test
	public void answersXuiPathThroughAssetsList() throws Exception {
		writeEncoded("embed/xui/repository/mobile/app.css", "body{}".getBytes(StandardCharsets.UTF_8));
		Files.createDirectories(root.resolve("embed/assets"));
		Files.write(root.resolve("embed/assets/assets.lst"), "app.css=inspection/embed/xui/repository/mobile/app.css\n".getBytes(StandardCharsets.UTF_8));
		HttpURLConnection connection = request("/inspection/xui/repository/mobile/app.css", null);
		assertEquals("text/css", connection.getContentType());
		assertEquals("body{}", body(connection));
	}

	@Test
	public void givesNoFileOutsideEmbed() throws Exception {
		writeEncoded("secret.html", "secret".getBytes(StandardCharsets.UTF_8));
		assertEquals("", get("/inspection/__AppHttpResourceWrapperEngine?EmbedResource=../secret.html"));
	}

}
