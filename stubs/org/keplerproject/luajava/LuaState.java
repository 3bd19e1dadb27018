// Replacement for LuaJava's LuaState, which no registry serves: it keeps the Lua stack
// as its callers use it and hands the Lua work itself on to LuaJ.
package org.keplerproject.luajava;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {

	public static final int LUA_GLOBALSINDEX = -10002;

	private Globals globals = new Globals();
	private final List<LuaValue> stack = new ArrayList<LuaValue>();

	public void openLibs() {
		globals = JsePlatform.standardGlobals();
	}

	// 装载并运行脚本；出错时把错误信息压栈并返回 1
	public int LdoString(String str) {
		try {
			globals.load(str).call();
			return 0;
		} catch (LuaError e) {
			stack.add(LuaValue.valueOf(e.getMessage()));
			return 1;
		}
	}

	public void getField(int idx, String k) {
		stack.add(value(idx).get(k));
	}

	public void pushString(String str) {
		stack.add(LuaValue.valueOf(str));
	}

	public void pushNil() {
		stack.add(LuaValue.NIL);
	}

	public void pop(int n) {
		for (int i = 0; i < n; i++) {
			pop();
		}
	}

	public boolean rawequal(int idx1, int idx2) {
		return value(idx1).raweq(value(idx2));
	}

	// 弹出函数及其参数，压入 nResults 个返回值；出错时压入错误信息并返回 2
	public int pcall(int nArgs, int nResults, int errFunc) {
		// errFunc is never read in this stub, unlike Lua's lua_pcall, where a nonzero value names
		// a message handler that is run on error.
		LuaValue[] args = new LuaValue[nArgs];
		for (int i = nArgs - 1; i >= 0; i--) {
			args[i] = pop();
		}
		LuaValue function = pop();
		try {
			Varargs results = function.invoke(LuaValue.varargsOf(args));
			for (int i = 1; i <= nResults; i++) {
				stack.add(results.arg(i));
			}
			return 0;
		} catch (LuaError e) {
			stack.add(LuaValue.valueOf(e.getMessage()));
			return 2;
		}
	}

	public String toString(int idx) {
		return LuaObject.toJavaString(value(idx));
	}

	public void setField(int idx, String k) {
		LuaValue table = value(idx);
		table.set(k, pop());
	}

	public LuaObject getLuaObject(String globalName) {
		return new LuaObject(globals.get(globalName));
	}

	/**
	 * Only the stack is emptied here, unlike LuaJava, whose close frees the whole native Lua
	 * state.
	 */
	public void close() {
		stack.clear();
	}

	private LuaValue value(int idx) {
		if (idx == LUA_GLOBALSINDEX) {
			return globals;
		}
		return stack.get(idx > 0 ? idx - 1 : stack.size() + idx);
	}

	private LuaValue pop() {
		return stack.remove(stack.size() - 1);
	}

}
