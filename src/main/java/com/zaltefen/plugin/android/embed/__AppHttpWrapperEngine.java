/*
 * Runs a named function from an encoded Lua script and writes its return value as the HTTP
 * response. doGet loads embed/external/<FUN_EXTERNAL>.lee through EmbedDS after checking that the
 * path stays inside that directory. It reverses the byte shift, executes the script in a fresh Lua
 * state and calls the global FUN_NAME with FUN_PARAMS as its one string argument. The global of
 * that name, as it stood before the script ran, stays at stack index 1 so a function the script
 * did not define can be told apart. The state is closed whenever it was created.
 */
package com.zaltefen.plugin.android.embed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;

public class __AppHttpWrapperEngine extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// 设置请求（接收）字符集
		request.setCharacterEncoding("utf-8");
		// 设置响应页面格式及字符集
		response.setContentType("text/html; charset=utf-8");
		response.setCharacterEncoding("utf-8");
	    response.setHeader("Cache-Control", "no-cache");
	    response.setHeader("Pragma", "no-cache");
		
		String funExternal = request.getParameter("FUN_EXTERNAL");
		String funName = request.getParameter("FUN_NAME");
		String funParams = request.getParameter("FUN_PARAMS");
		
		// FUN_PARAMS may be empty but not absent; FUN_EXTERNAL and FUN_NAME must be non-empty.
		if (funExternal == null || funName == null || funParams == null || 
				"".equals(funExternal) || "".equals(funName)) {
			response.getWriter().write("参数适配错误");
		} else {
			LuaState L = null;
			try {
				// 创建状态
				L = LuaStateFactory.newLuaState();
				// 打开标准库
				L.openLibs();
				// 装载前与函数同名的全局（标准库函数），压在栈底
				L.getField(LuaState.LUA_GLOBALSINDEX, funName);
				
				// 获取资源(通用资源二进制方式获取)
				String externalLocation = request.getSession().getServletContext().getRealPath("/") + "/embed/external/";
				if (!isInside(new File(externalLocation), new File(externalLocation + funExternal + ".lee"))) {
					throw new FileNotFoundException(funExternal);
				}
				byte[] _embedScriptByte = EmbedDS.__AppEmbedResource(externalLocation + funExternal + ".lee");
				// 解密(通用资源)
				byte[] embedScriptByte = decrypt(_embedScriptByte);
				// 装载外部函数
				L.LdoString(new String(embedScriptByte));
				// 获取函数名称
				L.getField(LuaState.LUA_GLOBALSINDEX, funName);
				// True when the lookup after loading finds the same value as before, e.g.
				// FUN_NAME=print with a script that defines no print, or a name that is nil both
				// times. The nil pushed instead makes pcall fail, so the reply is an execution
				// error.
				if (L.rawequal(1, -1)) {
					// 脚本未定义该函数：不调用标准库函数，按未定义处理
					L.pop(1);
					L.pushNil();
				}
				L.pushString(funParams);
				// 运行函数
				int retCode = L.pcall(1, 1, 0);
				if (retCode != 0) {
					L.toString(-1);
					response.getWriter().write("ERR: 执行时错误");
				} else {
					// 将返回值保存为全局变量 result
					L.setField(LuaState.LUA_GLOBALSINDEX, "result");
					LuaObject obj = L.getLuaObject("result");
					response.getWriter().write(obj.getString());
				}
			} catch (Exception e) {
				e.printStackTrace();
				response.getWriter().write("ERR: 运行时错误");
			} finally {
				// 关闭状态
				if (L != null) {
					L.close();
				}
			}
		}
		
		// Every branch, errors included, ends here with the writer flushed and closed.
		response.getWriter().flush();
		response.getWriter().close();
	}
	
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The trailing separator stops a sibling such as external2 from passing as inside
		// external.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}
	
	// 解密：每个字节减一（0 回绕为 -1）
	public static byte[] decrypt(byte[] resourceByte) {
		// Example: bytes 0x42, 0x01, 0x00 become 0x41, 0x00, 0xFF.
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
	 * Throws FileNotFoundException for a missing file and rethrows read failures, whereas
	 * EmbedDS.__AppEmbedResource returns null in those cases.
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
			// Repeats until the file-sized buffer is full (read returns 0) or the stream ends
			// (-1).
			while ((ch.read(buf)) > 0) {
			}
			embedScript = buf.array();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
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
