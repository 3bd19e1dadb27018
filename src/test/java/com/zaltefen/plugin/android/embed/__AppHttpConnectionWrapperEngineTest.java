/*
 * Checks the relay servlet against a local stub gateway that answers each POST with the
 * syncTransferData field it received, so rmiData sent by GET or POST should come back unchanged.
 * Before the tests, the servlet's serviceURIs init parameter is set to the gateway address and the
 * app's own base. The error test shows the answers for empty data, a listed address with nothing
 * at that path, and a host name missing from that list.
 */
package com.zaltefen.plugin.android.embed;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import gateway.StubGateway;

public class __AppHttpConnectionWrapperEngineTest extends EmbedWebAppTest {

	static final String RELAY = "/inspection/__AppHttpConnectionWrapperEngine";
	static final String DATA = "第一行\nline 2";

	static HttpServer gateway;

	@BeforeClass
	public static void startGateway() throws Exception {
		// Port 0 lets the system choose a free port, which is read back through getAddress.
		gateway = StubGateway.start(0);
		webApp.getServletHandler().getServlet("__AppHttpConnectionWrapperEngine")
				.setInitParameter("serviceURIs", "http://127.0.0.1:" + gateway.getAddress().getPort() + "," + base);
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop(0);
	}

	static String form(String serviceURI, String rmiData) {
		return "serviceURI=" + encode(serviceURI) + "&rmiData=" + encode(rmiData);
	}

	@Test
	public void relaysDataByGetAndPost() throws Exception {
		String serviceURI = "http://127.0.0.1:" + gateway.getAddress().getPort() + "/rmi";
		assertEquals(DATA, get(RELAY + "?" + form(serviceURI, DATA)));
		assertEquals(DATA, body(request(RELAY, form(serviceURI, DATA))));
	}

	@Test
	public void answersErrorsOfParametersAndService() throws Exception {
		assertEquals("参数适配错误", body(request(RELAY, form("http://127.0.0.1/rmi", ""))));
		assertEquals("ERROR", get(RELAY + "?" + form(base + "/inspection/none", DATA)));
		// 未列入 serviceURIs 的地址（同一网关的另一主机名）
		assertEquals("ERR: 运行时错误", get(RELAY + "?" + form("http://localhost:" + gateway.getAddress().getPort() + "/rmi", DATA)));
	}

}
