// Replacement for LuaJava's LuaObject, which no registry serves (see LuaState).
package org.keplerproject.luajava;

import org.luaj.vm2.LuaValue;

public class LuaObject {

	private final LuaValue value;

	LuaObject(LuaValue value) {
		this.value = value;
	}

	// 字符串与数字转为字符串，其余为 null
	public String getString() {
		return toJavaString(value);
	}

	static String toJavaString(LuaValue value) {
		return value.isstring() ? value.tojstring() : null;
	}

}
