package com.zaltefen.plugin.android.embed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpHost;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;

public class __AppHttpConnectionWrapperEngine extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// 设置请求（接收）字符集
		request.setCharacterEncoding("utf-8");
		// 设置响应页面格式及字符集
		response.setContentType("text/html; charset=utf-8");
		response.setCharacterEncoding("utf-8");
	    response.setHeader("Cache-Control", "no-cache");
	    response.setHeader("Pragma", "no-cache");
		
		String serviceURI = request.getParameter("serviceURI");
		String rmiData = request.getParameter("rmiData");
		
		// Both parameters must be present and non-empty; the error text is sent with the default
		// status 200, not an HTTP error code.
		if (serviceURI == null || rmiData == null || "".equals(serviceURI) || "".equals(rmiData)) {
			response.getWriter().write("参数适配错误");
		} else {
			try {
				String result = postMethod(serviceURI, rmiData);
				response.getWriter().write(result);
			} catch (Exception e) {
				e.printStackTrace();
				response.getWriter().write("ERR: 运行时错误");
			}
		}
		
		// Flushing and closing the writer commits the response in every branch, including after an
		// exception.
		response.getWriter().flush();
		response.getWriter().close();
	}

	/**
	 * Same handling as doGet; getParameter reads the two values from either the query string or a
	 * form body.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// 设置请求（接收）字符集
		request.setCharacterEncoding("utf-8");
		// 设置响应页面格式及字符集
		response.setContentType("text/html; charset=utf-8");
		response.setCharacterEncoding("utf-8");
		response.setHeader("Cache-Control", "no-cache");
	    response.setHeader("Pragma", "no-cache");
		
		String serviceURI = request.getParameter("serviceURI");
		String rmiData = request.getParameter("rmiData");
		
		if (serviceURI == null || rmiData == null || "".equals(serviceURI) || "".equals(rmiData)) {
			response.getWriter().write("参数适配错误");
		} else {
			try {
				String result = postMethod(serviceURI, rmiData);
				response.getWriter().write(result);
			} catch (Exception e) {
				e.printStackTrace();
				response.getWriter().write("ERR: 运行时错误");
			}
		}
		
		response.getWriter().flush();
		response.getWriter().close();
	}
	
	/**
	 * Returns the body lines of a 200 reply joined with \n, or ERROR for any other status;
	 * exceptions, including a target not on the allow-list, are logged and rethrown to the caller.
	 */
	private String postMethod(String serviceURI, String rmiData) throws Exception {
		HttpClient httpClient = null;
		PostMethod postMethod = null;
		
		StringBuffer rmiRST = new StringBuffer();
		InputStream responseStream = null;
		BufferedReader bufferedReader = null;
		
		try {
			System.out.println("rmiGatewayURI: " + serviceURI);
			
			httpClient = new HttpClient();
			// Post请求
			postMethod = new PostMethod(serviceURI);
			// 只转发到 web.xml 的 serviceURIs 所列服务（协议://主机[:端口]）
			if (!Arrays.asList(getInitParameter("serviceURIs").trim().split("[,\\s]+")).contains(new HttpHost(postMethod.getURI()).toURI())) {
				throw new IllegalArgumentException(serviceURI);
			}
			// 设置Http Post数据
			postMethod.addRequestHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			// 请求参数
			NameValuePair[] data = {
					new NameValuePair("syncTransferData", rmiData)
			};
			// The single pair is form-encoded, so the backend receives
			// syncTransferData=<url-encoded rmiData>.
			postMethod.setRequestBody(data);

			int statusCode = httpClient.executeMethod(postMethod);
			System.out.println("STATUS CODE: " + statusCode);
			
			int lineNum = 0;
			if (statusCode == HttpStatus.SC_OK) {
				responseStream = postMethod.getResponseBodyAsStream();
				// Decodes with the charset named in the response Content-Type, falling back to the
				// library default when none is declared.
				bufferedReader = new BufferedReader(new InputStreamReader(responseStream, postMethod.getResponseCharSet()));
				String inputLine = null;
				
				while ((inputLine = bufferedReader.readLine()) != null) {
					// The separator goes before every line except the first, so a body of "a\nb\n"
					// comes back as "a\nb" without the trailing newline.
					if (lineNum > 0) {
						rmiRST.append("\n");
					}
					rmiRST.append(inputLine);
					
					lineNum++;
				}
				
				responseStream.close();
				
			} else if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
				String redirectLocation = null;
				
				Header locationHeader = postMethod.getResponseHeader("location");
				if (locationHeader != null) {
					redirectLocation = locationHeader.getValue();
				}
				
				rmiRST.append("ERROR");
				
			} else {
				rmiRST.append("ERROR");
			}
			
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Runs on success and failure alike. It releases the connection and shuts down the
			// connection manager, since each call builds its own HttpClient.
			if (postMethod != null) {
				postMethod.releaseConnection();
			}
			if (httpClient != null) {
				((SimpleHttpConnectionManager) httpClient.getHttpConnectionManager()).shutdown();
			}
		}
		
		System.out.println("rmiRST" + ": " + rmiRST.toString());
		return rmiRST.toString();
	}

}
