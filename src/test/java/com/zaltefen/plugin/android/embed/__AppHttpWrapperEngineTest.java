/*
 * Checks that the script servlet loads the encoded Lua script embed/external/<FUN_EXTERNAL>.lee
 * and calls the function FUN_NAME with FUN_PARAMS as its string argument. It answers with the
 * result as text. The script is written once, before any test runs.
 */
package com.zaltefen.plugin.android.embed;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

public class __AppHttpWrapperEngineTest extends EmbedWebAppTest {

	static final String CALL = "/inspection/__AppHttpWrapperEngine?FUN_EXTERNAL=";

	@BeforeClass
	public static void writeScript() throws Exception {
		writeEncoded("embed/external/calc.lee", ("function twice(s) return s .. s end\n"
				+ "function length(s) return #s * 10 end\n"
				+ "function fail(s) error('bad ' .. s) end\n").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void answersWhatTheNamedFunctionReturns() throws Exception {
		assertEquals("abab", get(CALL + "calc&FUN_NAME=twice&FUN_PARAMS=ab"));
		// length returns #s * 10, so abc gives 3 * 10 = 30, which comes back as the text 30.
		assertEquals("30", get(CALL + "calc&FUN_NAME=length&FUN_PARAMS=abc"));
	}

	@Test
	public void answersErrorsOfParametersScriptAndFunction() throws Exception {
		assertEquals("ERR: 执行时错误", get(CALL + "calc&FUN_NAME=fail&FUN_PARAMS=x"));
		assertEquals("ERR: 执行时错误", get(CALL + "calc&FUN_NAME=tostring&FUN_PARAMS=x"));
		assertEquals("参数适配错误", get(CALL + "calc&FUN_NAME=&FUN_PARAMS=x"));
		assertEquals("ERR: 运行时错误", get(CALL + "none&FUN_NAME=twice&FUN_PARAMS=x"));
	}

}
