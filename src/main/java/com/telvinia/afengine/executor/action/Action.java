/*
 * Abstract base for workflow actions read from XML by the Simple persister. Each action holds
 * input and output parameters, nested inner and outer action lists, and child entries. Subclasses
 * implement execute, usually calling copyInputParameters first to evaluate inputs, rebind
 * referenced tables and fill loop-column values from the Context. They record the outcome in
 * success, msgtype and message. copyOutputParameters then writes these into output targets
 * resolved through the VariableResolver.
 */
package com.telvinia.afengine.executor.action;

import com.telvinia.AFObject;
import com.telvinia.afengine.executor.properties.Field;
import com.telvinia.afengine.executor.properties.InputParameter;
import com.telvinia.afengine.executor.properties.OutputParameter;
import com.telvinia.afengine.executor.properties.Table;
import com.telvinia.afengine.utils.VariableResolver;
import com.telvinia.dbapi.AFDBApiWrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public abstract class Action implements  Serializable {

	@Element(name = "name", required = false)
	private String name;
	@Element(name = "input", required = false)
	private InputParameter input;
	@Element(name = "callback", required = false)
	private BOSAction callback;
	@Element(name = "output", required = false)
	private OutputParameter output;
	@Element(required = false)
	private String reference;
	/**
	 * Carries no XML annotation, so the persister leaves it unset; it changes through
	 * setExpression.
	 */
	private String expression;
	@Element(name = "inner", required = false)
	private Actions inner;
	@Element(name = "outer", required = false)
	private Actions outer;
	@Element(required = false)
	private String clazz;

	/**
	 * Outcome of the last run, set by subclasses: success is 1 or 0, msgtype "S" or "E", and
	 * message holds the text or the exception message.
	 */
	protected int success = 0;
	protected String msgtype = "";
	protected String message = "";

	@ElementList(entry = "child", inline = true, required = false)
	private ArrayList<Child> childs;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public InputParameter getInput() {
		return input;
	}

	public void setInput(InputParameter input) {
		this.input = input;
	}

	public OutputParameter getOutput() {
		return output;
	}

	public void setOutput(OutputParameter output) {
		this.output = output;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public Actions getInner() {
		return inner;
	}

	public void setInner(Actions inner) {
		this.inner = inner;
	}

	public Actions getOuter() {
		return outer;
	}

	public void setOuter(Actions outer) {
		this.outer = outer;
	}

	public abstract void execute(Context context) throws Exception;

	public boolean evaluateExpression() {
		return true;
	}

	/**
	 * Expects input to be set. Fields are evaluated first; the loop pass at the end then overrides
	 * the actual value of any field bound to a loop column, so the loop value wins.
	 */
	public void copyInputParameters(Context context) throws Exception {
		VariableResolver vr = context.getVariableResolver();
		if (input.getFields() != null) {
			for (Field field : input.getFields()) {
				AFObject.log("copyInputParameters:"+field.getActualField() + " " + field.getActualName() + " " + field.getActualValue() + " " + field.getValue());
				field.evaluate(context);
			}
		}
		if (input.getTables() != null && input.getTables().size() > 0){
			for (Table table : input.getTables()) {
				// A table whose reference names a resolver table is rebuilt in that table's column
				// order, each original name mapped through columnsAsMap, then given the original
				// rows. Example: original columns [A, B] with map {A: x, B: y} give [x, y]; a name
				// missing from the map yields null.
				if (vr.getTable(table.getReference()) != null) {
					AFObject.log("table.getReference():" + table.getReference());
					Table orginalTable = vr.getTable(table.getReference());
					Map<String, String> columns = table.columnsAsMap();
					List<String> originalColumns = orginalTable.getColumns();
					List<String> newColumns = new ArrayList<String>();

					for (int i = 0; i < originalColumns.size(); i++) {
						newColumns.add(i, columns.get(originalColumns.get(i)));
					}
					table.setColumns(newColumns);
					table.setValues(orginalTable.getValues());
				}
			}
		}
		if (context.hasLoops() && input.getFields() != null) {
			for (Field field : input.getFields()) {
				// A trailing ")" is stripped and the value is split on "$": the second-to-last
				// piece names the loop and the last piece names the column. Example: "$L$Col)"
				// gives pieces "", "L", "Col", which reads column Col of loop L at its current row
				// index.
				String fieldValue = field.getValue();
				fieldValue = StringUtils.removeEnd(fieldValue, ")");
				String[] fieldData = fieldValue.split("\\$");
				if (fieldData.length > 1) {
					TLoop loop = context.getTable(fieldData[fieldData.length - 2]);
					if (loop != null) {
						Table loopTable = loop.getTable();
						if (fieldData.length > 1) {
							String columnName = fieldData[fieldData.length - 1];
							int columnIndex = loopTable.getColumnIndex(columnName);
							// A column the loop table lacks leaves the field's actual value as it
							// was.
							if (columnIndex != -1) {
								String value = loopTable.getRow(loop.getIndex()).get(columnIndex);
								field.setActualValue(value);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Any exception from readOutput is caught and dropped, so this overload never throws.
	 */
	public void copyOutputParameters(Context context) {
		try {
			VariableResolver vr = context.getVariableResolver();
			readOutput(context, vr);
		}catch (Exception ex){

		}
	}

	public void copyOutputParameters(OutputParameter outputParams) {

	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public ArrayList<Child> getChilds() {
		return childs;
	}

	public void setChilds(ArrayList<Child> childs) {
		this.childs = childs;
	}

	public String getClazz() {
		return clazz;
	}

	public void setClazz(String clazz) {
		this.clazz = clazz;
	}

	public BOSAction getCallback() {
		return callback;
	}

	public JSONArray getForeignKeys(String tableName, AFDBApiWrapper afDBApiWrapper) throws Exception {
		JSONArray foreignKeys;
		try {
			JSONArray result = afDBApiWrapper.doExecute("SELECT", "PRAGMA foreign_key_list(" + tableName + ")", null);
			AFObject.log("Pragma result:" + result);
			foreignKeys = result;
		} catch (Exception e) {
			throw e;
		}
		return foreignKeys;
	}
	/**
	 * Returns the actual value of the first input field whose actual field matches
	 * case-insensitively, or "" when none match; input fields must be non-null since they are
	 * logged first.
	 */
	protected String getFieldValue(String fieldName) {
		String actualValue = "";
		AFObject.log("reviseSQL this.getInput().toString():" + this.getInput().getFields().toString());
		List<Field> fields = getInput().getFields();
		for (int j = 0; j < fields.size(); j++) {
			Field field = fields.get(j);
			if (field.getActualField().equalsIgnoreCase(fieldName)) {
				actualValue = field.getActualValue();
				break;
			} else {

				AFObject.log("Field :" + field.getActualField() + "=" + field.getActualName() + "=" + field.getActualValue() + "=" + field.getName() + "=" + field.getValue());
			}
		}
		return actualValue;
	}
	/**
	 * Handles only names whose part before the first "." contains "BOS"; such names need a "." and
	 * a "$" there. Example: "BOS$Node1.X$status" looks up field "status" of node "Node1".
	 */
	private void readOutput(Context context, VariableResolver vr) throws Exception {
		if (getOutput().getFields() != null) {
			for (Field inputField : getOutput().getFields()) {
				String fields [] = inputField.getName().split("\\.");
				if (fields[0].contains("BOS")) {
					String nodeInfo [] = fields[0].split("\\$");
					String fieldInfo [] = fields[1].split("\\$");
					String fieldName  = fieldInfo[fieldInfo.length-1];
					// since we have the value we need to add it back
					Object fieldValue = vr.getOutputValue(nodeInfo[1] , fieldName);
					if (fieldValue!=null){
						readData(context, inputField, fieldValue);
					}
				}
			}
		}
	}

	private void readData(Context context, Field inputField, Object fieldValue) throws Exception {
		if (fieldValue instanceof Field) {
			readField(context, inputField, fieldValue);
		}
	}

	protected void readField(Context context, Field inputField, Object fieldValue) {
		Field inValue = (Field) fieldValue;
		// msgtype and status both receive msgtype; message and success receive their own values;
		// any other name leaves the target untouched.
		if ( inputField.getActualName().equals("msgtype")){
			inValue.setActualValue(""+msgtype);
		}
		else if ( inputField.getActualName().equals("message")){
			inValue.setActualValue(message);
		}
		else if (inputField.getActualName().equals("success")){
			inValue.setActualValue(""+success);
		}
		else if (inputField.getActualName().equals("status")){
			inValue.setActualValue(""+msgtype);
		}
	}
}
