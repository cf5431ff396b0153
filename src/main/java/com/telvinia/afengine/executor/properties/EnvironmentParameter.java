/*
 * Serializes a parameter set to XML with its fields, tables and header nested under an
 * "Environment" key.
 */
package com.telvinia.afengine.executor.properties;

import org.json.JSONException;
import org.json.XML;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class EnvironmentParameter extends Parameter{

	public String toXML() throws JSONException{
	
		return XML.toString(toJson("Environment"));
		
	}
		
}
