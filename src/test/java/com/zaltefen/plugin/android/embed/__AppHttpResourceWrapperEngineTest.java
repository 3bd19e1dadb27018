/*
 * Checks that the resource servlet returns files stored by writeEncoded under embed/ decoded, with
 * a content type taken from OriType or, without it, from the name's extension. It also checks that
 * an xui path is looked up in embed/assets/assets.lst and served from the embedded file the list
 * names. Repeated lookups must not pile up open file descriptors, and a name that climbs out of
 * embed/ must get 404.
 */
package com.zaltefen.plugin.android.embed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.sun.management.UnixOperatingSystemMXBean;

public class __AppHttpResourceWrapperEngineTest extends EmbedWebAppTest {

	@Test
	public void answersDecodedResourceByNameWithItsType() throws Exception {
		// 0xFF and the trailing 0 cover both ends of the byte range, so decoding has to wrap 0x00
		// back to 0xFF.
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

		// 每次读 assets.lst 后关闭文件
		UnixOperatingSystemMXBean system = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long openFiles = system.getOpenFileDescriptorCount();
		for (int i = 0; i < 100; i++) {
			body(request("/inspection/xui/repository/mobile/app.css", null));
		}
		// The margin of 50 over 100 requests allows for descriptors held for other reasons, while
		// one leaked per read would pass it.
		assertTrue(system.getOpenFileDescriptorCount() < openFiles + 50);
	}

	@Test
	public void givesNoFileOutsideEmbed() throws Exception {
		writeEncoded("secret.html", "secret".getBytes(StandardCharsets.UTF_8));
		// ../secret.html resolves to root/secret.html, which exists, so the 404 shows the name is
		// refused rather than just not found.
		assertEquals(404, request("/inspection/__AppHttpResourceWrapperEngine?EmbedResource=../secret.html", null).getResponseCode());
	}

}
