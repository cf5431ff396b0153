package com.telvinia.afengine.executor.properties;

import org.json.JSONException;
import org.json.XML;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class OutputParameter extends Parameter{


	/**
	 * "json" gives {"Output": {"field": [{"name", "value"}], "table": [{"name", "row": [...]}],
	 * "header": {"start": 0, "total": n}}}; any other format gives the same block as XML.
	 */
	public String toString(String format) throws JSONException{
		if ("json".equals(format))
			return toJson("Output").toString();
		return XML.toString(toJson("Output"));
	}

	
}
