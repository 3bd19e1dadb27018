// Replacement for LuaJava's LuaStateFactory, which no registry serves (see LuaState).
package org.keplerproject.luajava;

public class LuaStateFactory {

	public static LuaState newLuaState() {
		return new LuaState();
	}

}
