/*
 * Fixed registry of built-in functions, filled once when the class loads. One shared instance
 * serves each name, and lookups are case-sensitive, returning null for unknown names.
 */
package com.telvinia.afengine.executor.expr;

import java.util.Hashtable;

public class Functions {
	private static Hashtable<String, OPFunction> ft = new Hashtable<String, OPFunction>();
	
	static {
		ft.put("SPLIT", new SPLIT());
		ft.put("LENGTH", new LENGTH());
		ft.put("SUBSTR", new SUBSTR());
		ft.put("ESCAPESQL", new ESCAPESQL());
		ft.put("LOWERCASE", new LOWERCASE());
		ft.put("UPPERCASE", new UPPERCASE());
		ft.put("CURRENTDATE", new CURRENTDATE());
	}

	public static OPFunction get(String name) {
		return ft.get(name);
	}

}
