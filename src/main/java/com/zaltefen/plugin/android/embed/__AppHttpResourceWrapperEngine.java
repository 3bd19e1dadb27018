/*
 * Serves files stored under the web app's embed directory after reversing the one-byte shift
 * applied to them. The file is named either by the EmbedResource parameter, a path relative to
 * embed/, or otherwise by the last segment of the request URI. That segment is looked up as a key
 * in embed/assets/assets.lst, a properties file mapping names to paths. The content type follows
 * the OriType parameter or the file extension. isInside keeps the resolved path within embed/, and
 * nioByteArray plus decrypt produce the bytes written to the response.
 */
package com.zaltefen.plugin.android.embed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class __AppHttpResourceWrapperEngine extends HttpServlet {

	/**
	 * Answers 404 when the name is not listed, or the file is missing or outside embed/. It
	 * returns with no body when no type can be derived.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		// 在response对象中设置header属性
	    response.setHeader("Pragma","No-cache");//"Pragma",是文件保存的属性 Pragma（编译指示）: HTTP Header
	    response.setHeader("Cache-Control","no-cache");//将缓存生命周期设置为无生命周期，即不缓存
	    response.setDateHeader("Expires",0);//设置为立即过期，不需要缓存，每次都向服务器请求
		
		String embedResource = request.getParameter("EmbedResource");
		
		if (embedResource == null || embedResource.equals("")) {
			String requestURI = request.getRequestURI();
			System.out.println(requestURI);
			
			String requestURL = request.getRequestURL().toString();
			System.out.println(requestURL);
			
			String assetsResouceLocation = request.getSession().getServletContext().getRealPath("/") + "/embed/assets/assets.lst";
			
			Properties properties = new Properties();
			// A missing or unreadable list is only logged; the empty Properties then makes every
			// lookup below end in 404.
			try (InputStreamReader assetsReader = new InputStreamReader(new FileInputStream(assetsResouceLocation))) {
				properties.load(assetsReader);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// /xui/repository/mobile/default/default.bmp
			String[] tempRequestURI = requestURI.split("/");
			// The key is the final path segment, so the URI above gives default.bmp.
			String embedFileName = tempRequestURI[tempRequestURI.length - 1];
			System.out.println("embedFileLocation: " + properties.get(embedFileName));
			if (properties.get(embedFileName) == null) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			// inspection/embed/xui/repository/mobile/app.lua.bmp
			embedResource = properties.get(embedFileName).toString().replaceAll("inspection/embed/", "");
		}
		
		String oriType = request.getParameter("OriType");
		
		if (oriType == null || oriType.equals("")) {
			System.out.println("========" + embedResource);
			// The type is the text after the last dot, so app.lua.bmp yields bmp; a name with no
			// dot ends the request without a body.
			int oriIndex = embedResource.lastIndexOf(".");
			if (-1 < oriIndex) {
				oriType = embedResource.substring(oriIndex + 1);
			} else {
				System.out.println("oriType invalid.");
				return;
			}
		}
		System.out.println("oriType: " + oriType);
		
		// Types outside this list, such as bmp, leave the content type unset.
		if ("png".equals(oriType)) {
			response.setContentType("image/png");
		} else if ("jpg".equals(oriType)) {
			response.setContentType("image/jpeg");
		} else if ("gif".equals(oriType)) {
			response.setContentType("image/gif");
		} else if ("html".equals(oriType)) {
			response.setContentType("text/html");
		} else if ("json".equals(oriType)) {
			response.setContentType("text/plain");
		} else if ("js".equals(oriType)) {
			response.setContentType("application/x-javascript");
		} else if ("css".equals(oriType)) {
			response.setContentType("text/css");
		}
		System.out.println("oriType: " + oriType);
		
		try {
			String embedLocation = request.getSession().getServletContext().getRealPath("/") + "/embed/";
			System.out.println(embedLocation + embedResource);
			// Canonical paths resolve .. segments and links, so a resource such as ../x that lands
			// outside embed/ is answered as not found.
			if (!isInside(new File(embedLocation), new File(embedLocation + embedResource))) {
				throw new FileNotFoundException(embedResource);
			}
			response.getOutputStream().write(decrypt(nioByteArray(embedLocation + embedResource)));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// Appending the separator stops a sibling such as /app/embed2 from passing as inside
		// /app/embed.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}
	
	// 解密：每个字节减一（0 回绕为 -1）
	public static byte[] decrypt(byte[] resourceByte) {
		// Example: bytes 0x42, 0x01, 0x00 become 0x41, 0x00, 0xFF; the output always has the
		// input's length.
		byte[] tmpResourceByte = new byte[resourceByte.length];
		for (int i = 0; i < resourceByte.length; i++) {
			byte b = resourceByte[i];
			if (b == 0) {
				b = -1;
			} else {
				b = (byte) (b - 1);
			}
			tmpResourceByte[i] = b;
		}
		return tmpResourceByte;
	}
	
	/**
	 * Throws FileNotFoundException for a missing path so doGet can answer 404; other read failures
	 * are logged and rethrown.
	 */
	public static byte[] nioByteArray(String filename) throws IOException {  
		File file = new File(filename);
		if (!file.exists()) {
			throw new FileNotFoundException(filename);
		}
		byte[] embedScript = null;
		FileInputStream fin = null;
		FileChannel ch = null;
		try {
			fin = new FileInputStream(file);
			ch = fin.getChannel();
			ByteBuffer buf = ByteBuffer.allocate((int) ch.size());
			// Repeats until the buffer, sized to the file length, is full (read returns 0) or the
			// stream ends (-1).
			while ((ch.read(buf)) > 0) {
			}
			embedScript = buf.array();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Each close has its own try, so a failure closing the channel still lets the stream
			// close.
			try {
				if (ch != null) {
					ch.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (fin != null) {
					fin.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return embedScript;
	}

}
