/*
 * Holds one named value of a parameter or table, read from XML, plus sort settings and an optional
 * computed value. The value text can be a dotted, "$"-separated path from which the getActual
 * methods pull table and column names. evaluate stores a computed string in actualValue, which
 * getActualValue and toJson then prefer over value.
 */
package com.telvinia.afengine.executor.properties;

import com.telvinia.AFObject;
import com.telvinia.afengine.executor.action.Context;
import com.telvinia.afengine.executor.expr.Expression;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Field 
{
	@Element( required = false)
	private String name; 
	
	@Element( required = false)
	private String value;
	
	@Element( required = false)
	private String dataType;
	
	@Element(name = "isAsc", required = false)
	private boolean isAsc;
	
	@Element(name = "isSortedCol", required = false)
	private boolean isSortedCol;	

	@Element( required = false)
	private String actualValue;

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Takes the segment after the first dot, drops one trailing ")", and returns its last "$"
	 * part, so "x.t$id)" gives "id". Text after a second dot is ignored, and a value without a dot
	 * is returned whole.
	 */
	public String getActualName()
	{
		
		String fieldName=value;
		String[] parts=value.split("\\.");
		if(parts.length>1)
		{
			parts[1] = StringUtils.removeEnd(parts[1], ")");
			String[] valueParts=parts[1].split("\\$");
			fieldName=valueParts[valueParts.length-1];

		}
		return fieldName;
	}

	/**
	 * Returns the second-to-last "$" part after the first dot, so "x.s$t$id" gives "t". With a dot
	 * but no "$" after it, the index is -1 and the lookup throws.
	 */
	public String getActualTable()
	{
		
		String tableName=value ;
		String[] parts=value.split("\\.");
		if(parts.length>1)
		{
			String[] valueParts=parts[1].split("\\$");
			tableName=valueParts[valueParts.length-2];
		}
		return tableName;
	}
	
	  /**
	   * Uses the same split as getActualName, but on name and without stripping ")": "in.t$cust"
	   * gives "cust".
	   */
	  public String getActualField()
	  {  
		String fieldName=name;
		String[] parts=name.split("\\."); 
		AFObject.log("name:"+name);
		if(parts.length>1)
		  {
		  	String[] nameParts=parts[1].split("\\$");
			fieldName=nameParts[nameParts.length-1]; 
		  }
		return fieldName;
	  }
	  
	  public JSONObject toJson() throws JSONException
	  {
		  JSONObject json=new JSONObject();
		  json.put("name", name);
		  json.put("value", getActualValue());
		  return json;
	  }

	public String getActualValue()
	{
		// Falls back to value until evaluate or setActualValue has run, while getRealValue returns
		// actualValue as it is, possibly null.
		if(this.actualValue == null) 
			return this.value;
		return this.actualValue;
	}
	
	public String getRealValue()
	{
		return this.actualValue;
	}

	public void setActualValue(String value)
	{
		this.actualValue = value;
	}

	public void evaluate(Context context)
	{
		Expression expression=new Expression(context,this.value);
		this.actualValue=expression.evaluate().toString();
	}

	public boolean isAsc() 
	{
		return isAsc;
	}

	public void setAsc(boolean isAsc) 
	{
		this.isAsc = isAsc;
	}

	public boolean isSortedCol() 
	{
		return isSortedCol;
	}

	public void setSortedCol(boolean isSortedCol) 
	{
		this.isSortedCol = isSortedCol;
	}
}
