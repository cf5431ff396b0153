/*
 * Holds a parameter set's fields and tables, filled from XML and then from a request map by
 * setParameters. Lookups search by raw field name, by the getActualField of a name, or by table
 * name, and each returns the first match or null. toJson is called by the subclasses' toXML with
 * their outer key and nests fields, tables and a header under that key.
 */
package com.telvinia.afengine.executor.properties;

import com.telvinia.AFObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.ElementList;

public class Parameter implements Serializable {

	@ElementList(inline = true, entry = "table", required = false)
	private List<Table> tables;

	@ElementList(inline = true, entry = "field", required = false)
	protected List<Field> fields;

	public List<Field> getFields() {
		return fields;
	}

	public void setFields(List<Field> fields) {
		this.fields = fields;
	}

	public List<Table> getTables() {
		return tables;
	}

	public void setTables(List<Table> tables) {
		this.tables = tables;
	}

	public void setParameters(HashMap<String, String> parameters)
			throws Exception {
		
		// Map keys are matched against raw field and table names: a field takes the mapped text as
		// its value, and a table parses it as row XML.
		if (fields != null && fields.size() > 0) 
		{
			for (Field f : fields) 
			{
				if (parameters.containsKey(f.getName()))
					f.setValue(parameters.get(f.getName()));
			}
		}
		if (tables != null && tables.size() > 0) {
			for (Table t : tables) 
			{
				if (parameters.containsKey(t.getName()))
					t.parseXML(parameters.get(t.getName()));
			}
		}
		
		
		// These three fields are appended on every call, with null values when the keys are
		// absent, so a second call leaves duplicates and getValue keeps finding the first.
		addField("userId", parameters.get("userId"));
		addField("password", parameters.get("password"));
		addField("ssoEnabled", parameters.get("ssoEnabled"));

		
	}

	public void addField(String name, String value) {
		Field f = new Field();
		f.setName(name);
		f.setValue(value);
		if (fields == null) {
			fields = new ArrayList<Field>();
		}
		fields.add(f);
	}

	public Field getValue(String name) {
		Field result = null;
		if (fields != null) {
			for (Field f : fields) {
				if (f.getName().equals(name)) {
					result = f;
					break;
				}
			}
		}
		return result;
	}
	
	public String getValueOfName(String name) {
		String result = null;
		if (fields != null) {
			for (Field f : fields) {
				if (f.getActualField().equals(name)) {
					result = f.getActualValue();
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Sets actualValue as well, so getActualValue reports the new text even if evaluate had stored
	 * an earlier result. Unknown names are ignored.
	 */
	public void setValue(String name,String value)
	{

		if(fields!=null)
		{
			for(Field field:fields)
			{
				if(field.getName().equals(name))
				{
					field.setValue(value);
					field.setActualValue(value);
					break;
				}
			}
		}
	}
	
	
	
	  /**
	   * Unlike getValueOfName, this returns the raw value rather than an evaluated one.
	   */
	  public String getValueUsingPath(String name)
	  {
		String result=null;
		if(fields!=null)
		{
			for(Field f:fields)	  
			{
				if(f.getActualField().equals(name))
				{
					result=f.getValue();
					break;
				}
			}
		  }
		return result;
	  }

	public Table getTable(String name)
	{
		AFObject.log("getTable name:"+name);
		Table table = null;
		if (tables != null) 
		{
			for (Table t : tables) 
			{
				if (t.getName().equals(name)) 
				{
					table = t;
					break;
				}
			}
		}
		return table;
	}

	public Object getObject(String name)
	{
		AFObject.log("getObject name:"+name);
		// Tables are searched before fields, so a table wins when both share a name.
		if (tables != null) 
		{
			for (Table t : tables) 
			{
				if (t.getName().equals(name)) 
				{
					return t;
				}
			}
		}
		if(fields!=null)
		{
			for(Field f:fields)	  
			{
				if(f.getName().equals(name))
				{
					return f;
				}
			}
		 }
		return null;
		
	}

	protected JSONObject toJson(String outer) throws JSONException {
		JSONObject inputObject = new JSONObject();
		int totalRecords = 0;
		if (this.getFields() != null) 
		{
			JSONArray fieldArray = new JSONArray();
			for (Field f : this.getFields()) 
			{
				fieldArray.put(f.toJson());
			}
			inputObject.put("field", fieldArray);
		}
		if (this.getTables() != null) 
		{
			JSONArray tableArray = new JSONArray();
			for (Table t : this.getTables()) {
				tableArray.put(t.toJson(-1, 0));
				// Each table overwrites the count, so the header total is the last table's row
				// count, and 0 when there are no tables.
				totalRecords = t.getValues().size();
			}
			inputObject.put("table", tableArray);
		}
		JSONObject head = new JSONObject();
		head.put("start", 0);
		head.put("total", totalRecords);
		inputObject.put("header", head);
		return new JSONObject().put(outer, inputObject);
	}

	/**
	 * Drops each table's rows but keeps its columns and leaves fields untouched.
	 */
	public void clear() 
	{
		if (this.getTables() != null) 
		{
			for (Table t : this.getTables()) 
			{
				t.getValues().clear();
			}
		}
	}

}
